package de.zaldevex.telco.voip.protocol;

/**
 * Location methods of a position: 0 none, 1 and 2 satellite, higher numbers coarser methods (cell,
 * objects). A lower method value is the better one.
 */
public class PTTLocationMethods {

	/**
	 * Typical accuracy in meters of a method, for positions that carry none; Integer.MAX_VALUE
	 * (no position) for no method (0, or -1 while unset).
	 */
	public static int getAccuracy(int method) {
		switch (method) {
		case -1:
		case 0:
			return Integer.MAX_VALUE;
		case 1:
			return 10;
		case 2:
			return 50;
		case 3:
			return 500;
		default:
			return 1000;
		}
	}

	/**
	 * True when newMethod gives a position and is better than oldMethod (or oldMethod gives none).
	 */
	public static boolean isBetterMethod(int oldMethod, int newMethod) {
		return newMethod > 0 && (oldMethod <= 0 || newMethod < oldMethod);
	}
}
