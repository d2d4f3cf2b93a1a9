package com.elvirix.awesome.android;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.TextView;

import com.elvirix.awesome.android.gui.NotifyDialogsActivity;

import de.zaldevex.telco.voip.protocol.descriptors.GroupSettingsDescriptor;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A14: join requests to alice's group are accepted and rejected, an invitation is accepted. */
@RunWith(RobolectricTestRunner.class)
public class NotifyDialogsTest {
	@Rule
	public AppHarness app = new AppHarness();

	private void answer(String asked, int button) {
		app.next(NotifyDialogsActivity.class);
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(asked, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(button).performClick();
	}

	private static int status(InMemoryClient peer, int groupId) {
		MyGroup group = peer.getGroupListController().getMyGroup(groupId);
		return group == null ? 0 : group.rights.getStatus();
	}

	@Test
	public void joinRequestsAreAnsweredAndAnInvitationAccepted() throws Exception {
		InMemoryClient carol = app.peer("carol", "carol123"), bob = app.peer("bob", "bob123"), admin = app.peer("admin", "admin123");
		bob.getGroupListController().updateMyGroup(2, 0, new GroupSettingsDescriptor(), null);
		AppHarness.waitFor("bob left ops", () -> status(bob, 2) == 0);
		app.login("alice", "alice123");

		carol.getGroupListController().updateMyGroup(2, 1, new GroupSettingsDescriptor(), null);
		answer("Carol asks to join the group ops", DialogInterface.BUTTON_POSITIVE);
		AppHarness.waitFor("carol in ops", () -> status(carol, 2) == 3);
		app.settle();
		bob.getGroupListController().updateMyGroup(2, 1, new GroupSettingsDescriptor(), null);
		answer("Bob asks to join the group ops", DialogInterface.BUTTON_NEGATIVE);
		AppHarness.waitFor("bob refused", () -> status(bob, 2) == 4);
		app.settle();

		admin.getGroupListController().inviteGroupMember(3, 2, null);
		answer("You are invited to a group. Join it?", DialogInterface.BUTTON_POSITIVE);
		AppHarness.waitFor("alice in board", () -> app.client().getGroupListController().getMyGroup(3).rights.getStatus() == 3);
	}
}
