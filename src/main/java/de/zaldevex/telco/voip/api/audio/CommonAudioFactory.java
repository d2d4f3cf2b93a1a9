package de.zaldevex.telco.voip.api.audio;

import de.zaldevex.telco.util.PipedInputStream;
import de.zaldevex.telco.util.PipedOutputStream;
import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Audio factory of the platforms: the platform gives the PCM player and recorder, this class joins
 * them to the voice codec through pipes. The audio settings are static and shared by all factories.
 */
public abstract class CommonAudioFactory implements PTTAudioFactory {
	private static final Log log = LogFactory.getLog(CommonAudioFactory.class);

	private static int samplingRate = 8000;
	private static int speexQuality = 8;
	private static int speexComplexity = 10;

	private boolean muted = false;

	public abstract AudioPlayer getPlatformAudioPlayer(InputStream in);

	public abstract AudioRecorder getPlatformAudioRecorder(OutputStream out);

	public abstract AudioPlayer getAudioExporter(InputStream in);

	public static void setSamplingRate(int rate) {
		samplingRate = rate;
	}

	public static int getSamplingRate() {
		return samplingRate;
	}

	public static void setSpeexQuality(int quality) {
		speexQuality = quality;
	}

	public static void setSpeexComplexity(int complexity) {
		speexComplexity = complexity;
	}

	static int getSpeexQuality() {
		return speexQuality;
	}

	static int getSpeexComplexity() {
		return speexComplexity;
	}

	/**
	 * Multiplies the 16 bit little endian samples of the buffer by factor, clipping at the limits.
	 *
	 * @return the same buffer
	 */
	public static byte[] boostVolumeByFactor(byte[] data, double factor) {
		for (int i = 0; i + 1 < data.length; i += 2) {
			int sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
			sample = (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample * factor));
			data[i] = (byte) sample;
			data[i + 1] = (byte) (sample >> 8);
		}
		return data;
	}

	/**
	 * @param level volume in percent, 100 leaves the samples as they are
	 * @return the same buffer
	 */
	public static byte[] boostVolumeByLevel(byte[] data, int level) {
		return level == 100 ? data : boostVolumeByFactor(data, level / 100.0);
	}

	public int getCapabilities() {
		return 3;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}

	/**
	 * Plays the tone unless the factory is muted.
	 */
	public void playTone(byte[] tone, boolean wait) {
		if (muted || tone == null) {
			return;
		}
		AudioPlayer player = getPlatformAudioPlayer(new ByteArrayInputStream(tone));
		player.startPlayer();
		if (wait) {
			try {
				player.waitPlayerCompleted();
			} catch (InterruptedException e) {
				log.debug("tone interrupted");
			}
		}
	}

	/**
	 * A recorder whose PCM goes through a pipe into the encoder.
	 */
	public EncodingRecorder createRecorder() throws IOException {
		PipedInputStream pcmIn = new PipedInputStream();
		final AudioRecorder recorder = getPlatformAudioRecorder(new PipedOutputStream(pcmIn));
		final Encoder encoder = new J2SESpeexEncoder(pcmIn);
		return new EncodingRecorder() {
			public void startRecorder() throws IOException {
				recorder.startRecorder();
			}

			public void stopRecorder() {
				recorder.stopRecorder();
			}

			public void deconstructRecorder() {
				recorder.deconstructRecorder();
			}

			public byte[] getNextPacket() {
				return encoder.getNextPacket();
			}

			public PTTCodec getCodec() {
				return PTTCodec.DEFAULT_CODEC;
			}
		};
	}

	/**
	 * A player whose decoder thread decodes the voice data and writes the PCM through a pipe into
	 * the platform's player; the voice data is queued, so that the caller is never held up by the
	 * playback.
	 */
	public DecodingPlayer createPlayer(PTTCodec codec, String speaker, byte[] startSignal, byte[] stopSignal) throws IOException {
		PipedInputStream pcmIn = new PipedInputStream();
		final PipedOutputStream pcmOut = new PipedOutputStream(pcmIn);
		final AudioPlayer player = getPlatformAudioPlayer(pcmIn);
		player.setStartSignal(startSignal);
		player.setStopSignal(stopSignal);
		final byte[] end = new byte[0];
		final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
		final Decoder speex = new J2SESpeexDecoder(pcmOut);
		final Thread decoder = new Thread("VoiceDecoder") {
			public void run() {
				speex.start();
				try {
					for (byte[] payload = queue.take(); payload != end; payload = queue.take()) {
						speex.processData(payload, payload.length);
					}
				} catch (InterruptedException e) {
					log.debug("decoder cancelled");
				}
				speex.stop();
			}
		};
		return new DecodingPlayer() {
			public void startPlayer() {
				decoder.start();
				player.startPlayer();
			}

			public void processData(byte[] payload, int remainingPayloadMs) {
				queue.add(payload);
			}

			public void stopDecoder() {
				queue.add(end);
			}

			public void cancelPlayer() {
				decoder.interrupt();
				player.cancelPlayer();
			}

			public void waitPlayerCompleted() throws InterruptedException {
				player.waitPlayerCompleted();
			}
		};
	}
}
