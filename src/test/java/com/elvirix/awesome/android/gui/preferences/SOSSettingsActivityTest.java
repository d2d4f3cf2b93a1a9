package com.elvirix.awesome.android.gui.preferences;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import com.elvirix.awesome.android.PTTService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SOSSettingsActivityTest {

	private static void press(SOSSettingsActivity screen, int keyCode) {
		screen.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	@Test
	public void learnsTheSosKeyButNotThePttKey() {
		PTTService service = Robolectric.buildService(PTTService.class).create().get();
		PTTService.pttButton = KeyEvent.KEYCODE_CAMERA;
		SOSSettingsActivity screen = Robolectric.buildActivity(SOSSettingsActivity.class).setup().get();

		press(screen, KeyEvent.KEYCODE_CAMERA);
		assertNotEquals(KeyEvent.KEYCODE_CAMERA, service.getClient().getIntProperty("sosbutton", -2));

		press(screen, KeyEvent.KEYCODE_F1);
		assertEquals(KeyEvent.KEYCODE_F1, service.getClient().getIntProperty("sosbutton", -2));
		assertEquals(KeyEvent.KEYCODE_F1, PTTService.sosButton);
	}
}
