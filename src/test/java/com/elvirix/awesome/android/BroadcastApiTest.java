package com.elvirix.awesome.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.SessionDialogActivity;

import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A15: other apps drive the app by broadcasts and hear back, errors included. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastApiTest {
	@Rule
	public AppHarness app = new AppHarness();

	@Test
	public void callersLogInSwitchTextCallAskHideShowAndStop() throws Exception {
		InMemoryClient alice = app.peer("alice", "alice123");
		app.launch();
		app.broadcast(new Intent("com.ptt.set.login").putExtra("Name", "bob").putExtra("Password", "bob123")
				.putExtra("Organisation", "acme").putExtra("Server", "127.0.0.1").putExtra("Port", "" + app.server.getLocalPort()));
		ElvirixTabActivity tabs = app.next(ElvirixTabActivity.class);
		assertEquals("bob", app.client().getClientDescriptor().username);

		app.broadcast(new Intent("com.ptt.status.request"));
		assertTrue(shadowOf(app.application).getBroadcastIntents().stream().anyMatch(
				i -> "com.ptt.status".equals(i.getAction()) && "online".equals(i.getStringExtra("com.ptt.status.online"))));

		app.broadcast(new Intent("com.ptt.group.change").putExtra("GroupName", "ops"));
		AppHarness.waitFor("bob in ops", () -> app.client().getGroupId() == 2);
		app.broadcast(new Intent("com.ptt.group.change").putExtra("GroupName", "nowhere"));
		assertTrue(app.sent("com.ptt.group.change.error"));

		app.broadcast(new Intent("com.ptt.send.message").putExtra("Alias", "Alice").putExtra("Message", "on my way"));
		AppHarness.waitFor("alice has the text", () -> AppHarness.texts(alice).contains("on my way"));
		app.broadcast(new Intent("com.ptt.send.message").putExtra("Alias", "Nobody").putExtra("Message", "hello?"));
		AppHarness.waitFor("no such user", () -> app.sent("com.ptt.send.message.error"));

		app.broadcast(new Intent("com.ptt.session.start").putExtra("Alias", "Alice"));
		AppHarness.waitFor("a session", () -> app.service.getCurrentSession() != null);
		SessionController session = app.service.getCurrentSession();
		AppHarness.waitFor("alice invited", () -> alice.getCallController().getSession(session.getSessionId()) != null);
		app.next(SessionDialogActivity.class);
		app.broadcast(new Intent("com.ptt.session.end"));
		AppHarness.waitFor("alice's session ends", alice.getCallController().getSession(session.getSessionId())::isCompleted);
		app.broadcast(new Intent("com.ptt.session.start").putExtra("Alias", "Nobody"));
		AppHarness.waitFor("no such user", () -> app.sent("com.ptt.session.start.error"));
		app.settle();

		app.broadcast(new Intent("com.ptt.hide.interface"));
		assertTrue(app.client().getBoolProperty("hidden_interface", false));
		assertFalse(tabs.isInForeground());
		app.toBack();
		app.broadcast(new Intent("com.ptt.show.interface"));
		assertFalse(app.client().getBoolProperty("hidden_interface", true));
		app.next(ElvirixTabActivity.class);

		app.broadcast(new Intent("com.ptt.stop.service"));
		assertEquals(PTTService.class.getName(), shadowOf(app.application).getNextStoppedService().getComponent().getClassName());
	}
}
