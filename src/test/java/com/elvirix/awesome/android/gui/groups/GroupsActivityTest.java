package com.elvirix.awesome.android.gui.groups;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AppHarness;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;

import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The groups tab (A5), logged in as carol; alice, the owner of the private group ops, is online. */
@RunWith(RobolectricTestRunner.class)
public class GroupsActivityTest {
	@Rule
	public AppHarness app = new AppHarness();

	private static int row(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((GroupDescriptor) list.getAdapter().getItem(i)).getGroupName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** Clicks the group's row and, unless option is negative, that option of its dialog. */
	private static AlertDialog choose(ListView list, String group, int option) {
		int row = row(list, group);
		list.performItemClick(null, row, row);
		AlertDialog options = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (option >= 0) {
			shadowOf(options).clickOnItem(option);
		}
		return options;
	}

	private static GroupsPreferences save(AppHarness app, Activity groups, int requestCode, boolean textModerated) {
		GroupsPreferences prefs = app.next(GroupsPreferences.class);
		((CheckBox) prefs.findViewById(R.id.textmoderated)).setChecked(textModerated);
		prefs.findViewById(R.id.btn_save).performClick();
		AppHarness.result(groups, requestCode, Activity.RESULT_OK, shadowOf(prefs).getResultIntent());
		return prefs;
	}

	@Test
	public void searchRequestCreateChangeLeaveDeleteJoin() throws Exception {
		InMemoryClient alice = app.peer("alice", "alice123");
		ElvirixTabActivity tabs = app.login("carol", "carol123");
		tabs.getTabHost().setCurrentTab(2);
		Activity groups = tabs.getCurrentActivity();
		ListView list = groups.findViewById(R.id.groupsResults);
		EditText search = groups.findViewById(R.id.groupFindname);
		AppHarness.waitFor("own groups", () -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(0, row(list, "lobby"));

		// search a private group and ask to join it: its owner gets the request
		search.setText("ops");
		AppHarness.waitFor("ops found", () -> list.getAdapter().getCount() == 1 && row(list, "ops") == 0);
		assertFalse(groups.findViewById(R.id.groupButton).isEnabled());
		assertEquals(3, choose(list, "ops", 0).getListView().getAdapter().getCount());
		assertEquals(groups.getString(R.string.group_request_sent), ShadowToast.getTextOfLatestToast());
		AppHarness.waitFor("request at alice", () -> alice.getGroupListController().getRequests().size() == 1);

		// create a group under the searched name; its creator is in it
		search.setText("team");
		AppHarness.waitFor("no team yet", () -> list.getAdapter().getCount() == 0);
		groups.findViewById(R.id.groupButton).performClick();
		save(app, groups, 1, false);
		AppHarness.waitFor("in team", () -> app.client().getGroupId() > 3);
		assertEquals(groups.getString(R.string.group_created), ShadowToast.getTextOfLatestToast());
		int team = app.client().getGroupId();
		search.setText("");
		AppHarness.waitFor("own groups", () -> list.getAdapter().getCount() == 3);

		// the owner's options: details and settings
		assertEquals(5, choose(list, "team", 2).getListView().getAdapter().getCount());
		String details = ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
		assertTrue(details, details.contains("team") && details.contains(groups.getString(R.string.group_details_status_owner)));
		choose(list, "team", 3);
		save(app, groups, 0, true);
		AppHarness.waitFor("changed", () -> groups.getString(R.string.group_updated).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(app.service.getGroupListController().getMyGroup(team).group.isTextModerated());

		// leave, delete, and join the public lobby again
		choose(list, "team", 1);
		AppHarness.waitFor("no group", () -> app.client().getGroupId() == 0 && groups.getString(R.string.group_no_group)
				.equals(((Button) tabs.findViewById(R.id.button_ptt)).getText().toString()));
		choose(list, "team", 4);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.waitFor("team deleted", () -> row(list, "team") < 0 && list.getAdapter().getCount() == 2);
		choose(list, "lobby", 0);
		AppHarness.waitFor("in lobby", () -> app.client().getGroupId() == 1);
		assertEquals(0, tabs.getTabHost().getCurrentTab());
	}
}
