package com.elvirix.awesome.android.ble;

import android.Manifest;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTService;

/**
 * Scans ten seconds for Bluetooth LE devices (menu scan and stop) and opens
 * DeviceControlActivityTIP (extras DEVICE_NAME, DEVICE_ADDRESS) for the one clicked.
 */
public class DeviceScanActivityTIP extends ListActivity {
	private static final long SCAN_PERIOD = 10000;

	private BluetoothLeScanner scanner;
	private boolean scanning;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ArrayAdapter<BluetoothDevice> devices;

	private final ScanCallback callback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			if (devices.getPosition(result.getDevice()) < 0)
				devices.add(result.getDevice());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.bluetooth_ble_pref_title);
		BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || adapter == null) {
			Toast.makeText(this, R.string.bluetooth_ble_not_supported, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		scanner = adapter.getBluetoothLeScanner();
		devices = new ArrayAdapter<BluetoothDevice>(this, 0) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null)
					view = getLayoutInflater().inflate(R.layout.ble_device_discovery, parent, false);
				BluetoothDevice device = getItem(position);
				String name = null;
				try {
					name = device.getName();
				} catch (SecurityException e) {
				}
				((TextView) view.findViewById(R.id.device_name)).setText(name != null ? name : getString(R.string.bluetooth_ble_unknown_device));
				((TextView) view.findViewById(R.id.device_address)).setText(device.getAddress());
				return view;
			}
		};
		setListAdapter(devices);
		String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
				? new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT }
				: new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
		if (checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(permissions, PTTService.BLUETOOTH_SCAN_REQUEST_CODE);
		else
			scan(true);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PTTService.BLUETOOTH_SCAN_REQUEST_CODE && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			scan(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		scan(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ble_main, menu);
		menu.findItem(R.id.menu_scan).setVisible(!scanning);
		menu.findItem(R.id.menu_stop).setVisible(scanning);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_scan) {
			devices.clear();
			scan(true);
		} else if (item.getItemId() == R.id.menu_stop) {
			scan(false);
		}
		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		BluetoothDevice device = devices.getItem(position);
		scan(false);
		String name = ((TextView) v.findViewById(R.id.device_name)).getText().toString();
		startActivity(new Intent(this, DeviceControlActivityTIP.class)
				.putExtra(DeviceControlActivityTIP.EXTRAS_DEVICE_NAME, name)
				.putExtra(DeviceControlActivityTIP.EXTRAS_DEVICE_ADDRESS, device.getAddress()));
	}

	private void scan(boolean start) {
		if (scanner == null) {
			// null while Bluetooth is off
			if (start) Toast.makeText(this, R.string.bluetooth_disabled, Toast.LENGTH_SHORT).show();
			return;
		}
		if (start == scanning) return;
		try {
			if (start) {
				handler.postDelayed(() -> scan(false), SCAN_PERIOD);
				scanner.startScan(callback);
			} else {
				handler.removeCallbacksAndMessages(null);
				scanner.stopScan(callback);
			}
			scanning = start;
		} catch (SecurityException e) {
			Toast.makeText(this, R.string.bluetooth_not_available, Toast.LENGTH_SHORT).show();
		}
		invalidateOptionsMenu();
	}
}
