package de.zaldevex.telco.voip.api.audio;

/**
 * Plays PCM audio (16 bit signed, little endian, mono, at {@link CommonAudioFactory#getSamplingRate()})
 * on the platform's sound device.
 */
public interface AudioPlayer {
	public void startPlayer();

	public void cancelPlayer();

	public void waitPlayerCompleted() throws InterruptedException;

	public void setStartSignal(byte[] signal);

	public void setStopSignal(byte[] signal);

	/**
	 * @return true if the playing player takes one more stream into its mix
	 */
	public boolean prepareNewMixedStream();
}
