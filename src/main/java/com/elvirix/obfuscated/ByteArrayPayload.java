package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.protocol.PTTPayload;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Payload over a byte array. readStream and read share one position, so bytes returned by one are
 * skipped by the other.
 */
public class ByteArrayPayload extends PTTPayload
{
	private byte[] data;
	private int position;

	public ByteArrayPayload(byte[] data)
	{
		this.data = data;
		this.position = 0;
	}

	/**
	 * Returns a stream over the next <code>length</code> bytes (or all remaining
	 * bytes if <code>length</code> is -1) and advances the position past them.
	 */
	@Override
	public InputStream readStream(int length)
	{
		int start = position;

		if (length == -1)
		{
			position = data.length;
		} 
		else
		{
			position += length;

			// Clamp, so a length past the end yields only the remaining bytes.
			if (position > data.length)
			{
				position = data.length;
			}
		}

		return new ByteArrayInputStream(data, start, position - start);
	}

	@Override
	public int read() throws IOException
	{
		if (position >= data.length)
		{
			return -1;
		} 
		else
		{
			return data[position++] & 0xff;
		}
	}
}
