package com.elvirix.awesome.android.gui.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.ble.DeviceScanActivityTIP;
import com.elvirix.awesome.android.gui.bluetooth.DeviceListActivity;

/**
 * The settings screen: R.xml.preferences and the sound settings (R.xml.preferences_sound_mt100 on
 * the MT100), stored in the "elvirix" preferences that PTTService and the client read. The entries
 * with the keys below open the further screens; switching a Bluetooth autostart on starts that
 * button service.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		View content = findViewById(android.R.id.content);
		ViewCompat.setOnApplyWindowInsetsListener(content, (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars() | WindowInsetsCompat.Type.statusBars());
			v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
			return WindowInsetsCompat.CONSUMED;
		});

		getPreferenceManager().setSharedPreferencesName("elvirix");
		addPreferencesFromResource(R.xml.preferences);
		addPreferencesFromResource(PTTService.deviceMT100 ? R.xml.preferences_sound_mt100 : R.xml.preferences_sound);

		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy()
	{
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		String key = preference.getKey();
		Class<?> screen = null;
		if ("prefs_hotkey".equals(key)) screen = HotkeySettingsActivity.class;
		else if ("prefs_group_management".equals(key)) screen = GroupManagementSettingsActivity.class;
		else if ("prefs_bluetooth".equals(key)) screen = DeviceListActivity.class;
		else if ("prefs_ble".equals(key)) screen = DeviceScanActivityTIP.class;
		else if ("prefs_bluetooth_delete_pairing".equals(key)) {
			// Forgets the button that startBluetoothService connects to.
			preferenceScreen.getSharedPreferences().edit().remove("bluetooth.last.known.device").apply();
			Toast.makeText(this, R.string.prefs_bluetooth_pairing_deleted, Toast.LENGTH_SHORT).show();
			return true;
		}
		if (screen == null)
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		startActivity(new Intent(this, screen));
		return true;
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key)
	{
		PTTService service = PTTService.getInstance();
		if (service == null || key == null) return;
		if (key.equals("ptt.bluetooth.autostart") && service.getClient().getBoolProperty(key, false))
			service.startBluetoothService();
		if (key.equals("ptt_ble_autostart") && service.getClient().getBoolProperty(key, false))
			service.startBLEService();
	}
}
