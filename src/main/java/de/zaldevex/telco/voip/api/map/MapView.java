package de.zaldevex.telco.voip.api.map;

import de.zaldevex.telco.util.geo.Tile;

/**
 * A view that shows tiles of a {@link MapSupplier}.
 */
public interface MapView {
    /**
     * Called when the image of a requested tile has arrived (or failed to).
     */
    public void onMapTileReceived(Tile tile);
}
