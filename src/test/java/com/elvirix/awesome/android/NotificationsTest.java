package com.elvirix.awesome.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.api.messaging.GenericMessage;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** A17: the ongoing status, a chat that is answered from its notification, a missed session. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	@Rule
	public AppHarness app = new AppHarness();

	@Test
	public void statusChatWithReplyAndMissedSession() throws Exception {
		InMemoryClient alice = app.peer("alice", "alice123");
		app.login("bob", "bob123");
		ShadowNotificationManager shown = shadowOf((NotificationManager) app.application.getSystemService(Context.NOTIFICATION_SERVICE));
		AppHarness.waitFor("status", () -> shown.getNotification(-4711).extras.getString(Notification.EXTRA_TEXT).endsWith("Bob: Online"));
		assertTrue((shown.getNotification(-4711).flags & Notification.FLAG_ONGOING_EVENT) != 0);

		GenericMessage text = alice.getMessageController(PTTMessageConstants.DIRECT_CHAT_TYPE).newMessage(1);
		text.getAttributes().setRecipients("bob");
		text.addPart(GenericMessage.PART_TEXT).setText("where are you?");
		alice.getMessageController(PTTMessageConstants.DIRECT_CHAT_TYPE).submitMessage(text);
		AppHarness.waitFor("chat notification", () -> shown.getNotification(-2) != null);
		Notification chat = shown.getNotification(-2);
		assertEquals("Alice", chat.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("where are you?", chat.extras.getString(Notification.EXTRA_TEXT));
		Notification.Action reply = chat.actions[0];
		Intent typed = new Intent();
		Bundle answer = new Bundle();
		answer.putCharSequence("key_text_reply", "on my way");
		RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, answer);
		reply.actionIntent.send(app.application, 0, typed);
		AppHarness.waitFor("the reply at alice", () -> AppHarness.texts(alice).contains("on my way"));

		// alice calls and hangs up before bob answers; from the notification he calls back
		assertTrue(alice.getCallController().createSession(0, new int[] { 3 }, false, ""));
		AppHarness.waitFor("bob rings", () -> app.service.getCurrentSession() != null
				&& alice.getCallController().getSession(app.service.getCurrentSession().getSessionId()) != null);
		SessionController missed = app.service.getCurrentSession();
		alice.getCallController().getSession(missed.getSessionId()).leaveSession();
		AppHarness.waitFor("missed call", () -> "Missed call".equals(shown.getNotification(-2).extras.getString(Notification.EXTRA_TITLE)));
		assertEquals("Alice", shown.getNotification(-2).extras.getString(Notification.EXTRA_TEXT));
		shown.getNotification(-2).actions[0].actionIntent.send();
		AppHarness.waitFor("bob calls back", () -> app.service.getCurrentSession() != null && app.service.getCurrentSession() != missed);
		assertEquals("Bob", app.service.getCurrentSession().getOriginator().getAlias());
		assertNull(shown.getNotification(-2));
	}
}
