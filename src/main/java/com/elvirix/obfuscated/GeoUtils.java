package com.elvirix.obfuscated;

import de.zaldevex.telco.util.MathFunc;

/**
 * Utility class to determine spherical distances from longitude/latitude coordinates. 
 * 
 */
public class GeoUtils
{
	/**
	 * Specifies in the standard (worldwide) case, how many kilometres are 
	 * represented in one degree (latitude or longitude).
	 */
	public static double kilometresPerDegree = 111.12;  

	/**
	 * Determines the straight line cartesian distance between two positions 
	 * where the x and y coordinates of the positions denote degree (longitude, 
	 * latitude).
	 */
	public static double planarDistance(Position one, Position two)
	{
		// Result is in degrees, with longitude and latitude degrees weighted equally.
		return Math.sqrt( MathFunc.pow(Math.abs(one.getX() - two.getX()), 2.0) +
				MathFunc.pow(Math.abs(one.getY() - two.getY()), 2.0));
	}

	/**
	 * Calculates the spherical distance in kilometres between two positions (lon, lat). 
	 * The earth is treated as a sphere.
	 */
	public static double distanceKm(Position one, Position two)
	{
		return sphericalDistance(one.getX(), one.getY(), two.getX(), two.getY());
	}

	/**
	 * Calculates the spherical distance in kilometres between the positions (lon1, lat1) 
	 * and (lon2, lat2). The earth is treated as a sphere.
	 */
	public static double sphericalDistance(double x1, double y1, double x2, double y2) 
	{
		// Spherical law of cosines with an earth radius of 6371 km; x is longitude and y latitude.
		// Example: one degree of latitude gives about 111.19 km.
		return MathFunc.acos(Math.max(-1.0, Math.min(1.0, Math.sin(Math.toRadians(y1)) * Math.sin(Math.toRadians(y2)) + 
				Math.cos(Math.toRadians(y1)) * Math.cos(Math.toRadians(y2)) *
				Math.cos(Math.toRadians(x2) - Math.toRadians(x1))))) * 6371.0;
	}

	/**
	 * Calculates the spherical distance in meters between two positions (lon, lat). 
	 * The earth is treated as a sphere.
	 */
	public static double distanceMetres(Position one, Position two)
	{
		return distanceKm(one, two) * 1000;
	}
}
