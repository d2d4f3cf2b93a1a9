package com.elvirix.awesome.android.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AppHarness;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@Rule
	public AppHarness app = new AppHarness();

	@Test
	public void startShowsTheFormWithTheServiceInTheForegroundAndOpensRegister() {
		LoginActivity login = app.launch();
		assertEquals(View.VISIBLE, login.findViewById(R.id.layout_inputform).getVisibility());
		assertEquals(-4711, shadowOf(app.service).getLastForegroundNotificationId());
		assertNotNull(shadowOf(app.service).getLastForegroundNotification());

		login.findViewById(R.id.login_register).performClick();
		assertNotNull(app.next(RegisterActivity.class).findViewById(R.id.register_create));
	}

	@Test
	public void loginOpensTheTabsAndRefusalsShowWhy() {
		LoginActivity login = app.launch();
		app.fill(login, "alice", "");
		login.findViewById(R.id.login_connect).performClick();
		assertEquals("Error: No password", ShadowToast.getTextOfLatestToast());
		app.fill(login, "alice", "wrong");
		login.findViewById(R.id.login_connect).performClick();
		AppHarness.waitFor("refusal", () -> ShadowToast.getTextOfLatestToast().startsWith("Wrong"));

		ElvirixTabActivity tabs = app.login("alice", "alice123");
		assertTrue(app.client().isConnected());
		assertEquals("alice", app.client().getClientDescriptor().username);
		assertNotNull(tabs.findViewById(R.id.button_ptt));
		assertTrue(login.isFinishing());
	}

	@Test
	public void aRecreatedLoginScreenAloneShowsTheRefusal() throws InterruptedException {
		app.launch();
		app.loginController.recreate();
		LoginActivity login = app.loginController.get();
		app.fill(login, "alice", "wrong");
		login.findViewById(R.id.login_connect).performClick();
		AppHarness.waitFor("refusal", () -> ShadowToast.shownToastCount() > 0);
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
