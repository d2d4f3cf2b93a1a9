package com.elvirix.awesome.android;

import static org.junit.Assert.*;

import android.view.MotionEvent;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.SessionDialogActivity;

import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A11: a session with the last speaker; an incoming session is accepted or rejected. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	@Rule
	public AppHarness app = new AppHarness();

	/** alice's side of the session the app is in */
	private SessionController aliceSession(InMemoryClient alice) {
		AppHarness.waitFor("a session at alice", () -> app.service.getCurrentSession() != null
				&& alice.getCallController().getSession(app.service.getCurrentSession().getSessionId()) != null);
		return alice.getCallController().getSession(app.service.getCurrentSession().getSessionId());
	}

	private SessionDialogActivity dialog(String state) {
		SessionDialogActivity dialog = app.next(SessionDialogActivity.class);
		TextView text = dialog.findViewById(R.id.session_text);
		AppHarness.waitFor("the dialog shows: " + state, () -> state.equals(text.getText().toString()));
		return dialog;
	}

	@Test
	public void theLastSpeakerIsCalledBackAndIncomingSessionsAcceptedOrRejected() throws Exception {
		InMemoryClient alice = app.peer("alice", "alice123");
		List<String> aliceHears = AppHarness.hears(alice);
		ElvirixTabActivity tabs = app.login("bob", "bob123");

		// alice talks to the group; bob calls her back from the last speaker his screen shows
		assertTrue(alice.getCallController().startGroupCall());
		AppHarness.waitFor("alice's call played", () -> app.service.getLastSpeaker() != null);
		alice.getCallController().stopCall();
		PushToTalkTest.touch(tabs.findViewById(R.id.speaker_text), MotionEvent.ACTION_DOWN);
		SessionController session = aliceSession(alice);
		assertEquals("Bob", session.getOriginator().getAlias());
		SessionDialogActivity outgoing = dialog("Ready");
		session.acceptSession();
		AppHarness.waitFor("alice ready", () -> app.service.getCurrentSession().isReady());
		PushToTalkTest.touch(outgoing.findViewById(R.id.session_call), MotionEvent.ACTION_DOWN);
		AppHarness.waitFor("alice hears bob", () -> aliceHears.contains("Bob"));
		PushToTalkTest.touch(outgoing.findViewById(R.id.session_call), MotionEvent.ACTION_UP);
		outgoing.findViewById(R.id.session_hangup).performClick();
		AppHarness.waitFor("alice's session ends", session::isCompleted);
		assertNull(app.service.getCurrentSession());
		app.settle();

		// alice calls bob: he accepts, then rejects her next call
		assertTrue(alice.getCallController().createSession(0, new int[] { 3 }, false, ""));
		session = aliceSession(alice);
		SessionDialogActivity incoming = dialog("Alice Ringing…");
		incoming.findViewById(R.id.session_invite).performClick();
		SessionController accepted = session;
		AppHarness.waitFor("bob ready at alice", accepted::hasReadyClient);
		accepted.leaveSession();
		AppHarness.waitFor("bob's dialog closes", incoming::isFinishing);
		app.settle();

		assertTrue(alice.getCallController().createSession(0, new int[] { 3 }, false, ""));
		session = aliceSession(alice);
		dialog("Alice Ringing…").findViewById(R.id.session_hangup).performClick();
		AppHarness.waitFor("alice's session refused", session::isCompleted);
	}
}
