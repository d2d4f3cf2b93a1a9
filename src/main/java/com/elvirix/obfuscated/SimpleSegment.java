/*
 * A Segment whose start and end are fixed at construction as two Point2 objects built from the
 * given coordinates.
 */
package com.elvirix.obfuscated;

public class SimpleSegment implements Segment 
{
	private Position start;
	private Position end;

	public SimpleSegment(double x1, double y1, double x2, double y2)
	{
		start = new Point2(x1, y1);
		end = new Point2(x2, y2);
	}

	@Override
	public Position getStart() 
	{
		return start;
	}

	@Override
	public Position getEnd() 
	{
		return end;
	}
}
