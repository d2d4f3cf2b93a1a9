package de.zaldevex.telco.voip.api.audio;

/**
 * Decodes voice packets into PCM (16 bit signed, little endian, mono), which it writes to the
 * stream that it was made with.
 */
public interface Decoder {
	/**
	 * Must be called before the first {@link #processData(byte[], int)}.
	 */
	public void start();

	/**
	 * Decodes the first length bytes of one voice packet.
	 */
	public void processData(byte[] packet, int length);

	/**
	 * Releases the decoder and closes its stream.
	 */
	public void stop();
}
