package de.zaldevex.telco.voip.api.audio;

/**
 * Records PCM audio (16 bit signed, little endian, mono, at
 * {@link CommonAudioFactory#getSamplingRate()}) from the platform's sound device into a stream,
 * which it closes when stopped.
 */
public interface AudioRecorder {
	public void startRecorder();

	public void stopRecorder();

	public void deconstructRecorder();
}
