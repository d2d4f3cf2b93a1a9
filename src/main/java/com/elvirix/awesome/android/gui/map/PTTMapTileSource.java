package com.elvirix.awesome.android.gui.map;

import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;

/**
 * The tiles that PTTMapTileProvider fetches from the PTT server: bitmaps of the given size and
 * zoom levels, cached under the source's name.
 */
public class PTTMapTileSource extends BitmapTileSourceBase {

    public PTTMapTileSource(String name, int zoomMinLevel, int zoomMaxLevel, int tileSizePixels, String imageFilenameEnding) {
        super(name, zoomMinLevel, zoomMaxLevel, tileSizePixels, imageFilenameEnding);
    }
}
