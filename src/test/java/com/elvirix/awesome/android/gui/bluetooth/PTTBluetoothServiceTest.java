package com.elvirix.awesome.android.gui.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.elvirix.awesome.android.AppHarness;
import com.elvirix.awesome.android.PTTService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A20: the last classic and BLE PTT buttons connect when the app starts, and each one talks. */
@RunWith(RobolectricTestRunner.class)
public class PTTBluetoothServiceTest {
	@Rule
	public AppHarness app = new AppHarness();

	@Test
	public void theLastButtonsConnectAtStartAndTalk() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		PTTService.mBluetoothAdapter = null; // an earlier test's adapter
		BluetoothDevice classic = adapter.getRemoteDevice("00:11:22:33:44:55"), ble = adapter.getRemoteDevice("00:11:22:33:44:66");
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(classic, ble)));
		app.application.getSharedPreferences("elvirix", 0).edit().putString("ptt.bluetooth.autostart", "true")
				.putString("bluetooth.last.known.device", classic.getAddress()).putString("ptt_ble_autostart", "true")
				.putString("bluetooth_last_known_ble_device", ble.getAddress()).commit();
		List<String> aliceHears = AppHarness.hears(app.peer("alice", "alice123"));
		app.login("bob", "bob123");

		AppHarness.waitFor("classic button connected", () -> PTTService.mPTTBluetoothService != null && PTTService.mPTTBluetoothService.getState() == PTTBluetoothService.STATE_CONNECTED);
		var serial = shadowOf(classic.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getInputStreamFeeder();
		serial.write("+PTT=P\r\n".getBytes());
		AppHarness.waitFor("alice hears bob", () -> aliceHears.contains("Bob"));
		serial.write("+PTT=R\r\n".getBytes());
		AppHarness.waitFor("the call ends", () -> aliceHears.contains("end"));
		PTTService.mPTTBluetoothService.stop();
		PTTService.mPTTBluetoothService = null;

		// the BLE button: its key service is found once it connects, then its key notifies
		AppHarness.waitFor("BLE connection asked", () -> !shadowOf(ble).getBluetoothGatts().isEmpty());
		BluetoothGatt gatt = shadowOf(ble).getBluetoothGatts().get(0);
		BluetoothGattService keys = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic key = new BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		keys.addCharacteristic(key);
		shadowOf(gatt).addDiscoverableService(keys);
		shadowOf(gatt).allowCharacteristicNotification(key);
		shadowOf(ble).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, key, new byte[] { 1 });
		AppHarness.waitFor("alice hears bob again", () -> aliceHears.lastIndexOf("Bob") > 0);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, key, new byte[] { 0 });
		AppHarness.waitFor("the call ends again", () -> aliceHears.lastIndexOf("end") > 1);
	}
}
