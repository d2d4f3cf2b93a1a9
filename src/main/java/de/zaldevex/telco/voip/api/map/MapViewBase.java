/*
 * Keeps a grid of 256-pixel map tiles around a fractional center position and paints the tiles
 * that overlap a view of the given width and height. Moves and zooms change the center and zoom,
 * mostly under a shared lock, and mark the grid stale. initTiles then recomputes the grid lazily
 * on the next paint, geo-coordinate query or visibility check, sets each tile's screen position,
 * and hands the supplier the tiles ordered center-first. Subclasses create and draw images, and
 * paintTile prefers cached ones. paintMap draws nothing until setSize with a positive size has
 * built the first grid.
 */
package de.zaldevex.telco.voip.api.map;

import com.elvirix.obfuscated.QuadKey;

import de.zaldevex.telco.util.geo.Tile;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class MapViewBase {

    private static final Log logger = LogFactory.getLog(MapViewBase.class);

    private MapSupplier mapSupplier;
    private double centerTileX; // fractional tile coordinates of the center of the view
    private double centerTileY;
    private int offsetX; // these variables define the visible portion of the map in question.
    private int offsetY;
    private int height;
    private int width;
    private int zoom;
    private Tile[][] tiles = null; // a temporary collection of tiles that are being used for rendering
    /**
     * Default layer, copied into every tile that initTiles creates.
     */
    private int layer = 4;

    private int maxTiles = 1024;

    // a temporary store for tiles, always preferred over acquiring a new tile.
    private final ConcurrentHashMap<Tile, BufferedImage> imageCache = new ConcurrentHashMap<Tile, BufferedImage>();
    private final ConcurrentLinkedQueue<Tile> pendingTiles = new ConcurrentLinkedQueue<Tile>();

    /**
     * Its monitor guards the grid, its dimensions, the offsets and the center. initTiles calls
     * notifyAll on it to wake waitUntilTilesAvailable.
     */
    private String lock = "not empty!";

    private int tileColumns = 3; // the number of tiles to be paintMap'd.
    private int tileRows = 3; // tileColumns and tileRows are both forced odd in initTiles.

    /**
     * Cleared by every move, zoom and resize. initTiles does nothing while it is true, so repeated
     * paints reuse the grid.
     */
    private boolean tilesValid = false;

    public MapViewBase() {
    }

    public MapViewBase(int layer) {
        this.setLayer(layer);
    }

    abstract protected Object createImage(Tile tile);

    abstract protected void drawImage(Object context, Object image, int x, int y);

    public BufferedImage getTileImage(Tile tile) {
        return imageCache.get(tile);
    }

    /**
     * Updates the tiles of an existing grid in place rather than rebuilding it. Only tiles[0][0]
     * is checked, since all tiles share one layer. The image cache is cleared because its images
     * belong to the old layer.
     */
    public void setLayer(int layer) {
        this.layer = layer;
        synchronized (lock) {
            if (tiles != null) {
                if (tiles[0][0].layer != layer) {
                    for (int i = 0; i < tileColumns; i++) {
                        for (int j = 0; j < tileRows; j++) {
                            tiles[i][j].layer = layer;
                        }
                    }
                }
            }
        }
        clearImageCache();

    }

    public int getLayer() {
        return this.layer;
    }

    /**
     * Specify the map supplier which is notified about the tiles to render.
     * 
     * @param mapSupplier the supplier to notify, may be null
     */
    public void setMapSupplier(final MapSupplier mapSupplier) {
        this.mapSupplier = mapSupplier;
    }

    private void initTiles() {
        if (tilesValid) {
            return;
        }
        logger.debug("initTiles");
        final long startTime = System.currentTimeMillis();
        synchronized (lock) {
            // enough columns and rows to fill the view plus a margin, forced odd so there is a center tile.
            tileColumns = Math.max(width / 256, 1) + 4;
            tileRows = Math.max(height / 256, 1) + 4;
            if (tileColumns % 2 == 0) {
                tileColumns++;
            }
            if (tileRows % 2 == 0) {
                tileRows = tileRows + 1;
            }
            if ((tiles == null) || (tiles.length != tileColumns) || (tiles[0].length != tileRows)) {
                tiles = new Tile[tileColumns][tileRows];
            }
            // Integer division centers the grid: with 7 columns, -7/2 = -3, so the tile holding
            // the center lands at index 3.
            Tile topLeft = (new Tile((int) centerTileX, (int) centerTileY, zoom, layer)).getRelativeTile(-tileColumns / 2,
                    -tileRows / 2);
            Tile currentTopLeft = tiles[0][0];
            // When the top-left tile is unchanged, the grid is kept and the supplier is not
            // notified again. Offsets and screen positions below are still recomputed, which
            // covers moves of less than one tile.
            if (currentTopLeft == null || !currentTopLeft.equals(topLeft)) {
                tiles[0][0] = topLeft;
                for (int i = 1; i < tileColumns; i++) {
                    tiles[i][0] = tiles[i - 1][0].getNextXTile();
                }
                for (int i = 0; i < tileColumns; i++) {
                    for (int j = 1; j < tileRows; j++) {
                        tiles[i][j] = tiles[i][j - 1].getNextYTile();
                    }
                }

                // now we wanna order the tiles by nearness to the center, and notify the mapSupplier about that.
                Vector<Tile> tilesByNearness = new Vector<Tile>();
                // Walks concentric rings from the outer edge inward, inserting each tile at index
                // 0. The innermost ring, which is the center tile or middle strip, therefore ends
                // up first. In a 5x5 grid, ring 0 adds 16 tiles, ring 1 adds 8 and ring 2 adds
                // only [2][2], which becomes element 0.
                for (int i = 0; i <= Math.min(tileColumns, tileRows) / 2; i++) {
                    tilesByNearness.insertElementAt(tiles[i][i], 0);
                    for (int j = i + 1; j < tileColumns - i; j++) {
                        tilesByNearness.insertElementAt(tiles[j][i], 0);

                    }
                    for (int j = i + 1; j < tileRows - i; j++) {
                        tilesByNearness.insertElementAt(tiles[tileColumns - 1 - i][j], 0);

                    }
                    if (tileRows - 1 - i > i) {
                        for (int j = i + 1; j < tileColumns - i; j++) {
                            tilesByNearness.insertElementAt(tiles[tileColumns - 1 - j][tileRows - 1 - i], 0);
                        }
                    }
                    if (i < tileColumns - 1 - i) {
                        for (int j = i + 1; j < tileRows - i - 1; j++) {
                            tilesByNearness.insertElementAt(tiles[i][tileRows - 1 - j], 0);

                        }
                    }

                }

                if (mapSupplier != null) {
                    mapSupplier.onMapViewChanged(tilesByNearness);
                }
            }

            // center the view on the center position, so it stays centered even as the view is resized.
            offsetX = QuadKey.fractionOfDouble(centerTileX);
            offsetY = QuadKey.fractionAsByte(centerTileY);
            // Splits the grid's surplus over the view evenly on both sides. With 7 columns and
            // width 800, that is (1792 - 800) / 2 = 496 pixels.
            offsetX += (tileColumns * 256 - getWidth()) / 2;
            offsetY += (tileRows * 256 - getHeight()) / 2;

            offsetX -= 128;
            offsetY -= 128;

            for (int i = 0; i < tileColumns; i++) {
                for (int j = 0; j < tileRows; j++) {
                    // A tile's screen x is its column times 256 minus offsetX. getGeoCoords and
                    // getTilesCoords invert this formula.
                    tiles[i][j].guiX = (-offsetX) + (i * 256);
                    tiles[i][j].guiY = (-offsetY) + (j * 256);
                }
            }
            tilesValid = true;
            lock.notifyAll();
        }

        logger.debug("initTiles took " + (System.currentTimeMillis() - startTime) + "ms");

    }

    /**
     * Blocks only until the first grid exists, and later calls return at once. The loop rechecks
     * after each wakeup, so a spurious wakeup waits again.
     */
    public void waitUntilTilesAvailable() throws InterruptedException {
        boolean available = false;
        while (!available) {
            synchronized (lock) {
                if (tiles == null) {
                    lock.wait();
                }
                else {
                    available = true;
                }
            }
        }

    }

    public void moveTo(int newZoom, double lon, double lat) {
        zoom = newZoom;
        centerTileX = QuadKey.lonToTileX(lon, newZoom);
        centerTileY = QuadKey.latToTileY(lat, newZoom);
        tilesValid = false;
    }

    public void moveXY(int dx, int dy) {
        synchronized (lock) {
            // Dragging the content right by dx pixels moves the center left by dx/256 tiles. For
            // example, dx = 256 moves the center one whole tile.
            centerTileX -= dx * 1.0 / 256.0;
            centerTileY -= dy * 1.0 / 256.0;
        }
        tilesValid = false;
    }

    public boolean zoomIn() {
        return zoom(1);
    }

    public boolean zoomOut() {
        return zoom(-1);
    }

    /**
     * Shifts the view so the zoom point is at the center, zooms, then shifts back by the same
     * pixel distance. This keeps the geographic point under the zoom point in place on screen.
     */
    public boolean zoom(int relativeZoom, int zoomCenterX, int zoomCenterY) {
        int cx = getWidth() / 2;
        int cy = getHeight() / 2;

        moveXY(cx - zoomCenterX, cy - zoomCenterY);
        boolean result = zoom(relativeZoom);
        moveXY(zoomCenterX - cx, zoomCenterY - cy);
        return result;
    }

    public boolean zoom(int relativeZoom) {
        // keep the resulting zoom level within 1..18
        relativeZoom = Math.min(relativeZoom, 18 - zoom);
        relativeZoom = Math.max(relativeZoom, 1 - zoom);

        if (relativeZoom == 0) {
            return false;
        }

        synchronized (lock) {
            // Java's % on doubles keeps the dividend's sign. The center is wrapped into one world
            // width before it is rescaled.
            centerTileX %= QuadKey.tileCount(zoom);
            centerTileY %= QuadKey.tileCount(zoom);
            zoom = zoom + relativeZoom;
            // Each zoom level doubles the tile grid, so the same point keeps its place. For
            // example, 10.5 at zoom 5 becomes 21.0 at zoom 6.
            centerTileX = centerTileX * Math.pow(2, relativeZoom);
            centerTileY = centerTileY * Math.pow(2, relativeZoom);
        }
        tilesValid = false;
        return true;
    }

    public int getZoom() {
        return zoom;
    }

    public double getLon() {
        return QuadKey.tileToLon(centerTileX, zoom);
    }

    public double getLat() {
        return QuadKey.tileYToLat(centerTileY, zoom);
    }

    public double[] getGeoCoords(int guiX, int guiY) {
        initTiles();
        double d[] = new double[2];
        synchronized (lock) {
            // Adds the pixel distance from the top-left tile's corner, in tiles, to that tile's
            // index. With tileX 100, guiX 0 and offsetX 496, the result is 101.9375 before it is
            // converted to a longitude.
            d[0] = tiles[0][0].tileX * 1.0D + (guiX + offsetX) * 1.0D / 256.0D;
            d[1] = tiles[0][0].tileY * 1.0D + (guiY + offsetY) * 1.0D / 256.0D;
            d[0] = QuadKey.tileToLon(d[0], zoom);
            d[1] = QuadKey.tileYToLat(d[1], zoom);
            return d;
        }
    }

    /**
     * only the map-tile coordinates
     */
    public double[] getTilesCoords(int i, int j) {
        initTiles();
        double d[] = new double[2];
        synchronized (lock) {
            d[0] = tiles[0][0].tileX * 1.0D + (i + offsetX) * 1.0D / 256.0D;
            d[1] = tiles[0][0].tileY * 1.0D + (j + offsetY) * 1.0D / 256.0D;
            return d;
        }
    }

    public int[] getGuiCoords(double lon, double lat) {
        // Returns {0, 0} before the first grid is built, without taking the lock.
        if (tiles == null) {
            return new int[] { 0, 0 };
        }
        synchronized (lock) {
            Tile tile = new Tile(lon, lat, zoom, layer);
            int dx = tile.tileX - tiles[0][0].tileX;
            int dy = tile.tileY - tiles[0][0].tileY;

            // The whole-tile distance from the top-left tile is scaled to pixels and shifted by
            // the view offset, in the same way initTiles places tiles. The QuadKey offsets for lon
            // and lat are added afterwards.
            dx *= 256;
            dy *= 256;

            dx -= offsetX;
            dy -= offsetY;

            dx += QuadKey.lonOffset(lon, zoom);
            dy += QuadKey.latOffset(lat, zoom);
            return new int[] { dx, dy };
        }
    }

    // Contract: We assume that the tile has been properly setup such that it references
    // its position on the screen as well as the actual tile coordinates.
    public void paintTile(Graphics context, Tile tile) {
        BufferedImage image = getTileImage(tile);
        // An image that PTTMapSupplier reports as a placeholder is treated as missing. createImage
        // must return a BufferedImage or null, because of the cast.
        if (image == null || PTTMapSupplier.isPlaceholderImage(image)) {
            image = (BufferedImage) createImage(tile);
            if (image == null) {
                logger.warn("tile image is null in paintTile");
                // ask the supplier for the missing tile
                if (this.mapSupplier != null) {
                    // A single-tile list asks the supplier for just this tile, and nothing is
                    // drawn for it until a later paint.
                    Vector<Tile> tilesByNearness = new Vector<Tile>();
                    tilesByNearness.add(tile);
                    mapSupplier.onMapViewChanged(tilesByNearness);
                }
                return;
            }
        }

        drawImage(context, image, tile.guiX, tile.guiY);

    }

    public void paintMap(Object context) {
        // Returns before initTiles while no grid exists, so a paint before setSize with a positive
        // size draws nothing.
        if (tiles == null) {
            return;
        }
        initTiles();
        synchronized (lock) {

            for (int x = 0; x < tileColumns; x++) {
                for (int y = 0; y < tileRows; y++) {
                    Tile tile = tiles[x][y];

                    // Paints a tile only if some part of its 256-pixel square overlaps the view. A
                    // guiX of -300 is skipped, and a guiX of -200 is painted.
                    if (tile.guiX > -256 && tile.guiX < getWidth() && tile.guiY > -256 && tile.guiY < getHeight()) {

                        paintTile((Graphics) context, tile);
                    }
                }
            }
        }

    }

    // Contract: Pre-condition: Assumes we have generated the tiles.
    public Tile getTopLeft() {
        if (tiles == null) {
            return null;
        }
        synchronized (lock) {
            Tile topLeftTile = tiles[0][0];
            return topLeftTile;
        }
    }

    public Tile getBottomRight() {
        if (tiles == null) {
            return null;
        }
        synchronized (lock) {
            Tile bottomRightTile = tiles[tileColumns - 1][tileRows - 1];
            return bottomRightTile;
        }
    }

    public double getWest() {
        if (tiles == null) {
            return 0;
        }
        synchronized (lock) {
            return tiles[0][0].west;
        }
    }

    public double getNorth() {
        if (tiles == null) {
            return 0;
        }
        synchronized (lock) {
            return tiles[0][0].north;
        }
    }

    public double getEast() {
        if (tiles == null) {
            return 0;
        }
        synchronized (lock) {
            // East and south come from the bottom-right tile, and west and north from the top-left
            // tile. They describe the whole grid with its margin, not just the visible view.
            return tiles[tileColumns - 1][tileRows - 1].east;
        }
    }

    public double getSouth() {
        if (tiles == null) {
            return 0;
        }
        synchronized (lock) {
            return tiles[tileColumns - 1][tileRows - 1].south;
        }
    }

    public void clearImageCache() {
        synchronized (lock) {
            imageCache.clear();
        }
    }

    public boolean isTileVisible(Tile tile) {

        if (tile == null) {
            return false;
        }

        boolean result = false;
        // Tiles at another zoom level are never visible. For the current level, the test checks
        // the grid's index range, margin tiles included.
        if (tile.zoom == zoom) {
            initTiles();
            synchronized (lock) {
                Tile topLeftTile = tiles[0][0];
                Tile bottomRightTile = tiles[tileColumns - 1][tileRows - 1];
                if ((tile.tileX >= topLeftTile.tileX)
                        && (tile.tileX <= bottomRightTile.tileX)
                        && (tile.tileY >= topLeftTile.tileY)
                        && (tile.tileY <= bottomRightTile.tileY)) {
                    result = true;
                }
            }
        }
        return result;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setSize(int w, int h) {

        // use the default zoom level if no zoom has been set yet
        if (zoom == 0) {
            zoom = 6;
        }

        width = w;
        height = h;

        // A zero or negative size is stored but builds no grid, so the grid-dependent getters keep
        // returning their null or 0 defaults.
        if (width > 0 && height > 0) {
            tilesValid = false;
            initTiles();
        }
    }

}
