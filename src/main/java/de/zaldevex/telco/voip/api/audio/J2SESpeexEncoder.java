package de.zaldevex.telco.voip.api.audio;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Encodes PCM read from a stream into voice packets of five 20 ms frames each.
 */
public class J2SESpeexEncoder implements Encoder {
	private static final Log log = LogFactory.getLog(J2SESpeexEncoder.class);

	public static final int FRAMES_PER_PACKET = 5;

	private InputStream in;

	public J2SESpeexEncoder(InputStream in) {
		this.in = in;
	}

	public void setInputStream(InputStream in) {
		this.in = in;
	}

	/**
	 * Reads the PCM of one packet, blocking until it is complete or the input ends.
	 *
	 * @return the packet, or null at the end of the input
	 */
	public byte[] getNextPacket() {
		byte[] pcm = new byte[FRAMES_PER_PACKET * CommonAudioFactory.getSamplingRate() / 50 * 2];
		int length = 0;
		try {
			while (length < pcm.length) {
				int count = in.read(pcm, length, pcm.length - length);
				if (count < 0) {
					break;
				}
				length += count;
			}
		} catch (IOException e) {
			log.debug("end of PCM input: " + e.getMessage());
		}
		if (length == 0) {
			return null;
		}
		if (length < pcm.length) {
			byte[] rest = new byte[length];
			System.arraycopy(pcm, 0, rest, 0, length);
			return rest;
		}
		return pcm;
	}

	public void stopEncoder() {
		try {
			in.close();
		} catch (IOException e) {
			log.debug("close", e);
		}
	}
}
