package com.elvirix.awesome.android.gui.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.elvirix.awesome.android.PTTService;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Connection to a classic Bluetooth PTT button over the serial port profile. The button sends
 * "+PTT=P" when pressed and "+PTT=R" when released; these become the broadcasts
 * android.intent.action.PTT.down and .up that PTTService's IntentReceiver turns into calls. Once
 * connected, the device's address is stored as "bluetooth.last.known.device", the device that
 * PTTService.startBluetoothService connects to. Each state change goes to the handler, if one was
 * given, as MESSAGE_STATE_CHANGE with the state in arg1 and the device name in obj.
 */
public class PTTBluetoothService {
	private static final String TAG = "PTTBluetoothService";
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	public static final int MESSAGE_STATE_CHANGE = 1;

	private final PTTService service;
	private final Handler handler;
	private BluetoothDevice currentDevice;
	private BluetoothSocket socket;
	private Thread connecting;
	private int state = STATE_NONE;

	public PTTBluetoothService(PTTService service, Handler handler) {
		this.service = service;
		this.handler = handler;
	}

	public void setCurrentDevice(BluetoothDevice device) {
		currentDevice = device;
	}

	public synchronized int getState() {
		return state;
	}

	private synchronized void setState(int newState) {
		state = newState;
		if (handler != null) {
			String name = null;
			try {
				name = currentDevice == null ? null : currentDevice.getName();
			} catch (SecurityException e) {
				// no BLUETOOTH_CONNECT permission: the name stays unknown
			}
			handler.obtainMessage(MESSAGE_STATE_CHANGE, newState, -1, name).sendToTarget();
		}
	}

	/**
	 * Drops a running connection and connects to the device on a thread of its own.
	 */
	public synchronized void connect(final BluetoothDevice device) {
		stop();
		currentDevice = device;
		setState(STATE_CONNECTING);
		connecting = new Thread("PTTBluetoothService") {
			@Override
			public void run() {
				listen(device);
			}
		};
		connecting.start();
	}

	public synchronized void stop() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.w(TAG, "close failed " + e);
			}
			socket = null;
		}
		if (state != STATE_NONE) setState(STATE_NONE);
	}

	private void listen(BluetoothDevice device) {
		BluetoothSocket connection;
		try {
			connection = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
			connection.connect();
		} catch (IOException | SecurityException e) {
			Log.e(TAG, "unable to connect to " + device.getAddress() + " " + e);
			synchronized (this) {
				if (connecting == Thread.currentThread() && state == STATE_CONNECTING)
					setState(STATE_NONE);
			}
			return;
		}
		synchronized (this) {
			// stop() or another connect() came first
			if (state != STATE_CONNECTING || currentDevice != device) {
				try {
					connection.close();
				} catch (IOException e) {
				}
				return;
			}
			socket = connection;
			setState(STATE_CONNECTED);
		}
		service.getClient().setProperty("bluetooth.last.known.device", device.getAddress());
		StringBuilder line = new StringBuilder();
		boolean pressed = false;
		byte[] buffer = new byte[64];
		try {
			InputStream in = connection.getInputStream();
			int count;
			while ((count = in.read(buffer)) > 0) {
				line.append(new String(buffer, 0, count, "US-ASCII"));
				int at;
				while ((at = line.indexOf("+PTT=")) >= 0 && line.length() > at + 5) {
					char action = line.charAt(at + 5);
					line.delete(0, at + 6);
					if (action == 'P' || action == 'R') {
						pressed = action == 'P';
						service.sendIntent(new Intent(pressed ? PTTService.ACTION_INTENT_PTT_DOWN : PTTService.ACTION_INTENT_PTT_UP), true);
					}
				}
				// keeps only what may start the next "+PTT="
				if (line.length() > 5 && line.indexOf("+PTT=") < 0)
					line.delete(0, line.length() - 5);
			}
		} catch (IOException e) {
			Log.i(TAG, "connection lost " + e);
		}
		// a button lost while pressed must not leave the call running
		if (pressed)
			service.sendIntent(new Intent(PTTService.ACTION_INTENT_PTT_UP), true);
		synchronized (this) {
			if (socket == connection) {
				socket = null;
				setState(STATE_NONE);
			}
		}
	}
}
