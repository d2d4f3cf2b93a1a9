package com.elvirix.obfuscated;

/**
 * This special <code>EndOfDataException</code> signals that the 
 * end of a stream or stream fragment was reached.
 */
public class EndOfDataException extends DataException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Protected with a null message, so only subclasses and this package can create it.
	 */
	protected EndOfDataException() 
	{
		super(null);
	}
}
