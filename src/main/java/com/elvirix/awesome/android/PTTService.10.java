package com.elvirix.awesome.android;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.audio.AndroidAudioManager;
import com.elvirix.awesome.android.ble.BLEServiceTIP;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.OverviewActivity;
import com.elvirix.awesome.android.gui.SessionDialogActivity;
import com.elvirix.awesome.android.gui.T620Activity;
import com.elvirix.awesome.android.gui.UserlistActivity;
import com.elvirix.awesome.android.gui.bluetooth.PTTBluetoothService;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;
import java.util.Timer;
import java.util.TimerTask;

public class PTTService extends Service {

	private Handler serviceHandler;
	final private String TAG = this.getClass().getSimpleName();

	private static AndroidAudioManager audioManager;
	private PowerManager.WakeLock partialWakeLock;
	volatile private LocationManager locationManager;
	volatile private NotificationManagerCompat mNotificationManager;

	public Handler bluetoothHandler;
	
	private Timer timerRecorderInGeneration;
	private TimerTask timerTaskRecorderInGeneration;

	private AndroidPTTClient pttClient;
	private volatile boolean sosSessionActive;

	private int userIdToFollow;

	private long currentChat;

	public volatile ClientDescriptor lastSpeaker;

	public static PTTBluetoothService mPTTBluetoothService = null;
	public static BLEServiceTIP mPTTBLEService = null;

	public volatile ClientDescriptor currentSpeaker;

	private volatile GroupDescriptor currentGroup;

	public static boolean deviceT620 = false;
	public static boolean deviceT780 = false;
	public static boolean deviceTE300 = false;
	public static boolean deviceTE300K = false;
	public static boolean keepAliveScheduled = false;

	public static boolean display = true;
	public static boolean startInactivitySOS = false;
	public static boolean colorButton = false;

	private SessionController currentSession;


	public void cancelTimerRecorderInGeneration() {

		if (timerTaskRecorderInGeneration != null) {
			timerTaskRecorderInGeneration.cancel();
		}

		if (timerRecorderInGeneration != null) {
			try {
				timerRecorderInGeneration.cancel();
				timerRecorderInGeneration.purge();
			} catch (Exception e) {
				Log.e(TAG,"Exception while canceling recorderInGenerationTimer "+ e);
			}
		}

		// The fields are nulled so a later start creates a new Timer; a cancelled Timer cannot be
		// reused.
		timerTaskRecorderInGeneration = null;
		timerRecorderInGeneration = null;
	}

	public boolean isConnected() {
		// pttClient must already be set.
		return pttClient.isConnected();
	}

	/**
	 * Getter for the location manager
	 * @return	the current location manager
	 */
	public LocationManager getLocationManager(){
		return this.locationManager;
	}

	/**
	 * Getter/Setter for the current Session
	 * @return the current session, or null if there is none
	 */
	public SessionController getCurrentSession() {
		return this.currentSession;
	}

	public void setCurrentSession(SessionController currentSession) {
		this.currentSession = currentSession;
		// Clearing the session also clears the SOS flag and turns both LEDs off on these two
		// models.
		if (currentSession == null) {
			sosSessionActive = false;
			if (Build.MODEL.equals("SOTEN_XL01A") || Build.MODEL.equals("TELO_TE385")){
				activateLEDonT199(false,false);
				activateLEDonT199(false,true);
			}
		}
	}

	/**
	 * Setter/getter for the id of the user to follow
	 */
	public void setUserIdToFollow(int userIdToFollow) {
    this.userIdToFollow = userIdToFollow;
  }

  public int getUserIdToFollow(){
    return this.userIdToFollow;
  }

	/**
	 * Set the current chat
	 * @param chatId
	 */
	public void setChat(long chatId){
		this.currentChat = chatId;
	}

	/**
	 * Get the current chat
	 * @return the current chatId
	 */
	public long getChat(){
		return this.currentChat;
	}

	public Handler getBluetoothHandler() {
		return bluetoothHandler;
	}

	public void setPTTBluetoothService(PTTBluetoothService pttBluetoothService) {
		// A previous service is stopped unless its state is 0 before the static reference is
		// replaced.
		if(mPTTBluetoothService!= null && mPTTBluetoothService.getState()!= 0){
			mPTTBluetoothService.stop();
		}
		mPTTBluetoothService = pttBluetoothService;

	}

	public PTTBluetoothService getPTTBluetoothService() {
		return mPTTBluetoothService;
	}

	public BLEServiceTIP getPTTBLEService() {
		// The BLE service is started on first use.
		if(mPTTBLEService == null){
			return startBLEService();
		}
		return mPTTBLEService;
	}

	/**
	 * Returns true when there is no session or a non-SOS session was left and cleared. Returns
	 * false while an SOS session is current, and that session is never ended here.
	 */
	private boolean shutdownOldSession() {
		SessionController oldSession = this.getCurrentSession();
		if (oldSession == null || oldSession.isSosSession()) {		
			return oldSession == null;
		}
		if (oldSession.isActive()){
			oldSession.leaveSession();
		}
		setCurrentSession(null);
		return true;
	}

	public void startSession(int[] recipients) {
		// Returns quietly, with no error tone, when an SOS session blocks the change or there is
		// no call controller.
		if (!shutdownOldSession() || this.getCallController() == null)
			return;	
		
		// isPttDisabled is checked after the old session was already left, so a disabled client
		// still loses its current session.
		if (isPttDisabled() || !this.getCallController().createSession(0, recipients, true, "")) {			
			Intent i = new Intent("com.ptt.session.start.error");
			PTTService.getInstance().sendIntent(i , false);
			this.getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(),false);
		}
	}

	public void startDispatcherSession() {
		if (!shutdownOldSession() || this.getCallController() == null)
			return;

		if (isPttDisabled() || !this.getCallController().createSession(1, -1, true,"")) {
			this.getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(),false);
		} else {
			if (Build.MODEL.equals("SOTEN_XL01A") || Build.MODEL.equals("TELO_TE385")){
				activateLEDonT199(true,true);
			}
		}
	}

	public void startSosSession() {
		if(this.getCallController()==null)
			return;

		// False here can only mean an SOS session is still current. It is kept while running and
		// cleared by hand only once it has completed.
		if ((!shutdownOldSession())) {
			if (!getCurrentSession().isCompleted()) {
				Log.e(TAG,
						"DEBUG_SOS could not start SOS session, could not shutdown old session "
								+ getCurrentSession().getSessionId() + " is active " + getCurrentSession().isActive());
				return;
			} else {
				Log.i(TAG, "DEBUG_SOS close completed session manually");
				getCurrentSession().leaveSession();
				setCurrentSession(null);
			}
		}
		
		this.cancelInactivityTimer();
		
		
		// The vibration and the inactivity-timer cancel above happen before the request, so they
		// occur even if it is rejected.
		PTTService.getInstance().vibrate(1);

		// A rejected SOS request is not retried here; it only sets startInactivitySOS so a later
		// check can act on it.
		if (!this.getCallController().createSession(2,-1, false, StatusDescriptor.STATUS_SOS.name)) {
			Log.d(TAG, "SOS Session was rejected, client offline");
			startInactivitySOS = true;
		}
	}

	/**
	 * PTT counts as disabled with no client, no connection, PTT off, or any non-zero busy value.
	 */
	private boolean isPttDisabled() {
		return (pttClient == null ||
					  !pttClient.isConnected() ||
							!pttClient.isPttActive() ||
								pttClient.getBusy()!=0
		);
	}

	/**
	 * Change PTT-visualization, depending of current call state:
	 * - turn on/off call state in GUI
	 * - turn on/off call icon in notificaton bar
	 * - turn on/off LED on T780 device
	 *
	 * @param on true while calling
	 */
	public void showCallingState(final boolean on) {

		// Stored before the display check so the state is kept even when no screen is updated.
		colorButton = on;
		if (display) {
			// With no session, or an SOS session, the tab activity shows the state; otherwise the
			// session dialog does. UI work is posted to serviceHandler.
			if (getCurrentSession() == null || getCurrentSession().isSosSession()){
				serviceHandler.post(new Runnable() {
					public void run() {
						ElvirixTabActivity userList = ElvirixTabActivity.getInstance();

						if (userList != null)
							userList.showCallingState(on);
					}
				});
			} else {


				serviceHandler.post(new Runnable() {
					public void run() {
					SessionDialogActivity session = SessionDialogActivity.getInstance();
					if (session != null)
						session.showCallingState(on);
					}
				});
			}
		} else {
			if (deviceTE300 || deviceTE300K) {
				if (on) {
					 NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(),"Dispatcher")
						.setContentText(getResources().getText(R.string.button_ptt_on))
						.setContentTitle(getResources().getText(R.string.button_ptt_on))
						.setAutoCancel(false)
						.setOngoing(true);
					mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.speaker))
						.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
						.setSmallIcon(R.drawable.icon_statusbar);
					mBuilder.setLights(Color.GREEN, 500, 100);
					// The same id must be used for cancel below, or the ongoing notification
					// stays.
					this.notifyUser(mNotificationManager, -4713, mBuilder.build());
				} else {
					this.mNotificationManager.cancel(-4713);
				}
			} else if (deviceT780) {
				activateLEDonT780(new boolean[]{false, on, false});
				Log.d(TAG, "T780 activateLED");
			}
		}
	}

	/**
	 * The group is looked up only while the cache is empty: first the current own group, then the
	 * active group. Once set, it is not refreshed here.
	 */
	public GroupDescriptor getCurrentGroup(){
		if(currentGroup == null && getGroupListController()!= null && getGroupListController().getCurrentMyGroup()!= null) {
			currentGroup= getGroupListController().getCurrentMyGroup().group;
		}
		if(currentGroup == null && getGroupListController() != null){
			currentGroup = getGroupListController().getActiveGroup();
		}

		return currentGroup;
	}

	public ClientDescriptor getLastSpeaker() {
		return this.currentSpeaker;
	}


	public void setLastSpeaker() {

		// Without a known speaker the local client is taken as the speaker.
		currentSpeaker = currentSpeaker==null ? getClient().getClientDescriptor() : currentSpeaker;
		// Update my own alias in the userlist
		serviceHandler.post(new Runnable() {
			public void run() {

				UserlistActivity userlist = UserlistActivity.getInstance();
				if (userlist != null) {
					userlist.setLastSpeaker(null);
					userlist.rebuildUserList();
				}
			}
		});

		// Only the hidden interface and the EasyTalk brands get this broadcast; the group name is
		// empty when there is no group.
		if (pttClient.getBoolProperty("hidden_interface",false) || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK) || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_UH) || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM) || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_TAXI) || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE) || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_YT)){
			Intent i = new Intent("com.ptt.current.speaker");
			i.putExtra("Alias", "me");
			i.putExtra("Group", (getCurrentGroup() == null ? "" :getCurrentGroup().getGroupName()));
			sendIntent(i, false);

		}

		lastSpeaker = currentSpeaker;
		
		// T620, HF and TE300K devices update T620Activity when it exists; all other cases fall
		// back to OverviewActivity.
		if ((deviceT620 || Build.MODEL.equalsIgnoreCase("HF") || deviceTE300K) && T620Activity.getInstance() != null) {
			if(lastSpeaker != null) {
				T620Activity.getInstance().setLastSpeaker(lastSpeaker.alias);
			}
		} else {
			if (OverviewActivity.getInstance() != null) {
				OverviewActivity.getInstance().setLastSpeaker();
			}
		}
	}

	/**
	 * Try to set the preferred APN
	 *
	 * @param apnId APN number
	 * @return true if success
	 */
	public boolean setAPN(int apnId) {
		boolean retVal = false;
		final ContentResolver resolver = this.getContentResolver();
		final ContentValues values = new ContentValues();
		final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

		values.put("apn_id", apnId);

		try {
			resolver.update(PREFERRED_APN_URI, values, null, null);
			// Success means only that the query returned a cursor, even an empty one. The update
			// result is not checked.
			Cursor c = resolver.query(PREFERRED_APN_URI, new String[] { "name", "apn" }, "_id=" + apnId, null, null);
			if (c != null) {
				retVal = true;
				c.close();
			}
		} catch (SQLException ex) {
			// A SQLException is logged and the method returns false.
			Log.d(TAG,ex.getMessage());
		}
		return retVal;
	}

	public AndroidAudioManager getAudioManager() {
		return audioManager;
	}


    @SuppressLint("InvalidWakeLockTag")
    public void startKeepAlive(boolean newStatus) {
		// avoid  device falls asleep
		if (newStatus) {
			// The wake lock is created lazily and acquired only when not held, so repeated calls
			// do not stack holds.
			if (partialWakeLock == null)
				createWakeLocks();

			if (!partialWakeLock.isHeld())
				partialWakeLock.acquire();

			keepAliveScheduled = true;
			KeepAlive();
		} else {
			// Releasing only a held lock avoids the exception a release of an unheld lock would
			// raise.
			if (partialWakeLock != null && partialWakeLock.isHeld())
				partialWakeLock.release();
			keepAliveScheduled = false;
		}
	}

	TimerTask KATask;
	TimerTask KASender;
	Timer KATimer;

	public void KeepAlive() {
		if (keepAliveScheduled) {
			// The old timer is cancelled first, and a new Timer is built because a cancelled one
			// cannot schedule again.
			cancelKeepAlive();

			KATimer = new Timer("KATimer");

			KATask = new TimerTask() {
				@Override
				public void run() {
					try {
							Intent i = new Intent("com.android.keepalive");
								i.setPackage(PTTService.getInstance().getPackageName());
							PTTService.this.sendBroadcast(i);
					} catch (Exception e) {
						Log.e(TAG, "BTKeepAlive writing exception", e);
					}
				}
			};

			KASender = new TimerTask() {
				@Override
				public void run() {
					try {
						wakeDevice(false, false);
					} catch (Exception e) {
						Log.e(TAG, "KeepAlive Sender writing exception", e);
					}
				}
			};

			try {
				int interval = pttClient.getIntProperty("ptt.keepalivetime", PTTProtocol.PTT_KEEPALIVE_INTERVAL_MODERATE);
				// Capped at 15 s. With 20000 configured, broadcasts run at 1 s, 16 s, 31 s… and
				// wake calls at 16 s, 31 s…
				interval = Math.min(interval, 15000);
				// A zero or negative interval makes schedule throw; the catch only logs it, so no
				// keep-alive runs.
				KATimer.schedule(KATask, 1000, interval);
				KATimer.schedule(KASender, 1000 + interval, interval );
			} catch (Exception e) {
				Log.e(TAG, "Failed to schedule KATimerS " + e);
			}
		}
	}

	public void cancelKeepAlive() {
		if (KATask != null) KATask.cancel();

		if (KATimer != null) {
			try {
				KATimer.cancel();
				// purge drops the cancelled tasks from the timer queue; cancelling the timer also
				// stops KASender.
				KATimer.purge();
			} catch (Exception e) {
				Log.e(TAG, "Exception while canceling ScreenActiveTimer " +
						e.toString());
			}
		}

		KATimer = null;
		KATask = null;
	}

	/**
	 * Properties are written only when absent, so user settings survive, except where noted below.
	 */
	public void getDefaultValues(){
		if ((pttClient.getProperty("ptt.sound.volume.voice.local") == null)) {
			pttClient.setProperty("ptt.sound.volume.voice.local", getString(R.string.pref_ptt_volume_value));
		}
		if (pttClient.getProperty("ptt.sound.volume.boost.local") == null) {
			pttClient.setProperty("ptt.sound.volume.boost.local", getString(R.string.ptt_sound_boost_value));
		}
		if (pttClient.getProperty("ptt.sound.mic.boost") == null) {
			pttClient.setProperty("ptt.sound.mic.boost", getString(R.string.ptt_sound_mic_boost_value));
		}
		if (pttClient.getProperty("pref_autologin") == null) {
			pttClient.setProperty("pref_autologin", getString(R.string.pref_autologin_value));
		}
		if (pttClient.getProperty("pref_autostart") == null) {
			pttClient.setProperty("pref_autostart", getString(R.string.pref_autostart_value));
		}

		if (pttClient.getProperty("ptt.app.to.foreground") == null) {
			pttClient.setProperty("ptt.app.to.foreground", getString(R.string.ptt_app_to_foreground_value));
		}

		if (pttClient.getProperty("ptt.app.to.noKeyGuard") == null) {
			pttClient.setProperty("ptt.app.to.noKeyGuard", getString(R.string.ptt_app_to_noKeyGuard_value));
		}

		if (pttClient.getProperty("pref_gps_reminder") == null) {
			pttClient.setProperty("pref_gps_reminder", getString(R.string.pref_gps_reminder_value));
		}
		if (pttClient.getProperty("pref_timestamps") == null) {
			pttClient.setProperty("pref_timestamps", getString(R.string.pref_timestamps_value));
		}


		if (pttClient.getProperty("user.ptt.gui.geoMapPanel.ShowContacts") == null) {
			pttClient.setProperty("user.ptt.gui.geoMapPanel.ShowContacts", getString(R.string.pref_show_contacts_value));
		}

		if (pttClient.getProperty("exclude_map") == null) {
			pttClient.setProperty("exclude_map", getString(R.string.exclude_map));
		}

		// Without create permission the stored value is always overwritten with the default.
		if(!Boolean.parseBoolean(getResources().getString(R.string.group_create_permission))) {
			pttClient.setProperty("ptt.group.creation", getString(R.string.group_create_default));
		} else if (pttClient.getProperty("ptt.group.creation") == null) {
			pttClient.setProperty("ptt.group.creation", getString(R.string.group_create_default));
		}

		if (pttClient.getProperty("pref_group_subscription") == null) {
			pttClient.setProperty("pref_group_subscription", getString(R.string.pref_group_subscription));
		}

		if (pttClient.getProperty("user.lbs.method") == null) {
			pttClient.setProperty("user.lbs.method", getString(R.string.user_lbs_method));
		}

		if (pttClient.getProperty("ptt.keepalive") == null) {
			pttClient.setProperty("ptt.keepalive", getString(R.string.ptt_keepalive_value));
		}

		if (pttClient.getProperty("screen.active") == null) {
			pttClient.setProperty("screen.active", getString(R.string.screen_active_value));
		}

		if (pttClient.getProperty("ptt.sound.outgoingcall.start") == null) {
			pttClient.setProperty("ptt.sound.outgoingcall.start", getString(R.string.ptt_sound_outgoingcall_value));
		}

		if (pttClient.getProperty("user.ptt.gui.geoMapPanel.center") == null) {
			pttClient.setProperty("user.ptt.gui.geoMapPanel.center", "true");
		}
		if (pttClient.getProperty("user.ptt.gui.geoMapPanel.followSpeaker") == null) {
			pttClient.setProperty("user.ptt.gui.geoMapPanel.followSpeaker", "false");
		}

		if (pttClient.getProperty("hidden_interface") == null) {
			pttClient.setProperty("hidden_interface", getString(R.string.hidden_interface));
		}

		if (pttClient.getProperty("ptt_imsi_login") == null) {
			pttClient.setProperty("ptt_imsi_login", getString(R.string.ptt_imsi_login));
		}

		if (pttClient.getProperty("ptt_sound_group_announcement") == null) {
			pttClient.setProperty("ptt_sound_group_announcement", getString(R.string.ptt_sound_group_announcement));
		}

		if (pttClient.getProperty("pref_duplex_toggle") == null) {
			pttClient.setProperty("pref_duplex_toggle", getString(R.string.pref_duplex_toggle_value));
		}

		// A missing or negative accuracy is reset to 90.
		if (pttClient.getIntProperty("pref_lone_worker_accuracy",-1) < 0) {
			pttClient.setIntProperty("pref_lone_worker_accuracy", 90);
		}
	}


	TimerTask SilenceTask;
	Timer SilenceTimer;
	final byte[] silenceTone;

	public void produceSilence(boolean newStatus, int interval) {
		if (newStatus) {
			// Any running silence timer is replaced, never doubled. A false newStatus does
			// nothing; stopping is left to cancelSilenceProduction.
			cancelSilenceProduction();
			SilenceTimer = new Timer("SilTimer");
			SilenceTask = new TimerTask() {
				@Override
				public void run() {
					try {
						PTTService.getInstance().getClient().getAudioFactory().playTone(silenceTone,false);
					} catch (Exception e) {
						Log.e(TAG, "BTKeepAlive writing exception", e);
					}
				}
			};
			// First tone after 1.9 s, then every interval ms. The interval must be positive or
			// schedule throws here uncaught.
			SilenceTimer.schedule(SilenceTask, 1900, interval);
		}
	}

	public void cancelSilenceProduction() {
		if (SilenceTask != null) SilenceTask.cancel();
		if (SilenceTimer != null) {
			try {
				SilenceTimer.cancel();
				SilenceTimer.purge();
			} catch (Exception e) {
				Log.e(TAG, "Exception while canceling ScreenActiveTimer " +
						e.toString());
			}
		}
		SilenceTask = null;
		SilenceTimer = null;
	}
}
