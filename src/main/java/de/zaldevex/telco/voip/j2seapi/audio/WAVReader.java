package de.zaldevex.telco.voip.j2seapi.audio;

import de.zaldevex.telco.voip.api.audio.AudioRecorder;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * reads audio wav format, converts it to 8kHz/16bit/mono and writes it
 * to an output stream.
 * 
 * it assumes pcm format with 8, 16, 24 or 32 bits per sample, any number of channels
 * and any sample rates >= 8kHz
 * 
 */
public class WAVReader implements AudioRecorder {
	static Log log = LogFactory.getLog(WAVReader.class);

	/** channels in input */
	private short channels;
	/** sample rate in input, >= 8kHz */
	private int sampleRate;
	/** sampleRate * channels * bitsPerSample / 8 */
	private int byteRate;
	/** channels * bitsPerSample / 8 */
	private short blockAlign;
	/** bitsPerSample / 8 */
	private int bytesPerSample;

	/** buffer to write to the target */
	private byte[] outBuffer = new byte[320];

	/** position for next sample to write */
	private int outPos = 0;

	/** input data, null if reading is completed */
	private InputStream input;
	
	/** the output stream where the data gets written*/
	OutputStream output;

	/** the readerThread  */
	private Thread readerThread;

	/** constructor
	 * if the file can't be opened, only silence gets sent
	 * @param file the WAV file to read, must not be null
	 * @param output the OutputStream to write to, must not be null
	 */
	public WAVReader (File file, OutputStream output) {
		if ( file == null
			|| output == null) {
			throw new IllegalArgumentException();
		}
		if (file != null) {
			try {
				input = new FileInputStream(file);
			} catch (FileNotFoundException e) {
			}
		}

		this.output = output;
		this.readerThread = new Thread() {
			public void run () {
				try {
					try {
						runThread();
					} catch (InterruptedException e) {
					} catch (RuntimeException e) {
						log.error("read WAV", e);
					}
				} finally {
					closeInput();
					try {
						WAVReader.this.output.close();
					} catch (IOException e) {
					}
				}
			}
		};
	}

	/** start recorder (actually reader ..)
	 */
	public void startRecorder() {
		this.readerThread.start();
	}

	/** stop recorder
	 */
	public void stopRecorder() {
		this.readerThread.interrupt();
	}

	/** wait until entire file has been read
	 */
	public synchronized void waitForEndOfFile()
	throws InterruptedException {
		while (this.input != null) {
			wait();
		}
	}

	/* body of the reader thread */
	public void runThread() throws InterruptedException {

		/* first, parse wav file if we have one */
		try {
			parseWav();
		} catch (EOFException eof) {
			/* expected */
		} catch (IOException e) {
			log.error("can't read", e);
		}

		closeInput();

		/* then keep writing silence */
		byte[] buf = new byte[320];
		Arrays.fill(buf, (byte)0);
		while (true) {
			Thread.sleep(20);
			try {
				this.output.write(buf);
			} catch (IOException e) {
				throw new RuntimeException("can't write");
			}
		}
	}
	final synchronized void closeInput() {
		InputStream in = this.input;
		if ( in != null ) {
			try {
				in.close();
			} catch ( IOException e ) {
				/* no matter */
			}
			this.input = null;
		}
		notifyAll();
	}

	/** parse wav file and decode and resample the data, writing it to the
	 * target buffer
	 * @throws IOException if file has bad format or can't be read
	 */
	private void parseWav () throws IOException, InterruptedException {
		if (this.input == null) {
			return;
		}
		byte[] buf = new byte[4];
		int chunkSize;
		/* parse header */
		readFully(buf);
		if (!matchesTag(buf, "RIFF")) {
			throw new IOException("WAV format");
		}
		readInt();		// chunkSize
		readFully(buf);
		if (!matchesTag(buf, "WAVE")) {
			throw new IOException("WAV format");
		}
		readFully(buf);
		if (!matchesTag(buf, "fmt")) {
			throw new IOException("WAV format");
		}
		/* read fmt chunk */
		chunkSize = readInt();
		short format = readShort();
		if (format != 1) {
			throw new IOException("WAV format: format is " + format);
		}
		this.channels = readShort();
		this.sampleRate = readInt();
		if (this.sampleRate < 8000) {
			throw new IOException("WAV format: sampleRate is " + sampleRate);
		} else {
			log.info("WAV: sampleRate is " + this.sampleRate);
		}
		this.byteRate = readInt();
		this.blockAlign = readShort();
		short bitsPerSample = readShort();
		if ( bitsPerSample != 8
			&& bitsPerSample != 16
			&& bitsPerSample != 24
			&& bitsPerSample != 32) {
			throw new IOException("WAV format: bitsPerSample is " + bitsPerSample);
		}
		this.bytesPerSample = bitsPerSample >> 3;
		if (chunkSize > 16) {
			this.input.skip(chunkSize - 16);
		}

		/* read chunks */
		while (true) {
			/* read chunk header */
			readFully(buf);
			chunkSize = readInt();
			if (matchesTag(buf, "data")) {
				/* got a data chunk: read the data */
				byte[] data = new byte[chunkSize];
				readFully(data);
				resample(data);
			} else {
				/* skip the chunk */
				this.input.skip(chunkSize);
			}
		}
	}

	/** read 2 byte integer from input */
	private short readShort() throws IOException {
		return (short)( readByte() | readByte() << 8 );
	}

	/** read 4 byte integer from input */
	private int readInt() throws IOException {
		return readByte() | readByte() << 8 | readByte() << 16 | readByte() << 24;
	}

	/** read 1 byte integer from input */
	private int readByte() throws IOException {
		int byt = this.input.read();
		if (byt < 0) {
			throw new EOFException();
		}
		return byt;
	}

	/** read a chunk from input */
	private void readFully(byte[] buf) throws IOException {
		readFully(buf, buf.length);
	}

	/** read a chunk from input */
	private void readFully(byte[] buf, int len) throws IOException {
		int r;
		for (int off = 0; off < len; off += r) {
			r = this.input.read(buf, off, buf.length - off);
			if (r < 0) {
				throw new EOFException();
			}
		}
	}

	/** resample data to output format (which is
	 * the 1st channel at 8kHz and 16bit mono)
	 * @param data with orig format
	 * @throws IOException on read error
	 */
	private void resample(byte[] data)
	throws IOException, InterruptedException {
		double imagevalue = 0.0;
		double samplespan; /* number of samples to merge */
		double samplefps;
		/* number of frames in input */
		int frames = data.length / this.channels / this.bytesPerSample;
		/* number of samples to merge (that is, sampleRate / 8000) */
		samplespan = sampleRate / 8000.0;
		samplefps = 0;
		for (int f = 0; f < frames; f++) {
			int value;

			/* get value for frame #i ..
			* just take the 1st channel */
			int p = f * this.channels * this.bytesPerSample;
			switch (this.bytesPerSample) {
			case 1:
				value = ((data[p+0] & 0xFF) - 128) << 8;
				break;
			case 2:
				value = data[p+1] << 8 | data[p+0] & 0xFF;
				break;
			case 3:
				value = data[p+2] << 8 | data[p+1] & 0xFF;
				/* only the upper 16 bits are used */
				break;
			case 4:
				value = data[p+3] << 8 | data[p+2] & 0xFF;
				break;
			default:
				throw new RuntimeException();
			}

			/* add sample in FPS */
			samplefps += 1.0;
			if (samplefps < samplespan) {
				imagevalue += value;
			} else {
				samplefps -= samplespan;
				double partvalue = value * samplefps;
				value = (int)((imagevalue + (value - partvalue)) / samplespan);
				writeSample(value);
				imagevalue = partvalue;
			}
		}
	}

	/** write sample to target
	* @param value the 16-bit sample value
	*/
	private void writeSample (int value)
	throws InterruptedException {
		/* fill buffer */
		this.outBuffer[this.outPos] = (byte)( value & 0xFF );
		++this.outPos;
		this.outBuffer[this.outPos] = (byte)( ( value >> 8 ) & 0xFF );
		++this.outPos;

		if (this.outPos == this.outBuffer.length) {
			/* got a complete frame ... */
			this.outPos = 0;
			try {
				this.output.write(outBuffer);
			} catch (IOException e) {
				throw new RuntimeException("can't write");
			}
			/* wait .. */
			/* at 8thousand/second, 160 samples take 1/50 s **/
			Thread.sleep(20);

		}
	}

	/** @return true iff buf matches _tag_
	* @throws IllegalArgumentException if buffer is too short
	*/
	private boolean matchesTag (byte[] buf, String tag) {
		if (buf.length < tag.length()) {
			throw new IllegalArgumentException();
		}
		for (int i = 0; i < tag.length(); ++i) {
			if (buf[i] != (byte)tag.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * nothing to release
	 */
	public void deconstructRecorder() {
	}
}
