package de.zaldevex.telco.voip.api.audio;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xiph.speex.Bits;
import org.xiph.speex.SpeexEncoder;

/**
 * Encodes PCM (16 bit signed, little endian, mono, 8 kHz) read from a stream into Speex narrowband
 * voice packets of up to five 20 ms frames each, the framing of the Android client: the frames'
 * bits follow each other and the packet ends with Speex's terminator padding. A RIFF (WAV) header
 * at the start of the stream is skipped.
 */
public class J2SESpeexEncoder implements Encoder {
	private static final Log log = LogFactory.getLog(J2SESpeexEncoder.class);

	public static final int FRAMES_PER_PACKET = 5;
	/** one narrowband frame: 160 samples of 2 bytes */
	public static final int FRAME_SIZE = 320;

	private InputStream in;
	private boolean headerChecked = false;
	private final org.xiph.speex.Encoder speex;
	private final Bits bits = new Bits();
	private final float[] frame = new float[FRAME_SIZE / 2];

	public J2SESpeexEncoder(InputStream in) {
		this.in = in;
		SpeexEncoder encoder = new SpeexEncoder();
		encoder.init(0, CommonAudioFactory.getSpeexQuality(), 8000, 1);
		speex = encoder.getEncoder();
		speex.setComplexity(CommonAudioFactory.getSpeexComplexity());
		bits.init();
	}

	public void setInputStream(InputStream in) {
		this.in = in;
	}

	/**
	 * Reads the PCM of one packet, blocking until it is complete or the input ends, and encodes
	 * it. PCM of less than a frame at the end of the input is dropped.
	 *
	 * @return the packet, or null at the end of the input
	 */
	public byte[] getNextPacket() {
		byte[] pcm = new byte[FRAMES_PER_PACKET * FRAME_SIZE];
		int length = 0;
		try {
			if (!headerChecked) {
				headerChecked = true;
				length = readFully(pcm, 0, 12);
				if (length == 12 && tag(pcm, 0).equals("RIFF") && tag(pcm, 8).equals("WAVE")) {
					skipToData(pcm);
					length = 0;
				}
			}
			length += readFully(pcm, length, pcm.length - length);
		} catch (IOException e) {
			log.debug("end of PCM input: " + e.getMessage());
		}
		int frames = length / FRAME_SIZE;
		if (frames == 0) {
			return null;
		}
		for (int f = 0; f < frames; f++) {
			SpeexEncoder.mapPcm16bitLittleEndian2Float(pcm, f * FRAME_SIZE, frame, 0, frame.length);
			speex.encode(bits, frame);
		}
		// Speex's terminator: a 0 then 1s up to the byte boundary, so no decoder reads a frame more
		int pad = (8 - frames * speex.getEncodedFrameSize() % 8) % 8;
		if (pad > 0) {
			bits.pack(0, 1);
			bits.pack((1 << (pad - 1)) - 1, pad - 1);
		}
		byte[] packet = new byte[bits.getBufferSize()];
		System.arraycopy(bits.getBuffer(), 0, packet, 0, packet.length);
		bits.init();
		return packet;
	}

	/**
	 * Reads up to length bytes, fewer only at the end of the input.
	 */
	private int readFully(byte[] buffer, int offset, int length) throws IOException {
		int done = 0;
		while (done < length) {
			int count = in.read(buffer, offset + done, length - done);
			if (count < 0) {
				break;
			}
			done += count;
		}
		return done;
	}

	private static String tag(byte[] b, int offset) {
		return new String(b, offset, 4, java.nio.charset.StandardCharsets.US_ASCII);
	}

	/**
	 * Skips the RIFF chunks up to the start of the data chunk's samples.
	 */
	private void skipToData(byte[] buffer) throws IOException {
		while (readFully(buffer, 0, 8) == 8 && !tag(buffer, 0).equals("data")) {
			long size = (buffer[4] & 0xffL) | (buffer[5] & 0xffL) << 8 | (buffer[6] & 0xffL) << 16 | (buffer[7] & 0xffL) << 24;
			for (long skip = size + (size & 1); skip > 0 && in.read() >= 0; skip--) {
			}
		}
	}

	public void stopEncoder() {
		try {
			in.close();
		} catch (IOException e) {
			log.debug("close", e);
		}
	}
}
