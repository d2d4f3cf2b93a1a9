/*
 * Stand-in sound device: a mixer with one capture line type (StubCaptureLine, reads the file named
 * by the system property stub.sound.in) and one playback line type (StubPlaybackLine, writes to the
 * file named by stub.sound.out). Lines carry 16-bit signed little-endian mono PCM at any rate.
 */
package stub.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public class StubMixer implements Mixer {

	static final Mixer.Info INFO = new Mixer.Info("Stand-in sound device", "stub",
			"file-backed stand-in for a sound card", "1") {
	};
	static final AudioFormat PCM = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED,
			16, 1, 2, AudioSystem.NOT_SPECIFIED, false);
	static final DataLine.Info CAPTURE = new DataLine.Info(TargetDataLine.class, PCM);
	static final DataLine.Info PLAYBACK = new DataLine.Info(SourceDataLine.class, PCM);

	@Override
	public Mixer.Info getMixerInfo() {
		return INFO;
	}

	@Override
	public Line.Info[] getSourceLineInfo() {
		return new Line.Info[] { PLAYBACK };
	}

	@Override
	public Line.Info[] getTargetLineInfo() {
		return new Line.Info[] { CAPTURE };
	}

	@Override
	public Line.Info[] getSourceLineInfo(Line.Info info) {
		return isLineSupported(info) && PLAYBACK.getLineClass() == info.getLineClass() ? getSourceLineInfo() : new Line.Info[0];
	}

	@Override
	public Line.Info[] getTargetLineInfo(Line.Info info) {
		return isLineSupported(info) && CAPTURE.getLineClass() == info.getLineClass() ? getTargetLineInfo() : new Line.Info[0];
	}

	@Override
	public boolean isLineSupported(Line.Info info) {
		Class<?> c = info.getLineClass();
		if (c != TargetDataLine.class && c != SourceDataLine.class) {
			return false;
		}
		if (info instanceof DataLine.Info) {
			for (AudioFormat f : ((DataLine.Info) info).getFormats()) {
				if (!f.matches(PCM)) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public Line getLine(Line.Info info) throws LineUnavailableException {
		if (!isLineSupported(info)) {
			throw new IllegalArgumentException("not supported by the stand-in sound device: " + info);
		}
		return info.getLineClass() == TargetDataLine.class ? new StubCaptureLine() : new StubPlaybackLine();
	}

	@Override
	public int getMaxLines(Line.Info info) {
		return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
	}

	@Override
	public Line[] getSourceLines() {
		return new Line[0];
	}

	@Override
	public Line[] getTargetLines() {
		return new Line[0];
	}

	@Override
	public void synchronize(Line[] lines, boolean maintainSync) {
		throw new IllegalArgumentException("no synchronisation");
	}

	@Override
	public void unsynchronize(Line[] lines) {
		throw new IllegalArgumentException("no synchronisation");
	}

	@Override
	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
		return false;
	}

	@Override
	public Line.Info getLineInfo() {
		return new Line.Info(Mixer.class);
	}

	@Override
	public void open() {
	}

	@Override
	public void close() {
	}

	@Override
	public boolean isOpen() {
		return true;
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
		throw new IllegalArgumentException("no controls: " + control);
	}

	@Override
	public void addLineListener(LineListener listener) {
	}

	@Override
	public void removeLineListener(LineListener listener) {
	}
}
