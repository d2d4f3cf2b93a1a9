/*
 * Wraps an InputStream and adds to a TrafficCounter the number of bytes each read or skip asks
 * for, then passes the call on to the wrapped stream.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.protocol.TrafficCounter;

import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends InputStream
{
	final TrafficCounter counter;
	final InputStream stream;

	public CountingInputStream(TrafficCounter counter, InputStream stream)
	{
		super();
		this.counter = counter;
		this.stream = stream;
	}

	@Override
	public int available() throws IOException
	{
		return stream.available();
	}

	@Override
	public long skip(long n) throws IOException
	{
		// The counter gets the requested n, cast to int, before skipping, not the count that
		// stream.skip returns.
		counter.addBytes((int)n);
		return stream.skip(n);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		counter.addBytes(len);
		return stream.read(b, off, len);
	}

	@Override
	public int read() throws IOException
	{
		counter.addBytes(1);
		return stream.read();
	}
}
