/*
 * Plays 16-bit mono little-endian PCM from an input stream on a Java Sound SourceDataLine, on its
 * own thread. startPlayer opens the line on first use, sets the gain and starts the thread. run
 * writes a short fixed lead-in and the start signal, then copies the stream to the line in
 * 16000-byte reads until it ends, and finishes with the stop signal and a fixed tail before
 * draining and closing the line. A state field guarded by the object's monitor ties these steps
 * together. Through it, prepareNewMixedStream lets the factory add a stream to a running player
 * without the loop stopping at the old stream's end.
 */
package de.zaldevex.telco.voip.j2seapi.audio;

import de.zaldevex.telco.util.NoObfuscate;
import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.audio.AudioPlayer;
import de.zaldevex.telco.voip.api.audio.CommonAudioFactory;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wrapper for a SourceDataLine. It copies the audio data from the given input
 * stream to the line and plays it.
 **/
public class J2SEAudioPlayer
		extends Thread
	        implements NoObfuscate,AudioPlayer {

	private static final boolean debug = false;
	public static final int FEED_BUFFER_SIZE = 16000;

	/**
	 * Upper bound for each wait on a line: the pause between the two open attempts in init, and
	 * each requestor-thread wait in getLine and tryOpenLine.
	 */
	private static final long WAIT_LINE_MAX_MS = 200;

	public static final Log log = LogFactory.getLog(J2SEAudioPlayer.class);

	private static final byte[] J2SE_PLAYBACK_START_MILLIS = ToneGenerator.generateTone(new int[] { 20, 0 });
	private static final byte[] J2SE_PLAYBACK_DRAIN_MILLIS = ToneGenerator.generateTone(new int[] { 20, 0 });

	/**
	 * startPlayer compares states by order (state < STATE_INITIALISED), so their numeric order
	 * matters.
	 */
	static int STATE_NONE = 0;
	static int STATE_INITIALISED = 1;
	static int STATE_STARTED = 2;
	static int STATE_PLAYING = 3;
	static int STATE_STOPPED = 4;
	static int STATE_RELEASED = 5;

	/**
	 * Empty by default, so no signal audio is written unless setStartSignal or setStopSignal
	 * supplies one.
	 */
	private byte[] startSignal = new byte[0];
	private byte[] stopSignal = new byte[0];

	Mixer mixer = null;
	SourceDataLine line = null;
	private int volume = 100;
	private int state = STATE_NONE;

	InputStream in;

	public J2SEAudioPlayer(InputStream in) {
		this.in = in;
		// Only this constructor reads the volume property, falling back to the local property and
		// then to 75; the other two constructors keep the default of 100.
		volume = PTTClient.getInstance().getIntProperty("ptt.sound.volume.voice", -1);
		if (volume == -1) {
			volume = PTTClient.getInstance().getIntProperty("ptt.sound.volume.voice.local", 75);
		}
	}

	public J2SEAudioPlayer(Mixer mixer, InputStream in) {
		this.mixer = mixer;
		this.in = in;
	}

	public J2SEAudioPlayer(SourceDataLine line, InputStream in) {
		this.in = in;
		this.line = line;
	}

	@Override
	public boolean prepareNewMixedStream() {
		// Moving PLAYING back to STARTED means run will not stop when a read reports end of stream
		// (count < 0); it returns to PLAYING on the next read that yields data. Returns false when
		// the player is not currently playing, and the caller must then build a new player.
		synchronized (this) {
			if (state == STATE_PLAYING) {
				state = STATE_STARTED;
				return true;
			}
		}
		return false;
	}

	private void init() {
		setName("AudioPlayer");
		if (line == null) {
			// Two attempts with a WAIT_LINE_MAX_MS pause between them. If both fail, the input is
			// closed and state stays NONE, so startPlayer takes the "already running" branch and
			// never starts the thread.
			line = tryOpenLine();
			if (line == null) {
				try {
					Thread.sleep(WAIT_LINE_MAX_MS);
				} catch (InterruptedException e) {
				}
				line = tryOpenLine();
			}
			if (line == null) {
				log.error("Can't open line");
				try {
					if (in != null)
						in.close();
				} catch (IOException e) {
				}
				return;
			}
		}
		state = STATE_INITIALISED;
	}

	@Override
	public void startPlayer() {
		synchronized (this) {

			if (state < STATE_INITIALISED) {
				init();
			}
			// This check also blocks a second start: Thread.start may run only once, and after the
			// first call state is STARTED or later, never INITIALISED again.
			if (state != STATE_INITIALISED) {
				log.info("player already running");
				return;
			}
			setVolume(volume);
			start();
			state = STATE_STARTED;
			notify();
		}
	}

	@Override
	public void run() {

		try {
			line.start();

			// fixed 20ms sequence before the start signal
			line.write(J2SE_PLAYBACK_START_MILLIS, 0, J2SE_PLAYBACK_START_MILLIS.length);

			line.write(startSignal, 0, startSignal.length);
			synchronized (this) {
				state = STATE_PLAYING;
			}
			if (in != null) {
				for (;;) {
					int count = 0;
					// A new buffer is allocated for each read. A read returning 0 or -1 drains the
					// line, so queued audio finishes playing before the state check.
					byte[] audio = new byte[FEED_BUFFER_SIZE];
					try {
						count = in.read(audio, 0, FEED_BUFFER_SIZE);
					} catch (IOException e) {
						// This will be thrown if we have no more audio to be read from the stream.
						log.debug("reached end of audio stream");
						break;
					} catch (NullPointerException e) {
						log.error("NullPointerException during audio playback, uninitialized buffer");
						break;
					} catch (IndexOutOfBoundsException e) {
						log.error("IndexOutOfBoundsException during audio playback, buffer overrun");
						break;
					} catch (Exception e) {
						log.error("unknown error during audio playback", e);
						break;
					}
					if (count > 0) {
						line.write(audio, 0, count);
					} else {
						line.drain();
					}
					// Only a PLAYING player stops on end of stream. A STARTED one, just given a
					// new mixed stream, keeps reading until data arrives, which moves it back to
					// PLAYING. notify wakes any thread waiting on this player's monitor.
					synchronized (this) {
						if (state == STATE_PLAYING) {
							if (count < 0) {
								state = STATE_STOPPED;
							}
						} else if (state == STATE_STARTED && count > 0) {
							state = STATE_PLAYING;
						}
						notify();
					}
					if (state == STATE_STOPPED) {
						break;
					}
				}
			}
			try {
				if (in != null) {
					in.close();
					log.debug("closed input stream");
				}
			} catch (IOException e) {
			}
			// The stop signal and tail are written after the input is closed. drain then blocks
			// until all queued audio has played, and only then is the line stopped and closed.
			line.write(stopSignal, 0, stopSignal.length);
			line.write(J2SE_PLAYBACK_DRAIN_MILLIS, 0, J2SE_PLAYBACK_DRAIN_MILLIS.length);
			log.debug("Closing line");
			line.drain();
			line.stop();
			line.close();
			log.debug("Done");
		} catch (Throwable batman) {
			log.error("Audio player", batman);
		}
		// Set whether playback ended normally or through the catch above, so the finished thread
		// is never offered for another start.
		state = STATE_RELEASED;
	}

	private SourceDataLine tryOpenLine() {
		// 16-bit signed mono little-endian at the factory's sampling rate, the same format the
		// recorder captures.
		AudioFormat format = new AudioFormat(CommonAudioFactory.getSamplingRate(), 16, 1, true, false);
		DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
		final SourceDataLine l;

		try {
			if (mixer == null) {
				// An unsupported format goes to the IllegalArgumentException handler, which returns
				// null.
				if (!AudioSystem.isLineSupported(info)) {
					throw new IllegalArgumentException("AudioLine not supported.");
				}
			} else {
				if (!this.mixer.isLineSupported(info)) {
					throw new IllegalArgumentException("AudioLine not supported.");
				}
			}

			l = getLine(info);

			if (l == null) {
				return null;
			}
			// A one-element array lets the anonymous Runnable report failure back, because
			// captured locals must be effectively final.
			final boolean[] openFailed = new boolean[1];

			Thread lineRequestor = new Thread(new Runnable() {

				public void run() {
					try {
						// you must open the line in the runnable
						l.open(format);
					} catch (Exception e) {
						log.error("Audio player open line", e);
						openFailed[0] = true;
						try {
							if (l != null)
								l.close();
						} catch (Exception eee) {
						}
					}
				}
			}, "AudioLineRequestor");
			lineRequestor.start();
			try {
				// wait here for line to be available passed to main thread
				synchronized (lineRequestor) {
					// The wait ends when the requestor thread terminates, because a terminating
					// Thread notifies waiters on itself, or after WAIT_LINE_MAX_MS. The line is
					// returned in either case unless opening it failed.
					lineRequestor.wait(WAIT_LINE_MAX_MS);
				}
			} catch (InterruptedException e) {
				log.error("Can't open line after " + WAIT_LINE_MAX_MS + "ms");
				try {
					l.close();
				} catch (Exception eee) {
				}
				return null;
			}

			if (openFailed[0]) {
				return null;
			}
			return l;
		} catch (IllegalArgumentException e) {
			log.warn("No available audio output device", e);
			return null;
		} catch (Exception e) {
			log.error("Audio player", e);
			return null;
		}
	}

	/**
	 * Fetches the line on a helper thread that stores it directly into the line field. Returns
	 * whatever that field holds once the requestor ends or WAIT_LINE_MAX_MS passes, which is null
	 * if no line was obtained by then.
	 */
	private SourceDataLine getLine(DataLine.Info info) {
		Thread lineRequestor = new Thread(new Runnable() {

			public void run() {
				try {
					if (mixer == null) {
						line = (SourceDataLine) AudioSystem.getLine(info);
					} else {
						line = (SourceDataLine) mixer.getLine(info);
					}
				} catch (Exception e) {
					log.error("Audio player", e);
					try {
						if (line != null)
							line.close();
					} catch (Exception eee) {
					}
				}
			}
		}, "AudioLineRequestor");
		lineRequestor.start();
		try {
			// wait here for line to be available passed to main thread
			synchronized (lineRequestor) {
				lineRequestor.wait(WAIT_LINE_MAX_MS);
			}
		} catch (IllegalMonitorStateException e) {
			log.debug("Monitor state exception");
		} catch (InterruptedException e) {
			log.error("No line available after " + WAIT_LINE_MAX_MS + "ms");
			return null;
		}
		return line;
	}

	public void setVolume(int volume) {
		// set line volume
		log.info("setting volume to " + volume);
		try {
			// Maps volume 0..100 linearly onto the MASTER_GAIN range. For example, with min -80
			// and max 6 dB, volume 75 gives -80 + 86 * 75 / 100 = -15.5. A line without a gain
			// control throws, which is logged and leaves the gain as it was.
			FloatControl control = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
			float max = control.getMaximum();
			float min = control.getMinimum();
			control.setValue(limit(control, min + (max - min) * volume / 100));
		} catch (Exception e) {
			log.info("setting volume failed ", e);
		}
	}

	/**
	 * Clamps x into the control's range, because FloatControl.setValue rejects values outside it;
	 * for example, volume 120 yields the maximum.
	 */
	private static float limit(FloatControl ctrl, float x) {
		return Math.min(ctrl.getMaximum(), Math.max(ctrl.getMinimum(), x));
	}


	@Override
	public void waitPlayerCompleted() throws InterruptedException {
		// Waits at most one second for the playback thread to end, and returns without error if it
		// is still running.
		this.join(1000);
	}


	@Override
	public void setStartSignal(byte[] signal) {
		// A null signal is ignored and the previous one kept. The signal must be set before run
		// writes it.
		if (signal != null) {
			startSignal = signal;
		}
	}

	@Override
	public void setStopSignal(byte[] signal) {
		if (signal != null) {
			this.stopSignal = signal;
		}
	}

	@Override
	public void cancelPlayer() {
		// Stops the line, discards queued audio and closes it; the playback thread is not joined
		// here.
		if (line != null) {
			line.stop();
			line.flush();
			line.close();
		}
	}

}
