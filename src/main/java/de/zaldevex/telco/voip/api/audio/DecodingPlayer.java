package de.zaldevex.telco.voip.api.audio;

/**
 * Plays the encoded voice of an incoming call.
 */
public interface DecodingPlayer {
	public void startPlayer();

	/**
	 * @param payload one encoded voice packet
	 * @param remainingPayloadMs milliseconds of voice still to come, if known
	 */
	public void processData(byte[] payload, int remainingPayloadMs);

	/**
	 * Ends the input: the player stops when all data is played.
	 */
	public void stopDecoder();

	/**
	 * Stops the playback at once.
	 */
	public void cancelPlayer();

	public void waitPlayerCompleted() throws InterruptedException;
}
