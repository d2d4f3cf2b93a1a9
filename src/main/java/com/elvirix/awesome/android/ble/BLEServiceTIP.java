package com.elvirix.awesome.android.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.gui.bluetooth.PTTBluetoothService;

import java.util.UUID;

/**
 * Connection to a Bluetooth LE PTT button with the key service 0xFFE0: the key characteristic
 * 0xFFE1 notifies a nonzero first byte when the button is pressed and 0 when it is released; these
 * become the broadcasts android.intent.action.PTT.down and .up that PTTService's IntentReceiver
 * turns into calls. PTTService creates it itself and keeps it; it is not started as a service.
 * Connection changes and key values are broadcast to this app (ACTION_*, EXTRA_DATA) for
 * DeviceControlActivityTIP; connection changes also go to the handler, if one was given, as
 * PTTBluetoothService.MESSAGE_STATE_CHANGE with STATE_CONNECTED or STATE_NONE in arg1.
 */
public class BLEServiceTIP extends Service {
	private static final String TAG = "BLEServiceTIP";

	public static final String ACTION_GATT_CONNECTED = "com.elvirix.awesome.ble.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.elvirix.awesome.ble.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_DATA_AVAILABLE = "com.elvirix.awesome.ble.ACTION_DATA_AVAILABLE";
	public static final String EXTRA_DATA = "com.elvirix.awesome.ble.EXTRA_DATA";

	static final UUID KEY_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	static final UUID KEY_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final Context context;
	private final Handler handler;
	private BluetoothAdapter adapter;
	private BluetoothGatt gatt;
	private boolean pressed;

	public BLEServiceTIP(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = manager == null ? null : manager.getAdapter();
		return adapter != null;
	}

	public void connectLastKnownDevice(String address) {
		connect(address);
	}

	/**
	 * Connects to the device with this address, dropping a former connection.
	 */
	public boolean connect(String address) {
		if (adapter == null || address == null) return false;
		close();
		try {
			BluetoothDevice device = adapter.getRemoteDevice(address);
			gatt = device.connectGatt(context, true, callback);
		} catch (IllegalArgumentException | SecurityException e) {
			Log.e(TAG, "cannot connect to " + address + " " + e);
			return false;
		}
		return gatt != null;
	}

	public void close() {
		if (gatt == null) return;
		try {
			gatt.close();
		} catch (SecurityException e) {
			Log.w(TAG, "close " + e);
		}
		gatt = null;
		// a button closed while pressed must not leave the call running
		if (pressed) onKey(null);
		report(ACTION_GATT_DISCONNECTED, null);
	}

	private void report(String action, String data) {
		Intent intent = new Intent(action).setPackage(context.getPackageName());
		if (data != null) intent.putExtra(EXTRA_DATA, data);
		context.sendBroadcast(intent);
		if (handler != null && data == null)
			handler.obtainMessage(PTTBluetoothService.MESSAGE_STATE_CHANGE, ACTION_GATT_CONNECTED.equals(action)
					? PTTBluetoothService.STATE_CONNECTED : PTTBluetoothService.STATE_NONE, -1).sendToTarget();
	}

	void onKey(byte[] value) {
		boolean down = value != null && value.length > 0 && value[0] != 0;
		report(ACTION_DATA_AVAILABLE, down ? "1" : "0");
		if (down == pressed || PTTService.getInstance() == null) return;
		pressed = down;
		PTTService.getInstance().sendIntent(new Intent(down ? PTTService.ACTION_INTENT_PTT_DOWN : PTTService.ACTION_INTENT_PTT_UP), true);
	}

	private final BluetoothGattCallback callback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			try {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					report(ACTION_GATT_CONNECTED, null);
					g.discoverServices();
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					// a button lost while pressed must not leave the call running
					if (pressed) onKey(null);
					report(ACTION_GATT_DISCONNECTED, null);
				}
			} catch (SecurityException e) {
				Log.e(TAG, "no Bluetooth permission " + e);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			BluetoothGattService service = g.getService(KEY_SERVICE);
			BluetoothGattCharacteristic key = service == null ? null : service.getCharacteristic(KEY_CHARACTERISTIC);
			if (key == null) {
				Log.w(TAG, "no key service on " + g.getDevice().getAddress());
				return;
			}
			try {
				g.setCharacteristicNotification(key, true);
				BluetoothGattDescriptor configuration = key.getDescriptor(CLIENT_CONFIGURATION);
				if (configuration != null) {
					configuration.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					g.writeDescriptor(configuration);
				}
			} catch (SecurityException e) {
				Log.e(TAG, "no Bluetooth permission " + e);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
			if (KEY_CHARACTERISTIC.equals(characteristic.getUuid())) onKey(value);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
			// before API 33 the value comes in the characteristic
			if (KEY_CHARACTERISTIC.equals(characteristic.getUuid())) onKey(characteristic.getValue());
		}
	};
}
