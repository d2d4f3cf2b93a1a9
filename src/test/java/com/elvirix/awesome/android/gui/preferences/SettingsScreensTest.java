package com.elvirix.awesome.android.gui.preferences;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AppHarness;
import com.elvirix.awesome.android.ble.DeviceControlActivityTIP;
import com.elvirix.awesome.android.ble.DeviceScanActivityTIP;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.bluetooth.DeviceListActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	@Rule
	public AppHarness app = new AppHarness();

	/** Clicks the entry of the settings screen that opens the given screen. */
	private static void open(PreferenceActivity settings, PreferenceGroup group, Class<?> screen) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference entry = group.getPreference(i);
			if (entry.getIntent() != null && entry.getIntent().getComponent().getClassName().equals(screen.getName())) {
				entry.performClick(settings.getPreferenceScreen());
				return;
			} else if (entry instanceof PreferenceGroup) {
				open(settings, (PreferenceGroup) entry, screen);
			}
		}
	}

	@Test
	public void theSettingsMenuOpensEverySettingsScreen() {
		ElvirixTabActivity tabs = app.login("alice", "alice123");
		shadowOf((Activity) tabs).clickMenuItem(R.id.menu_settings);
		SettingsActivity settings = app.next(SettingsActivity.class);
		assertNotNull(settings.findPreference("ptt.sound.buffer"));

		open(settings, settings.getPreferenceScreen(), HotkeySettingsActivity.class);
		HotkeySettingsActivity hotkeys = app.next(HotkeySettingsActivity.class);
		int[] buttons = { R.id.prefs_hotkey_ptt, R.id.prefs_hotkey_dispatcher_session, R.id.prefs_hotkey_sos_alert };
		Class<?>[] screens = { PTTButtonSettingsActivity.class, DispatcherSettingsActivity.class, SOSSettingsActivity.class };
		int[] headlines = { R.string.prefs_text_pttbutton, R.string.prefs_text_dispatcher_session, R.string.prefs_text_sos_alert };
		for (int i = 0; i < buttons.length; i++) {
			hotkeys.findViewById(buttons[i]).performClick();
			PTTButtonSettingsActivity keyScreen = app.next(screens[i].asSubclass(PTTButtonSettingsActivity.class));
			assertEquals(hotkeys.getString(headlines[i]), ((TextView) keyScreen.findViewById(R.id.headline)).getText().toString());
		}

		open(settings, settings.getPreferenceScreen(), GroupManagementSettingsActivity.class);
		assertNotNull(app.next(GroupManagementSettingsActivity.class).findPreference("ptt.group.creation"));

		open(settings, settings.getPreferenceScreen(), DeviceListActivity.class);
		assertNotNull(app.next(DeviceListActivity.class).findViewById(R.id.paired_devices));
	}

	@Test
	public void aBleButtonFoundInTheScanOpensItsScreen() {
		shadowOf(app.application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		open(settings, settings.getPreferenceScreen(), DeviceScanActivityTIP.class);
		DeviceScanActivityTIP scan = app.next(DeviceScanActivityTIP.class);
		assertFalse(scan.isFinishing());

		BluetoothDevice button = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		ScanCallback callback = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
		callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(button, null, -50, 0));
		ListView list = scan.getListView();
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		DeviceControlActivityTIP control = app.next(DeviceControlActivityTIP.class);
		assertEquals("00:11:22:33:44:55", ((TextView) control.findViewById(R.id.device_address)).getText().toString());
		assertNotNull(control.findViewById(R.id.gatt_services_list));
	}
}
