/*
 * Stand-in sound device: its loudspeaker. What is written goes to the file that the system
 * property stub.sound.out names (a WAV file when the name ends in .wav, raw PCM otherwise),
 * emptied at the first playback of the JVM and shared by all playback lines; it is discarded when
 * the property is unset. Writes and drain() take the time the data would take to play.
 */
package stub.sound;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class StubPlaybackLine extends StubLine implements SourceDataLine {

	public static final String PROPERTY = "stub.sound.out";

	private static RandomAccessFile out;
	private static boolean wav;
	/** the time at which all that was written has played */
	private long end;

	StubPlaybackLine() {
		super(StubMixer.PLAYBACK);
	}

	@Override
	void openFile() throws LineUnavailableException {
		String name = System.getProperty(PROPERTY, "");
		synchronized (StubPlaybackLine.class) {
			if (out != null || name.isEmpty()) {
				return;
			}
			try {
				out = new RandomAccessFile(name, "rw");
				out.setLength(0);
				wav = name.toLowerCase().endsWith(".wav");
				if (wav) {
					out.write(header(format, 0));
				}
			} catch (IOException e) {
				out = null;
				throw (LineUnavailableException) new LineUnavailableException(PROPERTY + "=" + name + ": " + e).initCause(e);
			}
		}
	}

	@Override
	void closeFile() {
	}

	private static byte[] header(AudioFormat f, int dataLength) {
		ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		h.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVEfmt ".getBytes()).putInt(16);
		h.putShort((short) 1).putShort((short) f.getChannels()).putInt((int) f.getSampleRate());
		h.putInt((int) f.getFrameRate() * f.getFrameSize()).putShort((short) f.getFrameSize());
		h.putShort((short) f.getSampleSizeInBits()).put("data".getBytes()).putInt(dataLength);
		return h.array();
	}

	private static synchronized void store(AudioFormat f, byte[] b, int off, int len) {
		if (out == null) {
			return;
		}
		try {
			out.seek(out.length());
			out.write(b, off, len);
			if (wav) {
				out.seek(0);
				out.write(header(f, (int) out.length() - 44));
			}
		} catch (IOException e) {
			System.err.println("stand-in sound device: " + PROPERTY + ": " + e);
		}
	}

	@Override
	public int write(byte[] b, int off, int len) {
		len -= len % format.getFrameSize();
		if (!open) {
			return 0;
		}
		store(format, b, off, len);
		synchronized (this) {
			end = Math.max(end, System.nanoTime()) + nanos(len);
		}
		position += len;
		while (open && queued() > nanos(bufferSize) && pause(queued() - nanos(bufferSize))) {
		}
		return len;
	}

	/** the time that what was written still takes to play */
	private synchronized long queued() {
		return Math.max(0, end - System.nanoTime());
	}

	@Override
	public void drain() {
		while (open && queued() > 0 && pause(queued())) {
		}
	}

	@Override
	public synchronized void flush() {
		end = System.nanoTime();
	}

	@Override
	public int available() {
		return (int) Math.max(0, bufferSize - bytes(queued()));
	}

	@Override
	public long getLongFramePosition() {
		return (position - bytes(queued())) / format.getFrameSize();
	}
}
