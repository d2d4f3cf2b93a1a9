package de.zaldevex.telco.voip.api.audio;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StreamCorruptedException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xiph.speex.NbCodec;
import org.xiph.speex.SpeexDecoder;

/**
 * Decodes Speex narrowband voice packets, as {@link J2SESpeexEncoder} and the Android client make
 * them (several frames, then the terminator padding), into PCM at 8 kHz.
 */
public class J2SESpeexDecoder implements Decoder {
	private static final Log log = LogFactory.getLog(J2SESpeexDecoder.class);

	private final SpeexDecoder speex = new SpeexDecoder();
	private OutputStream out;

	public J2SESpeexDecoder(OutputStream out) {
		this.out = out;
	}

	public void start() {
		speex.init(0, 8000, 1, true);
	}

	/**
	 * Counts the narrowband frames of a packet by their modes, as a native Speex decoder ends a
	 * packet: at the terminator (mode 15), or when less than a frame header is left.
	 */
	static int countFrames(byte[] packet, int length) {
		int frames = 0;
		for (int bit = 0; length * 8 - bit >= 5; frames++) {
			int header = 0;
			for (int i = 0; i < 5; i++, bit++) {
				header = header << 1 | (packet[bit >> 3] >> (7 - (bit & 7))) & 1;
			}
			// a set first bit marks a wideband frame, modes above 8 a terminator or an in-band request
			if (header > 8) {
				break;
			}
			bit += NbCodec.NB_FRAME_SIZE[header] - 5;
			if (bit > length * 8) {
				break;
			}
		}
		return frames;
	}

	public void processData(byte[] packet, int length) {
		if (packet == null || length <= 0) {
			return;
		}
		int frames = countFrames(packet, length);
		if (frames == 0) {
			return;
		}
		try {
			speex.processData(packet, 0, length);
			for (int i = 1; i < frames; i++) {
				speex.processData(false);
			}
		} catch (StreamCorruptedException e) {
			log.warn("voice packet dropped: " + e.getMessage());
		}
		byte[] pcm = new byte[speex.getProcessedDataByteSize()];
		speex.getProcessedData(pcm, 0);
		if (out != null) {
			try {
				out.write(pcm);
			} catch (IOException e) {
				log.debug("PCM output closed: " + e.getMessage());
				stop();
			}
		}
	}

	public void stop() {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				log.debug("close", e);
			}
			out = null;
		}
	}
}
