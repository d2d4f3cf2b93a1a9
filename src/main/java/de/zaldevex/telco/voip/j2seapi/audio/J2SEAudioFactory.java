/*
 * Hands out J2SE audio players, recorders and exporters, and lets overlapping playback share one
 * player. While the last player's mixed input stream is still active, a new input stream is mixed
 * into it instead of opening a second output line. The last player and its mixed stream are
 * static, so this reuse spans all factory instances.
 */
package de.zaldevex.telco.voip.j2seapi.audio;

import de.zaldevex.telco.util.MixedAudioInputStream;
import de.zaldevex.telco.voip.api.audio.AudioExporter;
import de.zaldevex.telco.voip.api.audio.AudioPlayer;
import de.zaldevex.telco.voip.api.audio.AudioRecorder;
import de.zaldevex.telco.voip.api.audio.CommonAudioFactory;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class J2SEAudioFactory extends CommonAudioFactory {

	public static final Log log = LogFactory.getLog(J2SEAudioFactory.class);

	/**
	 * Both fields are set together when a fresh player is built, so currentPlayer plays from
	 * mixedInputStream.
	 */
	private static AudioPlayer currentPlayer = null;
	private static MixedAudioInputStream mixedInputStream = null;

	@Override
	public AudioPlayer getPlatformAudioPlayer(InputStream is) {
		if (currentPlayer != null && mixedInputStream != null && mixedInputStream.isActive()) {
			log.debug("trying to reuse active audio player, mixing new audio input stream");
			// Reuse needs two things: the player must accept a new stream and the mixed stream
			// must take it. If either refuses, control falls through to build a new mixed stream
			// and player.
			if (currentPlayer.prepareNewMixedStream()) {
				boolean added = mixedInputStream.addInputStream(is);
				log.info("added new stream to mixed audio input stream");
				if (added) {
					return currentPlayer;
				}
			}
		}
		mixedInputStream = new MixedAudioInputStream(is);
		currentPlayer = new J2SEAudioPlayer(mixedInputStream);
		return currentPlayer;
	}

	@Override
	public AudioRecorder getPlatformAudioRecorder(OutputStream os) {
		return new J2SEAudioRecorder(os);
	}

	@Override
	public AudioPlayer getAudioExporter(InputStream os) {
		return new AudioExporter(os);
	}

}
