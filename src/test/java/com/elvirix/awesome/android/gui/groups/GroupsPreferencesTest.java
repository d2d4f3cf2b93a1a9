package com.elvirix.awesome.android.gui.groups;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.elvirix.awesome.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GroupsPreferencesTest {
	@Test
	public void savedSettingsGoBackConfirmed() {
		Intent in = new Intent().putExtra("groupId", 7).putExtra("voicemoderated", true).putExtra("mode", 2);
		ActivityController<GroupsPreferences> c = Robolectric.buildActivity(GroupsPreferences.class, in).setup();
		GroupsPreferences a = c.get();
		assertTrue(((CheckBox) a.findViewById(R.id.voicemoderated)).isChecked());
		assertEquals(2, ((Spinner) a.findViewById(R.id.spinner)).getSelectedItemPosition());
		((CheckBox) a.findViewById(R.id.textmoderated)).setChecked(true);
		a.findViewById(R.id.btn_save).performClick();
		assertTrue(GroupsPreferences.confirmed);
		Intent result = Shadows.shadowOf(a).getResultIntent();
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(a).getResultCode());
		assertEquals(7, result.getIntExtra("groupId", -1));
		assertTrue(result.getBooleanExtra("textmoderated", false));
		assertEquals(2, result.getIntExtra("mode", -1));
	}
}
