package com.elvirix.obfuscated;

/**
 * Base class for data exceptions.
 */
public class DataException extends Exception
{
	private static final long serialVersionUID = 795967591088069862L;

	/**
	 * Carries only a message; no cause is attached.
	 */
	public DataException(String message)
	{
		super(message);
	}
}
