package de.zaldevex.telco.voip.api.audio;

import java.util.Hashtable;

/**
 * Signal tones as PCM (16 bit signed, little endian, mono) at the sampling rate of
 * {@link CommonAudioFactory}. A tone is described by pairs of duration in milliseconds and
 * frequency in Hz; frequency 0 is silence.
 */
public class ToneGenerator {
	public static final int[] ARGS_CONNECTION_ESTABLISHED = { 80, 660, 40, 0, 80, 880 };
	public static final int[] ARGS_CONNECTION_LOST = { 80, 880, 40, 0, 80, 660, 40, 0, 80, 440 };
	public static final int[] ARGS_START_INCOMMING = { 60, 1200 };
	public static final int[] ARGS_STOP_INCOMMING = { 60, 800 };
	public static final int[] ARGS_START_OUTGOING = { 80, 1000 };
	public static final int[] ARGS_STOP_OUTGOING = { 80, 700 };
	public static final int[] ARGS_ERROR = { 150, 300, 50, 0, 150, 300 };
	public static final int[] ARGS_OKAY = { 100, 1000 };
	public static final int[] ARGS_OKAY_LONG = { 300, 1000 };
	public static final int[] ARGS_SOS_SHORT = { 150, 1400, 50, 0, 150, 1400, 50, 0, 150, 1400 };
	public static final int[] ARGS_SESSION = { 200, 900, 100, 0, 200, 900 };

	/** volume level from 0 (silent) to 10 (full scale) */
	private static int volume = 5;
	/** -1 no start tone, 0 the short one, 1 the long one */
	private static int startOutgoingTone = 0;
	private static final Hashtable<int[], byte[]> tones = new Hashtable<int[], byte[]>();

	public static void setVolume(int level) {
		volume = Math.max(0, Math.min(10, level));
		tones.clear();
	}

	/**
	 * Drops the tones made for the former sampling rate.
	 */
	public static void applySamplingRate() {
		tones.clear();
	}

	public static void setStartOutgoingTone(int kind) {
		startOutgoingTone = kind;
	}

	public static byte[] generateTone(int[] args) {
		int rate = CommonAudioFactory.getSamplingRate();
		int samples = 0;
		for (int i = 0; i + 1 < args.length; i += 2) {
			samples += args[i] * rate / 1000;
		}
		byte[] pcm = new byte[samples * 2];
		double amplitude = Short.MAX_VALUE * volume / 10.0;
		int pos = 0;
		for (int i = 0; i + 1 < args.length; i += 2) {
			int n = args[i] * rate / 1000;
			for (int s = 0; s < n; s++, pos += 2) {
				int value = (int) (amplitude * Math.sin(2 * Math.PI * args[i + 1] * s / rate));
				pcm[pos] = (byte) value;
				pcm[pos + 1] = (byte) (value >> 8);
			}
		}
		return pcm;
	}

	private static byte[] tone(int[] args) {
		byte[] pcm = tones.get(args);
		if (pcm == null) {
			pcm = generateTone(args);
			tones.put(args, pcm);
		}
		return pcm;
	}

	public static byte[] getConnectionEstablishedTone() {
		return tone(ARGS_CONNECTION_ESTABLISHED);
	}

	public static byte[] getConnectionLostTone() {
		return tone(ARGS_CONNECTION_LOST);
	}

	public static byte[] getStartIncommingTone() {
		return tone(ARGS_START_INCOMMING);
	}

	public static byte[] getStopIncommingTone() {
		return tone(ARGS_STOP_INCOMMING);
	}

	/**
	 * @return the start tone chosen by {@link #setStartOutgoingTone(int)}, empty for none
	 */
	public static byte[] getStartOutgoingTone() {
		if (startOutgoingTone < 0) {
			return new byte[0];
		}
		return tone(startOutgoingTone == 1 ? ARGS_OKAY_LONG : ARGS_START_OUTGOING);
	}

	public static byte[] getStopOutgoingTone() {
		return tone(ARGS_STOP_OUTGOING);
	}

	public static byte[] getErrorTone() {
		return tone(ARGS_ERROR);
	}

	public static byte[] getOkayTone() {
		return tone(ARGS_OKAY);
	}

	public static byte[] getSosToneShort() {
		return tone(ARGS_SOS_SHORT);
	}

	public static byte[] getSessionTone() {
		return tone(ARGS_SESSION);
	}
}
