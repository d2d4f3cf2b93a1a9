/*
 * Captures 16-bit mono little-endian PCM from a Java Sound TargetDataLine on its own thread and
 * writes it, gain-boosted, to an output stream. The constructor obtains, opens and starts the
 * line, and startRecorder starts the thread. The thread's run loop copies one 20 ms frame at a
 * time until the line closes or returns a short frame, and stopRecorder closes the line to end
 * that loop. The output stream is closed when the loop ends or when the line could not be opened.
 */
package de.zaldevex.telco.voip.j2seapi.audio;

import de.zaldevex.telco.util.NoObfuscate;
import de.zaldevex.telco.voip.api.audio.AudioRecorder;
import de.zaldevex.telco.voip.api.audio.CommonAudioFactory;

import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Captures input from a microphone (or other audio input) and writes the
 * captured data to an output stream.
 **/
public class J2SEAudioRecorder
		extends Thread
		implements NoObfuscate, AudioRecorder {

	private static final int BYTES_IN_SAMPLE = 2;
	private static final int MS_PER_FRAME = 20;

	private static final int REC_GAIN_dB = 10;
	private static final Log log = LogFactory.getLog(J2SEAudioRecorder.class);
	/**
	 * Expresses the 10 dB gain as an amplitude factor: 10^(10/20) ≈ 3.16.
	 */
	private static final double REC_GAIN_FACTOR = Math.pow(10.0, REC_GAIN_dB / 20.0);
	private static final int SAMPLES_PER_SECOND = CommonAudioFactory.getSamplingRate();
	/**
	 * Integer division truncates the per-millisecond rate. At 8000 Hz a frame is 8 * 20 = 160
	 * samples (320 bytes); at 44100 Hz it is 44 * 20 = 880 samples.
	 */
	private static final int SAMPLES_IN_FRAME = (SAMPLES_PER_SECOND / 1000) * MS_PER_FRAME;
	private static final int BYTES_IN_FRAME = SAMPLES_IN_FRAME * BYTES_IN_SAMPLE;
	/**
	 * Set by stopRecorder or when the line could not be opened; once set, stopRecorder does
	 * nothing.
	 */
	private boolean stopped = false;

	// use the TargetDataLine interface as line
	private OutputStream m_output;
	private TargetDataLine m_line;

	public J2SEAudioRecorder(Mixer mixer, OutputStream output) {
		if (m_line != null) {
			log.warn("Audio line was opened before and is to be redefined!");
		}
		m_output = output;
		final AudioFormat format = new AudioFormat(SAMPLES_PER_SECOND, 16, 1, true, false);
		DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);

		TargetDataLine line = null;
		try {
			if (mixer == null) {
				line = (TargetDataLine) AudioSystem.getLine(info);
			} else {
				line = (TargetDataLine) mixer.getLine(info);
			}
			// Up to three open attempts, 50 ms apart. The third failure is rethrown to the outer
			// catch, which closes the line and output and leaves m_line null, so run exits at
			// once.
			for (int i = 1; i <= 3; i++) {
				try {
					if (line.isOpen()) {
						throw new LineUnavailableException("line already opened");
					}
					// The line buffer holds two frames, for example 640 bytes at 8000 Hz.
					line.open(format, BYTES_IN_FRAME * 2);
					break;
				} catch (Exception e) {
					if (i == 3) {
						throw e;
					}
					sleep(50);
				}
			}
			if (!line.isOpen()) {
				throw new LineUnavailableException("line could not be opened");
			}
		} catch (Exception e) {
			log.error("Getting audio dataline failed", e);
			if (line != null) {
				try {
					line.close();
				} catch (Exception x) {
				}
			}
			try {
				m_output.close();
			} catch (Exception e1) {
			}
			stopped = true;
			return;
		}
		m_line = line;
		m_line.start();
	}

	public J2SEAudioRecorder(TargetDataLine line, OutputStream output) {
		if (line == null || output == null) {
			throw new IllegalArgumentException("null argument");
		}
		// This constructor expects a line that is already open and only starts it.
		if (!line.isOpen()) {
			throw new IllegalArgumentException("line is not open");
		}
		m_line = line;
		m_output = output;
		m_line.start();
	}

	public J2SEAudioRecorder(OutputStream output) {
		this((Mixer) null, output);
	}

	/**
	 * Stopping and closing the line makes a blocked read return, which ends run's loop. The method
	 * then waits at most 100 ms for the thread to finish.
	 */
	public synchronized void stopRecorder() {
		if (!stopped) {
			stopped = true;
			m_line.stop();
			m_line.close();
			try {
				join(100);
			} catch (InterruptedException ie) {
				log.error(ie);
			}
		}
	}

	/**
	 * Captures the sound and writes it to the output stream
	 */
	public void run() {
		try {
			int numBytesRead;
			byte[] data = new byte[BYTES_IN_FRAME];

			// Read the next chunk of data from the TargetDataLine until a frame comes back incomplete.
			// stopRecorder may close m_line in parallel
			do {
				if (m_line == null || !m_line.isOpen()) {
					break;
				}
				numBytesRead = m_line.read(data, 0, data.length);
				if (numBytesRead > 0) {
					// Boosted by REC_GAIN_FACTOR before writing; flush pushes each frame on
					// immediately.
					CommonAudioFactory.boostVolumeByFactor(data, REC_GAIN_FACTOR);

					m_output.write(data, 0, numBytesRead);
					m_output.flush();
				}
			} while (numBytesRead >= data.length);
		} catch (IOException e) {
			log.error(e);
		}
		try {
			m_output.close();
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Takes effect on run's next write, and this stream is the one closed when run ends.
	 */
	public void setOutputStream(OutputStream outputStream) {
		m_output = outputStream;
	}

	@Override
	public void deconstructRecorder() {
		// nothing to release for J2SE
	}

	@Override
	public void startRecorder() {
		// start recorder thread
		this.start();
	}
}
