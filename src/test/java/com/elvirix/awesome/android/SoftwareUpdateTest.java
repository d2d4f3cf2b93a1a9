package com.elvirix.awesome.android;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.gui.LoginActivity;
import com.elvirix.awesome.android.gui.NotifyDialogsActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A19 (and A14's update dialog): a newer version is offered at login, downloaded and installed. */
@RunWith(RobolectricTestRunner.class)
public class SoftwareUpdateTest {
	static final byte[] APK = "the newer app".getBytes();
	String url;

	@Rule
	public AppHarness app = new AppHarness(offerUpdate());

	/** a download server on this machine, and a data file for the PTT server that offers its file */
	private String offerUpdate() {
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.createContext("/ptt.apk", exchange -> {
				exchange.sendResponseHeaders(200, APK.length);
				exchange.getResponseBody().write(APK);
				exchange.close();
			});
			http.start();
			url = "http://127.0.0.1:" + http.getAddress().getPort() + "/ptt.apk";
			File data = File.createTempFile("pttserver", ".txt");
			data.deleteOnExit();
			Files.write(data.toPath(), (new String(Files.readAllBytes(Paths.get("stubs/pttserver.txt"))) + "update 99.0.0 " + url + "\n").getBytes());
			return data.getPath();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private void installed() throws Exception {
		Intent install = app.started("installer", i -> Intent.ACTION_VIEW.equals(i.getAction()));
		assertEquals(Uri.parse("content://com.elvirix.awesome/files/com.elvirix.awesome_update.apk"), install.getData());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertArrayEquals(APK, Files.readAllBytes(new File(app.application.getExternalFilesDir(null), "com.elvirix.awesome_update.apk").toPath()));
	}

	@Test
	public void theOfferedVersionIsDownloadedAndInstalled() throws Exception {
		LoginActivity login = app.launch();
		app.fill(login, "bob", "bob123");
		login.findViewById(R.id.login_connect).performClick();
		installed();

		Robolectric.buildActivity(NotifyDialogsActivity.class, new Intent().putExtra("request", 3)
				.putExtra("softwareupdateUrl", url).putExtra("softwareupdateVersion", "99.0.0")).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		installed();
	}
}
