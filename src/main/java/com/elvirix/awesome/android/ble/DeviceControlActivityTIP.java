package com.elvirix.awesome.android.ble;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTService;

/**
 * Connects PTTService's BLEServiceTIP to the device of the extras DEVICE_NAME and DEVICE_ADDRESS,
 * stores it as "bluetooth_last_known_ble_device" (connected again at start when
 * "ptt_ble_autostart" is on) and shows its connection state and key value. The menu connects and
 * disconnects.
 */
public class DeviceControlActivityTIP extends Activity {
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

	private String address;
	private boolean connected;
	private TextView state;
	private TextView data;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BLEServiceTIP.ACTION_GATT_CONNECTED.equals(intent.getAction())) {
				connected = true;
				state.setText(R.string.bluetooth_ble_connected);
			} else if (BLEServiceTIP.ACTION_GATT_DISCONNECTED.equals(intent.getAction())) {
				connected = false;
				state.setText(R.string.bluetooth_ble_disconnected);
				data.setText(R.string.bluetooth_ble_device_no_data);
			} else {
				data.setText(intent.getStringExtra(BLEServiceTIP.EXTRA_DATA));
			}
			invalidateOptionsMenu();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ble_gatt_services);
		address = getIntent().getStringExtra(EXTRAS_DEVICE_ADDRESS);
		setTitle(getIntent().getStringExtra(EXTRAS_DEVICE_NAME));
		((TextView) findViewById(R.id.device_address)).setText(address);
		state = (TextView) findViewById(R.id.connection_state);
		data = (TextView) findViewById(R.id.data_value);
		IntentFilter filter = new IntentFilter(BLEServiceTIP.ACTION_GATT_CONNECTED);
		filter.addAction(BLEServiceTIP.ACTION_GATT_DISCONNECTED);
		filter.addAction(BLEServiceTIP.ACTION_DATA_AVAILABLE);
		ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		connect();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void connect() {
		PTTService service = PTTService.getInstance();
		BLEServiceTIP ble = service == null ? null : service.getPTTBLEService();
		if (ble == null || !ble.connect(address)) {
			Toast.makeText(this, R.string.bluetooth_not_available, Toast.LENGTH_SHORT).show();
			return;
		}
		service.getClient().setProperty("bluetooth_last_known_ble_device", address);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ble_gatt_services, menu);
		menu.findItem(R.id.menu_connect).setVisible(!connected);
		menu.findItem(R.id.menu_disconnect).setVisible(connected);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_connect) {
			connect();
		} else if (item.getItemId() == R.id.menu_disconnect && PTTService.mPTTBLEService != null) {
			PTTService.mPTTBLEService.close();
		}
		return true;
	}
}
