/*
 * PTTAudioFactory whose recorders and players do nothing: getCodec and getNextPacket return null,
 * player calls return at once, and no capability bits are reported. Creating a recorder or player,
 * or playing a tone, logs a warning only the first time one of them runs, through the shared
 * warnPending flag.
 */
package de.zaldevex.telco.voip.api;

import de.zaldevex.telco.voip.api.audio.DecodingPlayer;
import de.zaldevex.telco.voip.api.audio.EncodingRecorder;
import de.zaldevex.telco.voip.api.audio.PTTAudioFactory;
import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NullAudioFactory implements PTTAudioFactory {
	private static final Log log=LogFactory.getLog(NullAudioFactory.class);
	
	/**
	 * Set to false after the first warning, so later calls on this instance log nothing.
	 */
	private boolean warnPending = true;

	@Override
	public EncodingRecorder createRecorder() throws IOException {
		warnNoAudioFactory();
		return new EncodingRecorder() {
			@Override
			public void deconstructRecorder() {
			}

			@Override
			public PTTCodec getCodec() {
				return null;
			}

			// Null for every call, so a caller polling for packets never receives audio data.
			@Override
			public byte[] getNextPacket() {
				return null;
			}

			@Override
			public void startRecorder() throws IOException {
			}

			@Override
			public void stopRecorder() {
			}
		};
	}

	/**
	 * Ignores codec, fileId, userData and pttRequest; the player drops data passed to processData,
	 * and waitPlayerCompleted returns without blocking.
	 */
	@Override
	public DecodingPlayer createPlayer(PTTCodec codec, String fileId, byte[] userData, byte[] pttRequest) throws IOException {
		warnNoAudioFactory();
		return new DecodingPlayer() {
			@Override
			public void cancelPlayer() {
			}

			@Override
			public void processData(byte[] payload, int remainingPayloadMs) {
			}

			@Override
			public void startPlayer() {
			}

			@Override
			public void stopDecoder() {
			}

			@Override
			public void waitPlayerCompleted() throws InterruptedException {
			}
		};
	}

	@Override
	public void playTone(byte[] data, boolean ptt) {
		warnNoAudioFactory();
	}

	private void warnNoAudioFactory() {
		if (warnPending) {
			log.warn("No audiofactory defined. using NullAudioFactory ");
			warnPending = false;
		} 
	}

	/**
	 * Has no effect: there is no audio to mute.
	 */
	@Override
	public void setMuted(boolean muted) {
	}

	@Override
	public int getCapabilities() {
		// Zero means no capability flags are set.
		return 0;
	}
}
