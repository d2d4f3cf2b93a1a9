/*
 * Converts between longitude/latitude, Web Mercator tile indices and quadtree keys, held either as
 * strings of the letters a to d or as packed longs. A packed key keeps its level in the bits from
 * 36 up and one two-bit digit per level below, the first level at bits 35 and 34. In each digit
 * the longitude-tile bit is the high bit and the latitude-tile bit the low bit. digitA to digitD
 * map each two-bit value to a letter; digitA is left at 0.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.util.MathFunc;

public class QuadKey {
	public static int digitB = 2;
	public static int digitC = 1;
	public static int digitA;
	public static int digitD = 3;


	public static int tileCount(int level) {
		return (1 << (level));
	}

	/**
	 * Inverse of latToTileY: y becomes a Mercator angle whose atan(sinh) is turned into degrees; y
	 * 0 is the northern edge and y equal to tileCount the southern.
	 */
	public static double tileYToLat(double y, int level) {
		double Y = Math.PI - 2 * Math.PI * y / tileCount(level);
		double eY = MathFunc.exp(Y);
		return MathFunc.atan(0.5 * (eY - MathFunc.exp(-Y))) * (360 / (2 * Math.PI));
	}

	public static double tileToLon(double x, int level) {
		return x / tileCount(level) * 360.0 - 180;
	}


	public static double lonToTileX(double lonDeg, int level) {
		return (lonDeg + 180) / 360 * tileCount(level);
	}


	public static int lonToTileIndex(double lonDeg, int level) {
		return (int) Math.floor(lonToTileX(lonDeg, level));
	}

	/**
	 * With n = tileCount(level), latitude 0 at level 1 gives log(1) = 0 and so y = 1, the border
	 * between the two rows.
	 */
	public static double latToTileY(double latDeg, int level) {
		double latRad = latDeg * Math.PI / 180;
		return (1 - MathFunc.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * tileCount(level);
	}


	public static int latToTileIndex(double latDeg, int level) {
		return (int) Math.floor(latToTileY(latDeg, level));
	}

	/**
	 * Fractional part scaled to 256 and truncated, for example 2.75 gives 192; a negative value
	 * gives zero or below.
	 */
	public static int fractionOfDouble(double value) {
		return (int) ((value - (int) value) * 256);
	}

	public static int lonOffset(double lonDeg, int level) {
		return (int) MathFunc.round((lonToTileX(lonDeg, level) - lonToTileIndex(lonDeg, level)) * 256);
	}

	public static int latOffset(double latDeg, int level) {
		return (int) MathFunc.round((latToTileY(latDeg, level) - latToTileIndex(latDeg, level)) * 256);
	}

	public static int fractionAsByte(double val) {
		return (int) ((val - (int) val) * 256);

	}

	/**
	 * Takes the high bit of each right-aligned digit, the longitude bit, starting from the deepest
	 * level, so it fills the least significant bit of the index first.
	 */
	public static int keyToTileX(long key) {
		int level = keyLevel(key);
		// right-align the key bits
		key = key >> (32 + 4 - level * 2);
		// cutting out the last (level*2) bits of the long
		key = key & ((1L << (level * 2)) - 1);
		int tileX = 0;

		for (int i = 0; i < level && i <= 18; i++) {
			tileX = (int) (tileX + (((key >> 1) & 1) << i));
			key = key >> 2;
		}
		return tileX;
	}

	public static int keyToTileY(long key) {
		int level = keyLevel(key);
		// right-align the key bits
		key = key >> (32 + 4 - level * 2);
		// cutting out the last (level*2) bits of the long
		key = key & ((1L << (level * 2)) - 1);
		int tileY = 0;

		for (int i = 0; i < level && i <= 18; i++) {
			tileY = (int) (tileY + ((key & 1) << i));
			key = key >> 2;
		}
		return tileY;
	}

	public static int keyLength(String quadKey) {
		return quadKey.length();
	}

	/**
	 * Longitude comes first. The parity of the tile index at each level 1..level is the next bit
	 * of the final index from the top; lon 0 and lat 0 at level 1 give both indices 1, so digit 3
	 * at bits 35 and 34 and level 1 at bit 36.
	 */
	public static long keyFromLatLon(double lon, double lat, int level) {
		int lonTile;
		int latTile;

		long key = 0;

		for (int i = 0; i < level && i <= 18; i++) {
			lonTile = lonToTileIndex(lon, i + 1);
			latTile = latToTileIndex(lat, i + 1);

			long lonb = lonTile % 2;
			long latb = latTile % 2;
			key = key + (lonb * (1L << (17 - i) * 2 + 1)) + (latb * (1L << (17 - i) * 2));
		}
		key = key + ((long) level << (32 + 4));

		return key;

	}

	/**
	 * Bit level-1-i of each index goes to digit i, most significant first; x 2, y 1 at level 2
	 * yields digits 2 then 1, which decodeKey turns into "bc".
	 */
	public static long keyFromTile(int quadXIndex, int quadYIndex, int level) {
		long key = 0;
		for (int i = 0; i < level && i <= 18; i++) {
			int shiftIndex = (level - 1 - i);
			long lonb = (quadXIndex >> shiftIndex) % 2;
			long latb = (quadYIndex >> shiftIndex) % 2;
			key = key + (lonb * (1L << (17 - i) * 2 + 1)) + (latb * (1L << (17 - i) * 2));
		}
		key = key + ((long) level << (32 + 4));
		return key;
	}

	/**
	 * The level bits are not masked off after shifting, but the per-digit mask 3 << shift leaves
	 * them out; a digit matching no constant adds no letter.
	 */
	public static String decodeKey(long key) {
		int level = keyLevel(key);
		// right-align the key bits
		key = key >> (32 + 4 - level * 2);
		String quadString = "";
		for (int i = 0; i < level && i <= 18; i++) {
			long z = (3L << (level - 1 - i) * 2) & key;
			if (z == (((long) digitA) << (level - 1 - i) * 2)) {
				quadString = quadString + "a";
			} else if (z == (((long) digitB) << (level - 1 - i) * 2))
			{
				quadString = quadString + "b";
			} else if (z == (((long) digitC) << (level - 1 - i) * 2))
			{
				quadString = quadString + "c";
			} else if (z == (((long) digitD) << (level - 1 - i) * 2))

			{
				quadString = quadString + "d";
			}
		}
		return quadString;
	}

	/**
	 * Each character is placed (length - i) * 2 bits up and the whole value then moved by (17 -
	 * length) * 2, so the first lands at bits 35 and 34; "d" becomes 3 << 34 plus 1 << 36. Other
	 * characters add nothing.
	 */
	public static long encodeKey(String key) {
		int length = keyLength(key);
		long value = 0;
		for (int i = 0; i < length && i <= 18; i++) {
			if (key.charAt(i) == 'a') {
				value = value + ((long) digitA << (length - i) * 2);
			} else if (key.charAt(i) == 'b')
			{
				value = value + ((long) digitB << (length - i) * 2);
			} else if (key.charAt(i) == 'c')
			{
				value = value + ((long) digitC << (length - i) * 2);
			} else if (key.charAt(i) == 'd')

			{
				value = value + ((long) digitD << (length - i) * 2);
			}
		}
		value = value << ((17 - length) * 2);
		value = value + ((long) length << (32 + 4));
		return value;
	}

	public static String quadStringFromLatLon(double lon, double lat, int level) {
		StringBuffer returnString = new StringBuffer();
		int lonIndex;
		int latIndex;

		for (int i = 0; i < level && i <= 18; i++) {
			lonIndex = lonToTileIndex(lon, i + 1);
			latIndex = latToTileIndex(lat, i + 1);

			int z = (lonIndex % 2) * 2 + latIndex % 2;
			if (z == digitA) {
				returnString.append("a");
			} else if (z == digitB) {
				returnString.append("b");
			} else if (z == digitC) {
				returnString.append("c");
			} else if (z == digitD) {
				returnString.append("d");
			}
		}
		return returnString.toString();
	}

	public static String quadStringFromTile(int quadXIndex, int quadYIndex, int level) {
		return decodeKey(keyFromTile(quadXIndex, quadYIndex, level));
	}

	public static int keyLevel(long key) {
		return (int) (key >> (32 + 4));
	}
}
