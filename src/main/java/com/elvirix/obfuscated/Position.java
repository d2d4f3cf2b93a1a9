package com.elvirix.obfuscated;

/**
 * An interface for 2D positions (<i>x</i> and <i>y</i>).
 * 
 */
public interface Position 
{
	/**
	 * GeoUtils reads x as longitude and y as latitude.
	 */
	public double getX();
	public double getY();

	public void setLongitude(double longitude);
	public void setLatitude(double latitude);    
}
