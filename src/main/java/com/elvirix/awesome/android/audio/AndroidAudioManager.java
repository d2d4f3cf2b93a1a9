/*
 * Controls audio routing, stream choice, audio mode and volume for push-to-talk audio on Android,
 * and runs as a thread that starts queued calls. The constructor installs a media button callback,
 * picks the first stream and mode, and registers one receiver on its own handler thread for
 * Bluetooth adapter, headset, SCO and wired plug broadcasts. Players and recorders bracket their
 * audio with setSpeaker and releaseSpeaker. These keep reference counts in shared static fields,
 * and the first request and the last release each schedule a timer task that applies or undoes
 * routing, stream, mode and volume under speakerLock. Volume flows from getTargetVolume (percent)
 * into setTargetVolume (stream level), while adjustVolume and the session's volume provider write
 * the user's percentage back to client properties. Most state is static, so every instance shares
 * it.
 */
package com.elvirix.awesome.android.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.media.VolumeProviderCompat;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AndroidPTTClient;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.SessionDialogActivity;
import com.elvirix.awesome.android.gui.T620Activity;

import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTPlatform;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Extends Thread so that run() can act as the call-start loop; it only executes once start() is
 * called on the instance, and destroyManager ends it through the static destroy flag.
 */
public class AndroidAudioManager extends Thread {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Indexed by stream type constant, with -1 meaning no saved level; the nine slots cover stream
     * indices 0 to 8. Setup and setTargetVolume store a level before changing a stream, and
     * releaseSpeakerDelayed restores each non-negative entry and resets it to -1. Index 6 is the
     * stream picked while routing to Bluetooth.
     */
    public static int savedStreamVolumes[] = new int[] {
            -1, -1, -1, -1, -1, -1, -1, -1, -1
    };
    // Status for volume selection
    public static final int AUDIO_TYPE_VOLUME_CHANGED = -4;
    /**
     * Negative values are audio types passed as "predefined" or as a volume level; setTargetVolume
     * treats any negative level as a request to derive the level from the voice volume setting,
     * and any non-negative value as a raw stream level.
     */
    public static final int AUDIO_TYPE_NONE = -3;
    public static final int AUDIO_TYPE_RECORDING = -2;
    public static final int AUDIO_TYPE_PLAYING = -1;
    /**
     * Values for startCallFlag; run() consumes any non-zero value and resets the flag to
     * CALL_TYPE_NONE.
     */
    public static final int CALL_TYPE_NONE = 0;
    public static final int CALL_TYPE_GROUP = 1;
    public static final int CALL_TYPE_SESSION = 2;
    public static final int CALL_TYPE_DISPATCHER = 3;
    /**
     * Compared against the integer read from the SCO state extras in handleScoAction.
     */
    static final int SCO_AUDIO_STATE_ERROR = -1;
    static final int SCO_AUDIO_STATE_DISCONNECTED = 0;
    static final int SCO_AUDIO_STATE_CONNECTED = 1;
    /**
     * Match the platform profile connection states read in handleHeadsetState: 0 disconnected, 1
     * connecting, 2 connected.
     */
    static final int STATE_HEADSET_ERROR = -1;
    static final int STATE_HEADSET_DISCONNECTED = 0;
    static final int STATE_HEADSET_CONNECTING = 1;
    static final int STATE_HEADSET_CONNECTED = 2;
    /**
     * Values for deviceType, set through setDeviceType; they steer the audio mode, the SCO restart
     * on disconnect, the outgoing call sound properties and whether stream 6 volume is written.
     */
    static final int DEVICE_UNKNOWN = 0;
    static final int DEVICE_PTT100 = 1;
    static final int DEVICE_LINTECH = 2;
    public static final int DEVICE_SAVOX = 3;
    private static final int DEFAULT_AUDIO_STATE = 0;
    /**
     * Broadcast action and extra names that the constructor's filters and btStateReceiver match
     * on.
     */
    public static final String ACTION_SCO_AUDIO_STATE_CHANGED = "android.media.SCO_AUDIO_STATE_CHANGED";
    public static final String ACTION_SCO_AUDIO_STATE_UPDATED = "android.media.ACTION_SCO_AUDIO_STATE_UPDATED";
    public static final String EXTRA_SCO_AUDIO_STATE = "android.media.extra.SCO_AUDIO_STATE";
    public static final String ACTION_HEADSET_AUDIO_STATE_CHANGED = "android.bluetooth.headset.action.AUDIO_STATE_CHANGED";
    public static final String EXTRA_HEADSET_AUDIO_STATE = "android.bluetooth.profile.extra.AUDIO_STATE";
    public static final String ACTION_HEADSET_INTENT = "android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT";
    private AudioManager audioService;
    /**
     * Written by setUseAudioMode; apart from -1 the values equal the AudioManager mode constants
     * (0 normal, 2 in call, 3 in communication), so setSpeakerDelayed passes it straight to
     * setMode, while -1 leaves the mode untouched on setup and release.
     */
    public static int useAudioMode;
    static final int USE_AUDIO_MODE_NONE = -1;
    static final int USE_AUDIO_MODE_NORMAL = 0;
    static final int USE_AUDIO_MODE_VOICE_CALL = 2;
    static final int USE_AUDIO_MODE_IN_COMMUNICATION = 3;
    /**
     * Loaded from "ptt.bluetooth.use.headset" by setHeadsetUsage; releaseSpeakerDelayed also
     * forces it on or off in its acebugfix and acecallstart branches.
     */
    public static boolean useHeadset;
    public static int savedSGVolume;
    /**
     * Routing codes used by currentAudioState and savedAudioState: 0 speakerphone, 1 wired, 2
     * Bluetooth SCO, -1 no speakerphone/SCO, and -2 marking that no setup is active, in which case
     * switchAudioRouting does nothing.
     */
    private static final int USE_WIRED = 1;
    private static final int USE_BLUETOOTH = 2;
    private static final int INVALID = -2;
    private static final int NONE = -1;
    private static final int USE_SPEAKERPHONE = 0;
    /**
     * BTinUse follows the headset profile connection (headset broadcasts, testHeadsetConnection,
     * adapter turning off); BTacquired means this class started SCO; BTconnected means an SCO
     * connected broadcast arrived and no disconnect since. getCurrentAudioState also copies
     * BTacquired into BTconnected.
     */
    public static volatile boolean BTinUse = false;
    public static volatile boolean headSetInUse = false;
    public static volatile boolean BTconnected = false;
    public static volatile boolean BTacquired = false;
    /**
     * Permits one SCO restart after an SCO disconnect for one device type; handleScoAction sets it
     * back to true on every SCO connect.
     */
    public static boolean firstBTdisconnect = true;
    /**
     * countAudio counts active setSpeaker callers and is changed through setCounter; countPlayer
     * and countRecorder count the same callers split by audio type.
     */
    public static volatile int countAudio = 0;
    public static volatile int countPlayer = 0;
    public static volatile int countRecorder = 0;
    private PTTService pttService;
    /**
     * Stream chosen by setAudioStream; static and volatile because the volume provider, timer
     * tasks and other classes read the same value.
     */
    public static volatile int audioStream = AudioManager.STREAM_VOICE_CALL;
    private VolumeProviderCompat myVolumeProvider;
    private final MediaSessionCompat mediaSession;
    /**
     * Percent used by getTargetVolume when neither voice volume property is set; -1 means not set.
     */
    private static int predefinedVolume = -1;
    /**
     * Routing wanted for the current audio session, while savedAudioState holds the routing
     * believed to be active before the last switch.
     */
    public static int currentAudioState = USE_SPEAKERPHONE;
    private static int savedAudioState = INVALID;
    private static int deviceType = DEVICE_UNKNOWN;
    /**
     * the target and saved sound volume. -1 values means that the value is not set.
     */
    private int referenceVolume = -1;
    /**
     * target conversation sound volume in percent. 0 is silence, values above 100 are
     * only used with volume boost.
     */
    public volatile int targetVolume;
    /**
     * Delay in milliseconds before a release task runs, except for the client types and voice-call
     * mode checked in releaseSpeaker, which use 1000 ms.
     */
    public volatile int timer = 10;
    /**
     * setSpeakerRequested is true from the first setSpeaker until a release task runs with
     * countAudio at or below zero, and gates the scheduling of setup. setSpeakerDone is set when
     * setup finishes, or for Bluetooth when SCO reports connected; waitForSpeaker polls it.
     */
    private volatile Boolean setSpeakerRequested = false;
    private volatile boolean setSpeakerDone = false;
    /**
     * Set when routing was switched for an outgoing sound during recording, so
     * releaseSpeakerDelayed reverts only that routing.
     */
    private volatile boolean playOutgoing;
    /**
     * Each Timer runs its tasks one after another on a single background thread, so setup tasks
     * never overlap each other and neither do release tasks; speakerLock keeps a setup task and a
     * release task from overlapping.
     */
    private static Timer setSpeakerTimer = new Timer("setSpTimer");
    private static Timer releaseSpeakerTimer = new Timer("relSpTimer");

    private static boolean acebugfix = false;
    public static boolean acecallstart = false;
    private static boolean btfixlower11 = false;
    public boolean btfixhigher11 = false;
    private static boolean btfixace = false;
    private static boolean doacebugfix = false;
    public static boolean btfixacesignal = false;
    public int startCallFlag = 0;
    /**
     * Evaluated once at class load from the device model; either flag makes setAudioStream choose
     * STREAM_DTMF.
     */
    private static boolean ruggear = "RG220".equals(Build.MODEL) || "RG500".equals(Build.MODEL);
    private static boolean titan = Build.MODEL.toLowerCase(Locale.ENGLISH).contains("titan");

    /**
     * When true at an SCO connect, handleScoAction passes 100 as a raw level for stream 6 instead
     * of deriving the volume.
     */
    public static volatile boolean callstarted = false;
    /**
     * Shared by setup and release tasks, each of which waits at most 1000 ms in tryLock.
     */
    public static final Lock speakerLock = new ReentrantLock();
    /**
     * When true, getDesiredAudioState starts from NONE instead of speakerphone; a wired or
     * Bluetooth headset can still override that when useHeadset is set.
     */
    public static boolean internalspeaker = false;
    /**
     * Last connection state read from a headset broadcast, INVALID when the extra was missing.
     */
    public static int HEADSET_STATE = INVALID;
    public static final String EXTRA_HEADSET_STATE_API11 = "android.bluetooth.profile.extra.STATE";
    public static final String ACTION_HEADSET_STATE_CHANGED_API11 = "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED";
    public static final String EXTRA_HEADSET_STATE_API8 = "android.bluetooth.headset.extra.STATE";
    public static final String ACTION_HEADSET_STATE_CHANGED_API8 = "android.bluetooth.headset.action.STATE_CHANGED";
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_BT = false;
    private static final boolean DEBUG_CALL = false;
    /**
     * Read once in the constructor; while false, startBluetoothSco returns without starting SCO.
     */
    private boolean BTscoAvailable = false;
    private String lastHeadsetState = "";
    /**
     * Not reassigned in this class, so it stays true: getDesiredAudioState picks USE_WIRED only
     * while BTinUse is false, and switchAudioRouting handles USE_WIRED as NONE.
     */
    private boolean preferBT = true;
    /**
     * Looper on which btStateReceiver's onReceive runs, so headset and SCO handling happens off
     * the main thread.
     */
    HandlerThread btHandlerThread;
    /**
     * Static exit flag for run(); the constructor clears it so a new manager can loop again after
     * an earlier one was destroyed.
     */
    public static boolean destroy = false;
    public static boolean micBoost = true;
    /**
     * Loaded from "ptt.sound.btmic" in setHeadsetUsage; while false, setTargetVolume keeps stream
     * 6 one step below its maximum.
     */
    public static boolean BTMicBoost = false;
    /**
     * Ceiling in percent including boost; the constructor sets 200 for the listed client types and
     * 160 otherwise, and getTargetVolume, adjustVolume and setAudioStream use it.
     */
    static int MAX_VOLUME = 160;

    /**
     * The client must already exist because setHeadsetUsage, setInternalSpeaker and
     * setBluetoothOptions read its properties right away; routing, stream and mode flags are set
     * before receivers are registered, so the first broadcasts see them.
     */
    public AndroidAudioManager(AudioManager audioService, MediaSessionCompat mediaSession, PTTService pttService) {
        destroy = false;
        this.pttService = pttService;
        this.audioService = audioService;
        this.mediaSession = mediaSession;

        // Each media button intent with a key event toggles the call on key down when the hotkey
        // property is on, and both down and up events are consumed by returning true; otherwise
        // the default handling gets the intent.
        mediaSession.setCallback(
                new MediaSessionCompat.Callback() {
                    @Override
                    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                        KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        if (event == null) {
                            return super.onMediaButtonEvent(mediaButtonEvent);
                        }

                        final boolean kleinelectronics_usbc_support = pttService.getClient().getBoolProperty("prefs_hotkey_kleinelectronics_usbc", false);
                        if (kleinelectronics_usbc_support) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                Log.d(TAG, "received Kleinelectronics event, toggle call");
                                PTTService.getInstance().toggleCall(false);
                            }
                            return true;
                        } else {
                            Log.i(TAG, "received event but Klein Electronics option is off " + event);
                            return super.onMediaButtonEvent(mediaButtonEvent);
                        }
                    }
                }
        );

        setUseAudioMode();
        // SCO availability is sampled once here; startBluetoothSco relies on this snapshot for the
        // lifetime of the manager.
        BTscoAvailable = this.audioService.isBluetoothScoAvailableOffCall();
        setHeadsetUsage();
        // -1 loads the user interface setting; routing changes only if the value differs and
        // countAudio is above zero.
        setInternalSpeaker(-1);
        // AUDIO_TYPE_NONE picks the idle stream and creates the media session volume provider.
        setAudioStream(AUDIO_TYPE_NONE);
        // On this device flag, referenceVolume tracks the stream level so that onAdjustVolume can
        // tell a hardware volume change from one this class made.
        if (PTTService.devicePX5) {
            referenceVolume = this.audioService.getStreamVolume(audioStream);
        }
        // Records the idle level of the chosen stream so the first release restores it.
        savedStreamVolumes[audioStream] = this.audioService.getStreamVolume(audioStream);

        setBluetoothOptions();
        // One filter takes adapter, headset connection and wired plug broadcasts, the other takes
        // SCO audio state broadcasts; both deliver to btStateReceiver.
        final IntentFilter btStateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        btStateFilter.addAction(ACTION_HEADSET_STATE_CHANGED_API8);
        btStateFilter.addAction(ACTION_HEADSET_STATE_CHANGED_API11);
        btStateFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        final IntentFilter scoState = new IntentFilter(ACTION_SCO_AUDIO_STATE_CHANGED);
        scoState.addAction(ACTION_SCO_AUDIO_STATE_UPDATED);
        scoState.addAction(ACTION_HEADSET_AUDIO_STATE_CHANGED);
        // Queried before the receivers exist, so BTinUse reflects a headset that was already
        // connected.
        testHeadsetConnection();
        btHandlerThread = new HandlerThread("AndroidBluetoothAudioHandler");
        btHandlerThread.start();
        final Looper looper = btHandlerThread.getLooper();
        final Handler btHandler = new Handler(looper);
        // The registerReceiver overload with flags exists from API 26: the system broadcast filter
        // is registered exported and the SCO filter not exported, while older versions use the
        // overload without flags.
        if (Build.VERSION.SDK_INT >= 33) {
            pttService.registerReceiver(btStateReceiver, btStateFilter, null, btHandler, Context.RECEIVER_EXPORTED);
            pttService.registerReceiver(btStateReceiver, scoState, null, btHandler, Context.RECEIVER_NOT_EXPORTED);
        } else if (Build.VERSION.SDK_INT >= 26) {
            pttService.registerReceiver(btStateReceiver, btStateFilter, null, btHandler, Context.RECEIVER_EXPORTED);
            pttService.registerReceiver(btStateReceiver, scoState, null, btHandler, Context.RECEIVER_NOT_EXPORTED);
        } else {
            pttService.registerReceiver(btStateReceiver, btStateFilter, null, btHandler);
            pttService.registerReceiver(btStateReceiver, scoState, null, btHandler);
        }
        // Any client type outside this list gets a 160 percent ceiling; the listed types get 200.
        if ( !this.pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK)
                && !this.pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_TAXI)
                && !this.pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_UH)
                && !this.pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_YT)
                && !this.pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE)
                && !this.pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM))
            MAX_VOLUME = 160;
        else
            MAX_VOLUME = 200;
        // Starts the Bluetooth and BLE services at construction when their autostart properties
        // are set; btStateReceiver repeats this whenever the adapter turns on.
        if (getClient().getBoolProperty("ptt.bluetooth.autostart"))
            pttService.startBluetoothService();
        if (getClient().getBoolProperty("ptt_ble_autostart"))
            pttService.startBLEService();
    }

    private PTTClient getClient() {
        return pttService.getClient();
    }

    /**
     * Loops until destroy is set. While the client is null it waits in 10 ms steps; otherwise it
     * handles a pending startCallFlag or sleeps 10 ms. Each handled case records the flag in
     * lastStartCallFlag and resets it, so each request starts at most one call, and
     * showCallingState(true) follows only a started call. Interrupts are ignored, so only destroy
     * stops the loop.
     */
    public void run() {

        while (!destroy) {
            final PTTClient pttClient = pttService.getClient();
            if (pttClient == null) {
                try {
                    Log.w(TAG, "AndroidAudioManager is waiting for pttClient initialization");
                    Thread.sleep(10);
                } catch (final InterruptedException e) {
                }
                continue;
            } else {
                final ElvirixTabActivity topContext =
                        ElvirixTabActivity.getInstance();
                // startCallFlag is a plain public field written elsewhere and read here once per
                // pass.
                if (startCallFlag != 0) {
                    boolean callStarted = false;
                    switch (startCallFlag) {
                        case CALL_TYPE_GROUP:
                            // recorderInGeneration stays true while a group-type call start is in
                            // progress and is cleared after any of the hotkey branches.
                            PTTService.recorderInGeneration = true;
                            if (PTTService.lockOrientation && topContext != null)
                                topContext.lockOrientation();
                            // Hotkey function 0 (also when unset) starts a group call, or a direct
                            // call to a pending groupIdToAnswer; 1 starts startDirectCall(2, 0);
                            // other values use the current session: type 1 starts its call, other
                            // types play the error tone, and with no session a dispatcher session
                            // is started.
                            if (pttClient.getIntProperty("ptt.gui.hotkey.function", 0) == 0)
                                try {
                                    // groupIdToAnswer is reset to -1 after one use, so the next
                                    // press starts a plain group call.
                                    if (PTTService.getInstance().groupIdToAnswer != -1) { //-1 --> not set
                                        callStarted = pttService.getCallController().startDirectCall(0, pttService.groupIdToAnswer, null);
                                        PTTService.getInstance().groupIdToAnswer = -1; //default
                                    } else
                                        callStarted = pttService.getCallController().startGroupCall();
                                    if (callStarted)
                                        pttService.setLastSpeaker();
                                } catch (IllegalStateException e) {
                                    // A failed start is only logged; the flag is still reset below
                                    // so the loop does not retry.
                                    Log.e(TAG, "IllegalStateException while trying to start a call " + e);
                                }
                            else if (pttClient.getIntProperty("ptt.gui.hotkey.function", 1) == 1)
                                callStarted = pttService.getCallController().startDirectCall(2, 0);
                            else {
                                final SessionController session = pttService.getCurrentSession();
                                if (session != null) {
                                    if (session.getType() == 1)
                                        callStarted = session.startCall();
                                    else {
                                        pttService.getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), false);
                                    }
                                } else
                                    pttService.startDispatcherSession();
                            }
                            PTTService.lastStartCallFlag = startCallFlag;
                            PTTService.recorderInGeneration = false;
                            startCallFlag = CALL_TYPE_NONE;
                            break;
                        // Starts the current session's call if one exists; with no session the
                        // flag is just cleared.
                        case CALL_TYPE_SESSION:
                            final SessionController session = pttService.getCurrentSession();
                            if (PTTService.lockOrientation && SessionDialogActivity.getInstance() != null) {
                                SessionDialogActivity.getInstance().lockOrientation();
                            }
                            if (session != null)
                                callStarted = session.startCall();
                            PTTService.lastStartCallFlag = startCallFlag;
                            startCallFlag = CALL_TYPE_NONE;
                            break;
                        // Dispatcher calls go through startDirectCall(2, -1).
                        case CALL_TYPE_DISPATCHER:
                            if (PTTService.lockOrientation && topContext != null)
                                topContext.lockOrientation();
                            callStarted = pttService.getCallController().startDirectCall(2, -1);
                            PTTService.lastStartCallFlag = startCallFlag;
                            startCallFlag = CALL_TYPE_NONE;
                            break;
                        default:
                            // Unknown flag values are recorded and cleared without starting
                            // anything.
                            PTTService.lastStartCallFlag = startCallFlag;
                            startCallFlag = CALL_TYPE_NONE;
                            break;
                    }
                    if(callStarted)
                        pttService.showCallingState(true);
                } else
                    try {
                        Thread.sleep(10);
                    } catch (final InterruptedException e) {
                    }
            }
        }
    }

    /* Waits up to the given timeout until the delayed speaker setup has finished. */
    public boolean waitForSpeaker(final long timeout, final boolean  checkOutgoing) {
        // Polls setSpeakerDone every 10 ms until timeout ms pass. When checkOutgoing is set, the
        // desired routing is wired and the outgoing start sound is enabled, it then sleeps 350 ms
        // more (450 ms on one model). It returns true if setup finished, or if routing is
        // Bluetooth (2) and a call has started, because for Bluetooth setSpeakerDone waits for an
        // SCO connected broadcast. Example: timeout 500 with SCO never connecting returns after
        // about 500 ms, true only through the Bluetooth branch. An interrupt returns false.
        final long start = System.currentTimeMillis();
        try {
            while (!setSpeakerDone && System.currentTimeMillis() < start + timeout)
                Thread.sleep(10);
            int delay = 350;
            if (Build.MODEL.equalsIgnoreCase("TELO_TE590P"))
                delay = 450;
            if ((checkOutgoing) && (getDesiredAudioState() == USE_WIRED) && pttService.getClient().getProperty("ptt.sound.outgoingcall.start", "false").equals("true")) {
                Thread.sleep(delay); // give time to play the outgoing call start sound
            }
            if (setSpeakerDone) {
                return true;
            } else if (currentAudioState == 2 && PTTService.callStarted)
                return true;
        } catch (final Exception ex) {
            Log.e(TAG, "waitForSpeaker was interrupted ", ex);
        }
        return false;
    }

    /**
     * Changes countAudio by one under this instance's monitor; releaseSpeakerDelayed also uses it
     * to lift a negative count.
     */
    private synchronized void setCounter(boolean plusplus) {
        if (plusplus)
            countAudio++;
        else
            countAudio--;
    }

    private synchronized int getCounter() {
        return countAudio;
    }

    /**
     * Registers one audio user. It returns without counting when the client's busy value is 3. The
     * first caller schedules the full setup; later callers only adjust the volume and, for an
     * outgoing sound during recording, the routing.
     */
    public void setSpeaker(final int predefined) {
        if (PTTService.getInstance().getClient().getBusy() == 3) // if recorder is in use return
            return;

        this.setCounter(true);
        // Type counters let the later branch detect the first player joining an active recorder.
        countPlayer = (predefined == AUDIO_TYPE_PLAYING) ? countPlayer + 1 : countPlayer;
        countRecorder = (predefined == AUDIO_TYPE_RECORDING) ? countRecorder + 1 : countRecorder;

        Log.d(TAG, "countAudio setSpeaker " + countAudio);
        if (setSpeakerRequested == false) { // do actual speaker setting only the first time
            this.setSpeakerRequested = true;
            // Setup runs on the setSpeakerTimer thread with no delay, so this call returns at
            // once; callers that need the routing ready use waitForSpeaker.
            final TimerTask delaySpeaker = new TimerTask() {
                public void run() {
                    try {
                        // If the lock is not obtained within 1000 ms the setup is skipped for this
                        // request, and the unlock in finally then throws
                        // IllegalMonitorStateException, which the inner catch logs.
                        if (speakerLock.tryLock(1000, TimeUnit.MILLISECONDS)) {
                            // Skips a second setup when one already completed, for example after
                            // an SCO connect set the flag.
                            if (setSpeakerDone == false) {
                                setSpeakerDelayed(predefined);
                            }
                        }
                    } catch (final Exception ex) {
                        Log.e(TAG, "setSpeaker semaphore was interrupted" + ex);
                    } finally {
                        try {
                            speakerLock.unlock();
                        } catch (final Exception ex) {
                            Log.e(TAG, "setSpeaker semaphore was interrupted" + ex);
                        }
                    }

                }
            };

            setSpeakerTimer.schedule(delaySpeaker, 0);
        } else {
            // Speaker setup was already requested: only switch routing for an outgoing
            // sound during recording and update the stream volume.
            if (countRecorder > 0 && countPlayer == 1) {
                playOutgoing = true;
                currentAudioState = getDesiredAudioState();
                switchAudioRouting(currentAudioState);
            }
            Log.d(TAG, "setTargetVolume setSpeaker volume predefined " + predefined);
            // A negative predefined derives the level from the voice setting; AUDIO_TYPE_RECORDING
            // leaves the volume unchanged.
            setTargetVolume(predefined, audioStream);
        }
    }

    /**
     * Applies audio routing, stream, audio mode and volume for the first audio source.
     *
     * @param predefined the audio type of the requesting stream
     */
    private void setSpeakerDelayed(int predefined) {
        // Reads the hardware routing first so switchAudioRouting knows what to undo. Recording
        // with speakerphone or NONE desired keeps the current routing; playback, or
        // wired/Bluetooth (values above 0), switches. Example: recording with USE_SPEAKERPHONE
        // desired skips the switch, while playback with the same state turns the speakerphone on.
        savedAudioState = getCurrentAudioState();
        currentAudioState = getDesiredAudioState();
        if ((predefined != AUDIO_TYPE_RECORDING) || (currentAudioState > 0)) {
            switchAudioRouting(currentAudioState);
            savedAudioState = currentAudioState;
        }

        /* Set the appropriate stream type */
        setAudioStream(predefined);

        /* Remember the volume of the selected stream so it can be restored on release. */
        savedStreamVolumes[audioStream] = audioService.getStreamVolume(audioStream);

        // set the possibly desired audio mode
        setUseAudioMode();
        // The mode is changed only when it differs; a refused change is logged and setup
        // continues.
        if (useAudioMode != USE_AUDIO_MODE_NONE && audioService.getMode() != useAudioMode) {
            audioService.setMode(useAudioMode);
            if (audioService.getMode() != useAudioMode)
                Log.e(TAG, "AudioMode couldn't be set!");
        }
        Log.d(TAG, "setTargetVolume setSpeakerDelayed volume predef " + predefined);
        setTargetVolume(predefined, audioStream);

        // For Bluetooth, completion is signalled by handleScoAction when SCO connects.
        if (currentAudioState != USE_BLUETOOTH)
            setSpeakerDone = true;
    }

    /**
     * Bluetooth wins over wired while preferBT is true. Example: useHeadset, a wired headset
     * plugged and BTinUse true gives USE_BLUETOOTH; useHeadset false gives USE_SPEAKERPHONE, or
     * NONE with internalspeaker.
     */
    private int getDesiredAudioState() {
        int wantedState = USE_SPEAKERPHONE;
        if (internalspeaker) {
            wantedState = NONE;
        }
        if (useHeadset)
            if (audioService.isWiredHeadsetOn()
                    && (BTinUse == false || this.preferBT == false))
                wantedState = USE_WIRED;
            else if (BTinUse) {
                wantedState = USE_BLUETOOTH;
            }
        return wantedState;
    }

    private int getCurrentAudioState() {
        // Precedence is speakerphone, then SCO, then wired, so a speakerphone that is on reports 0
        // even while SCO is on.
        final boolean speaker = audioService.isSpeakerphoneOn();
        final boolean bluetooth = audioService.isBluetoothScoOn();
        final boolean wired = audioService.isWiredHeadsetOn();

        // Resets BTconnected from BTacquired on every call, overriding what the last SCO broadcast
        // reported.
        BTconnected = BTacquired;
        if (speaker) {
            return USE_SPEAKERPHONE;
        } else if (bluetooth) {
            return USE_BLUETOOTH;
        } else if (wired) {
            return USE_WIRED;
        }

        return NONE;
    }

    /**
     * Volume change requests will be delivered through this function.
     * Keeps the level within the supported range of the stream and sets it.
     *
     * @param level Stream volume level, or a negative audio type to derive it from the voice volume setting
     * @param audioStream The audio stream we're targeting at the moment
     */
    public void setTargetVolume(int level, int audioStream) {
        // Recording requests leave the volume alone, and volume-change requests apply only while
        // audio is active (countAudio above zero), so adjustVolume between calls only stores the
        // setting.
        if (level == AUDIO_TYPE_RECORDING) {
            return; /* the volume is not changed for recording */
        }
        if (level == AUDIO_TYPE_VOLUME_CHANGED && countAudio <= 0) {
            return; /* We only want to update the volume if call is in progress, just this wasn't the right time */
        }

        /* Negative levels are audio types: compute the stream level from the voice volume */
        if (level < 0) {
            // Worked example with a stream maximum of 15: 70 percent gives 0.7 × 15 + 1 = 11.5,
            // cast to 11; 150 percent is capped to 100 and gives 16, clamped to 15 below; 5
            // percent gives 1.75, cast to 1; 0 stays 0.
            targetVolume = getTargetVolume(level);

            final int maxVolume = audioService.getStreamMaxVolume(audioStream);
            level = (targetVolume==0) ? targetVolume : (int)(((Math.min(targetVolume, 100) / 100.0) * maxVolume + 1));

            if (level > maxVolume) {
                level = maxVolume;
            }
            // Keeps stream 6 one step below its maximum unless BTMicBoost is set, for example 15
            // becomes 14.
            if( (audioStream == 6) && level==maxVolume && BTMicBoost==false)
                level--;
        }
        /* Change the requested stream volume only if target level is different from current. */
        if (!PTTService.rg730 && audioService.getStreamVolume(audioStream) == level) {
            return;
        }
        /* store the current value of the stream as reference point */
        if (savedStreamVolumes[audioStream] == -1) {
            savedStreamVolumes[audioStream] = audioService.getStreamVolume(audioStream);
        }
        if (!(audioStream == 6 && getDeviceType() == DEVICE_SAVOX)) { //Do not set stream on Savox Device
            audioService.setStreamVolume(audioStream, level, 0);
        }
        // Updating referenceVolume here keeps onAdjustVolume from treating this class's own change
        // as a hardware change.
        if( PTTService.devicePX5) {
            this.referenceVolume = level;
        }
    }

    /**
     * Returns the voice volume in percent. For AUDIO_TYPE_RECORDING 100 is used, otherwise
     * the value of "ptt.sound.volume.voice", or if that is not set, the value of
     * "ptt.sound.volume.voice.local" (falling back to the predefined volume).
     * <p/>
     * With volume boost 100 is added and the result is limited to MAX_VOLUME, otherwise
     * it is limited to 100.
     *
     * @param voiceVolume the audio type
     * @return targetVolume value the actual volume for audioStream in this call
     */
    private int getTargetVolume(int voiceVolume) {
        /* Handle volume boost here */
        final boolean localVolumeBoost = getClient().getBoolProperty("ptt.sound.volume.boost.local", false);
        final boolean serverVolumeBoost = getClient().getBoolProperty("ptt.sound.volume.boost", false);
        boolean volumeBoost = (localVolumeBoost || serverVolumeBoost);
        // Volume boost is ignored entirely under the deviceBN500 flag.
        if(PTTService.deviceBN500)
            volumeBoost = false;

        // Example: "ptt.sound.volume.voice" is 60 with boost gives min(160, MAX_VOLUME) = 160; 130
        // without boost gives 100. While that property is -1 or lower,
        // "ptt.sound.volume.voice.local" is read instead, falling back to predefinedVolume.
        if (voiceVolume == AUDIO_TYPE_RECORDING) {
            voiceVolume = 100;
        } else {
            voiceVolume = getClient().getIntProperty("ptt.sound.volume.voice", AUDIO_TYPE_PLAYING);
            if (voiceVolume <= AUDIO_TYPE_PLAYING)
                voiceVolume = getClient().getIntProperty("ptt.sound.volume.voice.local", predefinedVolume);
        }

        if (volumeBoost)
            voiceVolume = Math.min( voiceVolume + 100 , MAX_VOLUME);
        else
            voiceVolume = Math.min( voiceVolume , 100);

        // Final cap at 200 regardless of MAX_VOLUME.
        if(voiceVolume > 200)
            voiceVolume = 200;
        return voiceVolume;
    }

    /**
     * Switches call audio source between device, speakerphone and headset
     *
     * @param nextState The target audio mode to be used
     */
    private void switchAudioRouting(int nextState) {
        // savedAudioState is INVALID after a release, so routing requests from setInternalSpeaker
        // or SCO broadcasts between sessions change nothing until setSpeakerDelayed stores the
        // actual routing.
        if(savedAudioState == -2) //If Manager is unmount (null pointer exceptions)
            return;
        Log.i(TAG, "switchAudioRouting from state " + savedAudioState + " to state " + nextState);
        switch (nextState) {
            case USE_WIRED:
                // Without Bluetooth preference only headSetInUse is marked and no AudioManager
                // routing call is made; with it, the case continues into NONE.
                if (!preferBT) {
                    headSetInUse = true;
                    Log.d(TAG, "FALL-THROUGH internalSpeaker " + internalspeaker + " clientType " + pttService.getClient().getClientType());
                    if (!internalspeaker && !pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK)
                            && !pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_TAXI)
                            && !pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_UH)
                            && !pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_YT)
                            && !pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE)) {
                        pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM);
                    }
                    break;
                }
                // bluetooth preferred: handled like NONE
            case NONE:
                // Turns the speakerphone off if it was the saved routing or is still on, and stops
                // SCO when leaving Bluetooth.
                if ((savedAudioState == USE_SPEAKERPHONE) || audioService.isSpeakerphoneOn()) {
                    audioService.setSpeakerphoneOn(false);
                    Log.d(TAG, "switch case none false");
                }

                if (savedAudioState == USE_BLUETOOTH)
                    stopBluetoothSco();

                break;
            case USE_SPEAKERPHONE:
                // Leaving Bluetooth stops SCO only when BTacquired is already false; the
                // speakerphone call is skipped when it is already the saved and active routing.
                if (savedAudioState == USE_BLUETOOTH && !BTacquired)
                    stopBluetoothSco();
                if ((savedAudioState == USE_SPEAKERPHONE) && (audioService.isSpeakerphoneOn() == true)) {
                    break;
                }
                audioService.setSpeakerphoneOn(true);
                Log.d(TAG, "switch case speakerphone true");
                break;
            case USE_BLUETOOTH:
                Log.i(TAG, "activating bluetooth headset");
                // Coming from speakerphone, the speakerphone is left on while SCO is not yet on
                // and turned off once it is; startBluetoothSco then returns early if SCO is
                // unavailable or already acquired or connected.
                if (savedAudioState == USE_SPEAKERPHONE) {
                    if (!audioService.isBluetoothScoOn()) {
                        audioService.setSpeakerphoneOn(true);

                    } else {
                        audioService.setSpeakerphoneOn(false);
                    }
                    Log.d(TAG, "case bt turn speakerphone " + !audioService.isBluetoothScoOn());
                }

                startBluetoothSco();
                break;
            default:
                // do nothing
                break;
        }

    }

    public void cancelReleaseSpeakerTimer(boolean vp) {
    }

    /**
     * This has to be called when a stream that has been granted audio focus with setSpeaker()
     * has stopped playing.
     * <p/>
     * If there are no other audio streams active at the same time, the audio routing,
     * audio mode and stream volumes are reset.
     */
    public void releaseSpeaker(final int predefined) {
        // Unregisters one audio user. Because && binds tighter than ||, a release task is
        // scheduled when setup was requested and no users remain, or whenever acecallstart is set.
        this.setCounter(false);
        countPlayer = (predefined == AUDIO_TYPE_PLAYING) ? countPlayer - 1 : countPlayer;
        countRecorder = (predefined == AUDIO_TYPE_RECORDING) ? countRecorder - 1 : countRecorder;

        Log.d(TAG, "countAudio releaseSpeaker " + countAudio);
        if (setSpeakerRequested && countAudio <= 0 || acecallstart) {
            final TimerTask releaseSpeakerTask = new TimerTask() {
                public void run() {
                    try {
                        if (speakerLock.tryLock(1000, TimeUnit.MILLISECONDS)) {
                            // Rechecked inside the task because a setSpeaker between scheduling
                            // and running raises countAudio again, and then the current setup must
                            // stay.
                            if (countAudio <= 0) {
                                // Clearing the request lets the next setSpeaker schedule a fresh
                                // setup.
                                setSpeakerRequested = false;
                                releaseSpeakerDelayed(predefined);
                            }
                        }
                    } catch (final InterruptedException ex) {
                        Log.e(TAG, "releaseSpeakerTask semaphore was interrupted");
                    } finally {
                        try {
                            speakerLock.unlock();
                        } catch (final Exception ex) {
                            Log.e(TAG, "Exception trying to unlock speakerLock" + ex);
                        }
                    }
                }
            };
            // The listed client types in voice-call mode wait 1000 ms before releasing; all others
            // wait timer ms, 10 by default.
            if((AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TEAMCOM) || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TEAMCOM_LAN) || AndroidPTTClient.clientType().equals(PTTClientType.BRAND_TEAMCOM2)) && (useAudioMode == USE_AUDIO_MODE_VOICE_CALL)) {
                releaseSpeakerTimer.schedule(releaseSpeakerTask, 1000);
            } else {
                releaseSpeakerTimer.schedule(releaseSpeakerTask, timer);
            }
        }
    }

    /**
     * Switched audio to normal mode when all sound sources are released.
     *
     * @param nextstate audio type of the released stream
     */
    private void releaseSpeakerDelayed(final int nextstate) {
        // Only the outgoing-sound routing from setSpeaker is undone here; mode, volumes and
        // setSpeakerDone stay as they are.
        if (nextstate == AUDIO_TYPE_PLAYING && countPlayer == 1 && playOutgoing) {
            switchAudioRouting(NONE);
            playOutgoing = false;
            return;
        }
        // Captured before currentAudioState is reset below, to decide whether to wait for SCO to
        // disconnect.
        boolean wasBTused = false;
        if (currentAudioState == USE_BLUETOOTH) {
            wasBTused = true;
        }
        // The mode is reset only when this class manages modes at all.
        if (useAudioMode != USE_AUDIO_MODE_NONE) {
            audioService.setMode(AudioManager.MODE_NORMAL);
        }
        switchAudioRouting(NONE);

        /* Revert back previous stream volumes that stream target changes made */
        for (int i = 0; i < savedStreamVolumes.length; i++) {
            if (savedStreamVolumes[i] > -1) {
                setTargetVolume(savedStreamVolumes[i], i);
                savedStreamVolumes[i] = -1;
            }
        }
        // In every branch currentAudioState ends as NONE and savedAudioState as INVALID; the
        // Bluetooth-with-btfixace branch reaches that through the doacebugfix block below, which
        // also mutes the signal volume after saving it, plays the error tone and sets acebugfix,
        // so the next release restores the signal volume and sets useHeadset again.
        if (currentAudioState == USE_BLUETOOTH && btfixace)
            doacebugfix = true;
        else if (acebugfix) {
            currentAudioState = NONE;
            savedAudioState = INVALID;
            useHeadset = true;
            getClient().setSignalVolume(savedSGVolume);
            acebugfix = false;
        } else if (acecallstart) {
            currentAudioState = NONE;
            savedAudioState = INVALID;
            useHeadset = true;
            acecallstart = false;
        }else {
            currentAudioState = NONE;
            savedAudioState = INVALID;
        }

        // Lifts a negative count by one step only: -1 becomes 0, while -2 would become -1.
        if (countAudio < 0) {
            this.setCounter(true);
            Log.d(TAG, "CountAudio was lower than 0, had to be increased!");
        }

        if (doacebugfix) {
            doacebugfix = false;
            currentAudioState = NONE;
            savedAudioState = INVALID;
            useHeadset = false;
            savedSGVolume = getClient().getSignalVolume();
            getClient().setSignalVolume(0);
            getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), false);
            acebugfix = true;
        }

        // Waits up to 1000 ms in 10 ms steps for the SCO disconnect broadcast to clear
        // BTconnected; this runs on the release timer thread while holding speakerLock, so a setup
        // task waits too.
        if (wasBTused) {
            long timeout = System.currentTimeMillis();
            while (BTconnected && (System.currentTimeMillis() < (timeout + 1000))) {
                try {
                    Thread.sleep(10);
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Clearing setSpeakerDone makes the next waitForSpeaker wait for a new setup.
        setSpeakerDone = false;
        audioService.abandonAudioFocus(null);
    }

    public void handleHeadsetState(Intent intent) {
        if (intent == null)
            return;

        // Both headset actions arrive here, but only the EXTRA_HEADSET_STATE_API11 extra is read;
        // an intent without it yields INVALID and takes the default branch.
        HEADSET_STATE = (intent.getIntExtra(EXTRA_HEADSET_STATE_API11, INVALID));
        switch (HEADSET_STATE) {
            case STATE_HEADSET_DISCONNECTED:
                // Disconnect stops SCO and any running call, clears BTinUse and refreshes
                // useHeadset and the SCO setting before the next routing decision.
                audioService.stopBluetoothSco();
                pttService.phoneconnected = false;
                pttService.stopCall(false);
                BTinUse = false;
                setHeadsetUsage();
                Log.d(TAG, "waitFor btConnected");
                if(pttService != null) headSetInUse = false;
                break;
            // Connect sets BTinUse, so getDesiredAudioState prefers Bluetooth from the next setup
            // on.
            case STATE_HEADSET_CONNECTED:
                pttService.phoneconnected = true;
                BTinUse = true;
                setHeadsetUsage();
                Log.d(TAG, "waitFor btConnected");
                if (pttService != null) headSetInUse = true;
                break;
            case STATE_HEADSET_CONNECTING:
                BTinUse = false;
                break;
            case STATE_HEADSET_ERROR:
                Log.e(TAG, "Bluetooth headset error");
                audioService.stopBluetoothSco();
                BTinUse = false;
                setHeadsetUsage();
                break;
            default:
                BTinUse = false;
                break;
        }
    }

    public void handleScoAction(Intent intent) {
        if (intent == null)
            return;

        // Reads the SCO state extra and falls back to the headset audio state extra when it is
        // absent.
        int btState = intent.getIntExtra(EXTRA_SCO_AUDIO_STATE, -1);
        if (btState == -1)
            btState = intent.getIntExtra(EXTRA_HEADSET_AUDIO_STATE, -1);
        switch (btState) {
            case SCO_AUDIO_STATE_CONNECTED:
                // SCO connected completes a Bluetooth setup for waitForSpeaker. During a started
                // call stream 6 gets raw level 100; otherwise -1 derives it from the voice
                // setting. Any speakerphone still on is turned off.
                BTconnected = true;
                BTinUse = true;
                setSpeakerDone = true;
                if (callstarted) {
                    Log.d(TAG, "setTargetVolume handleScoAction connected volume RECORDING");
                    setTargetVolume(100, 6);
                } else {
                    Log.d(TAG, "setTargetVolume handleScoAction connected volume PLAYING");
                    setTargetVolume(-1, 6);
                }
                if (audioService.isSpeakerphoneOn())
                    audioService.setSpeakerphoneOn(false);
                firstBTdisconnect = true;
                break;
            case SCO_AUDIO_STATE_DISCONNECTED:
                BTconnected = false;
                // For the device type checked here, the first disconnect while SCO is acquired
                // restarts SCO once; firstBTdisconnect blocks another restart until the next
                // connect.
                if (BTacquired && firstBTdisconnect)
                    if (deviceType == DEVICE_LINTECH) {
                        firstBTdisconnect = false;
                        stopBluetoothSco();
                        switchAudioRouting(USE_BLUETOOTH);
                    }
                Log.d(TAG, "FALL-THROUGH internalSpeaker " + internalspeaker + " clientType " + pttService.getClient().getClientType());
                if (!internalspeaker && !pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK)
                        && !pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM)
                        && !pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_UH)
                        && !pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_YT)
                        && !pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE)
                    && !pttService.getClient().getClientType().equals(PTTClientType.BRAND_EASYTALK_TAXI)) {
                    // Inside this branch internalspeaker is false, so while SCO is still acquired
                    // routing goes back to the speakerphone; testHeadsetConnection then refreshes
                    // BTinUse.
                    if (BTacquired) {

                        switchAudioRouting((internalspeaker ? NONE : USE_SPEAKERPHONE));
                    }
                    testHeadsetConnection();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs on btHandlerThread and dispatches by action to the adapter, headset connection, SCO and
     * wired plug handling.
     */
    public final BroadcastReceiver btStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // Adapter on restarts the autostart services; turning off clears BTinUse, stops
                // both services and nulls their static references so they can be created again.
                int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
                if (state == BluetoothAdapter.STATE_ON) {
                    if( getClient().getBoolProperty("ptt.bluetooth.autostart"))
                        pttService.startBluetoothService();
                    if( getClient().getBoolProperty("ptt_ble_autostart"))
                        pttService.startBLEService();
                } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                    setBluetoothAdapterState(false);
                    if (PTTService.mPTTBluetoothService != null) {
                        pttService.phoneconnected = false;
                        PTTService.mPTTBluetoothService.stop();
                        PTTService.mPTTBluetoothService = null;
                        Log.i(TAG, "Bluetooth Service stopped");
                    }
                    if (PTTService.mPTTBLEService != null) {
                        PTTService.mPTTBLEService.close();
                        PTTService.mPTTBLEService.stopSelf();
                        PTTService.mPTTBLEService = null;
                    }

                }
            } else if (ACTION_HEADSET_STATE_CHANGED_API8.equals(intent.getAction()) || ACTION_HEADSET_STATE_CHANGED_API11.equals(intent.getAction())) {
                handleHeadsetState(intent);
            } else if (ACTION_HEADSET_AUDIO_STATE_CHANGED.equals(intent.getAction())
                    || ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())
                    || ACTION_SCO_AUDIO_STATE_CHANGED.equals(intent.getAction())) {
                handleScoAction(intent);
            } else if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // Missing extras count as 0; only a plugged headset with a microphone (state 1,
                // mic 1) sets headSetInUse and outgoing tone -1, anything else clears it and
                // chooses 1 or 0 by device flag.
                int state = intent.hasExtra("state") ? intent.getIntExtra("state", -1) : 0;
                int mic = intent.hasExtra("microphone") ? intent.getIntExtra("microphone", -1) : 0;
                Log.d(TAG, "waitFor wiredConnected state " + state + " mic " + mic);
                if (pttService != null) {
                    if (state == 1 && mic == 1) {
                        headSetInUse = true;
                        ToneGenerator.setStartOutgoingTone(-1);
                    }
                    else {
                        headSetInUse = false;
                        if(PTTService.deviceTE300)
                            ToneGenerator.setStartOutgoingTone(1);
                        else ToneGenerator.setStartOutgoingTone(0);
                    }
                }
            } else {
                Log.i(TAG, "intent (headset) was not handled " + intent);
            }
        }
    };

    private void startBluetoothSco() {
        Log.d(TAG, "startBluetoothSco BTacquired " + BTacquired + " BTconnected " + BTconnected + " BTscoAvailable " + BTscoAvailable);
        // BTacquired is set before SCO starts, so repeated routing requests return here until
        // stopBluetoothSco clears it.
        if ((BTscoAvailable == false) || (BTacquired || BTconnected)) {
            Log.d(TAG, "BTacquired " + BTacquired + " BTconnected " + BTconnected + " BTscoAvailable " + BTscoAvailable);
            return;
        }
        BTacquired = true;

        if (Build.VERSION.SDK_INT >= 34) {
            AudioDeviceInfo device = null;
            for (AudioDeviceInfo d : audioService.getAvailableCommunicationDevices()) {
                if (!d.toString().equalsIgnoreCase(Build.MODEL)) {
                    if (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
                        device = d;
                }
            }
            if (device != null)
                device.getProductName();
        }
        // Starting SCO completes asynchronously; its result arrives as an SCO state broadcast
        // handled by handleScoAction.
        audioService.startBluetoothSco();
        audioService.setBluetoothScoOn(true);
    }

    private void stopBluetoothSco() {
        // Only BTacquired is cleared here; BTconnected waits for the disconnect broadcast, which
        // releaseSpeakerDelayed waits for.
        if (BTacquired || BTconnected) {
            audioService.stopBluetoothSco();
            BTacquired = false;
        }
    }

    public void setBluetoothOptions() {
        // When none of the three options is set, btfixhigher11 is enabled for every model except
        // one, which gets btfixace.
        btfixlower11 = getClient().getBoolProperty("ptt.bluetooth.option1");
        btfixhigher11 = getClient().getBoolProperty("ptt.bluetooth.option2");
        btfixace = getClient().getBoolProperty("ptt.bluetooth.option3");
        btfixacesignal = false;

        if (btfixlower11 || btfixhigher11 || btfixace) {
        } else {
            if (!"GT-S7562".equals(Build.MODEL))
                btfixhigher11 = true;
            else if ("GT-S5830i".equals(Build.MODEL) || "GT-S7562".equals(Build.MODEL)) {
                btfixace = true;
            } else
                btfixlower11 = true;
        }
        // btfixacesignal is recomputed on every call, true only with btfixace and the outgoing
        // call start sound enabled.
        if( btfixace && getClient().getBoolProperty("ptt.sound.outgoingcall.start") ) {
            btfixacesignal = true;
        }
        // deviceType is static and stays DEVICE_UNKNOWN until setDeviceType, so this check depends
        // on it being set before the call; it switches off both outgoing call sound properties.
        if(btfixhigher11 && deviceType == DEVICE_LINTECH) {
            getClient().setBoolProperty("ptt.sound.outgoingcall.start", false);
            getClient().setBoolProperty("ptt.sound.outgoingcall.stop", false);
        }
    }

    public boolean setHeadsetUsage() {
        /*
         * Determines if a connected headset should be used.
         */
        final PTTClient pttClient = getClient();
        // The property defaults to true; during a started call the SCO setting is brought in line
        // with useHeadset && BTinUse, and BTMicBoost is reloaded on each call.
        useHeadset = pttClient.getBoolProperty("ptt.bluetooth.use.headset", true);
        if(useHeadset)
            useHeadset = true;
        else
            useHeadset = false;

        if (PTTService.callStarted && audioService != null) {
            if (audioService.isBluetoothScoOn() != (useHeadset && BTinUse)) {
                audioService.setBluetoothScoOn(useHeadset && BTinUse);
            }
        }
        BTMicBoost = getClient().getBoolProperty("ptt.sound.btmic", false);
        return useHeadset;
    }

    public void setAudioStream(int predefined) {
        // Bluetooth routing uses stream 6 except on the platform checked here; otherwise the first
        // matching model or flag test picks the stream, with STREAM_VOICE_CALL as default.
        if (currentAudioState == USE_BLUETOOTH && pttService.getClient().getPlatform() != PTTPlatform.PLATTFORM_BLACKBERRY_10_PORT) {
            audioStream = 6;
        } else {
            if (ruggear || titan)
                audioStream = AudioManager.STREAM_DTMF;
            else if ((internalspeaker && predefined != AUDIO_TYPE_RECORDING) || Build.MODEL.equalsIgnoreCase("RP350"))
                audioStream = AudioManager.STREAM_VOICE_CALL;
            else if (Build.MODEL.equalsIgnoreCase("t196_37m_34g_s_m0"))
                audioStream = AudioManager.STREAM_SYSTEM;
            else if (PTTService.deviceBN500)
                audioStream = AudioManager.STREAM_MUSIC;
            else if (getClient().getBoolProperty("ptt.sound.stream_fix", false))
                audioStream = AudioManager.STREAM_MUSIC;
            else
                audioStream = AudioManager.STREAM_VOICE_CALL;
        }

        // The provider works in steps of 10 percent: maximum 10 without boost and 16 or 20 with
        // it, current value getTargetVolume(-1)/10, for example 75 percent gives 7.
        int mediaSessionMaxVolume = MAX_VOLUME;
        if (!getClient().getBoolProperty("ptt.sound.volume.boost", false) && !getClient().getBoolProperty("ptt.sound.volume.boost.local", false)) {
            mediaSessionMaxVolume = 100;
        }
        myVolumeProvider = new VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_RELATIVE, mediaSessionMaxVolume/10, getTargetVolume(-1)/10) {
            @Override
            public void onAdjustVolume(int direction) {
                // With this device flag, a live stream level that differs from referenceVolume
                // replaces direction by the sign of that change; example: reference 8, level now
                // 10 gives direction 1 and reference 10.
                if( PTTService.devicePX5) {
                    int streamvolume = audioService.getStreamVolume(AndroidAudioManager.audioStream);
                    if( streamvolume != referenceVolume) {
                        Log.i(TAG, "volume for LYNKNEX changed, saved volume " + referenceVolume + " new volume is " + streamvolume);
                        direction = (streamvolume > referenceVolume) ? 1 : -1;
                        referenceVolume = streamvolume;
                    }
                }
                // setCurrentVolume receives the value that adjustVolume stores in
                // "ptt.sound.volume.voice.local".
                setCurrentVolume(adjustVolume(direction));
                Log.i(TAG,"onAdjustVolume " + direction);
                super.onAdjustVolume(direction);

            }
        };
        // A new provider is built on every call, but the session plays to it only outside the
        // easytalk branding, below API 31 and with the display flag set.
        if (mediaSession != null) {
            if (!mediaSession.isActive())
                mediaSession.setActive(true);

            if( !PTTService.currentBrandingEasytalk) {
                if (Build.VERSION.SDK_INT < 31 && PTTService.display)
                    mediaSession.setPlaybackToRemote(myVolumeProvider);
            }
        }else
            Log.e(TAG, "mediaSession does not exist");
    }

    /**
     * Sets internal speaker as preferred audio system.
     * <p/>
     * If the internal speaker is active, it will be used even if a headset is
     * connected.
     *
     * @param changeprop negative to use the user interface setting, '1' to activate the internal speaker, other values to deactivate it
     */
    public void setInternalSpeaker(int changeprop) {
        // Example: changeprop 1 sets true, 0 sets false, -1 reads "ptt.sound.internalspeaker".
        // When that property is on and the stream is STREAM_MUSIC, the stream is set to level 0.
        boolean oldinternalspeaker = internalspeaker;
        if (changeprop >= 0) {
            internalspeaker = (changeprop == 1) ? true : false;

        } else if (getClient().getBoolProperty("ptt.sound.internalspeaker", false)) {
            internalspeaker = true;
            if (audioStream == AudioManager.STREAM_MUSIC) {
                setTargetVolume(0, audioStream);
                Log.d(TAG, "mute, stream music in use therefore switching of speakers impossible, interrupt call");
            }
        } else {
            internalspeaker = false;
        }

        // A change during active audio re-routes at once, first choosing the stream for playback
        // when switching to the internal speaker.
        if (oldinternalspeaker != internalspeaker && countAudio > 0) {
            if (internalspeaker) {
                setAudioStream(AUDIO_TYPE_PLAYING);
            }
            int state = getDesiredAudioState();
            Log.d(TAG, "internal switchAudioRouting " + state);
            switchAudioRouting(this.getDesiredAudioState());
        }
        // Also reloads micBoost and refreshes the PTT button text each time.
        micBoost = getClient().getBoolProperty("ptt.sound.mic.boost", false);
        if( ElvirixTabActivity.getInstance() != null)
            ElvirixTabActivity.getInstance().setPTTButtonText("");
    }

    public void setBluetoothAdapterState(boolean state) {
        BTinUse = state;
    }

    public void destroyManager() {
        // Marks restart before stopping the Bluetooth service. quitSafely lets already-due handler
        // messages finish, unregisterReceiver removes both registrations of the receiver, and
        // destroy ends run() after its current pass.
        if (PTTService.mPTTBluetoothService != null) {
            pttService.restart = true;
            PTTService.mPTTBluetoothService.stop();
        }
        if (btHandlerThread != null)
            btHandlerThread.quitSafely();
        pttService.unregisterReceiver(btStateReceiver);
        destroy = true;
    }

    public void setDeviceType(int type) {
        // deviceType is static, so the value applies to every manager instance.
        AndroidAudioManager.deviceType = type;
    }

    public int getDeviceType() {
        return deviceType;

    }

    public AudioManager getAudioService() {
        return audioService;
    }

    //100 is the Maximum (in %)
    public static void setpredefinedVolume(int in) {
        AndroidAudioManager.predefinedVolume = in;
    }

    /**
     * Determines the audio mode used while audio is active.
     * <p/>
     * Depending on bluetooth headset usage, device type, model and the
     * "ptt.sound.modecall" / "ptt.sound.modecom" settings, the mode is
     * MODE_NORMAL, voice call, in communication or none.
     */
    public void setUseAudioMode() {
        // Bluetooth headset with the two device types checked first gives MODE_NORMAL. On other
        // models, except two, "ptt.sound.modecall" wins over "ptt.sound.modecom", else no mode;
        // those two models always get in communication. Without a Bluetooth headset modecom gives
        // in communication and modecall overrides it, so both set gives voice call. Two models
        // also persist modecom as true unless mode management is enabled.
        int wantedmode = USE_AUDIO_MODE_NONE;
        if (BTinUse && useHeadset && (deviceType == DEVICE_LINTECH || deviceType == DEVICE_PTT100))
            wantedmode = AudioManager.MODE_NORMAL;
        else if (BTinUse && useHeadset && !(Build.MODEL.equals("Archos 35 Titanium") || Build.MODEL.equals("SM-J320FN"))) {
            if( !getClient().getBoolProperty("ptt.sound.modemanagement", false) && (Build.MODEL.equals("RG220") || Build.MODEL.equals("RG500")))
                getClient().setBoolProperty("ptt.sound.modecom", true);
            if (getClient().getBoolProperty("ptt.sound.modecall", false))
                wantedmode = USE_AUDIO_MODE_VOICE_CALL;
            else if (getClient().getBoolProperty("ptt.sound.modecom", false))
                wantedmode = USE_AUDIO_MODE_IN_COMMUNICATION;
        } else if (BTinUse && useHeadset) {
            wantedmode = USE_AUDIO_MODE_IN_COMMUNICATION;
        }else {
            if( !getClient().getBoolProperty("ptt.sound.modemanagement", false) && (Build.MODEL.equals("RG220") || Build.MODEL.equals("RG500")))
                getClient().setBoolProperty("ptt.sound.modecom", true);

            if (getClient().getBoolProperty("ptt.sound.modecom", false))
                wantedmode = USE_AUDIO_MODE_IN_COMMUNICATION;

            if (getClient().getBoolProperty("ptt.sound.modecall", false))
                wantedmode = USE_AUDIO_MODE_VOICE_CALL;

        }
        useAudioMode = wantedmode;
    }

    public int getAudioSource() {
        // The platform checked here records from VOICE_RECOGNITION, models containing the checked
        // string use MIC, all others DEFAULT.
        if (getClient() != null && (getClient().getPlatform() == PTTPlatform.PLATTFORM_BLACKBERRY_10_PORT)) {
            return MediaRecorder.AudioSource.VOICE_RECOGNITION;
        } else if (Build.MODEL.contains("CX6")) {
            return MediaRecorder.AudioSource.MIC;
        }
        return MediaRecorder.AudioSource.DEFAULT;
    }

    public static int getPredefinedVolume() {
        return predefinedVolume;
    }

    public void testHeadsetConnection() {
        try {
            if(PTTService.mBluetoothAdapter == null)
                PTTService.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Calls getProfileConnectionState(HEADSET) through reflection; 2 is the connected
            // state. Any exception, including one caused by a missing adapter, is logged and
            // leaves BTinUse unchanged.
            Method method = PTTService.mBluetoothAdapter.getClass().getMethod("getProfileConnectionState", int.class);
            int state = (Integer) method.invoke(PTTService.mBluetoothAdapter, BluetoothProfile.HEADSET);
            if(state == 2) // adapterstate changed CONNECTED = 2
                setBluetoothAdapterState(true);
            else
                setBluetoothAdapterState(false);

        } catch (Exception ex) {Log.e(TAG,"detection of Headset connectivity failed with exception " + ex);}
    }

    /**
     * Kept so each new volume toast cancels the previous one instead of queuing behind it.
     */
    private Toast latestToast;

    public int adjustVolume(int direction) {
        // Steps the current percentage by 10: up is capped at MAX_VOLUME, down is floored at 0, or
        // at 100 while server boost is on. Example: 70 up gives 80; 105 down gives 95 without
        // server boost.
        int volumeLevel = getTargetVolume(-1);
        boolean voiceBoost = getClient().getBoolProperty("ptt.sound.volume.boost", false);

        if (direction > 0) {
            volumeLevel = volumeLevel + 10;
            volumeLevel = Math.min(volumeLevel, MAX_VOLUME);
        } else if (direction < 0) {
            volumeLevel = volumeLevel - 10;
            volumeLevel = Math.max(volumeLevel, voiceBoost ? 100 : 0);
        }
        if (PTTService.devicePX5)
            Log.d(TAG, "Target volume including voice boost setting is " + volumeLevel + "%");

        // The toast shows the full percentage, before the boost part is split off below.
        String text = pttService.getResources().getText(R.string.prefs_title_ptt_volume) + " " + volumeLevel + " %";
        if (latestToast != null) {
            latestToast.cancel();
        }
        latestToast = Toast.makeText(pttService, text, Toast.LENGTH_SHORT);
        latestToast.show();

        if (PTTService.deviceTE300K) {
            if (T620Activity.getInstance() != null) {
                T620Activity.getInstance().updateVolumeLevel(volumeLevel);
                Log.d(TAG, "volumeLevel " + volumeLevel);
            }
        }

        // Above 100 percent, or with server boost, the value is stored as boost plus remainder:
        // 120 is stored as 20 with boost.local true, and getTargetVolume later returns 20 + 100 =
        // 120; 100 is stored as 100 with boost.local false. While "ptt.sound.volume.voice" is
        // above -1, getTargetVolume reads that property instead of this stored value.
        if (!PTTService.deviceBN500 && (volumeLevel > 100 || voiceBoost)) {
            pttService.getClient().setBoolProperty("ptt.sound.volume.boost.local", true);
            volumeLevel -= 100;
        } else {
            pttService.getClient().setBoolProperty("ptt.sound.volume.boost.local", false);
        }
        pttService.getClient().setIntProperty("ptt.sound.volume.voice.local", volumeLevel);
        // Applied to the stream only while audio is active; otherwise the stored value takes
        // effect at the next setup.
        setTargetVolume(AUDIO_TYPE_VOLUME_CHANGED, audioStream);
        return volumeLevel;
    }

}
