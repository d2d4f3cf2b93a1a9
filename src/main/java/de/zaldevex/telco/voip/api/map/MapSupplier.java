package de.zaldevex.telco.voip.api.map;

import de.zaldevex.telco.util.geo.Tile;

import java.awt.image.BufferedImage;
import java.util.Vector;

/**
 * Supplies tile images to a {@link MapView}.
 */
public interface MapSupplier {
    public void setMapView(MapView mapView);

    public BufferedImage getTile(Tile tile);

    /**
     * @param tilesToUse the tiles the view shows now, nearest to its center first
     */
    public void onMapViewChanged(Vector tilesToUse);

    public void clearCache();
}
