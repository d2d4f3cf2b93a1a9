/*
 * Supplies map tile images to a MapView. It keeps them in an in-memory cache capped at
 * maxTileCount, evicting in insertion order, and restores images saved in a per-layer object
 * store. Tiles are requested through the PTT connector, or for layers 3 and 5 as local jobs on a
 * stack served by four loader threads, which fetch the tile URL over HTTP and answer every
 * callback waiting on that tile. While a request runs, the tile shows the loading placeholder; a
 * timeout, a failure or an empty answer replaces it with the unavailable or error placeholder. A
 * view change starts at most 8 requests directly and queues the rest in pendingRequests, which
 * completeRequest drains one tile per finished answer once the 500 ms startup task has set
 * initialized.
 */
package de.zaldevex.telco.voip.api.map;

import de.zaldevex.telco.util.IOUtils;
import de.zaldevex.telco.util.geo.Tile;
import de.zaldevex.telco.voip.api.PTTClientSocket;
import de.zaldevex.telco.voip.api.PTTConnector;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.api.storage.StoredObject;
import de.zaldevex.telco.voip.api.utils.IconLoader;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.PTTVersion;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTMapRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTMapResponse;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Map supplier and cache implementation
 * <p/>
 * Restores tiles stored in earlier sessions,
 * {@link #loadStoredTiles()}
 */
public class PTTMapSupplier implements MapSupplier {

    /**
     * Edge length in pixels of a tile; the fallback placeholders drawn in the constructor use the
     * same 256.
     */
    public final static int TILES_SIZE = 256;

    /**
     * Shared by all instances and reassigned by each constructor. BufferedImage keeps
     * Object.equals, so every placeholder check below compares references with the images set
     * last.
     */
    public static BufferedImage errorImage, loadingImage, unavailableImage;

    static final Log log = LogFactory.getLog(PTTMapSupplier.class);

    /**
     * Stored tiles are checked against this version by isSupportedVersion and deleted when the
     * check fails.
     */
    private final static PTTVersion currentVersion = PTTVersion.buildVersion("2.0.0");
    /**
     * Created once by startLoaderThreads with maxLoaderThreads entries.
     */
    private Thread[] mapLoaderThreads;
    private PTTConnector client = null;
    private ObjectStore store = null;
    /**
     * Every answer, failure and timeout calls onMapTileReceived on this, so setMapView must run
     * before the first request finishes.
     */
    MapView mapView = null;
    /**
     * Layers 3 and 5 are fetched locally by the loader threads; any other value goes through
     * client.sendRequest. The value also names the store "tiles" + layer.
     */
    private int layer = 4;
    /**
     * jobs to execute next when a worker thread becomes available
     */
    volatile Stack<Tile> pendingJobs = new Stack<>();

    /**
     * callbacks awaiting a tile image
     */
    final HashMap<Tile, LinkedList<PTTResponseCallback>> queuedCallbacks = new HashMap<>(), activeCallbacks = new HashMap<>();
    /**
     * maximum number of Threads for requesting from map layers
     */
    private final int maxLoaderThreads = 4;
    /**
     * maximum number of jobs queued
     */
    private final int maxQueuedJobs = 64;

    /**
     * Cache limit. storeTileImage enforces it by eviction, and loadStoredTiles stops loading
     * stored tiles once the cache is full.
     */
    private int maxTileCount;

    /**
     * Cached tile images, accessed from several threads on every request.
     */
    final ConcurrentHashMap<Tile, BufferedImage> tileImages = new ConcurrentHashMap<>();
    /**
     * Tiles with a request in flight, which getTile answers with the loading placeholder. Entries
     * are removed by the per-request timeout or by completeRequest.
     */
    final Vector<Tile> activeRequests = new Vector<>();
    /**
     * Tiles waiting for a request slot. onMapViewChanged inserts at index 0 and completeRequest
     * takes index 0, so the most recent view is served first.
     */
    private final Vector<Tile> pendingRequests = new Vector<>();
    /**
     * One timer thread runs both the startup task and every 3.5 s request timeout, so these tasks
     * never run concurrently with each other.
     */
    private Timer timeoutTimer = new Timer("MapRequestTimeoutTimer");
    /**
     * Set by the startup task. Until then completeRequest does nothing and onMapViewChanged queues
     * tiles instead of requesting them.
     */
    boolean initialized = false;
    /**
     * Ensures the worker pool is built only once, even if changeMapLayer switches to a local layer
     * again.
     */
    private boolean loaderStarted = false;

    /**
     * need to preserve an order when removing elements from the tileImages
     */
    final ConcurrentLinkedQueue<Tile> tileInsertionOrder = new ConcurrentLinkedQueue<>();

    /**
     * Toggled on each failed HTTP fetch, so the next fetch sends the other of the two User-Agent
     * strings.
     */
    private boolean newUserAgent=true;
    /**
     * Constructor of <code>PTTMapSupplier</code><br/>
     * opens the tile store of the layer and, shortly after, loads the tile images previously stored there
     *
     * @param client        connector used for requests and storage
     * @param maxTileCount  maximum amount of tileImages kept in cache
     * @param layer         map layer to supply
     */
    public PTTMapSupplier(PTTConnector client, int maxTileCount, int layer) {
        this.client = client;
        this.layer = layer;
        this.maxTileCount = maxTileCount;
        // If any icon fails to load, all three placeholders are drawn instead as white 256x256
        // images; only error and unavailable get a text label.
        try {
            loadingImage = IconLoader.actualLoadImage("/map_icons/loading.png");
            errorImage = IconLoader.actualLoadImage("/map_icons/error.png");
            unavailableImage = IconLoader.actualLoadImage("/map_icons/unavailable.png");
        } catch (Exception e) {
            loadingImage = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
            Graphics g = loadingImage.getGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 256, 256);
            g.setColor(Color.BLACK);

            errorImage = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
            g = errorImage.getGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 256, 256);
            g.setColor(Color.BLACK);
            g.drawString("ERROR", 128, 128);

            unavailableImage = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
            g = unavailableImage.getGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 256, 256);
            g.setColor(Color.BLACK);
            g.drawString("unavailable", 128, 128);
        }
        // After each connect, completeRequest(null) starts one pending request; before
        // initialization it returns at once.
        client.addConnectorListener(new PTTConnectorListener() {
            @Override
            public void onPTTConnected(PTTClientSocket socket, ClientDescriptor descriptor) {
                PTTMapSupplier.this.completeRequest(null);
            }
        });
        // openStore schedules initialization and the restore of stored tiles 500 ms from now, on
        // the timer thread.
        openStore();
        // Local layers need running workers, or jobs pushed by requestTileLocal are never taken.
        if (this.layer == 3 || this.layer == 5) {
            startLoaderThreads();
        }
    }

    /**
     * A null image matches none of the placeholders, and a decoded tile never matches because the
     * checks compare references.
     */
    public static boolean isPlaceholderImage(BufferedImage image) {
        return errorImage.equals(image) || unavailableImage.equals(image) || loadingImage.equals(image);
    }

    private void openStore() {
        // Each layer has its own store, for example "tiles4" for layer 4.
        store = client.getStore("tiles" + layer);
        // The order inside the task matters: initialized must be true before completeRequest,
        // which otherwise does nothing. An IOException from the restore is only logged.
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    initialized = true;
                    completeRequest(null);
                    loadStoredTiles();
                } catch (IOException e) {
                    log.error("map supplier", e);
                }
            }
        }, 500);
    }

    /**
     * Loads the previously stored map tiles from the client StoredObject, restores the tileImages from earlier sessions.
     *
     * @throws IOException
     */
    final void loadStoredTiles() throws IOException {
        try {
            // Each object is either kept because its image entered the cache, or deleted at the
            // end of the loop body.
            Vector allObjects = store.sortedListAll(false);
            for (int i = 0; i < allObjects.size(); i++) {
                // Stays false when the version is rejected, the part is empty, the cache is full
                // or decoding fails; in each of those cases the object is deleted below.
                boolean saved = false;
                StoredObject object = (StoredObject) allObjects.elementAt(i);
                if (object != null) {
                    if (isSupportedVersion(object)) {
                        InputStream in = object.getPart(0);
                        // An empty part has nothing to decode, so the object ends up deleted.
                        if (in.available() > 0) {
                            synchronized (tileImages) {
                                // Once the cache holds maxTileCount entries, the remaining stored
                                // tiles are not loaded and their objects are deleted.
                                if (tileImages.size() < maxTileCount) {
                                    try {
                                        Tile tile = tileFromStored(object);
                                        BufferedImage newImage = ImageIO.read(in);
                                        if (tileImages.get(tile) != null) {
                                            object.deleteObject();
                                        }
                                        if (tileImages.contains(tile)) {
                                            object.deleteObject();
                                        }
                                        // The insertion order is recorded before the put so that
                                        // storeTileImage can evict this tile later.
                                        tileInsertionOrder.add(tile);
                                        tileImages.put(tile, newImage);
                                        saved = true;
                                    } catch (IOException e) {
                                        log.warn("error reading cached map image data", e);
                                    }
                                }
                            }
                        }
                        in.close();
                        // A tile stored more than one day ago is re-requested. For example, one
                        // stored 30 hours ago lies before now minus 24 hours, so it is reloaded.
                        // Meanwhile the cached image stays visible, because requestTile only
                        // overwrites placeholders with the loading image.
                        if (object.hasParam("date")) {
                            Calendar time = Calendar.getInstance();
                            time.add(Calendar.DAY_OF_MONTH, -1);
                            if (time.after(object.getDateValue("date"))) {
                                log.info("reload outdated map tile");
                                requestTile(tileFromStored(object));
                            }
                        }
                        // Kept objects skip the deletion below.
                        if (saved) {
                            continue;
                        }
                    } else {
                        log.info("removed outdated map tile from stored cache");
                    }
                }
                object.deleteObject();
                log.debug("removed empty map tile from cache");
            }
            log.info("Loaded " + tileImages.size() + " tiles from StoredObjects");
        } catch (Exception e) {
            log.warn("error loading stored cache", e);
            store.deleteAll(); // drop the whole store if it cannot be read
        }
    }

    private boolean isSupportedVersion(StoredObject object) {
        // Objects without a "version" param are treated as 1.0.0 and compared with currentVersion
        // like the rest.
        PTTVersion defaultV = new PTTVersion(1, 0, 0);
        PTTVersion version = object.hasParam("version") ? PTTVersion.buildVersion(object.getTextValue("version")) : defaultV;
        if (currentVersion.lowerEqualsThan(version)) return true;
        return false;
    }

    @Override
    public void setMapView(MapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public BufferedImage getTile(Tile tile) {
        BufferedImage img = tileImages.get(tile);
        if (img == null) {
            // A tile known to be requested or queued shows the loading image. An unknown tile gets
            // the error image for now and starts a request of its own.
            if (activeRequests.contains(tile) || pendingRequests.contains(tile)) {
                img = loadingImage;
            } else {
                img = errorImage;
                log.warn("tile not loaded nor loading");
                requestTile(tile);
            }
        } else if (img.equals(loadingImage)) {
            if (activeRequests.contains(tile)) {
                log.debug("still loading tile, no response yet");
            } else if (pendingRequests.contains(tile)) {
                log.debug("tile will be requested later");
            } else {
                log.warn("already loading tile, no response yet");
                requestTile(tile);
            }
        } else if (img.equals(unavailableImage)) {
            log.warn("already tried to load tile, but did not get an image from server");
        } else if (img.equals(errorImage)) {
            log.warn("already tried to load tile, but request failed");
        }
        return img;
    }

    /**
     * receives all tiles from the <code>MapView</code> and separates those which are already in the cache from those to request.
     * Missing tiles are requested directly while fewer than 8 requests are active, the rest is queued as pending requests.
     *
     * @param tilesToUse The Vectors with the tileImages to use
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onMapViewChanged(Vector tilesToUse) {
        // Collects the visible tiles that lack a real image and could not be requested right away;
        // these end up in pendingRequests.
        Vector unknown = new Vector();
        for (Tile tile : (Vector<Tile>) tilesToUse) {
            if (tile != null) {
                BufferedImage currentImage = tileImages.get(tile);
                // Placeholders count as missing, so error and unavailable tiles get a new request.
                if (currentImage == null || isPlaceholderImage(currentImage)) {
                    unknown.add(tile);
                } else {
                    // null marks a tile as cached, so the request block below skips it.
                    tile = null;
                }
            }
            if (tile != null) {
                synchronized (activeRequests) {
                    if (activeRequests.contains(tile)) {
                        unknown.remove(tile);
                    } else {
                        // Caps direct requests at 8. For example, with 5 active and 10 missing
                        // tiles, requestTile adds to activeRequests each time, so 3 are requested
                        // now and 7 are queued.
                        if (activeRequests.size() < 8 && client.isConnected() && initialized) {
                            requestTile(tile);
                            unknown.remove(tile);
                        }
                    }
                }
            }
        }
        synchronized (pendingRequests) {
            // Drops tiles that are already pending, so the queue holds no duplicates and keeps
            // their current positions.
            for (Tile currentTile : pendingRequests) {
                if (unknown.contains(currentTile)) {
                    unknown.remove(currentTile);
                }
            }
            // New tiles go in front of older pending ones, so the current view is loaded first.
            pendingRequests.addAll(0, unknown);
        }
        log.debug("active map requests: " + activeRequests.size() + " - pending map requests: " +
                pendingRequests.size() + " - cached tile images: " + tileImages.size() + " - stored map tiles: " + store.size());
    }

    /**
     * @param tile any map tile.
     * @param callback to receive result.
     */
    private void requestTile(final Tile tile, PTTResponseCallback callback) {
        // Marked active before dispatch, so concurrent getTile calls show loading instead of
        // starting a second request.
        synchronized (activeRequests) {
            activeRequests.addElement(tile);
        }
        // After 3.5 s the tile is always removed from activeRequests. If it still shows loading,
        // it becomes unavailable and the view is notified; a real image that has already arrived
        // is left alone.
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                activeRequests.remove(tile);
                BufferedImage tmpImage = tileImages.get(tile);
                if (initialized && loadingImage.equals(tmpImage)) {
                    synchronized (tileImages) {
                        tileInsertionOrder.add(tile);
                        tileImages.put(tile, unavailableImage);
                    }
                    mapView.onMapTileReceived(tile);
                }
            }
        }, 3500);
        // Layers 3 and 5 go to the local job stack; other layers send a PTTMapRequest through the
        // connector with the same callback.
        if (layer == 3 || layer == 5) {
            log.debug("url +" + tile.getUrl());
            requestTileLocal(tile, callback);
        } else {
            client.sendRequest(new PTTMapRequest(tile, null), callback);
        }
        // Only an existing placeholder becomes the loading image. A tile with no entry stays
        // absent, which getTile covers through activeRequests, and a real image being refreshed
        // stays visible.
        if (isPlaceholderImage(tileImages.get(tile))) {
            synchronized (tileImages) {
                tileInsertionOrder.add(tile);
                tileImages.put(tile, loadingImage);
            }
        }
    }

    /**
     * requests a map tile, and fires a map-tile update when a new tile has arrived
     * @param tile any map tile.
     */
    private void requestTile(final Tile tile) {
        // Each outcome stores a result image, notifies the view and calls completeRequest, which
        // frees the slot and starts the next pending tile.
        requestTile(tile, new PTTResponseCallback() {
            @Override
            public void onRequestFailed(int errorType, int errorDetails, String errorMessage) {
                log.warn("Request map tile failed: " + errorMessage);
                synchronized (tileImages) {
                    tileInsertionOrder.add(tile);
                    tileImages.put(tile, errorImage);
                }
                mapView.onMapTileReceived(tile);
                completeRequest(tile);
            }

            @Override
            public void onResponseReceived(PTTPacket response) {
                PTTMapResponse mapResponse = (PTTMapResponse) response;
                try {
                    // No data means the source had no image for this tile, which is cached as
                    // unavailable and distinct from a failed request.
                    if (mapResponse.getData() == null) {
                        log.warn("Map tile not found!");
                        synchronized (tileImages) {
                            tileInsertionOrder.add(tile);
                            tileImages.put(tile, unavailableImage);
                        }
                    } else {
                        // storeTileImage decodes the data and evicts old entries to make room
                        // before this put.
                        BufferedImage newImage = storeTileImage(tile, mapResponse.getData());
                        synchronized (tileImages) {
                            tileInsertionOrder.add(tile);
                            tileImages.put(tile, newImage);
                        }
                    }
                    mapView.onMapTileReceived(tile);
                    completeRequest(tile);
                } finally {
                    // The stream is closed whether or not decoding or the view callback threw.
                    if (mapResponse.getData() != null) {
                        try {
                            mapResponse.getData().close();
                        } catch (IOException e) {
                            // nothing
                        }
                    }
                }
            }
        }); // end requestTile(Tile tile)
    }

    public void requestTileLocal(Tile tile, PTTResponseCallback listener) {
        // All job bookkeeping happens under the queuedCallbacks monitor, which is also the monitor
        // the workers wait on.
        synchronized (queuedCallbacks) {
            // Trims from the bottom of the stack, where the oldest jobs are, and fails each of
            // their callbacks. For example, 65 queued jobs lose one, which is failed with "too
            // many jobs".
            while (pendingJobs.size() > maxQueuedJobs) { //remove old tiles from queue
                Tile killable = pendingJobs.remove(0);
                LinkedList<PTTResponseCallback> dieException = queuedCallbacks.remove(killable);
                for (PTTResponseCallback callback : dieException) {
                    callback.onRequestFailed(0, 1, "too many jobs");
                }
            }

            if (queuedCallbacks.containsKey(tile)) {
                // move an already queued tile to the top of the stack
                log.error("map supplier job contains tile " + queuedCallbacks.get(tile).getFirst());
                queuedCallbacks.get(tile).add(listener);
                // A tile already queued is moved to the top, so it is taken next, wherever it
                // sits. Its new listener is added either way and gets the same result.
                if (pendingJobs.indexOf(tile) >= 0) {
                    pendingJobs.removeElement(tile);
                    pendingJobs.push(tile);
                    queuedCallbacks.notify();
                }
                return;
            }
            // tile is already being loaded, wait for that result
            synchronized (activeCallbacks) {
                if (activeCallbacks.containsKey(tile)) {
                    activeCallbacks.get(tile).add(listener);
                    return;
                }
            }
            // A new tile becomes a job on top of the stack, so the most recent request is served
            // first; notify wakes one waiting worker.
            queuedCallbacks.put(tile, new LinkedList<>());
            queuedCallbacks.get(tile).add(listener);
            pendingJobs.push(tile);
            queuedCallbacks.notify();
        }
    }

    public void changeMapLayer(int layer) {
        // Clears the in-memory cache and deletes the persisted tiles before and after starting
        // workers for local layers.
        this.layer = layer;
        clearCache();
        if (this.layer == 3 || this.layer == 5) {
            startLoaderThreads();
        }
        clearCache();
    }

    private void startLoaderThreads() {
        if (loaderStarted) {
            log.error("map supplier Threads already started, interrupt");
            return;
        }
        loaderStarted = true;
        // Each worker loops forever: it takes a job, fetches it, then delivers the result to all
        // callbacks collected for that tile.
        mapLoaderThreads = new Thread[maxLoaderThreads];
        for (int i = 0; i < maxLoaderThreads; i++) {
            final int threadIndex = i;
            mapLoaderThreads[i] = new Thread("PTTClient MapLoader thread: " + i) {
                @Override
                public void run() {
                    while (true) {
                        Tile tile = takeNextJob();
                        // takeNextJob returns null only when interrupted while waiting; the worker
                        // then simply waits again.
                        if (tile != null) {
                            byte[] imageData;
                            try {
                                imageData = requestTileRemote(tile);
                            } catch (IOException e) {
                                log.warn("error fetching maptile: ", e);
                                imageData = null;
                            }
                            try {
                                deliverResponse(tile, imageData);
                            } catch (Throwable e) {
                                log.warn("error finishing job: ", e);
                            }
                        }
                    }
                }

                private Tile takeNextJob() {
                    synchronized (queuedCallbacks) {
                        // The loop rechecks after each wake-up, because another worker may have
                        // taken the job first.
                        while (pendingJobs.size() == 0) {
                            try {
                                log.debug("map supplier thread " + threadIndex + " waiting");
                                queuedCallbacks.wait();
                                //so we give it a tiny timeoffset between threads
                                Thread.sleep(threadIndex * 20);
                            } catch (InterruptedException e) {
                                log.debug("jobQueue shutdown");
                                return null;
                            }
                        }
                        // Pops the newest job and moves its callbacks from queuedCallbacks to
                        // activeCallbacks under both locks, so requestTileLocal finds the tile in
                        // exactly one of the two maps.
                        Tile tile = pendingJobs.pop();
                        synchronized (activeCallbacks) {
                            activeCallbacks.put(tile, queuedCallbacks.remove(tile));
                        }
                        return tile;
                    }
                }
            }; // end mapLoaderThread
            mapLoaderThreads[i].start();
        }
    }


    /**
     * Returns null when the tile has no URL or the fetch fails; deliverResponse turns null into a
     * response without data, which is cached as unavailable.
     */
    public byte[] requestTileRemote(Tile tile) throws IOException {
        String urlString=tile.getUrl();
        if(urlString == null) {
            return null;
        }
        try {
            URL url = new URL(urlString);
            log.debug("urlString " + urlString);
            // http.agent is a JVM-wide system property, so it also affects other HttpURLConnection
            // users in the process.
            if(!newUserAgent) {
                System.setProperty("http.agent", "Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:108.0) Gecko/2010010 Firefox/108.0");
            } else {
                System.setProperty("http.agent", "Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:110.0) Gecko/2010010 Firefox/110.0");
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // setFollowRedirects is static and turns off redirect following for every
            // HttpURLConnection created afterwards in this JVM.
            HttpURLConnection.setFollowRedirects(false);
            // Limits are 500 ms to connect and 2.5 s per read.
            connection.setConnectTimeout(500);
            connection.setReadTimeout(2500);
            connection.setRequestMethod("GET");
            if(!newUserAgent) {
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:108.0) Gecko/2010010 Firefox/108.0");
            } else {
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:110.0) Gecko/2010010 Firefox/110.0");
            }
            connection.connect();
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The whole body is buffered, so each callback can get its own stream over the same
            // bytes.
            IOUtils.copyNclose(is, byteArrayOutputStream);
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e){
            // The next fetch is retried with the other User-Agent; this one reports no data.
            newUserAgent=!newUserAgent;
            log.warn("IOException on maptile request reset user agent: " + urlString, e);
            return null;
        }
    }

    private void deliverResponse(Tile tile, byte[] imageData) {
        PTTMapResponse response;
        if (imageData != null) {
            // Code 1 carries data and code 2 does not. For code 1, each callback below gets a
            // fresh stream, because the requestTile callback reads and closes the one it receives.
            response = new PTTMapResponse(1, tile.tileX, tile.tileY, tile.zoom, new ByteArrayInputStream(imageData));
        } else {
            response = new PTTMapResponse(2, tile.tileX, tile.tileY, tile.zoom, null);
        }
        try {
            LinkedList<PTTResponseCallback> list;
            synchronized (activeCallbacks) {
                // Removed under the lock: listeners arriving after this point find no entry and
                // queue a new job instead.
                list = activeCallbacks.remove(tile);
            }
            for (PTTResponseCallback callback : list) {
                if (imageData != null) {
                    response = new PTTMapResponse(1, tile.tileX, tile.tileY, tile.zoom, new ByteArrayInputStream(imageData));
                }
                callback.onResponseReceived(response);
            }
        } catch (ConcurrentModificationException e) {
            log.debug("Concurrent modification for received tile: ", e);
        }
    }

    /**
     * @param stream image data to store
     * @return the processed Image
     */
    private BufferedImage storeTileImage(Tile tile, InputStream stream) {
        // Only decodes the image; nothing is written to the object store here.
        long start = System.currentTimeMillis();
        try {
            // A null or empty stream yields the unavailable image; a failing available() check
            // yields the error image.
            if (stream == null || stream.available() < 1) {
                log.debug("no map tile image provided to store");
                log.debug("storingProcess no image to store " + (System.currentTimeMillis() - start));
                return unavailableImage;
            }
        } catch (IOException e) {
            log.debug("exception when trying to evaluate map tile image input stream", e);
            log.debug("storingProcess corrupt input " + (System.currentTimeMillis() - start));
            return errorImage;
        }
        // Evicts entries in insertion order until there is room for the caller's put. For example,
        // with maxTileCount 100 and 100 cached entries, one entry is removed.
        while (tileImages.size() >= maxTileCount) {
            tileImages.remove(tileInsertionOrder.poll());
        }
        try {
            BufferedImage image = ImageIO.read(stream);
            return image;
        } catch (IOException e) {
            log.warn("map supplier", e);
            log.debug("storingProcess error " + (System.currentTimeMillis() - start));
            return errorImage;
        }
    }

    private Tile tileFromStored(StoredObject object) {
        // Tile parameters are rebuilt from the "addrLong" and "layer" params, defaulting to 0 and
        // 4.
        long addr = object.getLongValue("addrLong", 0L);
        int layer = object.getIntValue("layer", 4);
        return new Tile(addr, layer);
    }

    /**
     * handles queued {@code Tile}s by initiating a new request
     *
     * @param tile finished tile, may be null
     */
    private void completeRequest(final Tile tile) {
        // Before initialization, finished requests are neither removed nor followed by a pending
        // one.
        if (!initialized) {
            return;
        }
        if (tile != null) {
            synchronized (activeRequests) {
                activeRequests.removeElement(tile);
            }
        }
        Tile pendingTile = null;
        // Takes at most one tile from the front, so each finished request starts at most one new
        // request.
        synchronized (pendingRequests) {
            if (pendingRequests.size() > 0) {
                pendingTile = pendingRequests.elementAt(0);
                pendingRequests.removeElementAt(0);
            }
        }
        if (pendingTile != null) {
            requestTile(pendingTile);
        }
    }

    @Override
    public void clearCache() {
        // The map and the eviction order are cleared together under the same lock used when adding
        // entries.
        synchronized (tileImages) {
            tileImages.clear();
            tileInsertionOrder.clear();
        }
        // Also deletes the persisted tiles, so they are not restored in a later session.
        store.deleteAll();
    }
}
