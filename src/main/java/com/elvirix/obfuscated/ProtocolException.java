/*
 * A checked exception that carries only a message, used for protocol errors.
 */
package com.elvirix.obfuscated;

/**
 * Exception for protocol errors.
 */
public class ProtocolException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ProtocolException(String message)
	{
		super(message);
	}
}
