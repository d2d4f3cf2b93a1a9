package de.zaldevex.telco.util.geo;

import com.elvirix.obfuscated.QuadKey;
import com.elvirix.obfuscated.ClassNames;

import de.zaldevex.telco.util.NoObfuscate;

import java.text.ChoiceFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class Tile represents a map tile based on its X,Y,zoom coordinates or quad-address.
 *
 */
public class Tile implements NoObfuscate{

	  public static final Log log = LogFactory.getLog(Tile.class);

	  /** quadAddress in Long format */
	  public long addressLong = Long.MIN_VALUE;
	  /** quadAddress as String */
	  public String addressString = null;
	  /** tile X coordinate */
	  public int tileX = Integer.MIN_VALUE;
	  /** tile Y coordinate */
	  public int tileY = Integer.MIN_VALUE;
	  /** tile GUI (No Zoom) X coordinate */
	  public int guiX;
	  /** tile GUI (No Zoom) Y coordinate */
	  public int guiY;
	  /** zoom level */
	  public int zoom = Integer.MIN_VALUE;
	  /** left/west edge of the tile */
	  public double west = Double.NEGATIVE_INFINITY;
	  /** top/north edge of the tile */
	  public double north = Double.NEGATIVE_INFINITY;
	  /** right/east edge of the tile */
	  public double east = Double.NEGATIVE_INFINITY;
	  /** bottom/south edge of the tile */
	  public double south = Double.NEGATIVE_INFINITY;
	  
	  /**
	   * Layer flag selecting the tile server format
	   */
	  public int layer = 4;

		/**
		 * Maps a layer flag to a MessageFormat pattern: {0} server number, {1} zoom, {2} tile X,
		 * {3} tile Y, {4} quad address. Layer 4 is the default layer but has no entry until
		 * setCustomTileProvider is called.
		 */
		private static final Map<Integer, String> serverFormatMap = createServerFormatMap();

	  private static Map<Integer, String> createServerFormatMap() {
		  Map<Integer, String> map = new HashMap<Integer, String>();
		  // Choice limits 0, 1 and 2 select server a, b or c.
		  map.put(1,
				  "https://{0,choice,0#a|1#b|2#c}.tile.openstreetmap.org/{1}/{2}/{3}.png");
		  
		  map.put(2,
				  "https://ecn.t{0,choice,0#1|1#2|2#3|3#4|4#5|5#6}.tiles.virtualearth.net/tiles/r{4}?g=0");
		  
		  map.put(3, "https://mt{0,choice,0#0|1#1|2#2|3#3}.google.com/vt/lyr=m&x={2}&y={3}&z={1}");
		  
		  map.put(5, "https://mt{0,choice,0#0|1#1|2#2|3#3}.google.com/vt/lyrs=y&x={2}&y={3}&z={1}");
		  return map;
	  }

		/**
		 * Adds or replaces the layer 4 pattern in the map shared by all tiles. It takes the same
		 * placeholders as the built-in patterns.
		 */
		public static void setCustomTileProvider(String format) {
			serverFormatMap.put(4, format);
		}

  /**
     * Constructor for constructing a tile based on a quad-address and layer flag
     *
     * @param adr
     *            quad-address string
     */
    public Tile(String adr, int layer) {
      this.addressString = adr;
      this.layer = layer;
      initialize();
    }

  /**
   * Constructor for constructing a tile based on a quad-address
   *
   * @param adr
   *            quad-address string
   */
  public Tile(String adr) {
    this.addressString = adr;
    initialize();
  }

  /**
   * Constructor for constructing a complete tile from a quad-address long and layer flag
   *
   * @param adr
   *            quad-address long
   */
  public Tile(long adr, int layer) {
    this.addressLong = adr;
    this.layer = layer;
    initialize();
  }

  /**
   * Constructor for constructing a complete tile from a quad-address long
   *
   * @param adr
   *            quad-address long
   */
  public Tile(long adr) {
    this.addressLong = adr;
    initialize();
  }

  /**
   * Constructor for constructing a complete tile from a X, Y, zoom level and layer flag
   *
   * @param xx
   * @param yy
   * @param zoolevel
   */
  public Tile(int xx, int yy, int zoolevel, int layer) {
    tileX = xx;
    tileY = yy;
    zoom = zoolevel;
    this.layer = layer;
    initialize();
  }

  /**
   * Constructor for constructing a complete tile from a X, Y, zoom level
   *
   * @param xx
   * @param yy
   * @param zoolevel
   */
  public Tile(int xx, int yy, int zoolevel) {
    tileX = xx;
    tileY = yy;
    zoom = zoolevel;
    initialize();
  }

  /**
   * Constructor for constructing a complete tile from longitude, latitude, zoom level and layer flag
   *
   * @param lon
   * @param lat
   * @param zoolevel
   */
  public Tile(double lon, double lat, int zoolevel, int layer) {
    // west and north hold the input point only until initialize moves them to the tile corner.
    west = lon;
    north = lat;
    zoom = zoolevel;
    this.layer = layer;
    initialize();
  }

  /**
   * Constructor for constructing a complete tile from longitude, latitude and zoom level
   *
   * @param lon
   * @param lat
   * @param zoolevel
   */
  public Tile(double lon, double lat, int zoolevel) {
    west = lon;
    north = lat;
    zoom = zoolevel;
    initialize();
  }

  /**
   * Initialization depending on current information in the Tile
   */
  private void initialize() {
    // Fields still at their initial MIN_VALUE or NEGATIVE_INFINITY count as unset. The first set
    // source wins, in the order long address, address string, tile X/Y/zoom, lon/lat. With none
    // set, every field keeps its initial value.
    if (addressLong != Long.MIN_VALUE) {
      addressString = QuadKey.decodeKey(addressLong);
      zoom = QuadKey.keyLevel(addressLong);
      tileX = QuadKey.keyToTileX(addressLong);
      tileY = QuadKey.keyToTileY(addressLong);
      west = QuadKey.tileToLon(tileX, zoom);
      north = QuadKey.tileYToLat(tileY, zoom);
      east = QuadKey.tileToLon(tileX + 1, zoom);
      south = QuadKey.tileYToLat(tileY + 1, zoom);
    } else if (addressString != null) {
      addressLong = QuadKey.encodeKey(addressString);
      zoom = QuadKey.keyLength(addressString);
      tileX = QuadKey.keyToTileX(addressLong);
      tileY = QuadKey.keyToTileY(addressLong);
      west = QuadKey.tileToLon(tileX, zoom);
      north = QuadKey.tileYToLat(tileY, zoom);
      east = QuadKey.tileToLon(tileX + 1, zoom);
      south = QuadKey.tileYToLat(tileY + 1, zoom);
    } else if (tileX != Integer.MIN_VALUE && tileY != Integer.MIN_VALUE && zoom != Integer.MIN_VALUE) {
      // wrap negative and overflowing tile indices around
      if (tileX < 0) {
        // Example with a tile count of 4: -1 becomes 1, 1 % 4 = 1, then 4 - 1 = 3. -4 becomes 4, 4
        // % 4 = 0, then 4 - 0 = 4, which the modulo below turns into 0.
        tileX *= -1;
        tileX %= QuadKey.tileCount(zoom);
        tileX = QuadKey.tileCount(zoom) - tileX;
      }
      if (tileY < 0) {
        tileY *= -1;
        tileY %= QuadKey.tileCount(zoom);
        tileY = QuadKey.tileCount(zoom) - tileY;
      }
      // This also wraps indices at or past the count, for example 5 becomes 1 with a count of 4.
      // The neighbour getters depend on this at the grid edges.
      tileX %= QuadKey.tileCount(zoom);
      tileY %= QuadKey.tileCount(zoom);
      addressLong = QuadKey.keyFromTile(tileX, tileY, zoom);
      addressString = QuadKey.quadStringFromTile(tileX, tileY, zoom);
      west = QuadKey.tileToLon(tileX, zoom);
      north = QuadKey.tileYToLat(tileY, zoom);
      east = QuadKey.tileToLon(tileX + 1, zoom);
      south = QuadKey.tileYToLat(tileY + 1, zoom);
    } else if (west != Double.NEGATIVE_INFINITY && north != Double.NEGATIVE_INFINITY && zoom != -1) {
      // The given point is replaced below by the tile's north-west corner, so afterwards west and
      // north hold tile edges, not the input coordinates.
      addressLong = QuadKey.keyFromLatLon(west, north, zoom);
      addressString = QuadKey.quadStringFromLatLon(west, north, zoom);
      tileX = QuadKey.lonToTileIndex(west, zoom);
      tileY = QuadKey.latToTileIndex(north, zoom);
      west = QuadKey.tileToLon(tileX, zoom);
      north = QuadKey.tileYToLat(tileY, zoom);
      east = QuadKey.tileToLon(tileX + 1, zoom);
      south = QuadKey.tileYToLat(tileY + 1, zoom);
    }

  }

  /**
   * Get the tile to the right of this tile (xTile+1) with the same zoom
   *
   * @return the next tile
   */
  public Tile getNextXTile() {
    // This goes through the X/Y constructor, so stepping past the last column wraps to column 0.
    // The layer is carried over.
    return new Tile(tileX + 1, tileY, zoom, layer);
  }

  /**
   * Get the tile to the bottom of this tile (yTile+1) with the same zoom
   *
   * @return the next tile
   */
  public Tile getNextYTile() {
    return new Tile(tileX, tileY + 1, zoom, layer);
  }

  /**
   * Get the tile to the left of this tile (xTile-1) with the same zoom
   *
   * @return the previous tile
   */
  public Tile getPrevXTile() {
    return new Tile(tileX - 1, tileY, zoom, layer);
  }

  /**
   * Get the tile to the top of this tile (yTile-1) with the same zoom
   *
   * @return the previous tile
   */
  public Tile getPrevYTile() {
    return new Tile(tileX, tileY - 1, zoom, layer);
  }

  /**
   * get a new tile with relative tile diff to this tile
   *
   * @param xDiff
   *            X diff
   * @param yDiff
   *            Y diff
   * @return new map tile instance
   */
  public Tile getRelativeTile(int xDiff, int yDiff) {
    return new Tile(tileX + xDiff, tileY + yDiff, zoom, layer);
  }

  /**
   * get quad adress long as hashcode
   *
   * @return hash code
   */
  @Override
  public int hashCode() {
    // Folds both halves of the 64-bit address into the hash. Layer is not part of the hash, so
    // tiles that differ only in layer share a hash value and only equals tells them apart.
    return (int) (addressLong ^ (addressLong >>> 32));
  }

  /**
   * equal if tile coordinates, zoom and layer are equal
   *
   * @param o
   *            other object
   * @return true if o is a #{@link Tile} and the tile coordinates, zoom and layer are equal
   */
  @Override
  public boolean equals(Object o) {
    if (o == null || !(o instanceof Tile)) {
      return false;
    }
    final Tile oT = ((Tile) o);
    return tileX == oT.tileX && tileY == oT.tileY &&
    		zoom == oT.zoom && layer == oT.layer;
  }

  /**
   * xml node string
   *
   * @return a node string with x, y, adr, lon, lat and layer
   */
  @Override
  public String toString() {
    // lon and lat here are the tile's north-west corner.
    return "<Tile tileX=\"" + tileX + "\" tileY=\"" + tileY + "\" adrStr=\"" + this.addressString + "\" lon=\"" + west
        + "\" lat=\"" + north + "\" layer=\"" + layer + "\"/>";
  }

  /**
   * Get the URL for a tile
   *
   * @return the URL for a tile
   */
  @SuppressWarnings("nls")
public String getUrl() {
	 // An unknown layer gives null, and so does layer 4 with no custom provider set.
	 String format = serverFormatMap.get(layer);
	 if (format == null) {
		 // Unknown layer version
		 return null;
	 }

	 // Map the quad letters a-d to the digits 0-3 for this layer
	 String quadAddress;
	 if (layer == 2) {
		quadAddress = ClassNames.replace(addressString, "a", "0");
		quadAddress = ClassNames.replace(quadAddress, "b", "1");
		quadAddress = ClassNames.replace(quadAddress, "c", "2");
		quadAddress = ClassNames.replace(quadAddress, "d", "3");
	} else {
		quadAddress = addressString;
	}

	// Fill format with proper values
	int serverNum = 0;
	final Random random = new Random();
	try {
		// MessageFormat throws IllegalArgumentException on a malformed pattern, which the catch
		// below handles.
		final MessageFormat fmt = new MessageFormat(format);

		// Pick a random server if the first argument is a choice format,
		// otherwise server number 0 is used
		Format[] formatsByArgumentIndex = fmt.getFormatsByArgumentIndex();
		// Example for the OpenStreetMap pattern: the limits are 0, 1 and 2, so count is 3. A
		// nextDouble of 0.7 gives index 2 and server c.
		if (formatsByArgumentIndex[0] instanceof ChoiceFormat) {
			ChoiceFormat sFormat = (ChoiceFormat) formatsByArgumentIndex[0];
			int count = sFormat.getLimits().length;
			int serverIndex = (int) (random.nextDouble() * count);
			serverNum = (int) sFormat.getLimits()[serverIndex];
		}

		// Zoom and tile indices are passed as strings so MessageFormat applies no locale number
		// formatting, which would turn 12345 into 12,345. serverNum stays a number because the
		// choice format needs one.
		return fmt.format(new Object[] { serverNum, Integer.toString(zoom), Integer.toString(tileX),
				Integer.toString(tileY), quadAddress });
	} catch (IllegalArgumentException e) {
		// Broken / Unknown format
		log.warn("Cannot format server address: " + e);
	}
	return null;
  }

  /**
   * Copyright notice that needs to be displayed on the map.
   * Set the layer flag before fetching the Copyright notice.
   *
   * @return the copyright string, or empty string if unknown.
   */
  public String getCopyrightNotice() {
	  return getCopyrightNotice(layer);
  }

  /**
   * Static method to get copyright notice.
   *
   * @return the copyright string, or empty string if unknown.
   */
  @SuppressWarnings("nls")
public static String getCopyrightNotice(int layer) {
	  // The year is read at every call, so the notice always shows the current year.
	  final int year = Calendar.getInstance().get(Calendar.YEAR);
	  switch(layer) {
	  case 1:
		  return "Map data © " + year + " by OpenStreetMap.org";
	  case 2:
		  return "Map data © " + year + " by Microsoft / Bing";
	  case 3:
	  // Both Google layers share one notice, while layer 4 and all other layers get the empty
	  // default.
	  case 5:
		  return "Map data © " + year + " by Google";
	  default:
		  return "";
	  }
  }

}
