/*
 * An abstract base activity that binds to PTTService, talks to it both through a direct object
 * reference and through a Messenger, and turns hardware key presses into call control, volume
 * changes, broadcasts and tab or list navigation. onCreate first runs onCreateNoService, then
 * binds through the application context. When the binder arrives, LocalServiceConnection stores
 * the service, registers mMessenger with MSG_REGISTER_CLIENT and only then calls onCreateService.
 * Replies from the service reach IncomingHandler, which forwards them to the overridable
 * handleMessageActivity. Key handling stays inert until localService is set, and paired key-down
 * and key-up handlers share state through dispatcherDown and the static
 * PTTService.BUTTON_DOWN_EVENT flag.
 */
package com.elvirix.awesome.android.gui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AndroidPTTClient;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.audio.AndroidAudioManager;
import com.elvirix.awesome.android.gui.chat.ChatListActivity;
import com.elvirix.awesome.android.gui.contacts.ContactActivity;
import com.elvirix.awesome.android.gui.contacts.ContactListActivity;
import com.elvirix.awesome.android.gui.groups.GroupsActivity;
import com.elvirix.awesome.android.gui.history.HistoryActivity;
import com.elvirix.awesome.android.gui.preferences.HotkeySettingsActivity;

import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.protocol.PTTClientType;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public abstract class PTTServiceActivity extends Activity {
	/**
	 * Taken from the runtime class, so each subclass logs under its own simple name.
	 */
	private final String TAG = this.getClass().getSimpleName();
	private final boolean DEBUG = false;
	/**
	 * One connection object per activity; the same instance must be passed to both bindService and
	 * unbindService.
	 */
	protected ServiceConnection serviceConnection = new LocalServiceConnection();
	private boolean serviceBound = false;
	/**
	 * Null until onServiceConnected runs and null again after onServiceDisconnected; onKeyDown and
	 * onKeyUp test it before touching the service.
	 */
	private PTTService localService = null;
	private boolean shortPress;
	/**
	 * True only while the dispatcher key started a dispatcher session by broadcast. onKeyUp then
	 * sends DISPATCHER.up instead of stopping a call.
	 */
	private boolean dispatcherDown;
	/**
	 * Messenger for communicating with the service.
	 */
	private Messenger mService;

	/**
	 * Target we publish for clients to send messages to IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	TimerTask headsetHookTask;

	long headsetHelperstart, headsetHelperstop, cancelHeadsetstart,
			cancelHeadsetstop;

	public static final String LOGOUT = "logout";
	public static final String KICKED = "kicked";
	Timer headsetHookTimer;

	/**
	 * Returns null before the connection arrives and after a disconnect, so callers outside
	 * onCreateService must check for null.
	 */
	protected PTTService getService() {
		return localService;
		

	}

	protected ServiceConnection getServiceConnection() {
		return serviceConnection;

	}

	/**
	 * Reports that a bind was requested, not that the connection has arrived; it becomes true
	 * right after bindService and false only in onDestroy.
	 */
	protected boolean isServiceBound() {
		return serviceBound;
	}

	/**
	 * Null until onServiceConnected has wrapped the service's messenger.
	 */
	protected Messenger getMessenger() {
		return mService;
	}

   
  

	/**
	 * Built while the activity is constructed, so the no-argument Handler uses that thread's
	 * looper and messages are handled there.
	 */
	class IncomingHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			handleMessageActivity(msg);

		}
	}

	/**
	 * Default only logs; subclasses override this to react to service messages.
	 */
	protected void handleMessageActivity(Message msg) {
		Log.d(TAG,"received message from PTTService " + msg.toString());
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Makes the hardware volume keys' default handling adjust the app's audio stream while
		// this activity is in front.
		setVolumeControlStream(AndroidAudioManager.audioStream);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	@Override
	protected void onDestroy() {

		if (isServiceBound()) {
			Log.d(TAG, "serviceConnection unbindService " + serviceConnection
					+ " application " + getApplication());
			try {
				// Unbinds through the application context because that is the context used to
				// bind; the platform throws when the connection is not registered, which is caught
				// and logged here.
				getApplication().unbindService(serviceConnection);
			}
			catch (final Exception e) {
				Log.e(TAG, "Service was not bound in onDestroy");
			}

			// Cleared even when unbinding failed, so a second onDestroy path does not try again.
			serviceBound = false;
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		final View view = findViewById(android.R.id.content);
		// Pads the content view by the status and navigation bar insets and consumes them, so
		// child views do not apply the same insets again.
		ViewCompat.setOnApplyWindowInsetsListener(view, (view1, insets) -> {
			Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars() | WindowInsetsCompat.Type.statusBars());
			view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
			return WindowInsetsCompat.CONSUMED;
		});

		// Runs before the bind, so subclasses must put service-independent setup here and anything
		// needing getService() in onCreateService.
		onCreateNoService();
		if (!isServiceBound()) {

			// Bind to the service with an explicit intent.
			Intent makeServiceVisibleIntent = new Intent(this,
					PTTService.class);

			// The logout flag is forwarded to the service only when the launching intent carries
			// it.
			if (getIntent().hasExtra(LOGOUT)) {
				makeServiceVisibleIntent.putExtra(LOGOUT, getIntent()
						.getBooleanExtra(LOGOUT, false));
			}
			Log.d(TAG, "serviceConnection bindService " + serviceConnection
					+ " application " + getApplication());
			// Flags 0 omit BIND_AUTO_CREATE, so this bind does not create the service; the
			// connection is only delivered once the service is running.
			getApplication().bindService(makeServiceVisibleIntent,
					serviceConnection, 0);
			serviceBound = true;
		}
		setVolumeControlStream(AndroidAudioManager.audioStream);
	}

	

	

	/**
	 * Sends the launcher's install-shortcut broadcast for a shortcut named after the app that
	 * opens LoginActivity. The "duplicate" extra set to false asks the launcher not to add a
	 * second copy.
	 */
	public void createShortCut() {

		Intent shortcutintent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		shortcutintent.putExtra("duplicate", false);
		shortcutintent
				.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		Parcelable icon = Intent.ShortcutIconResource.fromContext(
				getApplicationContext(), R.drawable.icon);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		Intent intent= new Intent(getApplicationContext(), com.elvirix.awesome.android.gui.LoginActivity.class);

		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent );
		// Limits delivery to the package reported by the running PTTService instance, which must
		// exist when this is called.
		shortcutintent.setPackage(PTTService.getInstance().getPackageName());
		sendBroadcast(shortcutintent);

	}

	public abstract void onCreateService();

	public abstract void onCreateNoService();

	class LocalServiceConnection implements ServiceConnection {

		public LocalServiceConnection() {

		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Log.i(TAG, "serviceConnection disconnected " + serviceConnection
					+ " componentName " + arg0);
			// Only the object reference is dropped; mService and serviceBound keep their values,
			// so key handling pauses until a new connection arrives.
			localService = null;
		}

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder service) {
			Log.d(TAG, "serviceConnection connected " + serviceConnection
					+ " service  " + service);
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to all
			// service functions.
			localService = ((PTTService.LocalBinder) (service)).getService();
			mService = new Messenger(((PTTService.LocalBinder) service)
					.getMessenger());
			try {
				// Registering with replyTo set to mMessenger lets the service push messages to
				// IncomingHandler. A failure is only logged, and onCreateService still runs.
				Message msg = Message.obtain(null, PTTService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
			}
			catch (Exception e) {
				Log.d(TAG, "exception while trying to register client");
			}

			// Called last, so subclasses can rely on both getService() and getMessenger() being
			// set.
			onCreateService();
		}

		@Override
		public void onNullBinding(ComponentName name) {
			Log.d(TAG, "serviceConnection onNullBinding " + serviceConnection
					+ " componentName " + name);
		}
	}

	public ObjectStore getStore(String storeID) {

		// The check tests serviceBound, which is true as soon as the bind is requested, while
		// getService() is only set after onServiceConnected. The exception message therefore
		// points callers to onCreateService.
		if (!isServiceBound()) {
			throw new IllegalStateException(
					"No Service Connection yet. Call after onCreateService ...");
		}
		else {
			ObjectStore store = getService().getClient().getStore(storeID);
			try {
				// A failed start is logged and the store is still returned, so callers receive a
				// store that may not be started.
				store.start();
			}

			catch (final IOException e) {
				Log.e(TAG, "Error starting Object store: " + e.getMessage());
			}
			return store;
		}
	}

	/**
	 * Get the parent activity if there is one, otherwise this activity
	 * 
	 * @return context to use
	 */
	private Context getContext() {
		// Inside a hosting parent activity the parent is returned, otherwise this activity.
		Activity activity = this.getParent();
		if (activity == null)
			return this;
		else
			return activity;
	}



	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Without a service the key is reported unhandled and neither the code below nor the
		// Activity default runs.
		if (localService == null) return false;
		shortPress = false;

		// Volume keys go to the service's audio manager only with the Easytalk branding, without a
		// display flag, or on Android 12 and later. There is no return here, so a volume key
		// mapped to the PTT, SOS or dispatcher button also reaches those branches below.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				&& (PTTService.currentBrandingEasytalk ||
				(!PTTService.display || Build.VERSION.SDK_INT  >= Build.VERSION_CODES.S)))
		{
			// Adjusts on the first press and, while held, on every fifth repeat (0, 5, 10, ...). A
			// volume key mapped to the PTT, SOS or dispatcher button adjusts only on the first
			// press.
			if (event.getRepeatCount() < 1
                    || ((keyCode != PTTService.pttButton)
							&& (keyCode != PTTService.sosButton)
							&& (keyCode != PTTService.dButton) && (event
							.getRepeatCount() % 5 == 0))) {
				int direction;

				if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
					direction = AudioManager.ADJUST_LOWER;
				else
					direction = AudioManager.ADJUST_RAISE;
				localService.getAudioManager().adjustVolume(direction);

			}
			Log.d(TAG, "volume button " + event.getRepeatCount());
		}
		if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
			// Logs only every tenth repeat so a held hook does not flood the log.
			if (event.getRepeatCount() % 10 == 0) {
                Log.d(TAG, "KeyCode HeadsetHook down "	+ event.getRepeatCount()
                        + " Samsung "+ localService.getClient().getBoolProperty("ptt_gui_hotkey_samsung_headset", false)
                        + " MediaButton " + localService.getClient().getProperty("ptt.gui.hotkey.mediabutton"));
            }
			if (event.getRepeatCount() < 1 && localService != null)
			 {
				 // Presses within 200 ms of PTTService.BUTTON_DOWN are ignored, debouncing against
				 // the button press the service records.
				 if((System.currentTimeMillis() -PTTService.BUTTON_DOWN) > 200L){
				// With the Samsung headset option, alternate presses start and stop the call,
				// tracked by BUTTON_DOWN_EVENT. Otherwise the down event starts the call and
				// onKeyUp ends it.
				if (localService.getClient().getBoolProperty("ptt_gui_hotkey_samsung_headset", false)) {
					if (PTTService.BUTTON_DOWN_EVENT) {
						localService.toggleCall(true);
						Log.d(TAG, "KeyCode HeadsetHook down stops call (Samsung)");
						PTTService.BUTTON_DOWN_EVENT = false;
					} else {
						Log.d(TAG, "KeyCode HeadsetHook down starts call (Samsung)");
						localService.toggleCall(false);
						PTTService.BUTTON_DOWN_EVENT = true;
					}
				} else {
					Log.d(TAG, "KeyCode HeadsetHook down starts call");
					localService.toggleCall(false);
				}
			}
			}
			// The headset hook is always consumed, including repeats and debounced presses.
			return true;
		}


		// These lines pick the repeat count at which the PTT, dispatcher and SOS keys fire. On a
		// Titan 600, or for a volume key, it is 1, so a tap released before the first auto-repeat
		// does nothing. Otherwise it is 0, the initial press.
		final boolean notTwoButtonTitan600 = !PTTService.titan600;
		final boolean volumeOrPttButton = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP;
		final boolean verifyRepeat = !notTwoButtonTitan600 || volumeOrPttButton;
		final int doubleOrMultipleCall = verifyRepeat ? 1 : 0;

		if (PTTService.pttButton == keyCode) {
			if (event.getRepeatCount() == doubleOrMultipleCall && localService != null) {
				if (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK) &&
						Build.MODEL.equals("RG720")) {
					String msgkeyCode ="startCall triggered via keyCode "+ keyCode;
					Toast.makeText(ElvirixTabActivity.getInstance(), msgkeyCode, Toast.LENGTH_SHORT).show();
				}
				// In toggle mode the first press sets BUTTON_DOWN_EVENT and starts the call, and
				// the next press ends it via toggleCall(true) and returns. In hold mode onKeyUp
				// stops the call.
				if (PTTService.togglePTTButton){
					if (PTTService.BUTTON_DOWN_EVENT) {
						localService.toggleCall(true);
						PTTService.BUTTON_DOWN_EVENT = false;
						return true;
					}else{
						PTTService.BUTTON_DOWN_EVENT = true;
					}
				}
				localService.startCall(false);
			}
			return true;
		}

		else if(PTTService.dButton == keyCode){
			// The flag is reset first so a stale dispatcher state never survives into a new press.
			if (event.getRepeatCount() == doubleOrMultipleCall && localService != null){
				dispatcherDown = false;
				SessionController session = localService.getCurrentSession();

				if (session != null) {
                    // An existing session of type 1 gets a call started. Any other session type
                    // gets the error tone and no call.
                    if (session.getType() == 1) {
                        localService.startCall(false);
                    } else {
						localService.getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), false);
                    }
                } else {
					Log.d(TAG,"received dButton start dispatcher session "+PTTService.dButton);
                    Intent dispatchDown = new Intent("android.intent.action.DISPATCHER.down");
                    // Set so the matching key-up broadcasts DISPATCHER.up rather than calling
                    // stopCall.
                    dispatcherDown = true;
                    dispatchDown.setPackage(PTTService.getInstance().getPackageName());	sendBroadcast(dispatchDown);
                }


			}
			return true;
		}
		else if(PTTService.sosButton == keyCode){
			if (event.getRepeatCount() == doubleOrMultipleCall && localService != null){
				// SOS only signals by broadcast on the trigger repeat; the matching up broadcast
				// is sent from onKeyUp.
				Intent sosDown = new Intent("android.intent.action.SOSCALL.down");
				sosDown.setPackage(PTTService.getInstance().getPackageName());	sendBroadcast(sosDown);
	}

			return true;
		}

		else if(PTTService.titan600 && keyCode == KeyEvent.KEYCODE_FOCUS) {
			return true;
		}


		else if (keyCode < KeyEvent.KEYCODE_STAR &&
				keyCode > KeyEvent.KEYCODE_ENDCALL) { //detect Numpad Press

			if (event.getRepeatCount() < 1) {

					String tappedNum = Integer.toString(keyCode - 7);
					Intent shortDial = new Intent("com.easytalk.shortdail.pressed");
					shortDial.putExtra("tappedNum", tappedNum);

					Log.i(TAG,"send Easytalk A100 Intent " + shortDial.getExtras().get("tappedNum"));

					shortDial.setPackage(PTTService.getInstance().getPackageName());
					sendBroadcast(shortDial);

			}



			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With the Easytalk overview branding on a display device, back from any screen
			// outside the listed set returns to the overview tab. Otherwise back saves the current
			// tab and falls through to the default handling.
			if (PTTService.currentBrandingEasytalk && PTTService.currentBrandingOverview
					&& PTTService.display) {
				if (!(this instanceof OverviewActivity
						|| this instanceof HotkeySettingsActivity
						|| this instanceof HistoryActivity
						|| this instanceof AboutActivity
						|| this instanceof ContactActivity
						|| this instanceof LoginActivity)
						&& OverviewActivity.getInstance() != null) {
					ElvirixTabActivity.getInstance().switchTabByTag("overview");
                    return true;
				}
			} else if(ElvirixTabActivity.getInstance() != null) {
				ElvirixTabActivity.getInstance().saveCurrentTab();
			}
		}
		else if (Build.MODEL.equalsIgnoreCase("PNC380") && keyCode == 26){
			if(SessionDialogActivity.getInstance() != null){
				SessionDialogActivity.getInstance().stopSession();
			}
			return true;
		}
		else if((keyCode == 131 && !PTTService.devicePX5) || (Build.MODEL.equalsIgnoreCase("PNC380") && keyCode == 1)){
			// Both checks run, so the options menu opens on every instance that currently exists.
			if(ElvirixTabActivity.getInstance()!=null) {
				ElvirixTabActivity.getInstance().openOptionsMenu();
			}
			if( LoginActivity.getInstance()!=null) {
				LoginActivity.getInstance().openOptionsMenu();
			}
			return true;
		}

		else if ((keyCode == 134 && !Build.MODEL.equalsIgnoreCase("PNC380")) || (Build.MODEL.equalsIgnoreCase("PNC380") && keyCode == 133)){

				Intent shortDial = new Intent("com.easytalk.shortdail.pressed");
				// Unlike the numpad branch, this extra is the int 0, not a String.
				shortDial.putExtra("tappedNum", 0);

				Log.i(TAG,"send Easytalk A100 Intent " + shortDial.getExtras().get("tappedNum"));

				shortDial.setPackage(PTTService.getInstance().getPackageName());
				sendBroadcast(shortDial);


			return true;
		}

		else if (keyCode == 286){
			if (PTTService.currentBrandingEasytalk){
					Intent shortDial = new Intent("com.easytalk.shortdail.pressed");
					shortDial.putExtra("tappedNum", 0);

					Log.i(TAG,"send Easytalk A100 Intent " + shortDial.getExtras().get("tappedNum"));

					shortDial.setPackage(PTTService.getInstance().getPackageName());
					sendBroadcast(shortDial);

			}
				// Logged for every 286 press, whether or not the broadcast was sent.
				Log.d(TAG, "recognized 286 but it was no TELOX_M6"+Build.MODEL);
				return true;
		}

		else if (keyCode == 282 && (Build.MODEL.equalsIgnoreCase("r610") || Build.MODEL.equalsIgnoreCase("TELOX_M6"))){
				// On the r610 this jumps to tab 1 only when a map tab exists; on the TELOX_M6 it
				// opens this activity's options menu.
				if (Build.MODEL.equalsIgnoreCase("r610")) {
					if (ElvirixTabActivity.getInstance() != null && ElvirixTabActivity.getInstance().hasMapTab()) {
						ElvirixTabActivity.getInstance().switchTab(1);
					}
				} else if (Build.MODEL.equalsIgnoreCase("TELOX_M6")) {
					this.openOptionsMenu();
				}
				return true;
		} else if (keyCode == 22 && true){ //right
			// The list selection is tried first, and the tab switches only when no list selection
			// could be made.
			if (ElvirixTabActivity.getInstance() != null && !setItemSelection(null, +1)) {
				ElvirixTabActivity.getInstance().switchTabPosition(1);
			}
			return true;
		} else if (keyCode == 21 && true){ //left
			if (ElvirixTabActivity.getInstance() != null && !setItemSelection(null, 0)) {
				ElvirixTabActivity.getInstance().switchTabPosition(-1);
			}
			return true;
		}
		else if(keyCode == 23 && true){ //center
			// Each center press raises tm7level by one up to 2; from 0 it goes 1, then 2, then
			// stays 2.
			if(localService.tm7level < 2){
				localService.tm7level++;
		}
			return true;
		}
		else if(keyCode == 269 && event.getRepeatCount() == 30) {
			PTTClientType client = this.localService.getClient().getClientType();
			if (client.equals(PTTClientType.BRAND_EASYTALK) ||
					client.equals(PTTClientType.BRAND_EASYTALK_UH) ||
					client.equals(PTTClientType.BRAND_EASYTALK_YT) ||
					client.equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE) ||
					client.equals(PTTClientType.BRAND_EASYTALK_MAGAL_OVERVIEW) ||
					client.equals(PTTClientType.BRAND_EASYTALK_CELLCOM)||
			client.equals(PTTClientType.BRAND_EASYTALK_TAXI)) {
				// Alternates between two states, with -1 in savedPreferedVolume meaning nothing is
				// saved. One long hold saves the current volume and boost and forces volume 10
				// without boost; the next restores them. If the property was unset, -1 is saved,
				// so the next hold forces 10 again instead of restoring.
				if (PTTService.savedPreferedVolume != -1) {
					localService.getClient().setIntProperty("ptt.sound.volume.voice.local", PTTService.savedPreferedVolume);
					localService.getClient().setBoolProperty("ptt.sound.volume.boost.local", PTTService.savedVoiceBoost);
					PTTService.savedPreferedVolume = -1;
				} else {
					PTTService.savedPreferedVolume = localService.getClient().getIntProperty("ptt.sound.volume.voice.local", -1);
					PTTService.savedVoiceBoost = localService.getClient().getBoolProperty("ptt.sound.volume.boost.local", false);
					localService.getClient().setIntProperty("ptt.sound.volume.voice.local", 10);
					localService.getClient().setBoolProperty("ptt.sound.volume.boost.local", false);
				}
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);

	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Unlike onKeyDown, a missing service or client consumes the key-up.
		if (localService == null || localService.getClient() == null) return true;
		 // Only hold mode stops on release; in toggle mode the next key-down ends the call.
		 if( PTTService.pttButton == keyCode && (!PTTService.togglePTTButton)) {

			if (event.getRepeatCount() < 1 )
				localService.stopCall(false);

			return true;
	}
		 else if(PTTService.dButton == keyCode && !dispatcherDown){
			if (event.getRepeatCount() < 1 )
				localService.stopCall(false);

			return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_HEADSETHOOK ) {
		if (event.getRepeatCount() % 10 == 0) {
			Log.d(TAG, "KeyCode HeadsetHook up "	+ event.getRepeatCount()
					+ " Samsung "+ localService.getClient().getBoolProperty("ptt_gui_hotkey_samsung_headset", false)
					+ " MediaButton " + localService.getClient().getProperty("ptt.gui.hotkey.mediabutton"));
		}
		Log.d(TAG,"PTTServiceActivity KeyCode HeadsetHook " + event.getRepeatCount());
		if (event.getRepeatCount() < 1)
         {
        	// With the Samsung headset option, key-up does nothing because onKeyDown already
        	// toggles.
        	if (localService.getClient().getBoolProperty("ptt_gui_hotkey_samsung_headset", false))
			{
				// Samsung headsets toggle the call on key down only
        	}else if (("2").equals(localService.getClient().getProperty("ptt.gui.hotkey.mediabutton")))      		{
				 // Media button mode "2" applies the same 200 ms debounce as key-down before
				 // ending the call.
				 if((System.currentTimeMillis() -PTTService.BUTTON_DOWN) > 200L)
				localService.toggleCall(true);
        		
			}else{
				  // media button setting is default or 1
				localService.toggleCall(true);
        	}
        	
 		
        	 }
		 return true;
		 
		 }

		else if(PTTService.sosButton == keyCode){

				Intent sosCall = new Intent("android.intent.action.SOSCALL.up");
				sosCall.setPackage(PTTService.getInstance().getPackageName());
				sendBroadcast(sosCall);
				return true;
			}

		else if(PTTService.dButton == keyCode){
				Log.d(TAG,"received dButton start dispatcher session "+PTTService.dButton);
			// Clears the dispatcher state set in onKeyDown before signalling the end of the
			// dispatcher session.
			dispatcherDown = false;
			 Intent dispatchDown = new Intent("android.intent.action.DISPATCHER.up");
			dispatchDown.setPackage(PTTService.getInstance().getPackageName());
			sendBroadcast(dispatchDown);
			return true;

		}
		else if (PTTService.devicePNC360S && event.getRepeatCount() < 1) {
				if(event.getKeyCode() == 19) {
					Intent dispatchDown = new Intent("android.intent.action.CHANNELUP.up");
					dispatchDown.setPackage(PTTService.getInstance().getPackageName());
					sendBroadcast(dispatchDown);
					return true;
				}
				else if(event.getKeyCode() == 20) {

					Intent dispatchDown = new Intent("android.intent.action.CHANNELDOWN.up");
					dispatchDown.setPackage(PTTService.getInstance().getPackageName());
					sendBroadcast(dispatchDown);
					return true;
				}
				return false;

		} else {
			try {
				// Exceptions of type IllegalStateException from the default key-up handling are
				// turned into an unhandled result.
				return super.onKeyUp(keyCode, event);
			} catch (IllegalStateException ex) {
				return false;
			}
		}
	}

	// Moves the selection of the current list for the dpad keys;
	// a positive direction selects the next item, zero the previous one
	public boolean setItemSelection(ListView list, int direction) {
		// The list id is chosen from this activity's type, and the last matching check wins.
		// Without an id and without a passed list, false tells the dpad handlers to switch tabs
		// instead.
		int modus = 0;
		int id = -1;
		if (this instanceof UserlistActivity)
			id = (com.elvirix.awesome.R.id.userlist);
		if (this instanceof ContactListActivity)
			id = (R.id.searchUserResults);
		if (this instanceof ContactActivity)
			id = (R.id.ContactControl);
		if (this instanceof GroupsActivity)
			id = (R.id.groupsResults);
		if (this instanceof ChatListActivity)
			id = (com.elvirix.awesome.R.id.chatlist);

		if (id < 0 && list == null) {
			return false;
		}
		if (list == null)
			list = (ListView) findViewById(id);

		if (list == null)
			return false;

		// The platform reports INVALID_POSITION (-1) when nothing is selected, which leads to
		// false.
		modus = list.getSelectedItemPosition();

		if (modus >= 0) {
			int target = -1;
			if (direction > 0) {
				// Moves forward only while below the last visible position, yet still returns
				// true. For example, with item 3 selected and 5 last visible the selection becomes
				// 4; with 5 selected it stays 5 and no tab switch happens.
				if (modus < list.getLastVisiblePosition())
					modus++;
				target = modus;
			} else if (direction == 0) {
				if (modus <= 0)
					target = 0;
				else
					target = modus - 1;
			}

			list.setSelection(target);
			// Checking the item and requesting focus keep the highlighted row and the focus on the
			// same list.
			list.setItemChecked(target, true);
			list.requestFocus();
			return true;
		}
		return false;
	}

}
