/*
 * Slows a wrapped InputStream by sleeping delayMillis before each run of chunkSize single-byte
 * reads.
 */
package com.elvirix.obfuscated;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThrottledInputStream extends InputStream
{
	private int remaining = 0;
	private InputStream in;
	private static final Log LOG = LogFactory.getLog(ThrottledInputStream.class);

	private long delayMillis;
	private int chunkSize;

	public ThrottledInputStream(InputStream in, int chunkSize, long delayMillis)
	{
		this.in = in;
		this.delayMillis=delayMillis;
		this.chunkSize=chunkSize;
	}

	@Override
	public int read() throws IOException
	{
		// remaining starts at 0, so the very first read also sleeps; e.g. with chunkSize 3, the
		// sleeps come before reads 1, 4 and 7.
		if (remaining==0)
		{
			remaining = chunkSize;
			try
			{
				Thread.sleep(delayMillis);
			} catch (InterruptedException e)
			{
				// An interrupt is logged and the read goes on.
				LOG.error(e);
			}
		}

		remaining--;
		// InputStream's default bulk reads call read() once per byte, so they are throttled too.
		return in.read();
	}

	@Override
	public void close() throws IOException
	{
		super.close();
		in.close();
	}

}
