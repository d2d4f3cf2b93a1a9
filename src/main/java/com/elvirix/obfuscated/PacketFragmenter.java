/*
 * Splits queued PTTPackets into PTTPacketFragments of at most PTTPacketFragment.getMaxDataLength()
 * bytes, one fragment per nextFragment call. Packets wait in a first-in, first-out queue.
 * nextFragment takes the head, and startPacket opens its payload stream and reads one byte ahead.
 * readFragment then fills the shared buffer from that look-ahead byte plus the stream, and the new
 * look-ahead tells whether the fragment just built is the last. reset clears the per-packet state
 * and closes the stream once a packet ends or fails, so the next call moves on to the next queued
 * packet.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.util.IOUtils;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTPacketFragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A {@link PacketFragmenter} can be used to transform PTTPackets to PTTPacketFragements
 * 
 */
public abstract class PacketFragmenter
{
	private PTTPacket currentPacket = null;
	private InputStream currentStream = null;
	private int currentPacketId = -1;
	/**
	 * Byte read ahead of the fragment being built; -1 means the payload has no more data.
	 */
	private int nextByte = -1;
	private boolean firstFragment = false;
	private Vector queue = new Vector();
	/**
	 * Allocated on first use and reused for every fragment of every packet.
	 */
	private byte[] buffer = null;

	public abstract int allocatePacketId();

	/**
	 * Inserts a new packet which needs to be transmitted to the end of the 
	 * transmission queue.
	 */
	public void enqueue(PTTPacket packet)
	{
		queue.addElement(packet);
	}

	/**
	 * Returns the next fragment which needs to be transmitted.
	 */
	public PTTPacketFragment nextFragment()
	{
		// Loops until a fragment is produced or nothing is left. A non-response packet whose
		// payload fails to open is dropped, and the loop goes on.
		while (currentPacket != null || queue.size() != 0)
		{
			if (currentPacket == null)
			{
				currentPacket = (PTTPacket)queue.elementAt(0);
				queue.removeElementAt(0);

				try
				{
					startPacket();
				} 
				catch (IOException e)
				{
					if (currentPacket.isResponsePacket())
					{
						// For a response packet, a failure to open the payload still yields an
						// empty fragment, with bits 0x1c added to the packet's own flags.
						PTTPacketFragment frag = new PTTPacketFragment(currentPacket.getCode(), 
								currentPacket.getPacketFlags() | 0x1c,
								currentPacket.getId(),
								currentPacket.getRequestId(),
								null,
								0);

						reset();

						return frag;
					} 
					else
					{
						reset();
						/* nothing to do here */
					}
				}
			} 
			else
			{
				// readFragment returns null only when the first fragment of a non-response packet
				// fails, so the loop then moves to the next packet.
				PTTPacketFragment result = readFragment();

				if (result != null)
				{
					return result;
				}
			}
		}

		return null;
	}

	/**
	 * Reads a fragment of the current packet.
	 */
	public PTTPacketFragment readFragment()
	{
		PTTPacketFragment result = null;
		int length = 0;
		boolean isFinal = false;

		if (buffer == null)
		{
			buffer = new byte[PTTPacketFragment.getMaxDataLength()];
		}

		try
		{
			// No look-ahead byte here means the payload was empty, so a zero-length final fragment
			// is built.
			if (nextByte == -1)
			{
				length = 0;
			} 
			else
			{
				int result2;

				buffer[0] = (byte)nextByte;
				// result2 is taken as the count read after the look-ahead byte, so the length is
				// result2 + 1. A -1 leaves a one-byte fragment and ends the packet.
				result2 = IOUtils.readFully(currentStream, buffer, 1, buffer.length - 1);

				if (result2 == -1)
				{
					length = 1;
					nextByte = -1;
				} 
				else
				{
					length = result2 + 1;
					nextByte = currentStream.read();
				}
			}

			// A fragment is final exactly when no look-ahead byte remains after filling it.
			if (nextByte == -1)
			{
				isFinal = true;
			} 
			else
			{
				isFinal = false;
			}

			if (firstFragment)
			{
				int flags = currentPacket.getPacketFlags();

				// The first fragment keeps the packet's flags and adds 4, plus 8 when it is also
				// the last. A packet without an id that needs more fragments gets bit 1 and a
				// newly allocated id, which the later fragments carry.
				flags = flags | 4;
				if (isFinal)
				{
					flags = flags | 8;
				}
				else if (!currentPacket.hasPacketId())
				{
					flags |= 1;
					currentPacketId = allocatePacketId();
				}

				result = new PTTPacketFragment(currentPacket.getCode(), 
						flags, 
						currentPacketId,
						currentPacket.getRequestId(), 
						buffer, 
						length);

				firstFragment = false;
			} 
			else
			{
				int flags;

				// Later fragments carry only 1, or 9 when final, and a request id of 0.
				if (isFinal)
				{
					flags = 9;
				} 
				else
				{
					flags = 1;
				}

				result = new PTTPacketFragment(currentPacket.getCode(), 
						flags, 
						currentPacketId,
						0, 
						buffer, 
						length);
			}

			// Clearing the state after the final fragment makes the next nextFragment call dequeue
			// a new packet.
			if (nextByte == -1)
			{
				reset();
			}

			return result;
		} 
		catch (IOException e)
		{
			// A read failure after the first fragment has gone out ends the packet with an empty
			// fragment flagged 24.
			if (!firstFragment)
			{
				PTTPacketFragment frag = 
					new PTTPacketFragment(currentPacket.getCode(), 
							24,
							currentPacketId,
							0, 
							null, 
							0);

				reset();

				return frag;
			} 
			else
			{
				if (currentPacket.isResponsePacket())
				{
					PTTPacketFragment frag = new PTTPacketFragment(
							currentPacket.getCode(), 
							currentPacket.getPacketFlags() | 0x1c,
							currentPacketId,
							currentPacket.getRequestId(), 
							null, 
							0);

					reset();

					return frag;
				} 
				else
				{
					reset();
					return null;
				}
			}
		}
	}

	/**
	 * Closing errors are ignored so that the state is still cleared when the stream fails to
	 * close.
	 */
	private void reset()
	{
		currentPacket = null;

		if (currentStream != null)
		{
			try
			{
				currentStream.close();
			} catch (IOException e)
			{
				/* ignore these! */
			}
			currentStream = null;
		}

		nextByte = -1;
		firstFragment = false;
		currentPacketId = -1;
	}

	private void startPacket() throws IOException
	{
		// The byte read ahead lets the first readFragment call tell whether the payload is empty
		// or fits in one fragment.
		currentStream = currentPacket.getPayload();
		nextByte = currentStream.read();
		firstFragment = true;
		currentPacketId = currentPacket.getId();
	}

	/**
	 * Returns <code>true</code> if the transmission queue is currently empty.
	 */
	public boolean isIdle()
	{
		return queue.size() == 0 && currentPacket == null;
	}
}
