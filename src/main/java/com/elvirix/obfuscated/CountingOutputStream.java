/*
 * Wraps an OutputStream so that every write is added to a TrafficCounter before it is passed on,
 * while flush goes straight to the wrapped stream.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.protocol.TrafficCounter;

import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends OutputStream
{
	final TrafficCounter counter;
	final OutputStream stream;

	public CountingOutputStream(TrafficCounter counter, OutputStream stream)
	{
		super();
		this.counter = counter;
		this.stream = stream;        
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		// The counter grows by len, the number of bytes handed over, before delegating.
		counter.addBytes(len);
		stream.write(b, off, len);
	}

	@Override
	public void write(int b) throws IOException
	{
		counter.addBytes(1);
		stream.write(b);
	}

	@Override
	public void flush() throws IOException
	{
		stream.flush();
	}
}
