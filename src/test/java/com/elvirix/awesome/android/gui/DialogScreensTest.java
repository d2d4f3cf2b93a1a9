package com.elvirix.awesome.android.gui;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;

import com.elvirix.awesome.android.AppHarness;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogScreensTest {
	@Rule
	public AppHarness app = new AppHarness();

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
