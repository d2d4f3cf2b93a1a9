package com.elvirix.awesome.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.MotionEvent;
import android.view.View;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;

import de.zaldevex.telco.voip.api.audio.J2SESpeexDecoder;
import de.zaldevex.telco.voip.api.audio.J2SESpeexEncoder;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import stub.pttserver.PTTServerTest;

/** A9: the PTT button talks to the group, the group's voice plays, the playback button replays it. */
@RunWith(RobolectricTestRunner.class)
public class PushToTalkTest {
	@Rule
	public AppHarness app = new AppHarness();

	/** the root mean square of 16-bit little-endian PCM */
	static double loudness(byte[] pcm) {
		ByteBuffer b = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
		double sum = 0;
		while (b.remaining() >= 2) {
			double s = b.getShort();
			sum += s * s;
		}
		return Math.sqrt(sum / Math.max(1, pcm.length / 2));
	}

	static void touch(View view, int action) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	@Test
	public void theButtonTalksToTheGroupWhoseVoicePlaysAndReplays() throws Exception {
		final ByteArrayOutputStream speaker = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> speaker.write(data, 0, data.length));

		PTTServerTest.Audio aliceAudio = new PTTServerTest.Audio();
		InMemoryClient alice = app.peer("alice", "alice123");
		alice.setAudioFactory(aliceAudio);
		List<String> aliceHears = AppHarness.hears(alice);
		ElvirixTabActivity tabs = app.login("bob", "bob123");

		View ptt = tabs.findViewById(R.id.button_ptt);
		touch(ptt, MotionEvent.ACTION_DOWN);
		AppHarness.waitFor("bob's voice at alice", () -> aliceAudio.played.size() >= 8);
		touch(ptt, MotionEvent.ACTION_UP);
		AppHarness.waitFor("the call ends at alice", () -> aliceHears.contains("end"));
		assertEquals("Bob", aliceHears.get(0));
		ByteArrayOutputStream heard = new ByteArrayOutputStream();
		J2SESpeexDecoder decoder = new J2SESpeexDecoder(heard);
		decoder.start();
		for (byte[] packet : aliceAudio.played) {
			decoder.processData(packet, packet.length);
		}
		assertTrue("alice hears speech", loudness(heard.toByteArray()) > 1000);

		// alice talks: her voice comes out of the app's speaker
		J2SESpeexEncoder encoder = new J2SESpeexEncoder(new ByteArrayInputStream(AppHarness.SPEECH));
		for (byte[] packet = encoder.getNextPacket(); packet != null; packet = encoder.getNextPacket()) {
			aliceAudio.toSend.add(packet);
		}
		assertTrue(alice.getCallController().startGroupCall());
		AppHarness.waitFor("alice's voice played", () -> aliceAudio.toSend.isEmpty() && speaker.size() >= 12000);
		alice.getCallController().stopCall();
		AppHarness.waitFor("the last call kept", () -> app.service.getLastCall() != null && !app.service.getLastCall().isActive());
		assertTrue("the speaker plays speech", loudness(speaker.toByteArray()) > 1000);

		int played = speaker.size();
		touch(tabs.findViewById(R.id.playback_button), MotionEvent.ACTION_DOWN);
		AppHarness.waitFor("the last call replayed", () -> speaker.size() >= played + 12000);

		// a touch that the system cancels ends the call, as a release does
		touch(ptt, MotionEvent.ACTION_DOWN);
		AppHarness.waitFor("bob talks again", () -> Collections.frequency(aliceHears, "Bob") == 2);
		touch(ptt, MotionEvent.ACTION_CANCEL);
		AppHarness.waitFor("the cancelled call ends at alice", () -> Collections.frequency(aliceHears, "end") == 2);
	}

	@Test
	public void theButtonTalksOnceTheRefusedMicrophoneIsGranted() throws Exception {
		PTTServerTest.Audio aliceAudio = new PTTServerTest.Audio();
		InMemoryClient alice = app.peer("alice", "alice123");
		alice.setAudioFactory(aliceAudio);
		ElvirixTabActivity tabs = app.login("bob", "bob123");
		View ptt = tabs.findViewById(R.id.button_ptt);

		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
		touch(ptt, MotionEvent.ACTION_DOWN);
		Thread.sleep(500);
		touch(ptt, MotionEvent.ACTION_UP);
		Thread.sleep(500);
		assertTrue("no voice without the microphone", aliceAudio.played.isEmpty());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		touch(ptt, MotionEvent.ACTION_DOWN);
		AppHarness.waitFor("bob's voice at alice", () -> aliceAudio.played.size() >= 8);
		touch(ptt, MotionEvent.ACTION_UP);
	}
}
