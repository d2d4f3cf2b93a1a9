package com.elvirix.awesome.android;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import com.elvirix.awesome.android.audio.AndroidAudioManager;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.LoginActivity;
import com.elvirix.awesome.android.gui.NotifyDialogsActivity;
import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.calls.CallController;
import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.api.clients.ClientListController;
import de.zaldevex.telco.voip.api.groups.GroupListController;
import de.zaldevex.telco.voip.api.messaging.Chat;
import de.zaldevex.telco.voip.api.messaging.GenericMessageController;
import de.zaldevex.telco.voip.api.messaging.GenericMessageTypeHandler;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PTTService extends Service {
    private final String TAG = this.getClass().getSimpleName();
    private static AndroidAudioManager audioManager;
    /**
     * Volatile because stopCall is also run from Timer threads.
     */
    static public volatile boolean callStarted = false;
    static public volatile boolean recorderInGeneration = false;
    static public volatile boolean lockOrientation = false;
    static public int lastStartCallFlag = 0;
    public static boolean extendRecordingTime = false;
    public static boolean extendRecTimerStarted = false;
    /**
     * 0 means no press is being tracked.
     */
    static public long BUTTON_DOWN = 0L;
    public static boolean deviceTE590;

    // Runtime Permissions Handling
    public static boolean permissionsGranted = false;
    public static List<String> missingPermissions = new ArrayList<String>();

    public static boolean loneWorkerActive;

    public static boolean deviceTE620;
    private AndroidPTTClient pttClient;
    private Hashtable<Long, Chat> openChats;

    // Location handling
    private int location_min_dist; // minimum distance between triggered locate events
    private long location_min_time;
    private long sendInterval;
    private volatile TelephonyManager telephonyManager;
    private volatile LocationManager locationManager;
    private LocationListener locationListener;
    private PhoneStateListener phoneStateListener;
    private int registeredLocationMethod;
    private volatile PositionDescriptor lastPosition;
    private volatile Handler locationUpdateTimer;
    private Runnable locationUpdateBuilder;
    private Runnable locationUpdateSender;

    private Timer timerRecorderInGeneration;
    private TimerTask timerTaskRecorderInGeneration;
    private boolean inactivityTimerActive;
    private volatile boolean sosSessionActive;
    private Handler serviceHandler;
    public volatile ClientDescriptor lastSpeaker;
    public volatile ClientDescriptor currentSpeaker;

    private void registerLocationUpdates() {
        if (locationManager == null)
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        }

        int oldMethod = registeredLocationMethod;
        registeredLocationMethod = getDesiredLocationMethod();

        // A changed method drops the old provider and cell registrations but keeps the timers.
        // removeLocationTimer below tears those down.
        boolean reRegistration = (oldMethod != registeredLocationMethod);
        if (reRegistration)
            removeLocationUpdates(false);

        // Properties are in seconds and are converted to ms, e.g. the default 15 gives 15000 ms.
        long locateInterval = (pttClient.getLongProperty("user.lbs.locateInterval", 15L)) * 1000;

        int gpsDelta = pttClient.getIntProperty("user.lbs.gpsDelta", 50);
        long sendInerval = (pttClient.getLongProperty("user.lbs.sendInterval", 30L)) * 1000;

        // Clamped so zero or negative settings still give at least 1000 ms and 1 m. A
        // locateInterval of 0 becomes 1000 ms.
        long locationMinTime = Math.max(locateInterval, 1000);
        int locationMinDistance = Math.max(gpsDelta, 1);
        long locationSendInerval = Math.max(sendInerval, 1000);

        // Returns early only when all three clamped values are unchanged and the method is the
        // same. Any change falls through, rebuilds the timers and registers the provider again.
        if (locationMinTime == location_min_time && locationMinDistance == location_min_dist && locationSendInerval == sendInterval &&
                !reRegistration) {
            if (!reRegistration)
                return;
        }

        location_min_time = locationMinTime;
        location_min_dist = locationMinDistance;
        sendInterval = locationSendInerval;

        // The block below only runs while locationUpdateTimer is null, so the old handler must be
        // dropped here for new intervals to take effect.
        removeLocationTimer();

        long delay = 0;
        int desiredMethod = getDesiredLocationMethod();
        // Method 0 stops after the timers are removed, so no periodic building or sending happens
        // and nothing is registered.
        if (desiredMethod == 0) {
            return;
        } else if (desiredMethod == 2) {
            // Method 2 adds 60 s to both periods, e.g. locateInterval 15 gives 15000 + 60000 =
            // 75000 ms between builds.
            delay = 60 * 1000;
        }
        // Both runnables post themselves again on the main looper. location_min_time and
        // sendInterval are read on every run, while finalDelay is fixed when the runnable is
        // created.
        if (locationUpdateTimer == null) {
            locationUpdateTimer = new Handler(Looper.getMainLooper());
            long finalDelay = delay;
            locationUpdateBuilder = new Runnable() {
                @Override
                public void run() {
                    if (pttClient != null) {
                        buildLocationUpdate();
                    }
                    // Once removeLocationTimer has nulled the handler, a builder that is already
                    // running does not schedule itself again.
                    if (locationUpdateTimer != null)
                        locationUpdateTimer.postDelayed(this, location_min_time + finalDelay);
                }
            };
            locationUpdateTimer.postDelayed(locationUpdateBuilder, location_min_time + finalDelay);

            locationUpdateSender = new Runnable() {
                @Override
                public void run() {
                    // The timer keeps running while disconnected. Sends are only skipped until the
                    // client reconnects.
                    if (pttClient != null && pttClient.isConnected()) {
                        sendLocationUpdate();
                    }
                    locationUpdateTimer.postDelayed(this, sendInterval + finalDelay);
                }
            };
            locationUpdateTimer.postDelayed(locationUpdateSender, sendInterval + finalDelay);

            Log.i(TAG, "new locateInterval initiated with: " + (location_min_time + finalDelay) + "s interval and " + location_min_dist + "m min distance, cell based" + (getDesiredLocationMethod() == 1 ? " and GPS" : "") + ", sendInterval: " + (sendInterval + finalDelay) + "ms");
        }

        // requestLocationUpdates delivers callbacks on the looper of the calling thread, so
        // registration happens on serviceHandler's thread.
        serviceHandler.post(new Runnable() {
            @Override
            public void run() {
                // No case here ends with break before case 3, so method 1 runs the GPS request of
                // cases 1, 2 and 3 and then the cell listening of case 3. Method 2 runs those of
                // cases 2 and 3. Only case 3 clears lastPosition.
                switch (registeredLocationMethod) {
                    case 1:
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            try {
                                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, location_min_time, location_min_dist, locationListener);
                            } catch (IllegalArgumentException e) {
                                Log.e(TAG, "requestLocationException " + e);
                            }
                        } else
                            Log.e(TAG, "ACCESS_FINE_LOCATION permission not yet granted!");
                    case 2:
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            try {
                                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, location_min_time, location_min_dist, locationListener);
                            } catch (IllegalArgumentException e) {
                            }
                        } else
                            Log.e(TAG, "ACCESS_FINE_LOCATION permission not yet granted!");
                    case 3:
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
                                Log.e(TAG, "ACCESS_BACKGROUND_LOCATION permission not yet granted!");

                            try {
                                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, location_min_time, location_min_dist, locationListener);
                            } catch (IllegalArgumentException e) {
                            }
                        } else
                            Log.e(TAG, "ACCESS_FINE_LOCATION permission not yet granted!");

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            try {
                                // From Android 12 the user may grant only approximate location. In
                                // that case fine location is requested from an open activity
                                // instead of listening to cell location, and the result arrives in
                                // that activity's callback with this request code.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                        && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) { //since Android version 12
                                    // The first non-null activity is used, in this order: tab,
                                    // login, notify dialogs. If none is open, nothing is
                                    // requested.
                                    Activity activity = ElvirixTabActivity.getInstance() == null ? LoginActivity.getInstance() == null ? NotifyDialogsActivity.getInstance()
                                            : LoginActivity.getInstance() : ElvirixTabActivity.getInstance();
                                    if (activity != null) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            try {
                                                Log.e(TAG, "ACCESS_FINE_LOCATION permission not yet granted!");
                                                activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 74565);
                                            } catch (Exception e) {
                                                Log.e(TAG, "requestPermission failed " + e);
                                            }
                                        }
                                    }
                                } else
                                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION);
                            } catch (Exception e) {
                                Log.e(TAG, "could not listen to cell location permission denied " + e);
                            }
                        } else
                            Log.e(TAG, "ACCESS_COARSE_LOCATION permission not yet granted!");

                        // A cleared lastPosition makes the next update start from a fresh fix
                        // instead of the previous one.
                        lastPosition = null;
                        break;
                    case 0:
                        buildLocationUpdate();
                        break;
                }
            }
        });
    }

    private void removeLocationTimer() {
        if (locationUpdateTimer != null) {
            locationUpdateTimer.removeCallbacks(locationUpdateBuilder);
            locationUpdateTimer.removeCallbacks(locationUpdateSender);
            locationUpdateTimer = null;
        }
    }

    /**
     * listen() replaces the events registered for this listener, so cell location stops while data
     * connection and activity events stay.
     */
    private void removeLocationUpdates(boolean endTimer) {
        if (telephonyManager == null)
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            try {
                // only the data connection and data activity events stay registered
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_DATA_ACTIVITY);
            } catch (Exception e) {
                Log.e(TAG, "listen failed " + e);
            }

        if (locationManager == null)
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null)
            locationManager.removeUpdates(locationListener);

        // Re-registration passes false so that the build and send timers survive a change of
        // provider.
        if (endTimer)
            removeLocationTimer();
    }

    public PTTClient getClient() {
        return this.pttClient;
    }

    public ClientListController getClientListController() {
        return pttClient == null ? null : pttClient.getClientListController();
    }

    public GroupListController getGroupListController() {
        return pttClient == null ? null : pttClient.getGroupListController();
    }

    public CallController getCallController() {
        return pttClient == null ? null : pttClient.getCallController();
    }

    public StatusDescriptor getStatusDescriptor(int id) {
        return pttClient.getStatusDescriptor(id);
    }

    public Hashtable<Long, Chat> getOpenChats() {
        return openChats;
    }

    public GenericMessageTypeHandler getMessageTypeHandler(MessageType type) {
        return pttClient == null ? null : pttClient.getMessageController() != null ? pttClient.getMessageController().getHandler(type) : null;
    }

    public GenericMessageController getMessageController() {
        return pttClient == null ? null : pttClient.getMessageController();
    }

    public boolean haltCall() {
        boolean speakerActive = currentSpeaker != null;
        if (speakerActive) {
            // If this client is itself the current speaker, the previous speaker is halted;
            // otherwise the current one is.
            ClientDescriptor clientD = currentSpeaker == getClient().getClientDescriptor() ? lastSpeaker : currentSpeaker;
            getCallController().haltCall(clientD.userId);
        }
        return speakerActive;
    }

    public void toggleCall(boolean groupCall) {
        // The call is not started when RECORD_AUDIO is missing. Permission is requested from
        // whichever activities are open, and the user has to press again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !permissionsGranted && missingPermissions != null && missingPermissions.contains(Manifest.permission.RECORD_AUDIO)) {
            Log.e(TAG, "RECORD_AUDIO permission not yet granted!");
            try {
                if (ElvirixTabActivity.getInstance() != null)
                    ElvirixTabActivity.getInstance().requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 144471);
                if (LoginActivity.getInstance() != null)
                    LoginActivity.getInstance().requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 144471);
            } catch (Exception e) {
                Log.e(TAG, "requestPermission RECORD_AUDIO failed " + e);
            }
            return;
        }

        // BUTTON_DOWN holds the press time and stays non-zero until stopCall, which blocks a
        // second start from a repeated press. A group call toggle only ever stops.
        if (!callStarted && !groupCall) {
            if (BUTTON_DOWN == 0) {
                BUTTON_DOWN = System.currentTimeMillis();
                startCall(false);
            }
        } else {
            stopCall(false);
            BUTTON_DOWN = 0L;
        }
    }

    public void startCall(boolean lockOrientation) {
        // The inactivity timer is restarted on each call attempt, even when the client is busy.
        if (inactivityTimerActive)
            scheduleInactivityTimer(true, loneWorkerActive);

        // A busy client leaves callStarted and startCallFlag untouched.
        if (pttClient.getBusy() == 1)
            return;

        PTTService.lockOrientation = lockOrientation;

        // startCallFlag becomes 1 with no session or an SOS session that is not ready, and 2
        // otherwise. No flag is set while a remote SOS call is active.
        SessionController session = getCurrentSession();
        if (session == null) {
            PTTService.callStarted = true;
            audioManager.startCallFlag = 1;
        } else if (session.isSosSession()) {
            if (session.isReady()) {
                if (session.isSosRemoteCallActive()) {
                    return;
                } else {
                    PTTService.callStarted = true;
                    audioManager.startCallFlag = 2;
                }
            } else {
                PTTService.callStarted = true;
                audioManager.startCallFlag = 1;
            }
        } else {
            PTTService.callStarted = true;
            audioManager.startCallFlag = 2;
        }

        // Only these two device types switch the speaker when a call starts.
        if (deviceTE590 || deviceTE620) {
            changeSpeaker(true);
        }
    }

    public void startDispatcherCall() {
        scheduleInactivityTimer(true, loneWorkerActive);

        SessionController session = getCurrentSession();
        if (session != null && session.isSosSession()) {
            // An SOS session with a ready client ends here without starting when the last
            // notification is 3. All other cases use flag 2 or 3.
            if (session.hasReadyClient()) {
                if (session.getLastNotification() == 3)
                    return;
                else {
                    PTTService.callStarted = true;
                    audioManager.startCallFlag = 2;
                }
            } else {
                PTTService.callStarted = true;
                audioManager.startCallFlag = 3;
            }
        } else {
            PTTService.callStarted = true;
            audioManager.startCallFlag = 3;
        }
    }

    public void stopCall(final boolean groupCall) {
        // While the recorder is still being set up, stop is retried every 10 ms until the flag
        // clears. Any earlier pending retry is cancelled first, so only one is outstanding.
        if (recorderInGeneration) {
            Log.i(TAG, "stopCall recorder in Generation");
            cancelTimerRecorderInGeneration();

            timerRecorderInGeneration = new Timer("recInGenTimer");
            timerTaskRecorderInGeneration = new TimerTask() {
                public void run() {
                    PTTService.this.stopCall(groupCall);
                }
            };
            try {
                timerRecorderInGeneration.schedule(timerTaskRecorderInGeneration, 10);
                return;
            } catch (Exception e) {
                Log.e(TAG, "timerRecorderInGeneration was canceled" + e);
            }
        }

        // With extended recording, the first stop only schedules another stop 750 ms later. That
        // second run resets the flag and really stops, so recording ends about 750 ms after
        // release.
        if (PTTService.extendRecordingTime) {
            if (!extendRecTimerStarted) {
                extendRecTimerStarted = true;
                Timer timerRecorder = new Timer("exRecTimer");
                TimerTask timerTaskRecorder = new TimerTask() {
                    public void run() {
                        PTTService.this.stopCall(groupCall);
                    }
                };
                try {
                    timerRecorder.schedule(timerTaskRecorder, 750);
                } catch (Exception e) {
                    Log.e(TAG, "Cancelling timer caused an exception " + e);
                }
                return;
            }
            extendRecTimerStarted = false;
        }

        // During an SOS session, a stop with no started call is ignored.
        if (sosSessionActive) {
            Log.d(TAG, "StopCall sosSessionActive");
            if (!PTTService.callStarted) {
                return;
            }
        }
        // A group call stop only applies when the last call was started with flag 1.
        if (groupCall && (PTTService.lastStartCallFlag != 1))
            return;

        SessionController session = getCurrentSession();
        // With no session, or for a group call, the stop goes through the call controller.
        // Otherwise it goes through the session, and SOS sessions also stop at the call
        // controller.
        if (session == null || groupCall) {
            if (PTTService.audioManager != null) {
                audioManager.startCallFlag = 0;
            }
            if (getCallController() != null) {
                getCallController().stopCall();

                if (pttClient.getBoolProperty("hidden_interface", false)
                        || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK)
                        || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_UH)
                        || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_YT)
                        || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE)
                        || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM)
                        || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_TAXI)
                ) {
                    // Empty alias and group tell the listeners of this broadcast that nobody is
                    // speaking.
                    Intent intent = new Intent("com.ptt.current.speaker");
                    intent.putExtra("Alias", "");
                    intent.putExtra("Group", "");
                    sendIntent(intent, false);
                }

                // Identity comparison: currentSpeaker is cleared only when it is this client's own
                // descriptor.
                if (currentSpeaker == getClient().getClientDescriptor()) {
                    currentSpeaker = null;
                }
            } else
                Log.w(TAG, "stopCall while callController is null!");
        } else {
            // send via session controller
            if (session.isSosSession()) {
                if (getCallController() != null) {
                    getCallController().stopCall();

                    if (pttClient.getBoolProperty("hidden_interface", false)
                            || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK)
                            || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_UH)
                            || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_YT)
                            || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE)
                            || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM)
                            || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_TAXI)
                    ) {
                        Intent intent = new Intent("com.ptt.current.speaker");
                        intent.putExtra("Alias", "");
                        intent.putExtra("Group", "");
                        sendIntent(intent, false);
                    }

                    if (currentSpeaker == getClient().getClientDescriptor()) {
                        Log.d(TAG, "this.getClient currentSpeaker " + currentSpeaker);
                        currentSpeaker = null;
                    }
                } else
                    Log.w(TAG, "stopCall while callController is null!");
            }
            if (PTTService.audioManager != null) {
                audioManager.startCallFlag = 0;
            }
            getCurrentSession().stopCall();
        }
        // Every path that passes the early returns ends here: callStarted is cleared, the UI is
        // updated and the orientation is unlocked.
        PTTService.callStarted = false;
        showCallingState(false);
        final ElvirixTabActivity currTabActivity = ElvirixTabActivity.getInstance();
        if (currTabActivity != null) currTabActivity.unlockOrientation();
    }
}
