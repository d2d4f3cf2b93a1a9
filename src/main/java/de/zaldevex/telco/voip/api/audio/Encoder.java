package de.zaldevex.telco.voip.api.audio;

import java.io.InputStream;

/**
 * Encodes PCM audio read from a stream into voice packets.
 */
public interface Encoder {
	/**
	 * @return the next packet, or null at the end of the input
	 */
	public byte[] getNextPacket();

	public void setInputStream(InputStream in);
}
