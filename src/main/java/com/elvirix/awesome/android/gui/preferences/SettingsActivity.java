package com.elvirix.awesome.android.gui.preferences;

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

/**
 * The settings screen over R.xml.preferences, stored in the "elvirix" preferences that PTTService
 * and the client read; its entries open the further screens through their intents. The entry
 * "prefs_bluetooth_delete_pairing" forgets the classic Bluetooth button, and switching
 * "ptt.bluetooth.autostart" or "ptt_ble_autostart" on starts that button's service.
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
		if (!"prefs_bluetooth_delete_pairing".equals(preference.getKey()))
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		// Forgets the button that startBluetoothService connects to.
		preferenceScreen.getSharedPreferences().edit().remove("bluetooth.last.known.device").apply();
		Toast.makeText(this, R.string.prefs_bluetooth_pairing_deleted, Toast.LENGTH_SHORT).show();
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
