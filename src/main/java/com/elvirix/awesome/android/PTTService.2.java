package com.elvirix.awesome.android;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import com.elvirix.awesome.android.audio.AndroidAudioManager;
import com.elvirix.awesome.android.ble.BLEServiceTIP;
import com.elvirix.awesome.android.gui.bluetooth.PTTBluetoothService;
import com.elvirix.awesome.android.storage.AvatarCache;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTPacketHandler;
import de.zaldevex.telco.voip.api.calls.CallControllerListener;
import de.zaldevex.telco.voip.api.calls.IncomingCallData;
import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.api.groups.GroupListListener;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.messaging.Chat;
import de.zaldevex.telco.voip.api.messaging.GenericMessage;
import de.zaldevex.telco.voip.api.messaging.GenericMessageListener;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.ObservedObjectDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTPositionUpdate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ScheduledExecutorService;

public class PTTService extends Service {

    /**
     * A permission or activity result comes back carrying only its code, so every request code
     * here must stay distinct for a result to be matched to its request.
     */
    public static final int COARSE_LOCATION_REQUEST_CODE = 74566;
    public static final int FINE_LOCATION_REQUEST_CODE = 74565;
    public static final int CAMERA_PICTURE_REQUEST = 74569;
    public static final int CAMERA_REQUEST_CODE = 74568;
    public static final int PHONE_STATE_REQUEST_CODE = 144470;
    public static final int RECORD_AUDIO_REQUEST_CODE = 144471;
    public static final int EXTERNAL_STORAGE_REQUEST_CODE = 284280;
    public static final int MULTIPLE_REQUEST_CODE = 629145;
    public static final String KEEP_ALIVE = "com.android.keepalive";
    static final String KEY_TEXT_REPLY = "key_text_reply";

    /**
     * A Message carries only this number, so each MSG_ code must stay unique within the set.
     * LOGIN_ACTIVITY and CELLLSTAB_ACTIVITY take 0x0b and 0x0c from the gap between 0x0a and 0x15,
     * and 0x19 and 0x1d are unused here.
     */
    public static final int MSG_REGISTER_CLIENT = 0x01;
    public static final int MSG_UNREGISTER_CLIENT = 0x02;
    public static final int MSG_SCREEN_ON = 0x03;
    public static final int MSG_SCHEDULE_SCREEN_TIMER = 0x04;
    public static final int MSG_ON_CREATE = 0x05;
    public static final int MSG_CONNECT = 0x06;
    public static final int MSG_DISCONNECT = 0x07;
    public static final int MSG_ON_DESTROY = 0x08;
    public static final int MSG_EXIT = 0x09;
    public static final int MSG_START_SESSION = 0x0a;
    public static final int MSG_SHOW_GROUP_REQUEST = 0x15;
    public static final int MSG_SHOW_GROUP_INVITATION = 0x16;
    public static final int MSG_SHOW_UPDATE = 0x17;
    public static final int MSG_SHOW_GPS_REMINDER = 0x18;
    public static final int MSG_SHOW_ACTIVITY_REMINDER = 0x1a;
    public static final int MSG_CANCEL_ACTIVITY_REMINDER = 0x1b;
    public static final int MSG_SHOW_PASSCODE = 0x1c;
    public static final int MSG_SHOW_LONE_WORKER_REMINDER = 0x1e;
    public static final int MSG_CANCEL_LONE_WORKER_REMINDER = 0x1f;
    public static final int MSG_RESET_LONE_WORKER_TIMER = 0x20;
    public static final int MSG_STOP_LONE_WORKER_FUNCTION = 0x21;

    /**
     * 0x65 to 0x67 are 101 to 103, well above the other MSG_ codes, so they do not collide with
     * them.
     */
    public static final int MSG_REQUEST_FINE_LOCATION = 0x65;
    public static final int MSG_REQUEST_COARSE_LOCATION = 0x66;
    public static final int MSG_REQUEST_BACKGROUND_LOCATION = 0x67;
    public static final int LOGIN_ACTIVITY = 0x0b;
    public static final int CELLLSTAB_ACTIVITY = 0x0c;
    /**
     * The values 0x01 to 0x04 and 0x08 coincide with MSG_REGISTER_CLIENT through
     * MSG_SCHEDULE_SCREEN_TIMER and with MSG_ON_DESTROY. These cannot be told apart from those
     * codes by value alone and form a separate set.
     */
    public static final int GROUP_REQUEST_HANDLER = 0x01;
    public static final int GROUP_INVITE_HANDLER = 0x02;
    public static final int UPDATE_HANDLER = 0x03;
    public static final int GPS_REMINDER_HANDLER = 0x04;
    public static final int PASSCODE_HANDLER = 0x08;

    /**
     * These are blank finals. Like the other final fields without initializers, each must be
     * assigned exactly once on every constructor path, or the class will not compile.
     */
    private final boolean D;
    /**
     * These are compile-time false constants, so javac drops the branches they guard. Turning one
     * on needs a rebuild, not a runtime switch.
     */
    private static final boolean DEBUG_SOS = false;
    private static final boolean DEBUG_SENSORS = false;
    private final boolean DEBUG_CALL;
    private final boolean LocationD;
    private final boolean ConnectionD;
    /**
     * Standard Messenger so that UI and Service can communicate
     */
    final Messenger mMessenger;
    ArrayList<Messenger> mClients;

    public Handler bluetoothHandler;
    public static PTTBluetoothService mPTTBluetoothService;
    public static BluetoothAdapter mBluetoothAdapter;
    public static BLEServiceTIP mPTTBLEService;
    public static boolean bleCapable;

    public static final int PATTERN_CALL = 0;
    public static final int PATTERN_MESSAGE = 1;
    public static final int PATTERN_SESSION = 2;
    public static final int MINUTES_NOTIFICATION = 1;
    public static final int MINUTES_SOS = 2;
    public static final String SOS_STRING = "SOS";
    public static final String TALK_STRING = "TALK";

    public static String packageName;
    private static AndroidAudioManager audioManager;
    private static int networkType = -1;
    int[] networkStates;
    int[] lastStates;
    private volatile LocationManager locationManager;
    /**
     * Timers
     */
    Timer CheckTimer;
    TimerTask CheckTask;

    TimerTask KATask;
    Timer KATimer;
    TimerTask KASender;
    TimerTask SilenceTask;
    Timer SilenceTimer;

    TimerTask RequestTask;
    Timer RequestTimer;

    TimerTask ScreenActiveTask;
    Timer ScreenActiveTimer;

    public static TimerTask CallTask;
    public static Timer CallTimer;
    public static TimerTask DispatcherTask;
    public static Timer DispatcherTimer;
    public static TimerTask SOSTask;
    public static Timer SOSTimer;

    /**
     * The final reference cannot be reassigned after construction, but the list contents can still
     * be changed. Which list type backs it is decided where it is assigned.
     */
    private final List<PTTPositionUpdate> cachedUpdates;
    private volatile TelephonyManager telephonyManager;
    private volatile GroupDescriptor currentGroup;
    private IncomingCallData lastCall;
    private GenericMessage lastMessage;
    private volatile int invitationGroupId;
    private int activeSessionType;
    private int location_min_dist;
    private long location_min_time;
    private long sendInterval;
    private volatile NotificationManagerCompat mNotificationManager;
    public static KeyguardManager.KeyguardLock mLock;
    public static KeyguardManager mKeyGuardManager;
    public static boolean mL;
    private static PTTService INSTANCE;
    private final IBinder serviceBinder;
    private AndroidPTTClient pttClient;
    private SessionController currentSession;
    private int savedForcedMethod;
    private volatile String downloadUrl;
    private volatile String downloadVersion;
    /**
     * volatile makes each write visible to other threads, but a read followed by a write, such as
     * an increment, is not atomic. dButton, sosButton and pttButton all start at -2, and
     * internalSpeakerState starts at -2 as well.
     */
    public static volatile int dButton = -2;
    public static volatile String communicatedState = "offline";
    public static boolean screenOff;
    public MediaSessionCompat mediaSessionCompat;

    public static final String PHONAK_PTT_STRING ="PTT";
    /**
     * The trailing number is a Bluetooth company identifier, in the category form the platform
     * uses for vendor-specific headset events. This constant and VENDOR_CATEGORY_PHONAK hold the
     * same text but are separate fields, so editing one leaves the other unchanged.
     */
    private static final String VENDOR_CATEGORY = "android.bluetooth.headset.intent.category.companyid.85";
    private static final String VENDOR_CATEGORY_PHONAK ="android.bluetooth.headset.intent.category.companyid.85";
    /**
     * This string and VENDOR_EXTRAS must match the platform's headset broadcast action and extra
     * names character for character, or neither the vendor event nor its arguments will be
     * matched.
     */
    public static final String VENDOR_SPECIFIC = "android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT";
    public static final String VENDOR_EXTRAS ="android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS";
    public static final String PACKAGE_NAME_OF_SENDER = "packageNameOfSender";

    public static final int T5226A_LED_GREEN = 5;
    public static final int T5226A_LED_BLUE = 6;
    public static final int T5226A_LED_RED = 4;
    public static final int T5226A_LED_LIGHTS_STANDBY = 20;
    public static final int T5226A_LED_LIGHTS_OFF = 0;
    public static final String T5226A_LED = "/sys/class/breathlightdrv/breathlight/open";
    public static final String T780_RED_LED_DEV = "/sys/class/leds/red/brightness";
    public static final String T780_GREEN_LED_DEV = "/sys/class/leds/green/brightness";
    public static final String T780_BLUE_LED_DEV = "/sys/class/leds/blue/brightness";
    /**
     * The bytes are ASCII digit characters, so writing this array to a sysfs brightness file
     * writes the text "255", and T780_LIGHT_OFF writes the text "0". Raw byte values in their
     * place would change what the kernel file receives.
     */
    public static final byte[] T780_LIGHT_ON = new byte[] { '2', '5', '5' };
    public static final byte[] T780_LIGHT_OFF = new byte[] { '0' };
    public static boolean deviceTE300;
    public static boolean deviceTE300K;
    public static boolean deviceTE320;
    public static boolean deviceTE590;
    public static boolean devicePNC360S;
    public static boolean deviceTE620;
    public static boolean deviceT620;
    public static boolean deviceT522A;
    public static boolean deviceT780;
    public static boolean deviceTM7P;
    public static boolean devicePX5;
    public static boolean currentColorTE300[] = {false,false,false};
    public static boolean easytalkShortdialForeground = false;
    public static boolean teloPTT = true;
    public static boolean deviceBN500;

    /**
     * MT100 Specific definitions
     */
    public static boolean deviceMT100;

    private volatile PositionDescriptor lastPosition;
    private volatile PositionDescriptor cachedPosition;

    /**
     * Vector synchronizes each call on itself. Iterating while another thread adds or removes
     * still needs an outer synchronized block on the vector, or the iterator can throw
     * ConcurrentModificationException.
     */
    private final Vector<ObservedObjectDescriptor> lastObservedObjects;

    /**
     * Hashtable throws NullPointerException on a null key or value. Each single call is
     * synchronized on the table, but a sequence of calls, such as a check followed by a put, is
     * not atomic as a whole.
     */
    private Hashtable<Long, Chat> openChats;

    private volatile Handler locationUpdateTimer;
    private int userIdToFollow;
    private Runnable locationUpdateBuilder;
    private Runnable locationUpdateSender;


    private long currentChat;

    private volatile long lastMessageArriveTime;

    private volatile long lastPositionUpdateTime;

    private volatile ObservedObjectDescriptor lastReportedServingCell;

    public int pttAPN;

    public int formerAPN;

    protected boolean start;

    private volatile boolean wasRecentlyConnected;

    private volatile int myLastConnectionState;

    private volatile boolean sosSessionActive;

    public volatile ClientDescriptor lastSpeaker;
    public volatile ClientDescriptor currentSpeaker;
    public volatile int activeChannelT199;
    public volatile int groupIdToAnswer;
    public volatile long endTimeOfLastCall;

    public Boolean logoutFlag;
    private long lastCountdownReset = 0;

    /**
     * volatile covers only replacing the table reference, while the entries rely on Hashtable's
     * own per-call locking. It is a raw type, so keys and values go in as unchecked Objects, and
     * null keys or values throw as with any Hashtable.
     */
    public volatile Hashtable storedRequests;

    public AvatarCache avatarCache;

    public static boolean clientstart = true;

    public boolean restart;
    public boolean phoneconnected;

    private int registeredLocationMethod;
    final int[] silence;
    final byte[] silenceTone;

    private PhoneStateListener phoneStateListener;
    private PhoneStateListener dataStateListener;
    private LocationListener locationListener;
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener;
    private GroupListListener groupListListener;

    private CallControllerListener callControllerListener;
    SensorEventListener sensorEventListener;
    SensorManager sensorManager;
    private PTTPacketHandler mPTTPacketHandler;
    private PTTConnectorListener mPTTConnectorListener;
    private PowerManager.WakeLock partialWakeLock;
    private PowerManager.WakeLock screenOnWakeLock;
    private TimerTask timerTaskRecorderInGeneration;
    private Timer timerRecorderInGeneration;

    public static TextToSpeech textToSpeech;
    /**
     * The platform does not expose this action as a public SDK constant, so it is spelled out here
     * and must match the broadcast action exactly to be received.
     */
    public static final String VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";
    public static PTTClientType currentBranding = null;
    public static boolean currentBrandingGoogle = false;
    public static boolean currentBrandingDefault;
    public static boolean currentBrandingEasytalk= false;
    public static boolean currentBrandingOverview= false;
    public static boolean currentBrandingTrim= false;
    public static boolean currentBrandingJordan = false;
    public static boolean suspendConnectCycle = false;

    public static int savedPreferedVolume = -1;
    public static int savedTab = -1;
    public static boolean savedVoiceBoost = false;
    public static boolean nKstatus = false;
    public static boolean advancedView;
    public static int activePlaybackId;
    public static Uri imageUri;

    public static volatile boolean callStarted = false;
    public static volatile boolean callScheduled = false;
    public static volatile boolean recorderInGeneration = false;
    public static volatile boolean lockOrientation = false;
    public static boolean hideLoginData = false;
    private long currentScreenOff;
    public static int lastStartCallFlag = 0;
    public static volatile AudioRecord recorder = null;
    public static boolean xCover2 = false;
    public static boolean useSilence = false;
    public static boolean titan600 = false;
    public static boolean rg730 = false;
    public static boolean allowGroupCreation = false;
    public static boolean extendRecordingTime = false;
    public static boolean extendRecTimerStarted = false;
    public static boolean keepAlive = false;
    public static boolean keepAliveScheduled = false;
    /**
     * This starts 500 above PTTProtocol.MAX_VOICE_DELAY. If that is a compile-time constant, its
     * value is inlined here when this class is compiled, so changing it requires recompiling this
     * class as well.
     */
    public static long lastConnectionCheckTime = PTTProtocol.MAX_VOICE_DELAY + 500;

    public static volatile int sosButton = -2;
    public static volatile boolean sosScheduled = false;
    public static volatile int pttButton = -2;
    public static boolean disKey;
    public static volatile boolean disScheduled = false;
    public static long BUTTON_DOWN = 0;
    public static long BUTTON_CLAMSHELL = 0;
    public static long BUTTON_MUTE = 0;
    public static volatile boolean BUTTON_DOWN_EVENT = false;
    public static String channelUpIntent = null;
    public static String channelDownIntent = null;
    /**
     * A fixed constant id: reusing the same id replaces an earlier notification posted under it,
     * while a different id adds a new one.
     */
    public static final int statusNotificationId = -4711;
    NotificationCompat.Builder notificationBuilder;
    private boolean blinking;
    private int inactivityNotificationTimeLeft;
    private CountDownTimer loneWorkerCountdownTimer;
    public static int countGroupRotations = 0;
    public static List<Integer> messagesToShow = new LinkedList<>();
    public static int internalSpeakerState = -2;
    private int speechRequestNo;
    /**
     * permission handling
     */
    public static boolean permissionsGranted = false;
    public static List<String> missingPermissions = new ArrayList<>();
    public static boolean advancedDeviceWakeUp = false;
    public static boolean display = true;
    public static int lastCallGroups[];
    private boolean inactivityTimerActive;
    public static boolean announceGroupChange;
    private int inactivityMode;
    private int inactivityNotificationTimeSeconds;
    private int inactivityNotificationRepetitionTimeSeconds;
    private int inactivitySOSTimeSeconds;
    private boolean gpsEnabled;
    public static boolean flagsset;
    public static boolean updatemessage;
    private boolean positioningActiveForStatus;
    public static boolean activeInactivityWarning = false;
    public static boolean startInactivitySOS = false;
    public static boolean centerPosition = true;
    public static boolean initialPosition = true;

    public static boolean colorButton = false;
    public static boolean togglePTTButton = false;

    private boolean followCurrentSpeaker;
    private long timeNotificationSound;

    private Timer warningTimer;

    private Handler serviceHandler;

    private final GenericMessageListener mGenericMessageListener;
    public static int batteryLevel = 100;
    public static int signalLevel = -1;
    public static int volumeLevel = -1;
    private boolean show2FactorTan;
    public static int currentTAN = -1;

    static int DEFAULT_THREAD_POOL_SIZE;
    public ScheduledExecutorService executorService;

    private boolean successfullyInitialized;
    public static boolean loneWorkerActive;
    public static boolean activeLoneWorkerCountdown;
    private MyGroup talkingGroup;
    private long remainingTimeUntilSOS;

    private double mAccelLast;
    private double mAccelCurrent;
    private double mAccel;
    private Intent loneWorkerIntent;
    private boolean gpsReminderAlreadyShown;
    private Timer InactivityTimer;
    private TimerTask InactivityReminderTask;

    private float[] currentPostion;
    private long lastHealthUpdate;
    public int tm7level;
    BroadcastReceiver pttServiceReceiver;
    BroadcastReceiver smsReceiver;
    IntentFilter keyEventFilter;
    private IntentFilter smsFilter;
    public final BroadcastReceiver screenStateReceiver;
    public final BroadcastReceiver phoneStateReceiver;
    Sensor linearAccSensor;
    private NotificationChannel mSessionChannel;
    private NotificationChannel mChatChannel;
    String ChannelID;
    private String ChatChannelID;
    CharSequence name;
    String desc;
    int imp;
    /**
     * The Integer keys and values are unboxed on use, so a missing key returns null and unboxing
     * that null throws NullPointerException.
     */
    Hashtable<Integer,Integer> chatIds;
    Hashtable<Integer,Integer> sessionIds;
    /**
     * This is evaluated per instance through getClass(), so a subclass instance logs under the
     * subclass's simple name rather than PTTService.
     */
    private final String TAG = getClass().getSimpleName();

}
