package com.elvirix.awesome.android.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AppHarness;
import com.elvirix.awesome.android.gui.chat.ChatActivity;
import com.elvirix.awesome.android.gui.chat.ChatActivityGroup;
import com.elvirix.awesome.android.gui.contacts.ContactActivity;
import com.elvirix.awesome.android.gui.contacts.ContactListActivity;
import com.elvirix.awesome.android.gui.groups.GroupsActivity;
import com.elvirix.awesome.android.gui.map.MapActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ElvirixTabActivityTest {
	@Rule
	public AppHarness app = new AppHarness();

	@Test
	public void everyTabOpensWithItsLayout() {
		ElvirixTabActivity tabs = app.login("alice", "alice123");
		Class<?>[] screens = { UserlistActivity.class, MapActivity.class, GroupsActivity.class, ChatActivityGroup.class,
				ContactListActivity.class, OverviewActivity.class };
		int[] views = { R.id.userlist, R.id.mapview, R.id.groupsResults, R.id.chatlist, R.id.searchUserResults, R.id.button_group1 };
		assertEquals(screens.length, tabs.getTabWidget().getTabCount());
		for (int i = 0; i < screens.length; i++) {
			tabs.getTabWidget().getChildTabViewAt(i).performClick();
			ShadowLooper.idleMainLooper();
			Activity screen = tabs.getCurrentActivity();
			assertSame(screens[i], screen.getClass());
			if (screen instanceof ActivityGroup) {
				// the chat tab shows the chat list inside
				screen = ((ActivityGroup) screen).getCurrentActivity();
			}
			assertNotNull(screens[i].getSimpleName(), screen.findViewById(views[i]));
		}
		// a chat of the chat list opens inside the chat tab
		app.service.addChat(1, true, null);
		tabs.getTabWidget().getChildTabViewAt(3).performClick();
		ListView chats = (ListView) ((ActivityGroup) tabs.getCurrentActivity()).getCurrentActivity().findViewById(R.id.chatlist);
		shadowOf(chats).populateItems();
		shadowOf(chats).performItemClick(0);
		Activity chat = ((ActivityGroup) tabs.getCurrentActivity()).getCurrentActivity();
		assertSame(ChatActivity.class, chat.getClass());
		assertNotNull(chat.findViewById(R.id.ChatViewInput));

		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		assertTrue(((ViewGroup) tabs.getCurrentActivity().findViewById(R.id.mapview)).getChildAt(0) instanceof MapView);

		// the contact screen, as the contact list opens it for Bob
		Intent bob = new Intent(tabs, ContactActivity.class).putExtra("clientId", 3).putExtra("userAlias", "Bob")
				.putExtra("userName", "bob").putExtra("userStatus", 20);
		ContactActivity contact = Robolectric.buildActivity(ContactActivity.class, bob).setup().get();
		assertEquals("Bob", ((TextView) contact.findViewById(R.id.ContactUserName)).getText().toString());
		assertNotNull(contact.findViewById(R.id.ContactControl));
	}
}
