package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.protocol.PTTPayload;

import java.io.IOException;

/**
 * An individual channel, which can be used to transform {@link PTTPacketFragment} streams to {@link PTTPacket}.
 *
 */
public abstract class Channel
{
	private final ChannelRegistry owner;
	private final int channelId;
	private int code;
	private int flags = 0;
	private int requestId = 0;
	/**
	 * Subclasses add to this in write; getBytesWritten only reports it.
	 */
	protected long bytesWritten = 0;

	/**
	 * Code, flags and request id stay 0 until init is called.
	 */
	public Channel(ChannelRegistry owner, int channelId)
	{
		this.owner = owner;
		this.channelId = channelId;
	}

	/**
	 * Initializes the channel to the given code, flags and requestId.
	 */
	public void init(int code, int flags, int requestId)
	{
		this.code = code;
		this.flags = flags;
		this.requestId = requestId;
	}	

	/**
	 * Returns the <code>code</code> of this channel.
	 */
	public int getCode()
	{
		return code;
	}	
	
	/**
	 * Returns the channel id.
	 */
	public int getId()
	{
		return channelId;
	}

	/**
	 *  Returns the <code>flag</code> of this channel.
	 */
	public int getFlags()
	{
		return flags;
	}

	/**
	 * Returns <code>true</code> if the channel has the <code>flag</code> as 
	 * one of its flags.
	 */
	public boolean hasFlag(int flag)
	{
		// True only if every bit of flag is set, so a flag of 0 always matches.
		return (flags & flag) == flag;
	}

	/**
	 * Returns the <code>requestId</code> of this channel.
	 */
	public int getRequestId()
	{
		return requestId;
	}	
	
	public abstract PTTPayload toPayload(); 
	protected abstract void onClose();
	public abstract void write(byte[] data) throws IOException;
	
	public long getBytesWritten()
	{
		return bytesWritten;
	}
	
	/**
	 * Unregisters from the owner before onClose. Being final, subclasses cannot skip the
	 * unregistering.
	 */
	public final void release()
	{
		owner.closeChannel(channelId);
		onClose();
	}
}
