package com.elvirix.awesome.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.LoginActivity;
import com.elvirix.awesome.android.gui.NotifyDialogsActivity;

import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;

import java.util.HexFormat;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** A18 with A14's GPS dialog: positions reach the server; A21 boot with auto-login; A22 SMS. */
@RunWith(RobolectricTestRunner.class)
public class LocationBootSmsTest {
	@Rule
	public AppHarness app = new AppHarness();

	@Test
	public void gpsOffIsPointedOutAndPositionsReachTheOthers() throws Exception {
		InMemoryClient alice = app.peer("alice", "alice123");
		alice.setSubscription(2); // group positions, as her map asks
		LocationManager location = (LocationManager) app.application.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		app.login("bob", "bob123");
		app.client().setBoolProperty("pref_gps_reminder", true);
		ShadowLooper.idleMainLooper(80, TimeUnit.SECONDS);
		app.next(NotifyDialogsActivity.class);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.started("location settings", i -> Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(i.getAction()));
		app.settle();

		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.52);
		fix.setLongitude(13.40);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf(location).simulateLocation(fix);
		ShadowLooper.idleMainLooper(100, TimeUnit.SECONDS);
		AppHarness.waitFor("bob's position at alice", () -> {
			ClientData bob = alice.getClientListController().getClientData(3);
			return bob != null && bob.hasPosition() && Math.abs(bob.getLatitude() - 52.52) < 0.001;
		});
	}

	@Test
	public void bootLogsInWithTheStoredAccountAndSmsAreLogged() throws Exception {
		app.application.getSharedPreferences("elvirix", 0).edit().putString("stored_login_state", "true")
				.putString("ptt.host", "127.0.0.1").putString("ptt.port", "" + app.server.getLocalPort())
				.putString("ptt.customer", "acme").putString("ptt.user", "bob")
				.putString("ptt.password", new PTTLoginData("acme", "bob", "bob123").getMd5password()).commit();
		app.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		app.started("login screen", i -> LoginActivity.class.getName().equals(i.getComponent().getClassName()));
		app.launch();
		app.next(ElvirixTabActivity.class);
		assertEquals("bob", app.client().getClientDescriptor().username);

		// an SMS-DELIVER from +49151234567: "hello"
		byte[] pdu = HexFormat.of().parseHex("00040B919451214365F700005210712143650005E8329BFD06");
		app.broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu }));
		assertTrue(ShadowLog.getLogsForTag("SMSReceiver").stream().anyMatch(l -> l.msg.endsWith("has body hello")));
	}
}
