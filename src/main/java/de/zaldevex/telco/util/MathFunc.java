package de.zaldevex.telco.util;

/**
 * Math functions used by the geo code.
 */
public class MathFunc {

	public static double acos(double a) {
		return Math.acos(a);
	}

	public static double atan(double a) {
		return Math.atan(a);
	}

	public static double exp(double a) {
		return Math.exp(a);
	}

	public static double log(double a) {
		return Math.log(a);
	}

	public static double pow(double a, double b) {
		return Math.pow(a, b);
	}

	public static long round(double a) {
		return Math.round(a);
	}
}
