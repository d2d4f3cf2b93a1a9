package com.elvirix.awesome.android.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AppHarness;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.gui.history.HistoryActivity;
import com.elvirix.awesome.android.gui.preferences.SettingsActivity;

import de.zaldevex.telco.voip.j2seapi.InMemoryClient;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

/** The overview screen and the small-device screen (A12), the main menu (A13). */
@RunWith(RobolectricTestRunner.class)
public class OverviewMenuTest {
	@Rule
	public AppHarness app = new AppHarness();

	private static void touch(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Opens the menu behind the button and chooses the entry with that text. */
	private static void menu(View button, String entry) {
		touch(button);
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			if (entry.equals(menu.getListView().getAdapter().getItem(i))) {
				shadowOf(menu).clickOnItem(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		fail("no menu entry " + entry);
	}

	@Test
	public void theOverviewSwitchesToTheLastGroupsAndOpensTheOtherScreens() {
		app.application.getSharedPreferences("elvirix", 0).edit().putString("ptt.grouplist.last.active", "1,2").commit();
		ElvirixTabActivity tabs = app.login("alice", "alice123");
		assertEquals("overview", tabs.getTabHost().getCurrentTabTag());
		Activity overview = tabs.getCurrentActivity();
		AppHarness.waitFor("the group", () -> text(overview, R.id.groupname).equals("lobby"));
		assertEquals("1. ops", text(overview, R.id.button_group1));
		assertEquals("2. lobby", text(overview, R.id.button_group2));
		overview.findViewById(R.id.button_group1).performClick();
		AppHarness.waitFor("in ops", () -> app.client().getGroupId() == 2 && text(overview, R.id.groupname).equals("ops"));

		// the group name opens the user list tab, as the tab activity takes the request
		touch(overview.findViewById(R.id.groupname));
		Intent open = shadowOf(app.application).getNextStartedActivity();
		assertEquals(ElvirixTabActivity.class.getName(), open.getComponent().getClassName());
		tabs.onNewIntent(open);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertEquals(tabs.getString(R.string.TabNameUserlist), tabs.getTabHost().getCurrentTabTag());

		tabs.getTabHost().setCurrentTabByTag("overview");
		overview.findViewById(R.id.open_history).performClick();
		app.next(HistoryActivity.class);
		menu(overview.findViewById(R.id.branded_menu), "About");
		assertEquals("Alice", text(app.next(AboutActivity.class), R.id.about_alias_data));
	}

	@Test
	public void theSmallDeviceScreenShowsGroupAndBatteryAndTheMenuExits() {
		ShadowBuild.setModel("TELO_TE300K");
		ElvirixTabActivity tabs = app.login("alice", "alice123");
		T620Activity small = app.next(T620Activity.class);
		AppHarness.waitFor("the group", () -> text(small, R.id.groupName).equals("lobby"));
		app.service.getGroupListController().switchGroup(2, null);
		AppHarness.waitFor("the new group", () -> text(small, R.id.groupName).equals("ops"));
		app.application.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50));
		AppHarness.waitFor("the battery", () -> text(small, R.id.batteryLevel).equals("80%"));

		menu(tabs.findViewById(R.id.button_menu), "Exit");
		assertEquals(PTTService.class.getName(), shadowOf(app.application).getNextStoppedService().getComponent().getClassName());
		assertTrue(tabs.isFinishing());
	}

	@Test
	public void theMenuShowsHistoryAboutSettingsBehindThePasscodeAndLogsOut() throws Exception {
		app.application.getSharedPreferences("elvirix", 0).edit().putString("ptt.settings.passcode", "4711").commit();
		InMemoryClient bob = app.peer("bob", "bob123");
		ElvirixTabActivity tabs = app.login("alice", "alice123");
		View button = tabs.findViewById(R.id.button_menu);
		menu(button, "History");
		app.next(HistoryActivity.class);
		menu(button, "About");
		assertEquals("acme", text(app.next(AboutActivity.class), R.id.about_customer_data));

		menu(button, "Settings");
		NotifyDialogsActivity passcode = app.next(NotifyDialogsActivity.class);
		assertEquals(2, passcode.getIntent().getIntExtra("caller", 0));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("4711");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.next(SettingsActivity.class);

		AppHarness.waitFor("alice seen", () -> bob.getClientListController().getClientData(2) != null
				&& bob.getClientListController().getClientData(2).getStatusId() >= 20);
		menu(button, "Log out");
		assertTrue(app.next(LoginActivity.class).getIntent().getBooleanExtra("logout", false));
		assertTrue(tabs.isFinishing());
		AppHarness.waitFor("alice gone", () -> !app.client().isConnected() && bob.getClientListController().getClientData(2) == null);
	}
}
