package com.elvirix.awesome.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.LoginActivity;

import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stub.pttserver.PTTServer;

/**
 * Robolectric harness, a JUnit rule: the stand-in PTT server in this JVM on a free port, and the
 * app launched from LoginActivity as a user does, with the runtime permissions it asks for granted.
 * <pre>
 * &#64;Rule public AppHarness app = new AppHarness();
 * ElvirixTabActivity tabs = app.login("alice", "alice123");   // app.service, app.client() follow
 * </pre>
 */
public class AppHarness extends ExternalResource {
	public final Application application = RuntimeEnvironment.getApplication();
	public ServerSocket server;
	public ServiceController<PTTService> serviceController;
	public PTTService service;
	public ActivityController<LoginActivity> loginController;
	private final List<InMemoryClient> peers = new ArrayList<>();
	/** the activities opened here, destroyed at the end so that no screen's static instance outlives its test */
	private final List<ActivityController<?>> opened = new ArrayList<>();

	@Override
	protected void before() throws Exception {
		final PTTServer pttServer = new PTTServer(0, "stubs/pttserver.txt");
		server = pttServer.open();
		Thread serving = new Thread("PTT server") {
			public void run() {
				try {
					pttServer.serve(server);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		serving.setDaemon(true);
		serving.start();
		String[] asked = application.getPackageManager().getPackageInfo(application.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(application).grantPermissions(asked);
	}

	@Override
	protected void after() {
		for (int i = opened.size() - 1; i >= 0; i--) {
			try {
				opened.get(i).destroy();
			} catch (RuntimeException e) {
				// already gone
			}
		}
		peers.forEach(InMemoryClient::stopClient);
		if (service != null) {
			service.getClient().stopClient();
			serviceController.destroy();
		}
		try {
			server.close();
		} catch (Exception e) {
		}
	}

	/** Idles the main looper until the condition holds, while other threads (client, server) work. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Launches LoginActivity; the service it starts is created and started (Robolectric starts no
	 * service by itself) before the activity's bind reaches it.
	 */
	public LoginActivity launch() {
		Intent start = new Intent(application, PTTService.class);
		serviceController = Robolectric.buildService(PTTService.class, start);
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, PTTService.class), serviceController.get().onBind(start));
		loginController = Robolectric.buildActivity(LoginActivity.class).create();
		opened.add(loginController);
		Intent started = shadowOf(application).getNextStartedService();
		assertEquals(PTTService.class.getName(), started.getComponent().getClassName());
		service = serviceController.create().startCommand(0, 1).get();
		loginController.start().postCreate(null).resume().visible();
		ShadowLooper.idleMainLooper();
		return loginController.get();
	}

	/** Fills the login form: this machine's server and port, customer acme, the given user. */
	public void fill(LoginActivity login, String user, String password) {
		((EditText) login.findViewById(R.id.login_server)).setText("127.0.0.1");
		((EditText) login.findViewById(R.id.login_port)).setText(Integer.toString(server.getLocalPort()));
		((EditText) login.findViewById(R.id.login_customer)).setText("acme");
		((EditText) login.findViewById(R.id.login_username)).setText(user);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
	}

	/** Launches the app (once), logs in with the login form and opens the tab activity it starts. */
	public ElvirixTabActivity login(String user, String password) {
		LoginActivity login = loginController == null ? launch() : loginController.get();
		fill(login, user, password);
		login.findViewById(R.id.login_connect).performClick();
		waitFor("connected", () -> service.isConnected());
		return next(ElvirixTabActivity.class);
	}

	/** Waits for the app to start an activity of that class and opens it (create to visible). */
	public <T extends Activity> T next(Class<T> type) {
		Intent[] found = new Intent[1];
		waitFor(type.getSimpleName() + " started", () -> {
			Intent intent;
			while (found[0] == null && (intent = shadowOf(application).getNextStartedActivity()) != null) {
				if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
					found[0] = intent;
				}
			}
			return found[0] != null;
		});
		ActivityController<T> controller = Robolectric.buildActivity(type, found[0]);
		opened.add(controller);
		return controller.setup().get();
	}

	/** A second party: the project's plain Java client, logged in to the same server. */
	public InMemoryClient peer(String user, String password) throws Exception {
		InMemoryClient peer = new InMemoryClient();
		peers.add(peer);
		peer.startClient();
		peer.setAccount(new PTTConnectData("127.0.0.1", server.getLocalPort(), false), new PTTLoginData("acme", user, password));
		assertTrue(user + " connected", peer.waitUntilConnected(10000));
		return peer;
	}

	/** Hands a result to an activity in a tab that asked for it, through its host as the platform does. */
	public static void result(Activity tab, int requestCode, int resultCode, Intent data) {
		ReflectionHelpers.callInstanceMethod(Activity.class, tab.getParent(), "dispatchActivityResult",
				ClassParameter.from(String.class, ReflectionHelpers.getField(tab, "mEmbeddedID")),
				ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, resultCode),
				ClassParameter.from(Intent.class, data), ClassParameter.from(android.app.ComponentCaller.class, null),
				ClassParameter.from(String.class, "result"));
	}

	public PTTClient client() {
		return service.getClient();
	}
}
