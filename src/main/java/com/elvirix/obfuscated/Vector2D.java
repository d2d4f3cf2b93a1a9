package com.elvirix.obfuscated;

/**
 * Interface to a vector
 */
public interface Vector2D {

	/**
	 * @return x-component of the vector
	 */
	public abstract double getLongitude();

	/**
	 * @return y-component of the vector
	 */
	public abstract double getLatitude();

	/**
	 * Return the scaled vector
	 * 
	 * @param scale
	 *            the scale factor
	 * @return the scaled vector
	 */
	public abstract Vector2D scale(double scale);
}
