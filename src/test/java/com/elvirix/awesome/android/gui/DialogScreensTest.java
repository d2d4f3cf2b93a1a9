package com.elvirix.awesome.android.gui;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AppHarness;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DialogScreensTest {
	@Rule
	public AppHarness app = new AppHarness();

	@Test
	public void aSessionOpensTheSessionDialog() throws Exception {
		app.peer("bob", "bob123");
		app.login("alice", "alice123");
		app.service.startSession(new int[] { 3 });
		SessionDialogActivity dialog = app.next(SessionDialogActivity.class);
		assertFalse(dialog.isFinishing());
		assertNotNull(dialog.findViewById(R.id.session_members));
		assertNotNull(dialog.findViewById(R.id.session_hangup));
	}

	@Test
	public void aT620ShowsItsOwnScreenOverTheTabs() {
		ShadowBuild.setModel("T620");
		app.login("alice", "alice123");
		T620Activity t620 = app.next(T620Activity.class);
		assertNotNull(t620.findViewById(R.id.batteryLevel));
		assertNotNull(t620.findViewById(R.id.speakerText));
	}

	@Test
	public void theServiceRequestsShowTheirDialogs() {
		// update, GPS off, APN settings, activity reminder (passcode: NotifyDialogsActivityTest)
		for (int request = 3; request <= 6; request++) {
			Robolectric.buildActivity(NotifyDialogsActivity.class, new Intent().putExtra("request", request)).setup();
			assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
			assertTrue(((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).length() > 0);
		}
	}
}
