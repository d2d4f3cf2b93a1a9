package com.elvirix.awesome.android.gui;

import static org.junit.Assert.*;

import com.elvirix.awesome.android.AppHarness;
import com.elvirix.awesome.android.gui.chat.ChatActivityGroup;
import com.elvirix.awesome.android.gui.contacts.ContactListActivity;
import com.elvirix.awesome.android.gui.groups.GroupsActivity;
import com.elvirix.awesome.android.gui.map.MapActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The tab screen's tabs open their screens (each screen's own test goes through its views). */
@RunWith(RobolectricTestRunner.class)
public class ElvirixTabActivityTest {
	@Rule
	public AppHarness app = new AppHarness();

	@Test
	public void everyTabOpensItsScreen() {
		ElvirixTabActivity tabs = app.login("alice", "alice123");
		Class<?>[] screens = { UserlistActivity.class, MapActivity.class, GroupsActivity.class, ChatActivityGroup.class,
				ContactListActivity.class, OverviewActivity.class };
		assertEquals(screens.length, tabs.getTabWidget().getTabCount());
		for (int i = 0; i < screens.length; i++) {
			tabs.getTabWidget().getChildTabViewAt(i).performClick();
			ShadowLooper.idleMainLooper();
			assertSame(screens[i], tabs.getCurrentActivity().getClass());
		}
	}
}
