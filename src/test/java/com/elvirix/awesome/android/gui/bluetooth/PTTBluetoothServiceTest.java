package com.elvirix.awesome.android.gui.bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.elvirix.awesome.android.PTTService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PTTBluetoothServiceTest {
	private static final String BUTTON = "00:11:22:33:44:55";

	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(20);
		assertTrue(condition.getAsBoolean());
	}

	private static boolean broadcast(String action) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (Intent intent : sent) if (action.equals(intent.getAction())) return true;
		return false;
	}

	@Test
	public void theLastButtonConnectsAtStartAndItsKeyTalks() throws Exception {
		PTTService service = Robolectric.buildService(PTTService.class).create().get();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice button = adapter.getRemoteDevice(BUTTON);
		shadowOf(adapter).setBondedDevices(Collections.singleton(button));
		service.getClient().setProperty("bluetooth.last.known.device", BUTTON);

		service.startBluetoothService();
		waitFor(() -> PTTService.mPTTBluetoothService.getState() == PTTBluetoothService.STATE_CONNECTED);

		// the socket the service opened: Robolectric hands out one per device
		BluetoothSocket socket = button.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		shadowOf(socket).getInputStreamFeeder().write("\r\n+PTT=P\r\n".getBytes());
		waitFor(() -> broadcast(PTTService.ACTION_INTENT_PTT_DOWN));
		assertFalse(broadcast(PTTService.ACTION_INTENT_PTT_UP));
		shadowOf(socket).getInputStreamFeeder().write("+PTT=R\r\n".getBytes());
		waitFor(() -> broadcast(PTTService.ACTION_INTENT_PTT_UP));
		PTTService.mPTTBluetoothService.stop();
		PTTService.mPTTBluetoothService = null;
	}
}
