package com.elvirix.obfuscated;

import java.util.Hashtable;

/**
 * A {@link ChannelRegistry} stores {@link Channel} objects, which 
 * can transform {@link PTTPacketFragment} streams to {@link PTTPacket}s.
 */
public abstract class ChannelRegistry
{
	private Hashtable channels;

	public ChannelRegistry()
	{
		super();
		this.channels = new Hashtable();
	}	
	
	public Channel getChannel(int idx)
	{
		return (Channel)channels.get(new Integer(idx));
	}
	
	protected abstract Channel createChannel(int channelId);
	public abstract void close();
		
	/**
	 * Replaces any channel already registered under the same id without releasing it.
	 */
	public Channel openChannel(int channelId)
	{
		Channel channel = createChannel(channelId);
		channels.put(new Integer(channelId), channel);	
		return channel;
	}
	
	/**
	 * Only unregisters; Channel.release also calls onClose.
	 */
	public void closeChannel(int channelId)
	{
		channels.remove(new Integer(channelId));
	}
}
