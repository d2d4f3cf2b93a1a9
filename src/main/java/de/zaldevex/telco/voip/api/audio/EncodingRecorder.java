package de.zaldevex.telco.voip.api.audio;

import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.IOException;

/**
 * Records the voice of an outgoing call and hands it out as encoded packets.
 */
public interface EncodingRecorder {
	public void startRecorder() throws IOException;

	public void stopRecorder();

	public void deconstructRecorder();

	/**
	 * Blocks until the next packet is encoded.
	 *
	 * @return the packet, or null when the recording has ended
	 */
	public byte[] getNextPacket();

	public PTTCodec getCodec();
}
