package com.elvirix.awesome.android.gui.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTService;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the classic Bluetooth PTT button: lists the paired devices, scans for others, and connects
 * to the one clicked through a new PTTBluetoothService that PTTService keeps. The connection's
 * progress shows as toasts.
 */
public class DeviceListActivity extends Activity {

	private BluetoothAdapter adapter;
	private final List<BluetoothDevice> paired = new ArrayList<>();
	private final List<BluetoothDevice> found = new ArrayList<>();
	private ArrayAdapter<String> pairedNames;
	private ArrayAdapter<String> foundNames;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device != null && !paired.contains(device) && !found.contains(device)) {
					found.add(device);
					foundNames.add(label(device));
					findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
				setTitle(R.string.bluetooth_select_device);
				if (found.isEmpty())
					Toast.makeText(DeviceListActivity.this, R.string.bluetooth_no_devices_found, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Lives longer than this screen, in the PTTBluetoothService it is given to.
	 */
	private static class StateHandler extends Handler {
		private final Context context;
		private int last = PTTBluetoothService.STATE_NONE;

		StateHandler(Context context) {
			super(Looper.getMainLooper());
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what != PTTBluetoothService.MESSAGE_STATE_CHANGE) return;
			String text = null;
			if (msg.arg1 == PTTBluetoothService.STATE_CONNECTING)
				text = context.getString(R.string.bluetooth_msg_connecting);
			else if (msg.arg1 == PTTBluetoothService.STATE_CONNECTED)
				text = context.getString(R.string.bluetooth_msg_connected_to_device) + " " + msg.obj;
			else if (last == PTTBluetoothService.STATE_CONNECTING)
				text = context.getString(R.string.bluetooth_msg_unable_to_connect);
			else if (last == PTTBluetoothService.STATE_CONNECTED)
				text = context.getString(R.string.bluetooth_connection_lost);
			last = msg.arg1;
			if (text != null)
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || PTTService.getInstance() == null) {
			Toast.makeText(this, R.string.bluetooth_not_available, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		setContentView(R.layout.bt_device_list);
		setTitle(R.string.bluetooth_select_device);
		pairedNames = new ArrayAdapter<>(this, R.layout.device_name);
		foundNames = new ArrayAdapter<>(this, R.layout.device_name);
		ListView pairedList = (ListView) findViewById(R.id.paired_devices);
		ListView foundList = (ListView) findViewById(R.id.new_devices);
		pairedList.setAdapter(pairedNames);
		foundList.setAdapter(foundNames);
		pairedList.setOnItemClickListener(new Click(paired));
		foundList.setOnItemClickListener(new Click(found));
		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scan();
			}
		});

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_EXPORTED);

		if (!adapter.isEnabled()) {
			Toast.makeText(this, R.string.bluetooth_disabled, Toast.LENGTH_SHORT).show();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
				&& checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN },
					PTTService.BLUETOOTH_CONNECT_REQUEST_CODE);
		} else {
			listPaired();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PTTService.BLUETOOTH_CONNECT_REQUEST_CODE && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			listPaired();
	}

	@Override
	protected void onDestroy() {
		if (adapter != null && PTTService.getInstance() != null) {
			try {
				adapter.cancelDiscovery();
			} catch (SecurityException e) {
			}
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	private static String label(BluetoothDevice device) {
		return device.getName() + "\n" + device.getAddress();
	}

	private void listPaired() {
		try {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				paired.add(device);
				pairedNames.add(label(device));
				findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			}
		} catch (SecurityException e) {
			Toast.makeText(this, R.string.bluetooth_not_available, Toast.LENGTH_SHORT).show();
		}
	}

	private void scan() {
		try {
			if (adapter.isDiscovering()) adapter.cancelDiscovery();
			found.clear();
			foundNames.clear();
			setTitle(R.string.bluetooth_scanning);
			adapter.startDiscovery();
		} catch (SecurityException e) {
			Toast.makeText(this, R.string.bluetooth_not_available, Toast.LENGTH_SHORT).show();
		}
	}

	private class Click implements AdapterView.OnItemClickListener {
		private final List<BluetoothDevice> devices;

		Click(List<BluetoothDevice> devices) {
			this.devices = devices;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			BluetoothDevice device = devices.get(position);
			try {
				adapter.cancelDiscovery();
			} catch (SecurityException e) {
			}
			PTTService service = PTTService.getInstance();
			PTTBluetoothService button = new PTTBluetoothService(service, new StateHandler(getApplicationContext()));
			service.setPTTBluetoothService(button);
			button.setCurrentDevice(device);
			button.connect(device);
			finish();
		}
	}
}
