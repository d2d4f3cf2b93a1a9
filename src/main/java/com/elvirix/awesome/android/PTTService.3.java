package com.elvirix.awesome.android;
import android.Manifest;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.speech.tts.TextToSpeech;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.audio.AndroidAudioManager;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.OverviewActivity;
import com.elvirix.awesome.android.gui.T620Activity;
import com.elvirix.awesome.android.gui.UserlistActivity;
import com.elvirix.awesome.android.gui.contacts.ContactListActivity;
import com.elvirix.awesome.android.storage.ApkDownloadTask;
import com.elvirix.awesome.android.storage.AvatarCache;
import de.zaldevex.telco.voip.api.PTTClientSocket;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTPacketHandler;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.calls.CallControllerListener;
import de.zaldevex.telco.voip.api.calls.IncomingCallData;
import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.api.groups.GroupListListener;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.MyRequest;
import de.zaldevex.telco.voip.api.messaging.Chat;
import de.zaldevex.telco.voip.api.messaging.GenericMessage;
import de.zaldevex.telco.voip.api.messaging.GenericMessageListener;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTPlatform;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.ObjectIdDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.ObservedObjectDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.SoftwareUpdateDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTConfigureParameter;
import de.zaldevex.telco.voip.protocol.packets.PTTPositionUpdate;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionNotification;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ScheduledExecutorService;

public class PTTService extends Service {
    private final String TAG = getClass().getSimpleName();
    private final boolean D = false;
    private final boolean DEBUG_CALL = false;
    private final boolean LocationD = false;
    private final boolean ConnectionD = true;
    public static volatile int pttButton = -2;
    public static TextToSpeech textToSpeech;
    public static boolean deviceT620;
    public static boolean deviceT780;
    public static boolean deviceTE300;
    public static boolean deviceTE300K;
    public static boolean deviceTE590;
    private static int networkType = -1;
    public static int[] lastCallGroups;
    private volatile boolean wasRecentlyConnected = true;
    public static KeyguardManager.KeyguardLock mLock;
    public static KeyguardManager mKeyGuardManager;
    public static boolean mL;
    public static boolean flagsset;
    public static boolean screenOff;
    int[] networkStates = new int[25];
    int[] lastStates = new int[25];
    public int tm7level = 1;
    public static boolean nKstatus;

    public static boolean updatemessage, currentBrandingGoogle, currentBrandingEasytalk, announceGroupChange;
    public static String packageName;

    private static AndroidAudioManager audioManager;
    private AndroidPTTClient pttClient = null;
    private SessionController currentSession = null;
    private static PTTService INSTANCE;
    private volatile TelephonyManager telephonyManager = null;
    private volatile LocationManager locationManager = null;
    private volatile NotificationManagerCompat mNotificationManager = null;

    public ScheduledExecutorService executorService;
    private volatile GroupDescriptor currentGroup;
    private volatile int invitationGroupId;
    private GenericMessage lastMessage;
    BroadcastReceiver smsReceiver;

    private boolean positioningActiveForStatus = false;
    private int registeredLocationMethod = 0;
    private int savedForcedMethod = -1;
    private final List<PTTPositionUpdate> cachedUpdates = new ArrayList<PTTPositionUpdate>();

    private volatile PositionDescriptor lastPosition = null;
    private volatile PositionDescriptor cachedPosition = null;
    private volatile Handler locationUpdateTimer = null;

    private final Vector<ObservedObjectDescriptor> lastObservedObjects = new Vector<ObservedObjectDescriptor>();

    private Hashtable<Long,Chat> openChats = new Hashtable<Long,Chat>();

    private int userIdToFollow = 0;
    private long currentChat = 0;

    private volatile long lastMessageArriveTime = 0;

    private volatile long lastPositionUpdateTime = 0;
    private volatile ObservedObjectDescriptor lastReportedServingCell = null;

    public AvatarCache avatarCache = null;

    public volatile ClientDescriptor lastSpeaker = null;
    public volatile ClientDescriptor currentSpeaker = null;
    public volatile int groupIdToAnswer = -1;
    public volatile long endTimeOfLastCall = 0;

    private final IBinder serviceBinder = new LocalBinder();

    private Handler serviceHandler = new Handler();

    public Boolean logoutFlag = false;
    private boolean show2FactorTan = false;

    private volatile int myLastConnectionState = -1;

    public volatile Hashtable storedRequests = new Hashtable();
    public boolean restart = false;
    public boolean phoneconnected = false;
    public static boolean loneWorkerActive = false;

    private boolean gpsReminderAlreadyShown = false;
    private volatile boolean sosSessionActive = false;

    private volatile String downloadUrl;
    private volatile String downloadVersion;

    public static boolean clientstart = true;
    public static boolean centerPosition = true;

    BroadcastReceiver pttServiceReceiver = new IntentReceiver();
    public static boolean teloPTT = true;
    public volatile int activeChannelT199 = 1;

    private Timer timerRecorderInGeneration = null;

    public int pttAPN = -1;
    public int formerAPN = -1;
    protected boolean start = false;

    final int[] silence = new int[]{2000, 0};
    final byte[] silenceTone = ToneGenerator.generateTone(silence);

    String ChannelID = "TalkIP_channel_01";
    CharSequence name = "TalkIP";
    String desc = "Notification Channel of PTT Service";
    int imp = 2;
    private NotificationChannel mSessionChannel = null;
    private NotificationChannel mChatChannel = null;
    Hashtable<Integer, Integer> chatIds = new Hashtable<Integer, Integer>();
    Hashtable<Integer, Integer> sessionIds = new Hashtable<Integer, Integer>();
    private Timer warningTimer = null;
    private MyGroup talkingGroup = null;
    private int speechRequestNo = 0;
    private boolean inactivityTimerActive = false;
    private int inactivityMode = -1;
    private int inactivityNotificationTimeSeconds = -1;
    private int inactivityNotificationRepetitionTimeSeconds = -1;
    private int inactivitySOSTimeSeconds = -1;
    private boolean successfullyInitialized = false;
    private long timeNotificationSound = 0;
    private boolean followCurrentSpeaker = false;
    private boolean gpsEnabled = false;
    private double mAccelCurrent = 0.0;
    private double mAccelLast = 0.0;
    private double mAccel = 0.0;
    private Intent loneWorkerIntent = null;
    private long lastHealthUpdate = 0;

    /**
     * Value of the preference ptt.bluetooth.usesilence
     */
    public static boolean useSilence = false;

    /**
     * Whether to show Group creation Button
     */
    public static boolean allowGroupCreation = false;

    /**
     * Whether mode management extends the recording time (ptt.sound.extendrec)
     */
    public static boolean extendRecordingTime = false;

    /**
     * Whether a keep-alive signal is started when the screen turns off (ptt.keepalive)
     */
    public static boolean keepAlive = false;
    public static int internalSpeakerState = -2;

    /**
     * Whether silence is produced when the screen turns off
     */
    public static boolean advancedDeviceWakeUp = false;

    /**
     * Flag to indicate the battery level at last check
     */
    public static int batteryLevel = 100;

    /**
     * Flag to indicate the cellular signal level at last check
     */
    public static int signalLevel = -1;

    /**
     * Whether an SOS session is started once the client is connected
     */
    public static boolean startInactivitySOS = false;

    /**
     * Whether the PTT button toggles.
     * Set when pref_duplex_toggle is true and the active group is awesome
     */
    public static boolean togglePTTButton = false;

    private int activeSessionType;

    /**
     * List of clients connected to this service.
     * Keeps track of all current registered clients.
     */
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    private PhoneStateListener dataStateListener = new PhoneStateListener() {
        @Override
        public void onDataConnectionStateChanged (int state, int networkType) {
            if(lastStates.length <= networkType) {
                int[] olsStates = lastStates;
                int[] olsNetworkStates = networkStates;
                lastStates = new int[networkType + 1];
                networkStates = new int[networkType + 1];
                for (int i = 0; i < olsStates.length; i ++){
                    lastStates[i] = olsStates[i];
                    networkStates[i] = olsNetworkStates[i];
                }
            }
            Log.d(TAG, "networkChange dataStateListener onDataConnectionStateChanged networkType: "+networkType+", last connection state: "+lastStates[networkType]+", new state: "+state);
            networkStates[networkType] = state;
            lastStates[networkType] = networkStates[networkType];
            if (myLastConnectionState != state) {
                if (networkType == 0) {
                    return;
                }
                myLastConnectionState = state;

                if (pttClient != null && pttClient.isConnected()) {
                    try {
                        scheduleConnectionCheck();

                    } catch (Exception e){
                        Log.e(TAG, "Failed to check connection");
                    }
                }
            }

            getSignalLevel("networkChange on DataConnectionStateChanged");
        }
    };

    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onDataConnectionStateChanged(int state,int networkType) {
            try{
                networkStates[networkType] = state;
                lastStates[networkType] = networkStates[networkType];
                if (myLastConnectionState == state)
                    return;
                myLastConnectionState = state;

                if (pttClient != null) {
                    if (networkType == 0) {
                        return;
                    }
                    if (pttClient.isConnected()) {
                        try {
                            scheduleConnectionCheck();

                        } catch (Exception e) {
                            Log.e(TAG, "Failed to check connection");
                        }
                    }
                }
            } catch (IndexOutOfBoundsException e){
                Log.d(TAG, "catched strange exception from  device, possibly a software defect of Samsung Galaxy S21 "+e);
            }


        }

        @Override
        public void onSignalStrengthChanged(int asu) {
            Log.d(TAG, "networkChange onSignalStrengthChanged "+asu);
            getSignalLevel("networkChange onSignalStrengthChanged");
            if (getClient().getPlatform().equals(PTTPlatform.PLATTFORM_BLACKBERRY_10_PORT))
                return;

            ObjectIdDescriptor newId = new ObjectIdDescriptor(1);
            CellLocation cellLocation = null;
            if (Build.VERSION.SDK_INT >= 23
                    && PTTService.this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                try {
                    if (ElvirixTabActivity.getInstance() != null)
                        ElvirixTabActivity.getInstance().requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 74565);
                    Log.e(TAG, "ACCESS_FINE_LOCATION permission not yet granted!");
                } catch (Exception e) {
                    Log.e(TAG, "requestPermission failed " + e);
                }
            } else if (telephonyManager != null) {
                try {
                    cellLocation = telephonyManager.getCellLocation();
                } catch (NullPointerException e) {
                    Log.d(TAG, "catch weird exception of M2103K19PG Android 11, were we get a null pointer exception after testing for null");
                }
            }

            if (cellLocation == null)
                return;

            if (cellLocation instanceof GsmCellLocation) {
                GsmCellLocation loc = (GsmCellLocation) cellLocation;

                newId.setCellId(loc.getCid());
                newId.setCellLac(loc.getLac());
            } else if (cellLocation instanceof CdmaCellLocation) {
                CdmaCellLocation loc = (CdmaCellLocation) cellLocation;
                newId.setCellId(loc.getBaseStationId());
                newId.setCellLac(loc.getSystemId());
            }

            if (telephonyManager != null) {
                String networkOperator = telephonyManager.getNetworkOperator();
                int mcc, mnc;
                if (networkOperator != null && networkOperator.length() >= 5) {
                    // MCC and MNC from the network operator
                    mcc = Integer.parseInt(networkOperator.substring(0, 3));
                    mnc = Integer.parseInt(networkOperator.substring(3));
                } else {
                    // fall back to the configuration's MCC and MNC
                    mcc = getResources().getConfiguration().mcc;
                    mnc = getResources().getConfiguration().mnc;
                }

                newId.setCellMcc(mcc);
                newId.setCellMnc(mnc);
                ObservedObjectDescriptor newCellInfo = new ObservedObjectDescriptor(newId);

                newCellInfo.cellTimingAdvanced = -1;
                if (asu == 99) {
                    newCellInfo.cellSignalStrenght = 127;
                } else {
                    // convert the asu value (0..31) to percent
                    int percent = Math.round((asu * 100)/31);
                    newCellInfo.cellSignalStrenght = percent;
                }
            }

            super.onSignalStrengthChanged(asu);
        }

        @Override
        public void onSignalStrengthsChanged (SignalStrength signalStrength) {
            Log.d(TAG, "networkChange onSignalStrengthsChanged "+signalStrength.toString());
            getSignalLevel("networkChange onSignalStrengthsChanged");

            super.onSignalStrengthsChanged(signalStrength);
        }

    };

    private LocationListener locationListener = new LocationListener() {
        @SuppressWarnings("deprecation")
        public void onStatusChanged(String provider, int status, Bundle extras) {
            provider.equals(LocationManager.GPS_PROVIDER);
        }

        public void onProviderEnabled(String provider) {
            if (registeredLocationMethod != getDesiredLocationMethod()){
                registerLocationUpdates();
            }
        }

        public void onProviderDisabled(String provider) {
            if (registeredLocationMethod != getDesiredLocationMethod()){
                registerLocationUpdates();
            }
        }

        public void onLocationChanged(Location location) {
            int wantedLocationMethod = getDesiredLocationMethod();
            if (wantedLocationMethod != registeredLocationMethod){
                registerLocationUpdates();
            }

            if (wantedLocationMethod < 1){
                return;
            }

            boolean isGpsEnabled = false;
            try{
                isGpsEnabled =locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
            catch(IllegalArgumentException exception){
                //do nothing, isGpsEnabled is initialized as false
            }

            // 1: GPS, 3: network
            int method = location.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER) && isGpsEnabled ? 1 : 3;

            synchronized (cachedUpdates) {
                boolean buildNew = false;
                if (cachedPosition == null){
                    buildNew = true;
                }
                else{
                    if (location.getTime() - cachedPosition.getTimestamp() > 10 * 60 * 1000L){
                        buildNew = true;
                    }
                    else{
                        // a lower method value is the better one
                        if (location.hasAccuracy()) {
                            if ( location.getAccuracy() <= cachedPosition.getAccuracy() ) {
                                buildNew = method <= cachedPosition.getMethod();
                            } else {
                                buildNew = method < cachedPosition.getMethod();
                            }
                        }
                        else{
                            buildNew = method <= cachedPosition.getMethod();
                        }
                    }
                }
                if (!buildNew) return;

                if (method == 3){
                    if (lastObservedObjects == null){
                        // object based position
                        method = 6;
                    }
                    cachedPosition = new PositionDescriptor(method, location.getLongitude(), location.getLatitude());
                    if (location.hasAccuracy()) {
                        cachedPosition.setAccuracy(Math.round(location.getAccuracy()));
                        cachedPosition.setFlag(1);
                    }
                    cachedPosition.setTimestamp(location.getTime());
                }
                else{
                    cachedPosition = new PositionDescriptor(method, location.getLongitude(), location.getLatitude());
                    if (location.hasAccuracy()) {
                        cachedPosition.setAccuracy(Math.round(location.getAccuracy()));
                        cachedPosition.setFlag(1);
                    }
                    cachedPosition.setTimestamp(location.getTime());
                }
            }
        }
    };

    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener(){
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equalsIgnoreCase("user.lbs.method")){
                Log.d(TAG, "onSharedPreferenceChanged equals " + key);
                registerLocationUpdates();
            }
            if (key.equalsIgnoreCase("ptt.sound.buffer")){
                pttClient.setAudioBuffer(getClient().getIntProperty("ptt.sound.buffer", 200));
            }
            if (key.equalsIgnoreCase("ptt.bluetooth.use.headset")){
                audioManager.setHeadsetUsage();
            }
            if (key.equalsIgnoreCase("ptt.sound.btmic")){
                audioManager.setHeadsetUsage();
            }
            if (key.equalsIgnoreCase("ptt.bluetooth.option1") || key.equalsIgnoreCase("ptt.bluetooth.option2") || key.equalsIgnoreCase("ptt.bluetooth.option3")){
                audioManager.setBluetoothOptions();
            }
            if (key.equalsIgnoreCase("ptt.sound.outgoingcall.start") || key.equalsIgnoreCase("ptt.sound.outgoingcall.stop")) {
                // reload the outgoing call recordings
                audioManager.setBluetoothOptions();
            }
            // apply the audio stream change immediately
            if (key.equalsIgnoreCase("ptt.sound.stream_fix")){
                audioManager.setAudioStream(-3);
            }
            if (key.equalsIgnoreCase("ptt.sound.internalspeaker")){
                audioManager.setInternalSpeaker(-1);
            }
            if (key.equalsIgnoreCase("ptt.app.to.noKeyGuard")){
                if (getClient().getBoolProperty("ptt.app.to.noKeyGuard", false)) {
                    if (nKstatus != getClient().getBoolProperty("ptt.app.to.noKeyGuard")) {
                        if (!mL) {
                            mKeyGuardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                            mLock = mKeyGuardManager.newKeyguardLock("ElvirixTabActivity");
                            mL = true;
                        }
                        mLock.disableKeyguard();
                        flagsset = false;
                        nKstatus = getClient().getBoolProperty("ptt.app.to.noKeyGuard");
                    }
                } else if(!getClient().getBoolProperty("ptt.app.to.noKeyGuard", false)) {
                    if (nKstatus != getClient().getBoolProperty("ptt.app.to.noKeyGuard")) {
                        if (!mL) {
                            mKeyGuardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                            mLock = mKeyGuardManager.newKeyguardLock("ElvirixTabActivity");
                            mL = true;
                        }
                        mLock.reenableKeyguard();
                        nKstatus = getClient().getBoolProperty("ptt.app.to.noKeyGuard");
                    }
                }
            }
            if (key.equalsIgnoreCase("button")) {
                if (Build.MODEL.equals("TELO_TE590") || Build.MODEL.equals("TELO_TE580")) {
                    if(getClient().getIntProperty("button", 0) == 0) {
                        teloPTT = false;
                    } else if(getClient().getIntProperty("button", 0) == 266) {
                        teloPTT = true;
                    }
                } else {
                    pttButton = getClient().getIntProperty("button", -2);
                }
            }
            if (key.equalsIgnoreCase("ptt.group.creation")){
                allowGroupCreation = getClient().getBoolProperty("ptt.group.creation", false);
            }
            if (key.equalsIgnoreCase("ptt.sound.modecom") || key.equalsIgnoreCase("ptt.sound.modecall")){
                getClient().setBoolProperty("ptt.sound.modemanagement", true);
                audioManager.setUseAudioMode();
            }
            if (key.equalsIgnoreCase("ptt.sound.extendrec")){
                extendRecordingTime = getClient().getBoolProperty("ptt.sound.extendrec", false);
            }
            if (key.equalsIgnoreCase("ptt.keepalive")){
                keepAlive = getClient().getBoolProperty("ptt.keepalive", false);
            }
            if (key.equalsIgnoreCase("ptt.bluetooth.usesilence")){
                useSilence = getClient().getBoolProperty("ptt.bluetooth.usesilence", false);
            }
            if (key.equalsIgnoreCase("user.ptt.gui.geoMapPanel.center")){
                centerPosition = getClient().getBoolProperty("user.ptt.gui.geoMapPanel.center");
            }
            if (key.equalsIgnoreCase("user.ptt.gui.geoMapPanel.followSpeaker")){
                followCurrentSpeaker = getClient().getBoolProperty("user.ptt.gui.geoMapPanel.followSpeaker", false);
                if (!followCurrentSpeaker){
                    //deselect currently selected user
                    setUserIdToFollow(0);
                }
            }
            if(key.equalsIgnoreCase("pref_duplex_toggle")) {
                togglePTTButton = getCurrentGroup() != null && getCurrentGroup().isAwesome == 1 && getClient().getBoolProperty("pref_duplex_toggle", false);
            }

            if(key.equalsIgnoreCase("pref_show_offline_user")) {
                if(getCurrentGroup() != null) {
                    getClient().showOfflineUsersForGroup(getClient().getBoolProperty("pref_show_offline_user", false), getCurrentGroup().getGroupId() );
                }
            }

        }
    };

    public PTTService() {
        callControllerListener = new CallControllerListener() {
            @Override
            public void onSessionAccepted(SessionController session) {
                Log.d(TAG, "onSessionAccepted "+session);
                activeSessionType = session.getType();
                if (deviceTE300 || deviceTE300K || deviceT780) {
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "Dispatcher")
                            .setContentText(getResources().getText(R.string.dispatcher_session))
                            .setContentTitle(getResources().getText(R.string.dispatcher_session))
                            .setAutoCancel(false)
                            .setOngoing(true)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.menu_dispatcher))
                            .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE).setSmallIcon(R.drawable.icon_statusbar);
                    mBuilder.setLights(0xFF00FF00, 500, 0);
                    notifyUser(mNotificationManager, -4712, mBuilder.build());
                }
            }

            @Override
            public void onPlaybackStarted(final IncomingCallData call) {
                Log.i(TAG, "brand is onPlaybackStarted "+endTimeOfLastCall);
                endTimeOfLastCall = endTimeOfLastCall < System.currentTimeMillis() ? System.currentTimeMillis() : endTimeOfLastCall;

                if (call.isLive()){
                    bringToForeground();
                    if (followCurrentSpeaker && call.getOriginator() != null){
                        setUserIdToFollow(call.getOriginator().userId);
                    }
                }
                serviceHandler.post(new Runnable() {

                    public void run() {
                        try{
                            vibrate(0);
                            ClientDescriptor originator = call.getOriginator();
                            UserlistActivity userlistActivity = UserlistActivity.getInstance();
                            ContactListActivity contactListActivity = ContactListActivity.getInstance();
                            PTTService.this.setLastCall(call);
                            int groupId = call.getGroupId();
                            lastCallGroups = getGroupListController().getLastUsageGroups(3);
                            String groupName = null;
                            if (groupId > -1){
                                talkingGroup = getGroupListController().getMyGroup(groupId);
                            }
                            else{
                                talkingGroup = null;
                            }
                            // shows the talking group in the overview
                            if(ElvirixTabActivity.getInstance()!= null) {
                                ElvirixTabActivity.getInstance().updateGroupsInOverview(talkingGroup);
                            }
                            if (pttClient.getBoolProperty("hidden_interface", false) || currentBrandingEasytalk) {
                                Intent intent = new Intent("com.ptt.current.speaker");
                                intent.putExtra("Alias", originator.alias);
                                if (call.getGroupId() > -1){
                                    MyGroup myGroup = getGroupListController().getMyGroup(call.getGroupId());
                                    if (myGroup != null && myGroup.group != null ) {
                                        groupName = myGroup.group.getGroupName();
                                        intent.putExtra("Group", groupName);
                                    }
                                }
                                Log.d(TAG, "current group of speaker "+originator.alias+" is "+ groupName);
                                sendIntent(intent, false);
                            }
                            if (getClientListController().getClient(originator.userId) != null) {
                                PTTService.this.currentSpeaker = originator;
                                PTTService.this.lastSpeaker = originator;
                                if (ElvirixTabActivity.getInstance() != null){
                                    ElvirixTabActivity.getInstance().setLastSpeaker(lastSpeaker.alias, Color.YELLOW);
                                }
                                if (userlistActivity != null){
                                    userlistActivity.setLastSpeaker(originator);
                                    userlistActivity.rebuildUserList();
                                }
                                if (contactListActivity != null ) {
                                    contactListActivity.setLastSpeaker(originator);
                                    contactListActivity.rebuildUserList();
                                }
                                if ((deviceT620 || Build.MODEL.equalsIgnoreCase("HF") || deviceTE300K) && T620Activity.getInstance() != null) {
                                    if (deviceTE300K)
                                        T620Activity.getInstance().setGroupTitle(lastSpeaker.alias, true);
                                    else
                                        T620Activity.getInstance().setLastSpeaker(lastSpeaker.alias);
                                } else {
                                    if (OverviewActivity.getInstance() != null) {
                                        OverviewActivity.getInstance().setLastSpeaker();
                                    }
                                }
                            } else if (currentSession == null || getClientListController().getClient(call.getOriginator().userId) == null){
                                if (originator.alias != null){
                                    Context c = PTTService.getInstance();
                                    Toast.makeText(c, c.getResources().getText(R.string.incoming_call_message) + originator.alias, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (Exception e){}
                    }
                });

                if (getClient().getBoolProperty("screen.active", false) || Build.MODEL.equals("LORDATIA-TM7") || Build.MODEL.equals("TM7") || Build.MODEL.equals("TM-7PLUS")) {
                    cancelScreenOnTimer();
                    try {
                        // Send message to keep the screen on while Incoming Call is received
                        for (int i = mClients.size() - 1; i >= 0; i--) {
                            try {
                                Log.e(TAG, "Send message keep screen on to Client " + mClients.get(i));
                                mClients.get(i).send(Message.obtain(null, 3, 0));
                            } catch (Exception e) {
                                // Client is dead, remove from our client list
                                Log.e(TAG, "Client " + mClients.get(i) + " is dead");
                                mClients.remove(i);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "could not add flag KeepScreenOn " + e);
                    }
                }
            }

            @Override
            public void onPlaybackCompleted(IncomingCallData call) {
                endTimeOfLastCall = endTimeOfLastCall < System.currentTimeMillis() ? System.currentTimeMillis() : endTimeOfLastCall;
                Log.d(TAG, "brand is onPlaybackCompleted "+endTimeOfLastCall);
                if (pttClient.getBoolProperty("hidden_interface", false) || currentBrandingEasytalk) {
                    Intent intent = new Intent("com.ptt.current.speaker");
                    intent.putExtra("Alias", "");
                    intent.putExtra("Group", "");
                    sendIntent(intent, false);
                }
                currentSpeaker = null;

                if (deviceTE300K) {
                    if (T620Activity.getInstance() != null ) {
                        T620Activity.getInstance().setGroupTitle("", true);
                    }
                }
                if (ElvirixTabActivity.getInstance()!= null) {
                    ElvirixTabActivity.getInstance().setPlaybackIcon(R.drawable.playback_unselected);
                    if(lastSpeaker != null) {
                        ElvirixTabActivity.getInstance().setLastSpeaker(lastSpeaker.alias, Color.LTGRAY);
                    }
                    ElvirixTabActivity.getInstance().updateGroupsInOverview(null);
                }

                if (getClient().getBoolProperty("screen.active", false)) {
                    scheduleScreenOnTimer();
                }
            }

            @Override
            public void onSessionRequest(SessionController session) {
                if (session.isEmptySession() && !session.isSosSession()) {
                    session.leaveSession();
                    getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), false);
                    return;
                }

                if (getCurrentSession() != null && session != getCurrentSession()) {
                    if (!session.isSosSession()) {
                        try {
                            // 11: busy
                            session.rejectSession(11);
                        } catch (IllegalStateException e) {
                            Log.e(TAG, "IllegalStateException while trying to reject session "+e);
                        }
                    } else { //closing dispatcher session if sos session arrives
                        if (getCurrentSession().isSosSession()) {
                            Log.w("SessionRequest", "New SOS session request arrived during active SOS session");
                            // be sure its me doing SOS, no need to handle SOS from others
                            ClientDescriptor myClient = getClient().getClientDescriptor();
                            ClientDescriptor newOriginator = session.getOriginator().getDescriptor();
                            if (newOriginator.userId == myClient.userId) {
                                getCurrentSession().leaveSession();
                                setCurrentSession(session);
                                registerSessionListener(session);
                            }
                        } else { //closing previous SessionController
                            getCurrentSession().leaveSession();
                            setCurrentSession(session);
                            registerSessionListener(session);
                        }

                    }
                } else {//if there is no currentSession
                    if (getCurrentSession() == null) {//catch wrong login state
                        setCurrentSession(session);
                        registerSessionListener(session);
                    }
                    ClientDescriptor client = getClient().getClientDescriptor();
                    ClientDescriptor originator = session.getOriginator().getDescriptor();
                    if (session.isSosSession() && originator.userId == client.userId) {
                        sosSessionActive = true;
                        if (Build.MODEL.equals("SOTEN_XL01A") || Build.MODEL.equals("TELO_TE385")) {
                            activateLEDonT199(true, false); //turns the LED on
                        }
                    } else {
                        bringToForeground();
                        vibrate(2);
                    }
                }
            }
        };

        mGenericMessageListener = new GenericMessageListener() {

            private Timer msgTimer = null;

            @Override
            public void onMessageDeleted(GenericMessage message, boolean sent) {
                updateRelatedChat(message, true);
            }

            @Override
            public void onMessageArrived(GenericMessage message) {
                Log.d(TAG, "chat message arrived");
                if (message == null) return; // just to be on the safe side.
                try{
                    String[] parts = message.getTextBody().getText().split("nav: ");
                    if(parts.length > 1) {
                        Uri gmsIntentUri = Uri.parse("google.navigation:q=" + parts[1].replaceAll("\\s","")); // exclude whitespaces from the link
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmsIntentUri);
                        mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        startActivity(mapIntent);
                        return;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Google navigation failed "+e);
                }
                lastMessage = message;
                bringToForeground();
                vibrate(1);
            }

            @Override
            public void onControllerLoadOrReset() {
            }

            @Override
            public void onMessageCreatedOrChanged(GenericMessage message, boolean sent) {
                Log.d(TAG, "chat message created or changed");
                if (sent && inactivityMode == 1){
                    scheduleInactivityTimer(true, loneWorkerActive);
                }
                if (message != null) {
                    updateRelatedChat(message, false);
                    if (msgTimer != null) {
                        msgTimer.cancel(); // dismiss the old one
                        msgTimer.purge();
                    }
                    lastMessage = message;
                    msgTimer = new Timer("MsgTimer");
                    msgTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (ElvirixTabActivity.getInstance()!= null) {
                                ElvirixTabActivity.getInstance().updateChatTab();
                            }
                        }
                    }, 500);
                }
            }

            private Chat updateRelatedChat(GenericMessage message, boolean fromCacheOnly) {

                long chatId = 0;


                if (message.getType().equals(PTTMessageConstants.GROUP_CHAT_TYPE)){
                    // this is a group message
                    try{
                        String groupName = message.getAttributes().getRecipients().substring(1); // skip the leading character
                        MyGroup richGroup = PTTService.this.getClient().getGroupListController().getMyGroup(groupName);
                        GroupDescriptor group = richGroup.group;
                        chatId = group.getGroupId();
                    }
                    catch (NullPointerException e){
                        Log.e(TAG, "could not initialize chat "+e);
                    }
                }
                else {
                    // this is a direct message
                    if (message.getSenderId() != PTTService.this.getClient().getUserId()){
                        if (message.getType().equals(PTTMessageConstants.DIRECT_CHAT_TYPE)){
                            chatId = - message.getSenderId();
                        }
                    }
                    else{
                        if (message.getType().equals(PTTMessageConstants.DIRECT_CHAT_TYPE)){
                            if (message.getRecipient() != null){
                                chatId = - message.getRecipient().getUserId();
                            }
                        }
                    }
                }
                updateMessageNotification(message);
                Chat chat = openChats.get(chatId);
                if (chat == null && !fromCacheOnly){
                    try {
                        chat = new Chat(PTTService.this.getClient(), message);
                        openChats.put(chatId, chat);
                    } catch (IllegalArgumentException e) {
                        Log.w(TAG, "Cannot create a chat for this message: "
                                + message.toString() + "; Reason: " + e.getMessage());
                    }
                }
                if(chat != null) {
                    chat.onMessageCreatedOrChanged(message);
                }
                return chat;
            }
        };

        //listen for register, logout and reconnect
        mPTTConnectorListener = new PTTConnectorListener() {

            private Thread disconnectTimer = null;

            private boolean disconnectTimerPurge() {
                if (disconnectTimer != null && disconnectTimer.isAlive()) {
                    disconnectTimer.interrupt();
                    disconnectTimer = null;
                    return true;
                } else {
                    disconnectTimer = null;
                    return false;
                }
            }

            private void disconnectTimerActivate(final long timeout) {
                if (disconnectTimer == null || !disconnectTimer.isAlive()) {
                    disconnectTimer = new Thread() {
                        public void run() {
                            try {
                                Thread.sleep(timeout);
                                disconnectInformation();
                            } catch (InterruptedException e) {}
                        }
                    };
                    disconnectTimer.start();
                }
            }

            private void disconnectInformation() {
                updateStatusNotification(getResources().getText(R.string.statusbar_disconnected).toString(), 0);
            }

            public void onPTTConnected(PTTClientSocket clientSocket, ClientDescriptor clientDescriptor) {
                if (initializeInactivityTimer(loneWorkerActive) && executorService != null) {
                    executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            scheduleInactivityTimer(false, loneWorkerActive);
                        }
                    });
                }
                disconnectTimerPurge();
                wasRecentlyConnected = true;

                if (clientDescriptor == null) {
                    Log.e(TAG, "clientDescriptor is null in onPTTConnected");
                    updateStatusNotification(StatusDescriptor.STATUS_UNKNOWN.name, -1);
                } else if (clientDescriptor.currentStatusId > 0) {
                    String currentStatus;
                    if (getClient().getStatusDescriptor().equals(StatusDescriptor.STATUS_SOS)) {
                        currentStatus = "OK";
                    }
                    else {
                        currentStatus = getClient().getStatusDescriptor().name;
                    }
                    updateStatusNotification(currentStatus, clientDescriptor.currentStatusId);
                }

                lastPosition = null;
                if(pttClient != null) {
                    pttClient.setBoolProperty("stored_login_state", true);
                }
                serviceHandler.post(new Runnable() {

                    public void run() {
                        registerLocationUpdates();
                    }
                });
                showRequest(21, 1000);
                if(smsReceiver != null) {
                    unregisterSMSReceiver();
                }

                if (startInactivitySOS) {
                    startInactivitySOS = false;
                    startSosSession();
                }
            }

            public void onPTTDisconnected(boolean isConnecting, final int reason, final String detailsMessage, final int pauseTime) {
                Log.i(TAG, "PTTClientSocket DISCONNECTED: reason="+reason
                        +" details="+detailsMessage+" was recently connected "+wasRecentlyConnected);

                long timeout;

                switch (reason) {
                    case 2: // logged out
                        if (!loneWorkerActive) {
                            cancelInactivityTimer();
                        }
                        if(pttClient != null){
                            pttClient.setBoolProperty("stored_login_state", false);
                        }
                    case 7:
                        timeout = 100;
                        clientstart = true;
                        logoutFlag = true;
                        break;
                    case 15:
                        timeout = 100;
                        clientstart = true;
                        logoutFlag = true;
                        break;
                    case 16:
                        timeout = 100;
                        clientstart = true;
                        logoutFlag = true;
                        break;
                    default:
                        timeout = PTTProtocol.DEFAULT_CONNECTION_LOST_DELAY * 1000;
                        logoutFlag = false;
                }
                for (int i = mClients.size()-1; i >=0; i--) {
                    try {
                        mClients.get(i).send(Message.obtain(null, 7, 0));
                    } catch (Exception e) {
                        // Client is dead, remove from our client list
                        Log.e(TAG, "Client " + mClients.get(i) + " is dead");
                        mClients.remove(i);
                    }
                }

                if(wasRecentlyConnected){
                    disconnectTimerPurge();
                    disconnectTimerActivate(timeout);
                    wasRecentlyConnected = false;
                }

                if (getCurrentSession() != null) {
                    // 14: session deleted
                    PTTSessionNotification notification = new PTTSessionNotification(currentSession.getSessionId(), pttClient.getUserId(), 14);
                    currentSession.onSessionNotification(notification);
                    if (Build.MODEL.equals("SOTEN_XL01A") || Build.MODEL.equals("TELO_TE385")) { //turn the LEDs off
                        activateLEDonT199(false, false);
                        activateLEDonT199(false, true);
                    }
                }

            }

            public void onPTTStatusChanged(int newStatusId) {
                String statusText;
                if (newStatusId == 5) {
                    statusText = "OK";
                }
                else {
                    statusText = getClient().getStatusDescriptor(newStatusId).name;
                }
                updateStatusNotification(statusText, newStatusId);
                registerLocationUpdates();
            }

            public void onPTTStatusListUpdate(StatusDescriptor[] statusList){
                int currentStatusId = pttClient.getStatusId();
                if (currentStatusId > 0) {
                    String currentStatus;
                    if (getClient().getStatusDescriptor().equals(StatusDescriptor.STATUS_SOS)) {
                        currentStatus = "OK";
                    }
                    else {
                        currentStatus = getClient().getStatusDescriptor().name;
                    }
                    updateStatusNotification(currentStatus, currentStatusId);
                    registerLocationUpdates();
                }
            }

            public void onPTTClientOutOfDate(SoftwareUpdateDescriptor update) {
                Log.i(TAG, "Update: Client out of Date");
                if (clientstart) {
                    updatemessage = true;
                    // with Google branding the user is notified about the update
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O && currentBrandingGoogle) {
                        PTTService.this.downloadUrl = update.downloadUrl;
                        PTTService.this.downloadVersion = update.version;
                        triggerNotification(23);
                        return;
                    } else {
                        if(update.downloadUrl == null)
                            Log.e(TAG, "There has been a problem reading the Softwareupdate downloadurl");
                        else {
                            new ApkDownloadTask(getApplicationContext(),
                                    packageName)
                                    .executeOnExecutor(getInstance().executorService, update.downloadUrl);
                        }
                    }
                    clientstart = false;
                }
            }
        };//end of connector listener


        mPTTPacketHandler = new PTTPacketHandler() {

            public void processPacket(PTTPacket packet) throws IOException {
                if (packet instanceof PTTConfigureParameter) {
                    switch (((PTTConfigureParameter)packet).getConfigureCode()) {
                        // location broadcast intervals
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            registerLocationUpdates();
                            break;
                        default:
                            break;
                    }
                }
            }
        };//end of packet handler

        groupListListener = new GroupListListener() {

            @Override
            public void onGroupListUpdate(GroupDescriptor[] possibleGroups) {
            }

            @Override
            public void onMyGroupsChanged(Vector myGroups) {
            }

            @Override
            public void onGroupChanged(GroupDescriptor modifiedGroup) {
                Log.d(TAG, "group changed, group is awesome"+modifiedGroup.getGroupName());

            }

            @Override
            public void onActiveGroupSwitched(GroupDescriptor newActiveGroup) {
                Log.d(TAG, "group changed, active group switched "+newActiveGroup.getGroupName());
                currentGroup = newActiveGroup;
                // store state before awesome group is initialized
                internalSpeakerState = getClient().getBoolProperty("ptt.sound.internalspeaker", false) == true ? 1 : 0;
                if(newActiveGroup.isAwesome == 1) {
                    audioManager.setInternalSpeaker(1);
                    togglePTTButton = getClient().getBoolProperty("pref_duplex_toggle", false);
                } else {
                    togglePTTButton = false;
                    audioManager.setInternalSpeaker(internalSpeakerState);
                }

                if ((deviceT620 || Build.MODEL.equalsIgnoreCase("HF") || deviceTE300K) && T620Activity.getInstance() != null) {
                    T620Activity.getInstance().setGroupTitle(currentGroup.getGroupName(),false);
                }
                if(OverviewActivity.getInstance() != null )
                    OverviewActivity.getInstance().setGroupTitle(currentGroup.getGroupName());
                if (ElvirixTabActivity.getInstance() != null )
                    ElvirixTabActivity.getInstance().setPTTButtonText(currentGroup.getGroupName());
                if (announceGroupChange) {
                    announceGroupChange = false;
                    if(getClient().getBoolProperty("ptt_sound_group_announcement", false) && textToSpeech != null) {
                        textToSpeech.speak(PTTService.getInstance().getGroupListController().getActiveMyGroup().group.getGroupName(),
                                TextToSpeech.QUEUE_FLUSH, null);
                    } else {
                        getClient().getAudioFactory().playTone(ToneGenerator.generateTone(new int[]{300, 880}), false);
                    }
                    if( PTTService.getInstance().getClient().getBoolProperty("hidden_interface", true) || currentBrandingEasytalk) {
                        Intent intent = new Intent("com.ptt.current.group");
                        intent.putExtra("GroupName", PTTService.getInstance().getGroupListController().getActiveMyGroup().group.getGroupName());
                        PTTService.getInstance().sendIntent(intent, false);

                    }
                }
                addChat(newActiveGroup.getGroupId(), true, null);
            }

            @Override
            public void onRequestNotification(MyRequest request, MyGroup group) {
                if(!storedRequests.containsKey(request.getId())){
                    storedRequests.put(request.getId(), request);
                    triggerNotification(21);
                } else {
                    triggerNotification(21);
                }
            }
            @Override
            public void onRequestNotificationCancelled(MyRequest request, MyGroup group) {
            }
            @Override
            public void onGroupInvite(MyGroup group) {
                Log.d(TAG, "triggerNotification on group invite "+group.group.getGroupName());
                invitationGroupId = group.group.getGroupId();
                triggerNotification(22);
            }

            @Override
            public void onGroupOnlineUsersChanged(GroupDescriptor modifiedGroup) {
            }
        };//end of groupListener

        phoneStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if(TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())){
                    if(telephonyManager == null){
                        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    }

                    // busy states: 0 not busy, 1 busy in a phone call, 3 busy in a phone call and shown offline
                    switch (telephonyManager.getCallState()) {
                        case TelephonyManager.CALL_STATE_IDLE:
                            if (pttClient != null){
                                if (pttClient.getBusy() == 1 || pttClient.getBusy() == 3) {
                                    pttClient.setBusy(0);
                                    try {
                                        scheduleConnectionCheck();
                                    } catch (Exception e){
                                        Log.e(TAG, "Failed to check connection, potentially missing file system access permission");
                                    }
                                }
                                pttClient.setNotificationSounds(true);
                            }

                            break;
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                        case TelephonyManager.CALL_STATE_RINGING:
                            if (pttClient != null){
                                if (pttClient.getBoolProperty("ptt.sound.session.in.call", false)) {
                                    pttClient.setBusy(3);
                                } else {
                                    pttClient.setBusy(1);
                                }

                                audioManager.cancelReleaseSpeakerTimer(true);
                                pttClient.setNotificationSounds(false);
                            }
                            if (getCallController() != null){
                                getCallController().interruptIncomingCalls();
                            }
                            stopCall(false);

                            break;
                    }
                }
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                        if (pttClient != null) {
                            if (pttClient.isConnected()) {
                                try {
                                    scheduleConnectionCheck();
                                } catch (Exception e){
                                    Log.e(TAG, "Failed to check connection, potentially missing file system access permission");
                                }
                            }
                        }
                    }
                }
            }
        };

        // listens to screen on/off and battery changes
        screenStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    if (deviceTE590) {
                        changeSpeaker(false);
                    }
                    screenOff = false;

                    cancelKeepAlive();
                    cancelSilenceProduction();
                } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    screenOff = true;

                    if (deviceTE590) { //Speaker Off on TE590
                        changeSpeaker(false);
                    }
                    if (keepAlive) {
                        startKeepAlive(screenOff);
                    }

                    if (advancedDeviceWakeUp) {
                        produceSilence(true, 2*60*1000);
                    }
                    ElvirixTabActivity instance = ElvirixTabActivity.getInstance();
                    if(instance != null) {
                        if(flagsset) {
                            if(!PTTService.this.getClient().getBoolProperty("ptt.app.to.noKeyGuard"))
                                instance.runOnUiThread(new Runnable() {
                                    public void run() {
                                        ElvirixTabActivity.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                                    }
                                });
                        } else if (!flagsset && PTTService.this.getClient().getBoolProperty("ptt.app.to.noKeyGuard")){
                            instance.runOnUiThread(new Runnable() {
                                public void run() {
                                    ElvirixTabActivity.getInstance().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                                }
                            });
                        }
                        flagsset = true;
                    }
                } else if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    batteryLevel = (int) ((float)(level * 100) / scale);
                    Log.d(TAG, "batteryLevel "+ batteryLevel);
                    if (deviceTE300K && T620Activity.getInstance() != null) {
                        T620Activity.getInstance().updateBatteryLevel();
                    }
                    lastHealthUpdate = System.currentTimeMillis();
                    if( pttClient != null && pttClient.isConnected()) {
                        sendOperationalConditionsUpdate(batteryLevel, signalLevel, networkType);
                    }
                }
            }
        };
        INSTANCE = this;
    }

}
