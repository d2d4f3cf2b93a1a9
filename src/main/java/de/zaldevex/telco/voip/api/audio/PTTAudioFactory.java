package de.zaldevex.telco.voip.api.audio;

import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.IOException;

/**
 * Creates the recorders of outgoing and the players of incoming calls, and plays signal tones.
 */
public interface PTTAudioFactory {
	/**
	 * @return capability flags sent to the server at login
	 */
	public int getCapabilities();

	public EncodingRecorder createRecorder() throws IOException;

	/**
	 * @param codec codec of the call
	 * @param speaker name of the speaker
	 * @param startSignal tone played before the call, may be null
	 * @param stopSignal tone played after the call, may be null
	 */
	public DecodingPlayer createPlayer(PTTCodec codec, String speaker, byte[] startSignal, byte[] stopSignal) throws IOException;

	/**
	 * @param tone PCM data, see {@link ToneGenerator}
	 * @param wait whether to return only after the tone was played
	 */
	public void playTone(byte[] tone, boolean wait);

	public void setMuted(boolean muted);
}
