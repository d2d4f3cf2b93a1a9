package com.elvirix.obfuscated;

/**
 * A {@link ChannelRegistry} implementation that simply keeps the data
 * in memory.
 */
public class MemoryChannelRegistry extends ChannelRegistry
{
	@Override
	protected Channel createChannel(int channelId)
	{
		return new MemoryChannel(this, channelId);
	}
	
	/**
	 * Nothing to release, since channels keep their data only in memory.
	 */
	@Override
	public void close()
	{
	}
}
