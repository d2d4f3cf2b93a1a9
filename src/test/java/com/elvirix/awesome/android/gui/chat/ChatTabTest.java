package com.elvirix.awesome.android.gui.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AppHarness;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;

import de.zaldevex.telco.voip.api.messaging.Chat;
import de.zaldevex.telco.voip.api.messaging.GenericMessage;
import de.zaldevex.telco.voip.api.messaging.GenericMessageTypeHandler;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chat tab (A6), logged in as alice, with bob online in the lobby. */
@RunWith(RobolectricTestRunner.class)
public class ChatTabTest {
	private static final MessageType DIRECT = PTTMessageConstants.DIRECT_CHAT_TYPE, GROUP = PTTMessageConstants.GROUP_CHAT_TYPE;

	@Rule
	public AppHarness app = new AppHarness();

	/** The messages of that type that the client got from others. */
	private static List<GenericMessage> received(InMemoryClient client, MessageType type) {
		List<GenericMessage> got = new ArrayList<>();
		for (GenericMessage message : client.getMessageController(type).getMessages()) {
			if (message.getSenderId() != client.getUserId()) {
				got.add(message);
			}
		}
		return got;
	}

	private static void send(InMemoryClient client, MessageType type, String to, String text) throws Exception {
		GenericMessageTypeHandler handler = client.getMessageController(type);
		GenericMessage message = handler.newMessage(type == DIRECT ? 1 : 2);
		message.getAttributes().setRecipients(to);
		message.addPart(GenericMessage.PART_TEXT).setText(text);
		handler.submitMessage(message);
	}

	/** Opens the chat of the list's row with that name inside the chat tab. */
	private static Activity open(ChatActivityGroup chats, String name) {
		chats.back(false);
		ListView list = chats.getLocalActivityManager().getActivity("ChatListActivity").findViewById(R.id.chatlist);
		shadowOf(list).populateItems();
		for (int row = 0; row < list.getAdapter().getCount(); row++) {
			if (((Chat) list.getAdapter().getItem(row)).getName().equals(name)) {
				shadowOf(list).performItemClick(row);
			}
		}
		Activity chat = chats.getCurrentActivity();
		AppHarness.waitFor("chat " + name, () -> ((TextView) chat.findViewById(R.id.ChatActive)).getText().toString().equals(name));
		return chat;
	}

	private static String lastText(Activity chat) {
		ListView messages = chat.findViewById(R.id.ChatListView);
		return ((TextView) messages.getAdapter().getView(messages.getAdapter().getCount() - 1, null, messages)
				.findViewById(R.id.message_text)).getText().toString();
	}

	private static void write(Activity chat, String text) {
		((EditText) chat.findViewById(R.id.ChatViewInput)).setText(text);
		chat.findViewById(R.id.ChatViewButtonOkay).performClick();
	}

	@Test
	public void chatsWithAUserAndTheGroupWithAnAttachment() throws Exception {
		InMemoryClient bob = app.peer("bob", "bob123");
		ElvirixTabActivity tabs = app.login("alice", "alice123");
		tabs.getTabHost().setCurrentTab(3);
		ChatActivityGroup chats = (ChatActivityGroup) tabs.getCurrentActivity();
		ListView list = chats.getCurrentActivity().findViewById(R.id.chatlist);
		AppHarness.waitFor("the group's chat", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

		// bob's text opens a chat with him in the list, beside the group's
		send(bob, DIRECT, "alice", "hello alice");
		AppHarness.waitFor("two chats", () -> list.getAdapter().getCount() == 2);
		Activity withBob = open(chats, "Bob");
		assertSame(ChatActivity.class, withBob.getClass());
		AppHarness.waitFor("hello shown", () -> lastText(withBob).equals("hello alice"));
		write(withBob, "hi bob");
		AppHarness.waitFor("reply at bob", () -> received(bob, DIRECT).size() == 1);
		assertEquals("hi bob", received(bob, DIRECT).get(0).getTextBody().getText());

		// a file from the chooser goes as an attachment
		File file = File.createTempFile("note", ".txt");
		Files.write(file.toPath(), "attached".getBytes());
		withBob.findViewById(R.id.ChatViewButtonFile).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf((Activity) tabs).getNextStartedActivity().getAction());
		AppHarness.result(chats, ChatActivityGroup.REQUEST_CODE_FILE_SELECTOR, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(file)));
		AppHarness.waitFor("file at bob", () -> received(bob, DIRECT).size() == 2);
		GenericMessage attached = received(bob, DIRECT).get(1);
		assertEquals(file.getName(), attached.getPart(2).getText());
		assertEquals("attached", new String(attached.getPart(3).getFile()));

		// the group chat
		Activity lobby = open(chats, "lobby");
		write(lobby, "hello lobby");
		AppHarness.waitFor("text at bob", () -> received(bob, GROUP).size() == 1);
		assertEquals("hello lobby", received(bob, GROUP).get(0).getTextBody().getText());
		send(bob, GROUP, "#lobby", "hello all");
		AppHarness.waitFor("bob's shown", () -> lastText(lobby).equals("hello all"));
	}
}
