package com.elvirix.awesome.android.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AppHarness;
import com.elvirix.awesome.android.gui.contacts.ContactActivity;

import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** User list (A4), status (A10) and contacts (A7), logged in as alice with bob and carol online. */
@RunWith(RobolectricTestRunner.class)
public class UserlistActivityTest {
	@Rule
	public AppHarness app = new AppHarness();

	private static String alias(ListAdapter list, int row) {
		return ((ClientData) list.getItem(row)).getAlias();
	}

	private static AlertDialog choose(ListView list, int row, int option) {
		list.performItemClick(null, row, row);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (option >= 0) {
			shadowOf(dialog).clickOnItem(option);
		}
		return dialog;
	}

	@Test
	public void membersOffersStatusAndContacts() throws Exception {
		InMemoryClient bob = app.peer("bob", "bob123");
		ElvirixTabActivity tabs = app.login("alice", "alice123");
		tabs.getTabHost().setCurrentTab(0);
		Activity users = tabs.getCurrentActivity();
		ListView list = users.findViewById(R.id.userlist);
		AppHarness.waitFor("bob listed", () -> list.getAdapter().getCount() == 2);
		int bob1 = alias(list.getAdapter(), 0).equals("Bob") ? 0 : 1;
		assertEquals("Alice", alias(list.getAdapter(), 1 - bob1));

		// A4: a member's options: call, chat, position, add buddy
		AlertDialog options = choose(list, bob1, -1);
		assertEquals(4, options.getListView().getAdapter().getCount());
		assertEquals("Call Bob", options.getListView().getAdapter().getItem(0));
		shadowOf(options).clickOnItem(0);
		AppHarness.waitFor("session at bob", () -> app.service.getCurrentSession() != null
				&& bob.getCallController().getSession(app.service.getCurrentSession().getSessionId()) != null);
		choose(list, bob1, 1);
		assertEquals(3, tabs.getTabHost().getCurrentTab());
		assertEquals(-3, app.service.getChat());
		tabs.getTabHost().setCurrentTab(0);
		choose(list, bob1, 3);
		assertEquals(4, tabs.getTabHost().getCurrentTab());
		ListView contacts = tabs.getCurrentActivity().findViewById(R.id.searchUserResults);
		AppHarness.waitFor("bob a buddy", () -> contacts.getAdapter().getCount() == 1
				&& alias(contacts.getAdapter(), 0).equals("Bob"));
		// the floating button adds the group's offline members: its owner admin and carol
		app.client().setBoolProperty("pref_show_offline_user", true);
		tabs.getTabHost().setCurrentTab(0);
		users.findViewById(R.id.fab).performClick();
		AppHarness.waitFor("offline members", () -> list.getAdapter().getCount() == 4);
		// the group's position list came with them: the members who never sent one still have none
		for (int row = 0; row < 4; row++) {
			if (!alias(list.getAdapter(), row).equals("Alice")) {
				AlertDialog member = choose(list, row, -1);
				assertEquals(users.getString(R.string.users_context_menu_no_position), member.getListView().getAdapter().getItem(2));
				member.dismiss();
			}
		}

		// A10: the status bar opens the chooser; the new status reaches bob
		tabs.findViewById(R.id.statusbar_text).performClick();
		AlertDialog statuses = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(3, statuses.getListView().getAdapter().getCount());
		assertEquals("busy", statuses.getListView().getAdapter().getItem(1));
		shadowOf(statuses).clickOnItem(1);
		AppHarness.waitFor("busy at bob", () -> bob.getClientListController().getClientData(2).getStatusId() == 21);
		AppHarness.waitFor("busy shown", () -> ((TextView) tabs.findViewById(R.id.statusbar_text)).getText().toString().contains("busy"));

		// A7: in her group ops, alice finds carol, invites her, calls her and opens a chat with her
		InMemoryClient carol = app.peer("carol", "carol123");
		app.service.getGroupListController().switchGroup(2, null);
		AppHarness.waitFor("in ops", () -> app.client().getGroupId() == 2);
		tabs.getTabHost().setCurrentTab(4);
		Activity contactList = tabs.getCurrentActivity();
		((EditText) contactList.findViewById(R.id.searchUser)).setText("car");
		AppHarness.waitFor("carol found", () -> contacts.getAdapter().getCount() == 1
				&& alias(contacts.getAdapter(), 0).equals("Carol"));
		contacts.performItemClick(null, 0, 0);
		ContactActivity contact = app.next(ContactActivity.class);
		ListView entries = contact.findViewById(R.id.ContactControl);
		assertEquals(3, entries.getAdapter().getCount());
		assertEquals("Invite to group", entries.getAdapter().getItem(2));
		entries.performItemClick(null, 2, 2);
		AppHarness.waitFor("carol invited", () -> carol.getGroupListController().getMyGroup(2) != null);
		assertEquals(2, carol.getGroupListController().getMyGroup(2).rights.getStatus());
		assertTrue(contact.isFinishing());
		contacts.performItemClick(null, 0, 0);
		((ListView) app.next(ContactActivity.class).findViewById(R.id.ContactControl)).performItemClick(null, 0, 0);
		AppHarness.waitFor("session at carol", () -> app.service.getCurrentSession() != null
				&& carol.getCallController().getSession(app.service.getCurrentSession().getSessionId()) != null);
		contacts.performItemClick(null, 0, 0);
		contact = app.next(ContactActivity.class);
		((ListView) contact.findViewById(R.id.ContactControl)).performItemClick(null, 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(contact).getResultCode());
		AppHarness.result(contactList, 11, Activity.RESULT_OK, null);
		assertEquals(3, tabs.getTabHost().getCurrentTab());
		assertEquals(-4, app.service.getChat());
	}
}
