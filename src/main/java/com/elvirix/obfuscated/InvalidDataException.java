package com.elvirix.obfuscated;

/**
 * An {@link InvalidDataException} is a {@link DataException} that is thrown when an invalid
 * <code>byte</code> sequence is detected.
 * 
 */

public class InvalidDataException extends DataException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message describing the invalid bytes.
	 */
	public InvalidDataException(String message)
	{
		super(message);
	}
}
