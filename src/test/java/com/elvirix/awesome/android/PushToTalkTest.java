package com.elvirix.awesome.android;

import static org.junit.Assert.*;

import android.view.MotionEvent;
import android.view.View;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;

import de.zaldevex.telco.voip.api.audio.J2SESpeexDecoder;
import de.zaldevex.telco.voip.api.audio.J2SESpeexEncoder;
import de.zaldevex.telco.voip.api.calls.CallControllerListener;
import de.zaldevex.telco.voip.api.calls.IncomingCallData;
import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import stub.pttserver.PTTServerTest;

/** A9: the PTT button talks to the group, the group's voice plays, the playback button replays it. */
@RunWith(RobolectricTestRunner.class)
public class PushToTalkTest {
	@Rule
	public AppHarness app = new AppHarness();

	/** a second of voiced sound, 16-bit PCM at 8000 Hz: 130 Hz and its harmonics */
	static final byte[] SPEECH = new byte[16000];
	static {
		ByteBuffer pcm = ByteBuffer.wrap(SPEECH).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < SPEECH.length / 2; i++) {
			double v = 0;
			for (int k = 1; k <= 20; k++) {
				v += 3000.0 / k * Math.sin(2 * Math.PI * 130 * k * i / 8000);
			}
			pcm.putShort((short) v);
		}
	}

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
		// the microphone hears speech, in real time
		final int[] said = { 0 };
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] buffer, int offset, int length, boolean blocking) {
				for (int i = 0; i < length; i++) {
					buffer[offset + i] = SPEECH[said[0]++ % SPEECH.length];
				}
				try {
					Thread.sleep(length / 16);
				} catch (InterruptedException e) {
				}
				return length;
			}
		});
		final ByteArrayOutputStream speaker = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> speaker.write(data, 0, data.length));

		PTTServerTest.Audio aliceAudio = new PTTServerTest.Audio();
		InMemoryClient alice = app.peer("alice", "alice123");
		alice.setAudioFactory(aliceAudio);
		final List<String> aliceHears = new CopyOnWriteArrayList<String>();
		alice.getCallController().addListener(new CallControllerListener() {
			public void onPlaybackStarted(IncomingCallData call) {
				aliceHears.add("start " + call.getOriginator().alias);
			}

			public void onPlaybackCompleted(IncomingCallData call) {
				aliceHears.add("end");
			}

			public void onSessionRequest(SessionController session) {
			}

			public void onSessionAccepted(SessionController session) {
			}
		});
		ElvirixTabActivity tabs = app.login("bob", "bob123");

		View ptt = tabs.findViewById(R.id.button_ptt);
		touch(ptt, MotionEvent.ACTION_DOWN);
		AppHarness.waitFor("bob's voice at alice", () -> aliceAudio.played.size() >= 8);
		touch(ptt, MotionEvent.ACTION_UP);
		AppHarness.waitFor("the call ends at alice", () -> aliceHears.contains("end"));
		assertEquals("start Bob", aliceHears.get(0));
		ByteArrayOutputStream heard = new ByteArrayOutputStream();
		J2SESpeexDecoder decoder = new J2SESpeexDecoder(heard);
		decoder.start();
		for (byte[] packet : aliceAudio.played) {
			decoder.processData(packet, packet.length);
		}
		assertTrue("alice hears speech", loudness(heard.toByteArray()) > 1000);

		// alice talks: her voice comes out of the app's speaker
		J2SESpeexEncoder encoder = new J2SESpeexEncoder(new ByteArrayInputStream(SPEECH));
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
	}
}
