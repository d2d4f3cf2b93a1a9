package com.elvirix.awesome.android;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.elvirix.awesome.android.gui.ElvirixTabActivity;

import de.zaldevex.telco.voip.j2seapi.InMemoryClient;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A16: PTT, SOS and channel keys as the devices send them, Knox keys, the headset and volume keys. */
@RunWith(RobolectricTestRunner.class)
public class HardwareKeysTest {
	@Rule
	public AppHarness app = new AppHarness();

	private static Intent knox(int key, int type) {
		return new Intent("com.samsung.android.knox.intent.action.HARD_KEY_REPORT")
				.putExtra("com.samsung.android.knox.intent.extra.KEY_CODE", key)
				.putExtra("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE", type);
	}

	@Test
	public void keysTalkSwitchChannelsRaiseSosAndSetTheVolume() throws Exception {
		InMemoryClient alice = app.peer("alice", "alice123");
		List<String> aliceHears = AppHarness.hears(alice);
		ElvirixTabActivity tabs = app.login("bob", "bob123");

		app.broadcast(new Intent("android.intent.action.PTT.down"));
		AppHarness.waitFor("alice hears bob", () -> aliceHears.contains("Bob"));
		app.broadcast(new Intent("android.intent.action.PTT.up"));
		AppHarness.waitFor("the call ends", () -> aliceHears.contains("end"));

		// a Knox key report becomes PTT.down and .up
		app.broadcast(knox(1015, 1));
		AppHarness.waitFor("alice hears bob again", () -> aliceHears.lastIndexOf("Bob") > 0);
		app.broadcast(knox(1015, 2));
		AppHarness.waitFor("the call ends again", () -> aliceHears.lastIndexOf("end") > 1);

		// the headset's media key talks while held; keys go to the screen of the current tab
		Activity screen = tabs.getCurrentActivity();
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		AppHarness.waitFor("alice hears bob a third time", () -> aliceHears.lastIndexOf("Bob") > 2);
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
		AppHarness.waitFor("the call ends a third time", () -> aliceHears.lastIndexOf("end") > 3);

		app.broadcast(new Intent("android.intent.action.CHANNELDOWN"));
		AppHarness.waitFor("the next channel", () -> app.client().getGroupId() == 2);
		app.broadcast(new Intent("android.intent.action.CHANNELUP"));
		AppHarness.waitFor("back to the lobby", () -> app.client().getGroupId() == 1);

		int volume = app.client().getIntProperty("ptt.sound.volume.voice.local", -1);
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(volume - 10, app.client().getIntProperty("ptt.sound.volume.voice.local", -1));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith((volume - 10) + " %"));

		// held for the SOS delay, the SOS key raises an emergency session
		app.client().setIntProperty("ptt.hardkey.delay.ms", 100);
		app.broadcast(knox(1079, 1));
		AppHarness.waitFor("an SOS session", () -> app.service.getCurrentSession() != null && app.service.getCurrentSession().isSosSession());
	}
}
