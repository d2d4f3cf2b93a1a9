package com.elvirix.awesome.android.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AppHarness;
import com.elvirix.awesome.android.PTTService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The login screen's menu (A3). */
@RunWith(RobolectricTestRunner.class)
public class LoginMenuTest {
	@Rule
	public AppHarness app = new AppHarness();

	private static AlertDialog menu(LoginActivity login, int item) {
		login.findViewById(R.id.button_menu).performClick();
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(menu).clickOnItem(item);
		ShadowLooper.idleMainLooper();
		return menu;
	}

	@Test
	public void advancedAboutAndTheImsiLoginByAutoConfiguration() {
		shadowOf((TelephonyManager) app.application.getSystemService(Context.TELEPHONY_SERVICE))
				.setSubscriberId("262011234567890");
		LoginActivity login = app.launch();
		assertEquals(View.GONE, login.findViewById(R.id.login_server).getVisibility());
		ListAdapter items = menu(login, 1).getListView().getAdapter();
		assertEquals(5, items.getCount());
		assertEquals("Exit", items.getItem(4));
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_server).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_customer).getVisibility());
		menu(login, 2);
		assertEquals(AboutActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		// IMSI mode: the SIM's IMSI instead of the user name; no password asks for auto configuration
		menu(login, 0);
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_imsi_text).getVisibility());
		assertEquals("262011234567890", ((EditText) login.findViewById(R.id.login_imsi_text)).getText().toString());
		assertEquals(View.GONE, login.findViewById(R.id.login_username).getVisibility());
		app.fill(login, "", "");
		login.findViewById(R.id.login_connect).performClick();
		app.next(ElvirixTabActivity.class);
		assertEquals("alice", app.client().getClientDescriptor().username);
	}

	@Test
	public void changeLoginAsksThePasscodeAndExitStopsTheService() {
		app.application.getSharedPreferences("elvirix", 0).edit().putString("ptt.settings.passcode", "4711").commit();
		LoginActivity login = app.launch();
		assertFalse(login.findViewById(R.id.login_username).isEnabled());
		menu(login, 3);
		assertEquals(8, app.next(NotifyDialogsActivity.class).getIntent().getIntExtra("request", 0));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("4711");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(login.findViewById(R.id.login_username).isEnabled());
		assertTrue(login.findViewById(R.id.login_password).isEnabled());

		menu(login, 4);
		assertEquals(PTTService.class.getName(), shadowOf(app.application).getNextStoppedService().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}
}
