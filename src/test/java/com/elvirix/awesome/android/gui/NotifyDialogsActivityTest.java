package com.elvirix.awesome.android.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotifyDialogsActivityTest {

	private static void enter(String code) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(code);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void passcodeUnlocksOnlyWithTheRightCode() {
		Intent request = new Intent().putExtra("request", 8).putExtra("caller", 1).putExtra("passcode", "4711");
		Activity dialogs = Robolectric.buildActivity(NotifyDialogsActivity.class, request).setup().get();

		enter("1234");
		assertFalse(dialogs.isFinishing());
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());

		enter("4711");
		assertTrue(dialogs.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dialogs).getResultCode());
	}
}
