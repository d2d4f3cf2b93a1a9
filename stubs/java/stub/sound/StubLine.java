/*
 * Stand-in sound device: what its capture and playback lines share. The format, the buffer, the
 * open and started states, and the clock that moves the bytes at the format's frame rate, as a
 * sound card would.
 */
package stub.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

abstract class StubLine implements DataLine {

	private final DataLine.Info info;
	AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
	int bufferSize;
	volatile boolean open;
	volatile boolean running;
	/** bytes read from (capture) or written to (playback) this line */
	volatile long position;

	StubLine(DataLine.Info info) {
		this.info = info;
	}

	/** opens the file behind the line */
	abstract void openFile() throws LineUnavailableException;

	abstract void closeFile();

	public void open(AudioFormat fmt, int size) throws LineUnavailableException {
		if (!fmt.matches(StubMixer.PCM)) {
			throw new IllegalArgumentException("stand-in sound device has 16-bit signed little-endian mono only: " + fmt);
		}
		synchronized (this) {
			if (open) {
				return;
			}
			if (fmt.getSampleRate() != AudioSystem.NOT_SPECIFIED) {
				format = new AudioFormat(fmt.getSampleRate(), 16, 1, true, false);
			}
			int second = (int) format.getFrameRate() * format.getFrameSize();
			bufferSize = size > 0 ? size - size % format.getFrameSize() : second / 2;
			position = 0;
			openFile();
			open = true;
		}
	}

	public void open(AudioFormat fmt) throws LineUnavailableException {
		open(fmt, AudioSystem.NOT_SPECIFIED);
	}

	@Override
	public void open() throws LineUnavailableException {
		open(format);
	}

	@Override
	public void close() {
		synchronized (this) {
			open = false;
			running = false;
			closeFile();
		}
	}

	/** frames that the clock moves in the given time, in bytes */
	long bytes(long nanos) {
		return (long) (nanos * (double) format.getFrameRate() / 1e9) * format.getFrameSize();
	}

	long nanos(long bytes) {
		return (long) (bytes / format.getFrameSize() * 1e9 / format.getFrameRate());
	}

	/** sleeps up to 10 ms of the given time; false when interrupted */
	static boolean pause(long nanos) {
		try {
			Thread.sleep(Math.max(1, Math.min(10, nanos / 1000000)));
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	@Override
	public void start() {
		running = open;
	}

	@Override
	public void stop() {
		running = false;
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public boolean isActive() {
		return running;
	}

	@Override
	public AudioFormat getFormat() {
		return format;
	}

	@Override
	public int getBufferSize() {
		return bufferSize;
	}

	@Override
	public int getFramePosition() {
		return (int) getLongFramePosition();
	}

	@Override
	public long getMicrosecondPosition() {
		return nanos(getLongFramePosition() * format.getFrameSize()) / 1000;
	}

	@Override
	public float getLevel() {
		return AudioSystem.NOT_SPECIFIED;
	}

	@Override
	public DataLine.Info getLineInfo() {
		return info;
	}

	@Override
	public Control[] getControls() {
		return new Control[0];
	}

	@Override
	public boolean isControlSupported(Control.Type control) {
		return false;
	}

	@Override
	public Control getControl(Control.Type control) {
		throw new IllegalArgumentException("stand-in sound device has no controls: " + control);
	}

	@Override
	public void addLineListener(LineListener listener) {
	}

	@Override
	public void removeLineListener(LineListener listener) {
	}
}
