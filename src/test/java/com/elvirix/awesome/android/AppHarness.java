package com.elvirix.awesome.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.LoginActivity;

import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.api.calls.CallControllerListener;
import de.zaldevex.telco.voip.api.calls.IncomingCallData;
import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.api.messaging.GenericMessage;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stub.pttserver.PTTServerTest;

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

	private final String dataFile;

	/** a second of voiced sound, 16-bit PCM at 8000 Hz: 130 Hz and its harmonics */
	public static final byte[] SPEECH = new byte[16000];
	static {
		ByteBuffer pcm = ByteBuffer.wrap(SPEECH).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < SPEECH.length / 2; i++) {
			double v = 0;
			for (int k = 1; k <= 20; k++) {
				v += 3000.0 / k * Math.sin(2 * Math.PI * 130 * k * i / 8000);
			}
			pcm.putShort((short) v);
		}
	}

	public AppHarness() {
		this("stubs/pttserver.txt");
	}

	/** with the stand-in server reading that data file */
	public AppHarness(String dataFile) {
		this.dataFile = dataFile;
	}

	@Override
	protected void before() throws Exception {
		server = PTTServerTest.serve(dataFile);
		String[] asked = application.getPackageManager().getPackageInfo(application.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(application).grantPermissions(asked);
		// the microphone hears speech over and over, in real time
		int[] said = { 0 };
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] buffer, int offset, int length, boolean blocking) {
				for (int i = 0; i < length; i++) {
					buffer[offset + i] = SPEECH[said[0]++ % SPEECH.length];
				}
				try {
					Thread.sleep(length / 16);
				} catch (InterruptedException e) {
				}
				return length;
			}
		});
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
		// FileProvider keeps each authority's folders in a static cache, while every test has folders of its own
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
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
		// the service runs, as ActivityManager tells the screens that ask
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(application, PTTService.class);
		shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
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
		Intent intent = started(type.getSimpleName(), i -> i.getComponent() != null && type.getName().equals(i.getComponent().getClassName()));
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		opened.add(controller);
		return controller.setup().get();
	}

	/** Waits for the app to start an activity that matches; the others it started before are passed over. */
	public Intent started(String what, Predicate<Intent> matches) {
		Intent[] found = new Intent[1];
		waitFor(what + " started", () -> {
			Intent intent;
			while (found[0] == null && (intent = shadowOf(application).getNextStartedActivity()) != null) {
				if (matches.test(intent)) {
					found[0] = intent;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * Closes the screens the app finished, as Android does: each is paused, stopped and destroyed,
	 * and the screen that comes to the front again is resumed.
	 */
	public void settle() {
		for (int i = opened.size() - 1; i >= 0; i--) {
			if (opened.get(i).get().isFinishing()) {
				opened.remove(i).pause().stop().destroy();
				if (i == opened.size() && i > 0) {
					opened.get(i - 1).pause().resume();
				}
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** The app's task goes behind another one (moveTaskToBack): its open screens are paused and stopped. */
	public void toBack() {
		for (ActivityController<?> screen : opened) {
			if (!screen.get().isFinishing()) {
				screen.pause().stop();
			}
		}
		ShadowLooper.idleMainLooper();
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

	/** Sends a broadcast to the app, as another app on the device does, and lets it run. */
	public void broadcast(Intent intent) {
		application.sendBroadcast(intent.setPackage(application.getPackageName()));
		ShadowLooper.idleMainLooper();
	}

	/** Whether a broadcast of that action has been sent. */
	public boolean sent(String action) {
		// a synchronized list that other threads add to: iterated under its lock
		List<Intent> sent = shadowOf(application).getBroadcastIntents();
		synchronized (sent) {
			return sent.stream().anyMatch(i -> action.equals(i.getAction()));
		}
	}

	/** What a peer hears from now on: the speaker's alias when a call starts playing, "end" when it ends. */
	public static List<String> hears(InMemoryClient peer) {
		List<String> heard = new CopyOnWriteArrayList<>();
		peer.getCallController().addListener(new CallControllerListener() {
			public void onPlaybackStarted(IncomingCallData call) {
				heard.add(call.getOriginator().alias);
			}

			public void onPlaybackCompleted(IncomingCallData call) {
				heard.add("end");
			}

			public void onSessionRequest(SessionController session) {
			}

			public void onSessionAccepted(SessionController session) {
			}
		});
		return heard;
	}

	/** The texts of a peer's direct chats, sent and received. */
	public static List<String> texts(InMemoryClient peer) {
		List<String> texts = new ArrayList<>();
		try {
			for (GenericMessage message : peer.getMessageController(PTTMessageConstants.DIRECT_CHAT_TYPE).getMessages()) {
				texts.add(message.getTextBody().getText());
			}
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return texts;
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
