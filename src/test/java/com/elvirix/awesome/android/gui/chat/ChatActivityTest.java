package com.elvirix.awesome.android.gui.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTService;

import de.zaldevex.telco.voip.api.messaging.Chat;
import de.zaldevex.telco.voip.api.messaging.GenericMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	private static GenericMessage waitForFailure(Chat chat) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			if (chat.getMessageCount() == 1 && chat.getMessages().get(0).getAttributes().getTextParam(90) != null)
				return chat.getMessages().get(0);
			Thread.sleep(20);
		}
		fail("no failed message in the chat");
		return null;
	}

	@Test
	public void aTextThatCouldNotGoStaysToBeSentAgain() throws Exception {
		PTTService service = Robolectric.buildService(PTTService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), PTTService.class), service.onBind(new Intent()));
		service.addChat(7, true, null);
		Chat chat = service.getOpenChats().get(7L);
		ChatActivityGroup.group = Robolectric.buildActivity(ChatActivityGroup.class).get();

		ChatActivity screen = Robolectric.buildActivity(ChatActivity.class,
				new Intent().putExtra("ActiveChat", 7).putExtra("GroupChat", true)).setup().get();
		ShadowLooper.idleMainLooper();
		assertSame(chat, ChatActivityGroup.group.getActiveChat());

		((EditText) screen.findViewById(R.id.ChatViewInput)).setText("hello");
		screen.findViewById(R.id.ChatViewButtonOkay).performClick();
		GenericMessage message = waitForFailure(chat);
		assertEquals("hello", message.getTextBody().getText());

		// not connected: sending again fails again, and the message stays once
		ChatActivity.getInstance().resend(message);
		assertSame(message, waitForFailure(chat));

		screen.setInactive();
		assertNull(ChatActivityGroup.group.getActiveChat());
	}
}
