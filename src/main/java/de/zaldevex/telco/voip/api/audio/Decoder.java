package de.zaldevex.telco.voip.api.audio;

/**
 * Decodes voice packets into PCM audio, which it writes to its output.
 */
public interface Decoder {
	/**
	 * Prepares the decoder; call before the first packet.
	 */
	public void start();

	/**
	 * @param data an encoded voice packet
	 * @param length the number of bytes of data to decode
	 */
	public void processData(byte[] data, int length);

	/**
	 * Frees the decoder and closes its output.
	 */
	public void stop();
}
