package com.elvirix.obfuscated;

/**
 * A <code>Segment</code> is described by a start and an end position.
 * 
 */
public interface Segment 
{
	/**
	 * SimpleSegment sets both ends once, at construction.
	 */
	public Position getStart();

	public Position getEnd();    
}
