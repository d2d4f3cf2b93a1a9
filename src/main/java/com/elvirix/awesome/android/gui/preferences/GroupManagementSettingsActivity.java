/*
 * Shows the group management preference screen from XML, bound to the "elvirix" shared preferences
 * file. The content view is padded by the status and navigation bar insets. The activity registers
 * itself as a change listener, but its callback does nothing.
 */
package com.elvirix.awesome.android.gui.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.elvirix.awesome.R;

public class GroupManagementSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		View content = findViewById(android.R.id.content);
		// Padding the content by the bar insets keeps preferences from being drawn under the
		// system bars.
		ViewCompat.setOnApplyWindowInsetsListener(content, (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars() | WindowInsetsCompat.Type.statusBars());
			v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
			// Returning CONSUMED stops the same insets from being applied again by child views.
			return WindowInsetsCompat.CONSUMED;
		});

		// This must come before addPreferencesFromResource so the preferences are bound to the
		// "elvirix" file rather than the default one.
		getPreferenceManager().setSharedPreferencesName("elvirix");

		addPreferencesFromResource(R.xml.preferences_group_management);

		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Changes are saved by the preference framework itself, so nothing else needs to happen here.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key)
	{
	}
}
