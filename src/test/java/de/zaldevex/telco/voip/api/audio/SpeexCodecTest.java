package de.zaldevex.telco.voip.api.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A WAV file's voice through the Speex encoder into packets, and the packets through the player's
 * decoding path back to PCM.
 */
public class SpeexCodecTest {

	/** a voiced sound: 130 Hz and its harmonics, its loudness changing slowly */
	static byte[] voiced(int samples) {
		ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < samples; i++) {
			double v = 0;
			for (int k = 1; k <= 20; k++) {
				v += 3000.0 / k * Math.sin(2 * Math.PI * 130 * k * i / 8000);
			}
			pcm.putShort((short) (v * (0.6 + 0.4 * Math.sin(2 * Math.PI * 3 * i / 8000))));
		}
		return pcm.array();
	}

	static double energy(byte[] pcm) {
		ByteBuffer b = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
		double e = 0;
		while (b.remaining() >= 2) {
			double s = b.getShort();
			e += s * s;
		}
		return e;
	}

	@Test
	public void voiceSurvivesEncodingAndDecoding() throws Exception {
		byte[] pcm = voiced(3360); // 21 frames: four full packets and one of a single frame
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		ByteBuffer header = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes()).putInt(48 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16);
		header.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
		header.put("LIST".getBytes()).putInt(3).put(new byte[4]).put("data".getBytes()).putInt(pcm.length);
		wav.write(header.array());
		wav.write(pcm);

		J2SESpeexEncoder encoder = new J2SESpeexEncoder(new ByteArrayInputStream(wav.toByteArray()));
		List<byte[]> packets = new ArrayList<byte[]>();
		for (byte[] packet = encoder.getNextPacket(); packet != null; packet = encoder.getNextPacket()) {
			packets.add(packet);
		}
		assertEquals(5, packets.size());
		assertTrue("compressed", packets.get(0).length < 1600 / 4);

		final List<AudioExporter> played = new ArrayList<AudioExporter>();
		CommonAudioFactory factory = new CommonAudioFactory() {
			public AudioPlayer getPlatformAudioPlayer(InputStream in) {
				AudioExporter player = new AudioExporter(in);
				played.add(player);
				return player;
			}

			public AudioRecorder getPlatformAudioRecorder(OutputStream out) {
				return null;
			}

			public AudioPlayer getAudioExporter(InputStream in) {
				return null;
			}
		};
		DecodingPlayer player = factory.createPlayer(PTTCodec.DEFAULT_CODEC, "speaker", null, null);
		player.startPlayer();
		for (byte[] packet : packets) {
			player.processData(packet, 0);
		}
		player.stopDecoder();
		player.waitPlayerCompleted();

		byte[] decoded = played.get(0).getAudio();
		assertEquals(pcm.length, decoded.length);
		double ratio = energy(decoded) / energy(pcm);
		assertTrue("energy ratio " + ratio, ratio > 0.5 && ratio < 2);
	}
}
