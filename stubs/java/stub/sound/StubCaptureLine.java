/*
 * Stand-in sound device: its microphone. It reads the WAV file (converted to the line's format)
 * or raw PCM file (in the line's format) that the system property stub.sound.in names, then
 * silence; silence alone when the property is unset. Reads are paced in real time at the line's
 * frame rate, like a live microphone.
 */
package stub.sound;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

public class StubCaptureLine extends StubLine implements TargetDataLine {

	public static final String PROPERTY = "stub.sound.in";

	private InputStream in;
	/** the time at which byte 0 was captured */
	private volatile long epoch;

	StubCaptureLine() {
		super(StubMixer.CAPTURE);
	}

	@Override
	void openFile() throws LineUnavailableException {
		String name = System.getProperty(PROPERTY, "");
		if (name.isEmpty()) {
			return;
		}
		try {
			File file = new File(name);
			try {
				AudioInputStream wav = AudioSystem.getAudioInputStream(file);
				in = format.matches(wav.getFormat()) ? wav : AudioSystem.getAudioInputStream(format, wav);
			} catch (UnsupportedAudioFileException e) {
				in = new FileInputStream(file);
			}
		} catch (IOException | IllegalArgumentException e) {
			throw (LineUnavailableException) new LineUnavailableException(PROPERTY + "=" + name + ": " + e).initCause(e);
		}
	}

	@Override
	void closeFile() {
		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
		}
		in = null;
	}

	@Override
	public void start() {
		if (open && !running) {
			epoch = System.nanoTime() - nanos(position);
		}
		super.start();
	}

	/** bytes captured and not read yet; a reader that falls behind by more than the buffer loses time, not file data */
	private long ready() {
		long ready = bytes(System.nanoTime() - epoch) - position;
		if (ready > bufferSize) {
			epoch += nanos(ready - bufferSize);
			ready = bufferSize;
		}
		return ready;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		len -= len % format.getFrameSize();
		int done = 0;
		while (done < len && running) {
			int n = (int) Math.min(ready(), len - done);
			if (n <= 0) {
				if (!pause(nanos(len - done))) {
					break;
				}
				continue;
			}
			fill(b, off + done, n);
			done += n;
			position += n;
		}
		return done;
	}

	/** the next n bytes of the file; zeros after its end */
	private void fill(byte[] b, int off, int n) {
		int got = 0;
		try {
			while (in != null && got < n) {
				int r = in.read(b, off + got, n - got);
				if (r < 0) {
					closeFile();
				} else {
					got += r;
				}
			}
		} catch (IOException e) {
			closeFile();
		}
		Arrays.fill(b, off + got, off + n, (byte) 0);
	}

	@Override
	public int available() {
		return running ? (int) ready() : 0;
	}

	@Override
	public void drain() {
	}

	@Override
	public void flush() {
		epoch = System.nanoTime() - nanos(position);
	}

	@Override
	public long getLongFramePosition() {
		return position / format.getFrameSize();
	}
}
