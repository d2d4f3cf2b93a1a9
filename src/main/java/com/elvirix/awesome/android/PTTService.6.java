package com.elvirix.awesome.android;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.audio.AndroidAudioManager;
import com.elvirix.awesome.android.audio.AndroidAudioRecorder;
import com.elvirix.awesome.android.storage.AvatarCache;
import com.elvirix.awesome.android.storage.ExceptionHandler;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTPacketHandler;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.calls.CallController;
import de.zaldevex.telco.voip.api.calls.CallControllerListener;
import de.zaldevex.telco.voip.api.clients.ClientListController;
import de.zaldevex.telco.voip.api.groups.GroupListControllerImpl;
import de.zaldevex.telco.voip.api.groups.GroupListListener;
import de.zaldevex.telco.voip.api.messaging.GenericMessageListener;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;
import java.util.concurrent.ScheduledExecutorService;

public class PTTService extends Service {
	/** log tag of this class */
	private final String TAG = getClass().getSimpleName();

	// Manage Notifications
	private volatile NotificationManagerCompat mNotificationManager;

	private static final int PTT_SERVICE_PRIMARY_ID = -4711;
	private static AndroidAudioManager audioManager;
	protected boolean start;
	public static boolean nKstatus;
	public static boolean loneWorkerActive;
	BroadcastReceiver pttServiceReceiver;
	public static boolean teloPTT = true;
	public static volatile int pttButton = -2, sosButton = -2, dButton = -2;
	public static PTTClientType currentBranding;
	public static boolean currentBrandingEasytalk;
	public static boolean currentBrandingOverview;
	public static boolean currentBrandingDefault;
	public static boolean currentBrandingJordan;
	public static boolean currentBrandingGoogle;
	public static boolean devicePNC360S;
	public static boolean deviceTE300K;
	public static boolean deviceBN500;
	public static boolean deviceTE300;
	public static boolean deviceT620;
	public static boolean deviceT780;
	public static boolean deviceTE590;
	public static boolean deviceTE620;
	public static boolean deviceTE320;
	public static boolean devicePX5;
	public static boolean deviceT522A;
	public static boolean deviceMT100;
	public static boolean display = true;
	public static boolean deviceTM7P;
	public static boolean currentBrandingTrim;

	public static TextToSpeech textToSpeech;
	public static boolean xCover2 = false;
	public static boolean useSilence = false;
	public static boolean titan600 = false;
	public static boolean rg730 = false;
	public static boolean allowGroupCreation = false;
	public static boolean centerPosition = true;

	public static boolean extendRecordingTime = false;
	public static boolean keepAlive = false;
	public static boolean advancedDeviceWakeUp = false;

	public static int[] lastCallGroups;

	public static String packageName;
	IntentFilter keyEventFilter;

	String ChannelID;
	CharSequence name;

	private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener;
	private AndroidPTTClient pttClient;
	private PTTConnectorListener mPTTConnectorListener;
	private final GenericMessageListener mGenericMessageListener;
	private PTTPacketHandler mPTTPacketHandler;
	private CallControllerListener callControllerListener;
	private GroupListListener groupListListener;
	private volatile TelephonyManager telephonyManager;
	private boolean successfullyInitialized;
	public AvatarCache avatarCache;

	public ScheduledExecutorService executorService;
	private boolean followCurrentSpeaker;
	private PowerManager.WakeLock partialWakeLock;

	public final BroadcastReceiver phoneStateReceiver;
	public final BroadcastReceiver screenStateReceiver;

	public MediaSessionCompat mediaSessionCompat;

	@Override
	public void onCreate() {
		super.onCreate();

		mNotificationManager = NotificationManagerCompat.from(this);

		// Display a notification that the service is running
		updateStatusNotification("Service is running", -2);
		Notification notification = getStatusNotification("",-1);
		if (notification == null) {
			Log.e(TAG, "notification is null in onStartCommand, can't startForeground()");
		} else {
			try {
				if (Build.VERSION.SDK_INT >= 30 ) {
					startForeground(PTT_SERVICE_PRIMARY_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE| ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
				} else if (Build.VERSION.SDK_INT >= 29 ) {
					startForeground(PTT_SERVICE_PRIMARY_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
				} else {
					startForeground(PTT_SERVICE_PRIMARY_ID, notification);
				}
			} catch (Exception e) {
				Log.e(TAG,  "startForeground() failed");
			}
		}

		packageName = getPackageName();
		getExecutorService();
		for (int i = 0; i < Build.SUPPORTED_ABIS.length; i++) {}
		ExceptionHandler.register(this);
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

		pttClient = new AndroidPTTClient(this);
		pttClient.setClientListController(new ClientListController(pttClient));
		if (pttClient.getClientListController() != null) {
			pttClient.getClientListController().clearContactSelection();
		}
		pttClient.setGroupListController(new GroupListControllerImpl(this.pttClient));
		pttClient.getGroupListController().addListener(groupListListener);
		lastCallGroups = getGroupListController().getLastUsageGroups(3);
		pttClient.setCallController(
				new CallController(this.pttClient, getClientListController(), 200)
		);
		if (getCallController() != null) {
			getCallController().recordCalls(true);
			getCallController().addListener(callControllerListener);
		}

		pttClient.setBoolProperty("ptt.service.running", true);
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				PTTService.this.getMessageController().getHandler(de.zaldevex.telco.voip.protocol.PTTMessageConstants.DIRECT_CHAT_TYPE).addListener(mGenericMessageListener);
				PTTService.this.getMessageController().getHandler(de.zaldevex.telco.voip.protocol.PTTMessageConstants.GROUP_CHAT_TYPE).addListener(mGenericMessageListener);
			}
		});


		currentBranding = pttClient.getClientType();
		currentBrandingEasytalk = currentBranding.equals(PTTClientType.BRAND_EASYTALK_UH) ||
				currentBranding.equals(PTTClientType.BRAND_EASYTALK_YT) ||
				currentBranding.equals(PTTClientType.BRAND_EASYTALK_TAXI) ||
				currentBranding.equals(PTTClientType.BRAND_EASYTALK) ||
				currentBranding.equals(PTTClientType.BRAND_EASYTALK_CELLCOM) ||
				currentBranding.equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE) ||
				currentBranding.equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE_WATCH) ||
				currentBranding.equals(PTTClientType.BRAND_EASYTALK_MAGAL_OVERVIEW);

		currentBrandingOverview = (currentBrandingEasytalk &&
				!currentBranding.equals(PTTClientType.BRAND_EASYTALK) &&
				!currentBranding.equals(PTTClientType.BRAND_EASYTALK_TAXI)
		) ||
				currentBranding.equals(PTTClientType.BRAND_TALKIP_GUI) ||
				currentBranding.equals(PTTClientType.BRAND_TALKIP_GOOGLE_WATCH) ||
				currentBranding.equals(PTTClientType.BRAND_TALKIP_JORDAN) ||
				currentBranding.equals(PTTClientType.BRAND_TALKIP_JORDAN2) ||
				currentBranding.equals(PTTClientType.BRAND_GO_TS_OVERVIEW);
		currentBrandingGoogle =
				currentBranding.equals(PTTClientType.BRAND_TALKIP_GOOGLE) ||
				currentBranding.equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE) ||
				currentBranding.equals(PTTClientType.BRAND_SWISSPHONE_GOOGLE) ||
				currentBranding.equals(PTTClientType.BRAND_GO_TS_OVERVIEW);

		currentBrandingJordan =
				currentBranding.equals(PTTClientType.BRAND_TALKIP_JORDAN_LORDATIA) ||
				currentBranding.equals(PTTClientType.BRAND_TALKIP_JORDAN) ||
				currentBranding.equals(PTTClientType.BRAND_TALKIP_JORDAN2);
		currentBrandingDefault = !(currentBrandingEasytalk || currentBrandingJordan || currentBrandingOverview);
		currentBrandingTrim = currentBranding.equals(PTTClientType.BRAND_TRIM) || currentBranding.equals(PTTClientType.BRAND_TRIM_LAN);
		getExecutorService().execute(new Runnable() {
			@Override
			public void run() {

				avatarCache = new AvatarCache();
				devicePNC360S = Build.MODEL.equalsIgnoreCase("PNC360S");
				deviceTE300K = Build.MODEL.equalsIgnoreCase("TELO_TE300K") ||
						Build.MODEL.equalsIgnoreCase("TELOX_MT-100") || PTTService.devicePNC360S;
				deviceTE300 = Build.MODEL.equalsIgnoreCase("TELO_TE300");
				deviceT620 = Build.MODEL.equalsIgnoreCase("T620") || Build.MODEL.equalsIgnoreCase("IRC590");
				deviceT780 = Build.MODEL.equalsIgnoreCase("T780");
				deviceTE590 = Build.MODEL.contains("TE590");
				deviceTE620 = Build.MODEL.contains("TE620");
				deviceTE320 = Build.MODEL.contains("TELOX_TE320");
				deviceTM7P = Build.MODEL.contains("TM-7Plus");
				deviceBN500 = Build.MODEL.contains("BN500");
				deviceMT100 = Build.MODEL.contains("TELOX_MT-100");
				devicePX5 = Build.MODEL.equalsIgnoreCase("PX5");
				deviceT522A = Build.MODEL.equalsIgnoreCase("T522A");

				display = !(Build.MODEL.equalsIgnoreCase("SOTEN_XL01A") ||
						Build.MODEL.equalsIgnoreCase("TELO_TE385") ||
						Build.MODEL.equalsIgnoreCase("PNC 370") ||
						Build.MODEL.equalsIgnoreCase("TELO_TE390") ||
						Build.MODEL.equalsIgnoreCase("TELO_TE390_G") ||
						PTTService.deviceT620 || PTTService.deviceTE300 ||
						Build.MODEL.equalsIgnoreCase("t196_37m_34g_s_m0") ||
						Build.MODEL.equalsIgnoreCase("HF") ||
						PTTService.deviceT780 || PTTService.deviceTE300K
				);

				if ((currentBrandingEasytalk) || deviceTE300 || deviceTE300K ||
						PTTService.deviceT780 || Build.MODEL.equalsIgnoreCase("TELO_TE390")||
						Build.MODEL.equalsIgnoreCase("TELO_TE390_G")||
						Build.MODEL.equalsIgnoreCase("TELOX_TE320")||
						PTTService.devicePX5 ||
						Build.MODEL.equalsIgnoreCase("TM-7Plus")
				) {
					pttClient.setBoolProperty("ptt.sound.stream_fix", true);
				}
			}
		});
		AndroidAudioRecorder.audioService = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mediaSessionCompat = new MediaSessionCompat(this, TAG);
		PlaybackStateCompat state = new PlaybackStateCompat.Builder()
				.setState(PlaybackStateCompat.STATE_PLAYING, 0, 0)
				.build();
		mediaSessionCompat.setPlaybackState(state);

		mediaSessionCompat.setActive(true);

		audioManager = new AndroidAudioManager(AndroidAudioRecorder.audioService, mediaSessionCompat, this);
		audioManager.start();


		pttClient.setIntProperty("user.lbs.forcedMethod", -1);
		Log.i(TAG, "forcedLocationMethod set false");
		getDefaultValues();
		initializeInactivityTimer(loneWorkerActive);
		pttClient.setSubscription(2);
		getSharedPreferences("elvirix", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
		pttClient.addConnectorListener(mPTTConnectorListener);
		pttClient.addPacketHandler(5, mPTTPacketHandler);

		IntentFilter intentFilter;
		intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.PHONE_STATE");
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(phoneStateReceiver, intentFilter);
		if (telephonyManager == null)
			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		pttButton =pttClient.getIntProperty( "button" ,-2);
		sosButton =pttClient.getIntProperty( "sosbutton" ,-2);
		dButton =pttClient.getIntProperty( "dbutton" ,-2);
		if (pttButton == -2) {
			if (!Build.MODEL.equals("R881b") && !Build.MODEL.equalsIgnoreCase("Smart-Ex03")) {
				pttButton = 27;
			}
			pttClient.setIntProperty( "button" ,pttButton);
		}

		if (Build.MODEL.equals("TELO_TE590") || Build.MODEL.equals("TELO_TE580")) {
			if (getClient().getIntProperty("button", 0) == 0) {
				teloPTT = false;
			} else if (getClient().getIntProperty("button", 0) == 266) {
				teloPTT = true;
			}
		}

		Log.d(TAG, "SOSButton is " + sosButton);
		Log.d(TAG, "currentBranding is " + currentBranding +" name is "+ getClient().getClientType().getName()  + " packageName " + getApplicationInfo().packageName);
		if (sosButton == -2) {
			if ((currentBranding.equals(PTTClientType.BRAND_TEAMCOM) ||
					(currentBranding.equals(PTTClientType.BRAND_TEAMCOM_LAN)) ||
					(currentBranding.equals(PTTClientType.BRAND_TEAMCOM2))) &&
					(Build.MODEL.equals("SM-G388F") || Build.MODEL.equals("SM-J320FN") || Build.MODEL.equals("SM-G390F")))
				sosButton=24;
			pttClient.setIntProperty( "sosbutton" ,sosButton);
		}
		if (dButton == -2) {
			pttClient.setIntProperty( "dbutton" ,dButton);
		}

		pttClient.startClient();
		if (pttClient.getBoolProperty("pref_autologin", false) || pttClient.getBoolProperty("stored_login_state", false)
				) {
			try {
				startConnectCycle();
			} catch (Exception ex) {
				Log.e(TAG, "Failed to start connect cycle, potentially missing file system access permission");
			}
		}

		nKstatus = getClient().getBoolProperty("ptt.app.to.noKeyGuard");

		intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction("com.android.keepalive");
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(screenStateReceiver, intentFilter, RECEIVER_EXPORTED);
		} else if (Build.VERSION.SDK_INT >= 26) {
			ContextCompat.registerReceiver(this, screenStateReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
		} else {
			registerReceiver(screenStateReceiver, intentFilter);
		}

		advancedDeviceWakeUp = Build.MANUFACTURER.toLowerCase().contains("huawei");

		ComponentName nameComp = new ComponentName(this,com.elvirix.awesome.android.IntentReceiver.class);
		keyEventFilter = new IntentFilter(nameComp.flattenToString());

		keyEventFilter.addAction("ACTION_UNSOL_RESPONSE_OEM_HOOK_RAW");
		keyEventFilter.addAction("android.intent.action.SOSCALL.down");
		keyEventFilter.addAction("android.intent.action.SOSCALL.up");
		keyEventFilter.addAction("android.intent.action.MUTE");
		keyEventFilter.addAction("android.intent.action.DISPATCHER.down");
		keyEventFilter.addAction("android.intent.action.DISPATCHER.up");
		keyEventFilter.addAction("android.intent.action.SOS.down");
		keyEventFilter.addAction("android.intent.action.SOS.up");
		keyEventFilter.addAction("com.runbo.poc.key.down");
		keyEventFilter.addAction("com.runbo.poc.key.up");
		keyEventFilter.addAction("com.runbo.ptt.key.down");
		keyEventFilter.addAction("com.runbo.ptt.key.up");
		keyEventFilter.addAction("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT");
		keyEventFilter.addAction("android.intent.action.hallon");
		keyEventFilter.addAction("android.intent.action.intraPTT");
		keyEventFilter.addAction("android.intent.action.PTT_PRESS");
		keyEventFilter.addAction("android.intent.action.PTT_RELEASE");

		keyEventFilter.addAction("com.dfl.a9.camdown");
		keyEventFilter.addAction("com.dfl.a9.camup");
		keyEventFilter.addAction("com.android.extKey.one.down");
		keyEventFilter.addAction("com.android.extKey.two.up");
		keyEventFilter.addAction("com.android.extKey.voice.down");
		keyEventFilter.addAction("com.dfl.gps.off");
		keyEventFilter.addAction("com.dfl.gps.on");
		keyEventFilter.addAction("com.dfl.knob");
		keyEventFilter.addAction("com.android.extKey.two.shortpress");
		keyEventFilter.addAction("com.android.extKey.one.shortpress");
		keyEventFilter.addAction(" com.android.extKey.one.shortpress");
		keyEventFilter.addAction( "com.dfl.voice.shortpress" );
		keyEventFilter.addAction( "android.intent.action.P1.down" );
		keyEventFilter.addAction( "android.intent.action.P2.down" );
		keyEventFilter.addAction( "android.intent.action.P3.down" );
		keyEventFilter.addAction( "android.intent.action.P4.down" );
		keyEventFilter.addAction( "android.intent.action.knob.center" );
		keyEventFilter.addAction( "android.intent.action.FUN.down" );
		keyEventFilter.addAction( "android.intent.action.SPK.down" );
		keyEventFilter.addAction( "android.intent.action.FUN1.longpress" );
		keyEventFilter.addAction("com.easytalk.volumeadjust");
		keyEventFilter.addAction("volume");
		keyEventFilter.addAction("com.easytalk.volumereset");
		keyEventFilter.addAction("com.easytalk.shortdial.SHOWN");
		keyEventFilter.addAction("com.easytalk.shortdial.HIDE");
		keyEventFilter.addAction("com.meigsmart.meigkeyaccessibility.onkeyevent");
		keyEventFilter.addAction("key.intent.action.onkeyevent");
		keyEventFilter.addAction("android.intent.action.button1Key");
		keyEventFilter.addAction("android.intent.action.FUNC.down");
		keyEventFilter.addCategory("android.bluetooth.headset.intent.category.companyid.85");
		keyEventFilter.addCategory("android.bluetooth.headset.intent.category.companyid.85");
		keyEventFilter.addAction("com.ptt.set.login");
		keyEventFilter.addAction("com.ptt.hide.interface");
		keyEventFilter.addAction("android.intent.action.CHANNELDOWN");
		keyEventFilter.addAction("android.intent.action.CHANNELUP");
		keyEventFilter.addAction("android.intent.action.KNOB_MINUS");
		keyEventFilter.addAction("android.intent.action.KNOB_PLUS");
		keyEventFilter.addAction("com.ptt.show.interface");
		keyEventFilter.addAction("com.ptt.group.change");
		keyEventFilter.addAction("com.ptt.session.start");
		keyEventFilter.addAction("com.ptt.session.end");
		keyEventFilter.addAction("com.ptt.send.message");

		keyEventFilter.addAction(android.media.AudioManager.RINGER_MODE_CHANGED_ACTION);

		keyEventFilter.addAction("com.ptt.status.request");
		keyEventFilter.addAction("android.intent.action.PTT.down");
		keyEventFilter.addAction("android.intent.action.PTT.up");

		keyEventFilter.addAction("com.android.action.START_PTT");

		keyEventFilter.addAction("com.ptt.stop.service");

		keyEventFilter.addAction("com.bluebird.android.barcodeservice.KEY_PTT_PRESS");
		keyEventFilter.addAction("com.bluebird.android.barcodeservice.KEY_PTT_RELEASE");
		keyEventFilter.addAction("com.bluebird.android.keyevent");

		keyEventFilter.addAction("com.symbol.button.R2");
		keyEventFilter.addAction("unipro.hotkey.ptt.down");
		keyEventFilter.addAction("unipro.hotkey.ptt.up");

		keyEventFilter.addAction("android.intent.action.SOS.longpress");
		keyEventFilter.addAction("unipro.hotkey.p2.shortpress");
		keyEventFilter.addAction("unipro.hotkey.p3.shortpress");

		keyEventFilter.addAction("com.android.action.KEYCODE_FORWARD_NEW");
		keyEventFilter.addAction("com.android.action.KEYCODE_BACKWARD");
		keyEventFilter.addAction("com.lynknex.intent.action.GROUP_SELECT_NEXT");
		keyEventFilter.addAction("com.lynknex.intent.action.GROUP_SELECT_PREVIOUS");
		keyEventFilter.addAction("android.intent.zrk.encoder.p");
		keyEventFilter.addAction("android.intent.zrk.encoder.n");
		keyEventFilter.addAction("android.intent.action.TTS_SERVICE");

		keyEventFilter.addAction("android.intent.action.FUN.up");
		keyEventFilter.addAction("com.android.extKey.voice.up");
		keyEventFilter.addAction("android.intent.action.P3.up");
		keyEventFilter.addAction( "android.intent.action.FUNC.up" );

		keyEventFilter.addAction("com.symbol.button.L1");
		keyEventFilter.addAction("com.symbol.button.L2");
		keyEventFilter.addAction("com.symbol.button.R1");

		keyEventFilter.addAction("com.ecom.intent.action.SOS_BUTTON_UP");
		keyEventFilter.addAction("com.ecom.intent.action.MULTI_BUTTON_DOWN");
		keyEventFilter.addAction("com.ecom.intent.action.MULTI_BUTTON_UP");

		keyEventFilter.addAction("android.intent.action.SUBPTT.down");
		keyEventFilter.addAction("android.intent.action.SUBPTT.up");

		keyEventFilter.addAction("android.media.VOLUME_CHANGED_ACTION");

		keyEventFilter.addAction("android.intent.action.FUNCTION_KEY_DOWN_PRESSED");
		keyEventFilter.addAction("android.intent.action.FUNCTION_KEY_RELEASED");
		keyEventFilter.addAction("android.intent.action.FUNCTION_KEY1_DOWN_PRESSED");
		keyEventFilter.addAction("android.intent.action.FUNCTION_KEY1_RELEASED");

		keyEventFilter.addAction("com.slacorp.eptt.android.PTT_PRESS");
		keyEventFilter.addAction("com.slacorp.eptt.android.PTT_RELEASE");
		keyEventFilter.addAction("com.slacorp.eptt.android.START_EMERGENCY_CALL");
		keyEventFilter.addAction("com.slacorp.eptt.android.CANCEL_EMERGENCY_CALL");

		keyEventFilter.addAction("android.intent.action.CK2.down");
		keyEventFilter.addAction("android.intent.action.CK1.down");
		if (deviceT780) {
			keyEventFilter.addAction("android.intent.action.FN.down");
			keyEventFilter.addAction("android.intent.action.FN.up");
			keyEventFilter.addAction("com.rich.action_INSTALLER_APK_RESULT_INTERFACE_SET");
			keyEventFilter.addAction("android.intent.action.CHANNELUP.up");
			keyEventFilter.addAction("android.intent.action.CHANNELDOWN.up");
		}

		keyEventFilter.addAction("lolaage.audio.down");
		keyEventFilter.addAction("lolaage.audio.up");
		keyEventFilter.addAction("lolaage.sos.down");
		keyEventFilter.addAction("lolaage.sos.up");

		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(pttServiceReceiver, keyEventFilter, RECEIVER_EXPORTED);
		} else if (Build.VERSION.SDK_INT >= 26) {
			ContextCompat.registerReceiver(this, pttServiceReceiver, keyEventFilter, ContextCompat.RECEIVER_EXPORTED);
		} else {
			registerReceiver(pttServiceReceiver, keyEventFilter);
		}
		SmsManager.getDefault();
		Log.i(TAG, "Build model: "+ Build.MODEL);
		if (Build.MODEL.equals("GT-S7710"))
			xCover2 = true;
		else if (Build.MODEL.equals("SM-G389F") && Build.VERSION.SDK_INT == 23) {
			getClient().setBoolProperty("ptt.bluetooth.usesilence", true);
		} else if (Build.MODEL.equals("Titan 600")) {
			PTTService.titan600 = true;
		} else if (Build.MODEL.equals("RG730")) {
			PTTService.rg730 = true;
		} else if (deviceTE300 || deviceTE300K || Build.MODEL.equalsIgnoreCase("t196_37m_34g_s_m0")) {
			ToneGenerator.getStartOutgoingTone();
			Log.i(TAG, "Recognized TE300 or T526 start tone length is now " + ToneGenerator.ARGS_OKAY_LONG[0]);
			ToneGenerator.setStartOutgoingTone(1);
			ToneGenerator.getStartOutgoingTone();
		} else if (deviceMT100) {
			if (getClient().getIntProperty("ptt.sound.volume.sfx.local", -1) == -1) {
				getClient().setIntProperty("ptt.sound.volume.sfx.local", 0);
				ToneGenerator.setVolume(0);
			}
		}


		useSilence = getClient().getBoolProperty("ptt.bluetooth.usesilence", false);
		allowGroupCreation = getClient().getBoolProperty("ptt.group.creation", false);
		followCurrentSpeaker = getClient().getBoolProperty("user.ptt.gui.geoMapPanel.followSpeaker", false);
		centerPosition =getClient().getBoolProperty("user.ptt.gui.geoMapPanel.center", true);
		if (Build.MODEL.equals("SM-G901F")) {
			getClient().setBoolProperty("ptt.sound.extendrec", true);
			getClient().setBoolProperty("ptt.keepalive", true);
		}
		extendRecordingTime = getClient().getBoolProperty("ptt.sound.extendrec", false);

		keepAlive = getClient().getBoolProperty("ptt.keepalive", false);
		if (keepAlive) {
			DisplayManager dm = (DisplayManager) getApplicationContext().getSystemService(Context.DISPLAY_SERVICE);
			for (Display display : dm.getDisplays()) {
				if (display.getState() == Display.STATE_OFF) {
					startKeepAlive(keepAlive);
					if (advancedDeviceWakeUp) {
						produceSilence(true, 1000*60*2);
					}
				}
			}
		}
		if (partialWakeLock == null) createWakeLocks();
		if (!partialWakeLock.isHeld()) {
			partialWakeLock.acquire();
		}

		textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				Log.d(TAG, "received intent textToSpeech status " + status);

				if (status == TextToSpeech.SUCCESS) {
						successfullyInitialized = true;
				} else {
					successfullyInitialized = false;
					Log.d(TAG, "TTS not ready, status "+ status);
				}
			}
		});

		ChannelID = getResources().getString(R.string.app_name) + "_channel_01";
		name = getResources().getString(R.string.app_name);

		if (!display ||  deviceTE320 ||  devicePNC360S) {
			currentBrandingOverview = false;
		}

	}
}
