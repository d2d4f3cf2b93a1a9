package de.zaldevex.telco.voip.j2seapi.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.zaldevex.telco.voip.api.audio.EncodingRecorder;
import de.zaldevex.telco.voip.api.audio.J2SESpeexDecoder;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * An outgoing call's recorder: the microphone's PCM (here the stand-in sound device reading a file)
 * through the Speex encoder into voice packets.
 */
public class J2SEAudioFactoryTest {

	@Test
	public void recordsVoicePacketsFromTheMicrophone() throws Exception {
		File raw = File.createTempFile("mic", ".raw");
		raw.deleteOnExit();
		Files.write(raw.toPath(), ToneGenerator.generateTone(new int[] { 300, 440 }));
		System.setProperty("stub.sound.in", raw.getPath());
		try {
			EncodingRecorder recorder = new J2SEAudioFactory().createRecorder();
			recorder.startRecorder();
			byte[] packet = recorder.getNextPacket();
			recorder.stopRecorder();
			while (recorder.getNextPacket() != null) {
			}
			assertNotNull(packet);

			ByteArrayOutputStream pcm = new ByteArrayOutputStream();
			J2SESpeexDecoder decoder = new J2SESpeexDecoder(pcm);
			decoder.start();
			decoder.processData(packet, packet.length);
			byte[] decoded = pcm.toByteArray();
			assertEquals(1600, decoded.length);
			int loud = 0;
			for (int i = 0; i < decoded.length; i += 2) {
				loud = Math.max(loud, Math.abs((short) ((decoded[i] & 0xff) | decoded[i + 1] << 8)));
			}
			assertTrue("the tone, not silence: " + loud, loud > 1000);
		} finally {
			System.clearProperty("stub.sound.in");
		}
	}
}
