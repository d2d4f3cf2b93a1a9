package de.zaldevex.telco.voip.api.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A player that does not play: it reads the PCM stream, with the start and stop signals around it,
 * into memory on a thread of its own.
 */
public class AudioExporter extends Thread implements AudioPlayer {
	private static final Log log = LogFactory.getLog(AudioExporter.class);

	private final InputStream in;
	private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
	private byte[] startSignal = new byte[0];
	private byte[] stopSignal = new byte[0];
	private volatile boolean cancelled = false;

	public AudioExporter(InputStream in) {
		super("AudioExporter");
		this.in = in;
	}

	public void run() {
		audio.write(startSignal, 0, startSignal.length);
		byte[] buffer = new byte[4096];
		try {
			int count;
			while (!cancelled && (count = in.read(buffer)) >= 0) {
				audio.write(buffer, 0, count);
			}
		} catch (IOException e) {
			log.debug("end of audio stream: " + e.getMessage());
		}
		audio.write(stopSignal, 0, stopSignal.length);
	}

	public void startPlayer() {
		start();
	}

	public void cancelPlayer() {
		cancelled = true;
	}

	public void waitPlayerCompleted() throws InterruptedException {
		join();
	}

	public void setStartSignal(byte[] signal) {
		if (signal != null) {
			startSignal = signal;
		}
	}

	public void setStopSignal(byte[] signal) {
		if (signal != null) {
			stopSignal = signal;
		}
	}

	public boolean prepareNewMixedStream() {
		return false;
	}

	/**
	 * @return the audio read so far
	 */
	public byte[] getAudio() {
		return audio.toByteArray();
	}
}
