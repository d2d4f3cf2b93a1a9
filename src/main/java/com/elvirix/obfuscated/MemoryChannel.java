/*
 * A Channel that collects written bytes in an in-memory buffer and hands them out as a
 * ByteArrayPayload.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.protocol.PTTPayload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MemoryChannel extends Channel
{
	private ByteArrayOutputStream buffer;
	
	public MemoryChannel(MemoryChannelRegistry owner, int channelId)
	{
		super(owner, channelId);
		buffer = new ByteArrayOutputStream();
	}
	
	@Override
	public void write(byte data[]) throws IOException
	{
		buffer.write(data);
		// Keeps the inherited total in step with the buffer by the full array length of each
		// write.
		bytesWritten += data.length;
	}
	
	@Override
	protected void onClose()
	{	
	}
	
	@Override
	public PTTPayload toPayload() 
	{
		// toByteArray returns a fresh copy, so each payload reads from offset zero.
		return new ByteArrayPayload(buffer.toByteArray());
	}
}
