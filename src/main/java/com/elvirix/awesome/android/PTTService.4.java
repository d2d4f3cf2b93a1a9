package com.elvirix.awesome.android;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.util.Log;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.T620Activity;
import de.zaldevex.telco.voip.api.messaging.Chat;
import de.zaldevex.telco.voip.api.messaging.GenericMessage;
import de.zaldevex.telco.voip.api.messaging.GenericMessageTypeHandler;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ObservedObjectDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTOperationalConditionUpdate;
import de.zaldevex.telco.voip.protocol.packets.PTTPositionUpdate;
import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class PTTService extends Service {


    private GenericMessage lastMessage;
    public static boolean loneWorkerActive;
    private long lastCountdownReset;
    private boolean gpsReminderAlreadyShown;
    private final String TAG = getClass().getSimpleName();

    /**
     * The first non-null result is cached and never refreshed here.
     */
    public GenericMessage getLastMessage() {
        if (lastMessage == null)
            lastMessage = getMessageController().getLastMessage();
        return lastMessage;
    }

    /**
     * Each message is marked read before it is deleted. A failure on one message is logged and the
     * loop continues, and the chat is removed even if some deletions failed.
     */
    public void removeChat(long messageFrom) {
        if (openChats != null && openChats.get(messageFrom) != null) {
            if (openChats.get(messageFrom).getMessages() != null) {
                for (GenericMessage message : openChats.get(messageFrom).getMessages()) {
                    GenericMessageTypeHandler messageTypeHandler = getMessageTypeHandler(message.getType());
                    try {
                        messageTypeHandler.setMessageRead(message);
                        messageTypeHandler.deleteMessage(message);
                    } catch (Exception e) {
                        Log.e(TAG, "could not delete message", e);
                    }
                }
            }
            openChats.remove(messageFrom);
        }
    }


    public boolean reloadUserListIncludingOfflineUser() {
        if (getClient() != null && getCurrentGroup() != null) {
            getClient().showOfflineUsersForGroup(true, getCurrentGroup().getGroupId());
            return true;
        }
        return false;
    }

    /**
     * Created lazily with at least 4 threads: 2 cores give 4 and 8 cores give 8.
     */
    public ScheduledExecutorService getExecutorService() {
        if (this.executorService == null) {
            DEFAULT_THREAD_POOL_SIZE = Math.max(Runtime.getRuntime().availableProcessors(), 4);
            this.executorService = Executors.newScheduledThreadPool(DEFAULT_THREAD_POOL_SIZE);
        }
        return this.executorService;
    }

    public int getInactivityNotificationTimeSeconds() {
        return inactivityNotificationTimeSeconds;
    }

    public int getInactivitySOSTimeSeconds() {
        return inactivitySOSTimeSeconds;
    }

    public long getRemainingSOSTime() {
        return remainingTimeUntilSOS;
    }

    @Override
    public IBinder onBind(Intent i) {
        Log.d(TAG, "TserviceConnection onBind " + i.getAction() + " " + i.getDataString() + " " + i.toString());
        return this.serviceBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "TserviceConnection onReBind " + intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "TserviceConnection onUnBind " + intent);
        // Returning false means later binds call onBind again, not onRebind.
        return false;
    }

    public static PTTService getInstance() {
        return INSTANCE;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getDownloadVersion() {
        return downloadVersion;
    }

    public void setGpsReminderAlreadyShown(boolean gpsReminderAlreadyShown) {
        this.gpsReminderAlreadyShown = gpsReminderAlreadyShown;
    }

    public int getInvitationGroupId() {
        return invitationGroupId;
    }

    public Hashtable getStoredRequests() {
        return storedRequests;
    }


    public void removeStoredRequest(long m) {
        storedRequests.remove(m);
    }


    TimerTask CheckTask;
    Timer CheckTimer;

    /**
     * Each call starts a new Timer thread that runs one check immediately. Every exception is
     * caught, so a failed check is only logged.
     */
    public void checkConnection() {

        CheckTimer = new Timer("checkCTimer");
        CheckTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    if (pttClient != null && pttClient.isConnected())
                        pttClient.checkConnection();
                    else {
                        Log.e(TAG, "checkConnection pttClient is null or not connected");
                    }
                } catch (Exception e) {

                    Log.e(TAG, "checkConnection exception", e);
                }
            }
        };
        CheckTimer.schedule(CheckTask, 0L);

    }

    /**
     * The default of MAX_VOICE_DELAY + 500 ms applies until a check task has existed.
     */
    public static long lastConnectionCheckTime = PTTProtocol.MAX_VOICE_DELAY + 500;

    public void scheduleConnectionCheck() {
        if (CheckTask != null) {
            // Records the milliseconds elapsed since the last check task was scheduled to run.
            lastConnectionCheckTime = System.currentTimeMillis() - CheckTask.scheduledExecutionTime();

            CheckTask.cancel();

        } else {
            lastConnectionCheckTime = PTTProtocol.MAX_VOICE_DELAY + 500;
        }
        // Cancelling ends the timer thread. The fields are nulled so the next checkConnection
        // starts fresh.
        if (CheckTimer != null) {
            CheckTimer.cancel();
            CheckTimer.purge();
        }
        CheckTimer = null;
        CheckTask = null;

        int time2next = PTTProtocol.MAX_VOICE_DELAY;
    }

    static int DEFAULT_THREAD_POOL_SIZE;
    /**
     * Notification ids wait here until the tab activity is in front, with no duplicates.
     */
    public static List<Integer> messagesToShow = new LinkedList<Integer>();
    private static PTTService INSTANCE;
    private long remainingTimeUntilSOS;
    private boolean inactivityTimerActive;
    private volatile ObservedObjectDescriptor lastReportedServingCell;
    private final Vector<ObservedObjectDescriptor> lastObservedObjects;
    private final List<PTTPositionUpdate> cachedUpdates;
    private double mAccel;
    private double mAccelCurrent;
    private double mAccelLast;
    private float[] currentPostion;
    private volatile PositionDescriptor cachedPosition;
    private volatile PositionDescriptor lastPosition;
    private int inactivityNotificationTimeSeconds;
    private int inactivitySOSTimeSeconds;
    private AndroidPTTClient pttClient;
    private volatile TelephonyManager telephonyManager;
    private final IBinder serviceBinder;
    private int registeredLocationMethod;
    private long lastHealthUpdate;
    /**
     * Stays -1 until a nonzero signal reading sets it.
     */
    private static int networkType = -1;
    public static int batteryLevel = 100;
    public static int signalLevel = -1;
    SensorManager sensorManager;
    Sensor linearAccSensor;
    SensorEventListener sensorEventListener;
    private int location_min_dist;
    public ScheduledExecutorService executorService;
    private volatile int invitationGroupId;
    public volatile Hashtable storedRequests;

    public static boolean deviceT522A = false;
    public static boolean deviceTE300K = false;
    ArrayList<Messenger> mClients; // Keeps track of all current registered clients.
    private Hashtable<Long, Chat> openChats;
    private volatile String downloadUrl;
    private volatile String downloadVersion;

    /**
     * Signal is read only on TE300K with API 23 or later, and only from the first cell info.
     * Without the location permission the level becomes 0. An empty or missing cell list returns
     * early and also skips the health update and the battery LED check.
     */
    private void getSignalLevel(String from) {
        if ((deviceTE300K) &&
                Build.VERSION.SDK_INT >= 23) {
            Log.d(TAG, "getSignalLevel " + from + deviceTE300K + T620Activity.getInstance());
            int resultPerm = checkSelfPermission("android.permission.ACCESS_FINE_LOCATION");
            int signalLevelTmp = 0;
            if (resultPerm == PackageManager.PERMISSION_GRANTED) {
                if (telephonyManager == null || telephonyManager.getAllCellInfo() == null || telephonyManager.getAllCellInfo().isEmpty()) {
                    return;
                }
                final CellInfo info = telephonyManager.getAllCellInfo().get(0);

                if (info instanceof CellInfoGsm) {

                    final CellSignalStrengthGsm gsm = ((CellInfoGsm) info).getCellSignalStrength();
                    Log.d(TAG, from + " GSM " + gsm.getDbm() + " level " + gsm.getLevel());

                    signalLevelTmp = gsm.getLevel();
                    // networkType changes only on a nonzero level, so a zero reading keeps the
                    // previous type.
                    if (signalLevelTmp > 0)
                        networkType = TelephonyManager.NETWORK_TYPE_GSM;

                } else if (info instanceof CellInfoWcdma) {
                    final CellSignalStrengthWcdma gsm = ((CellInfoWcdma) info).getCellSignalStrength();
                    Log.d(TAG, from + " Wcdma " + gsm.getDbm() + " level " + gsm.getLevel());

                    signalLevelTmp = gsm.getLevel();
                    if (signalLevelTmp > 0)
                        networkType = TelephonyManager.NETWORK_TYPE_CDMA;

                } else if (info instanceof CellInfoLte) {

                    final CellSignalStrengthLte gsm = ((CellInfoLte) info).getCellSignalStrength();
                    Log.d(TAG, from + " LTE " + gsm.getDbm() + " level " + gsm.getLevel());

                    signalLevelTmp = gsm.getLevel();
                    if (signalLevelTmp > 0)
                        networkType = TelephonyManager.NETWORK_TYPE_LTE;
                } else if (info instanceof CellInfoCdma) {

                    final CellSignalStrengthCdma cdma = ((CellInfoCdma) info).getCellSignalStrength();
                    Log.d(TAG, from + " CDMA " + cdma.getDbm() + " level " + cdma.getLevel());

                    signalLevelTmp = cdma.getLevel();
                    if (signalLevelTmp > 0)
                        networkType = TelephonyManager.NETWORK_TYPE_CDMA;
                }
            }
            if (signalLevelTmp >= 0) {
                signalLevel = signalLevelTmp;
                if (T620Activity.getInstance() != null) {
                    T620Activity.getInstance().updateSignalLevel();
                }
            }
        }
        // Health updates go out at most once per 60 s. The first call always sends because
        // lastHealthUpdate starts at 0.
        if (System.currentTimeMillis() - lastHealthUpdate > 60000) {
            lastHealthUpdate = System.currentTimeMillis();
            sendOperationalConditionsUpdate(batteryLevel, signalLevel, networkType);
        }
            // This check is not throttled and runs on every call that reaches it.
            if ((deviceT522A) &&
                    (batteryLevel < 20))
                activateLEDonT522A(4);
    }

    /**
     * Uses the executorService field directly, so nothing is sent before the pool exists or while
     * the client is disconnected. The values are captured when the task is scheduled.
     */
    private void sendOperationalConditionsUpdate(final int batteryLevel, final int signalLevel, final int networkType) {
        if (pttClient != null && pttClient.isConnected() &&
                executorService != null) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the task runs later on a pool thread.
                    if (pttClient != null) {

                        PTTOperationalConditionUpdate poc =
                                new PTTOperationalConditionUpdate(batteryLevel, signalLevel, networkType);

                        Log.i(TAG, "send health update " + poc);
                        try {
                            pttClient.sendPacket(poc);
                        } catch (PTTRemoteException e) {
                            Log.e(TAG, "could not send operational condition update " + e);
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds the sensor objects only once and does not register the listener.
     */
    private void implementMotionSensors() {
        if (sensorManager == null) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            linearAccSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorEventListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {

                    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                        // Copied because the framework may reuse the event's value array.
                        currentPostion = event.values.clone();

                        float x = currentPostion[SensorManager.DATA_X];
                        float y = currentPostion[SensorManager.DATA_Y];
                        float z = currentPostion[SensorManager.DATA_Z];

                        mAccelLast = mAccelCurrent;
                        mAccelCurrent = Math.sqrt((x * x + y * y + z * z));
                        double delta = mAccelCurrent - mAccelLast;
                        // This is a high-pass filter: each event keeps 98.1% of the previous value
                        // and adds the change in magnitude, so a steady reading such as gravity
                        // fades toward zero and only changes in motion stay above the threshold.
                        mAccel = mAccel * 0.981f + delta; // perform low-cut filter
                        // The accuracy setting is clamped to at least 1, and higher values make
                        // the detection more sensitive.
                        int acc = Math.max(1, getClient().getIntProperty("pref_lone_worker_accuracy", 1));

                        float thres = 0.02f;
                        // Worked thresholds: acc 1 gives 2.0, acc 50 gives 2*(1-0.5)=1.0, acc 99
                        // gives about 0.02, and acc 100 gives 0.02. Above 100 the value goes
                        // negative, for example 150 gives -1.0, which is why the comparison uses
                        // its absolute value.
                        if (acc <= 1) {
                            thres = 2f;
                        } else {
                            thres = (float) (1 - (acc * 0.01));

                            if (acc == 100) {
                                thres = 0.01f;
                            }

                            thres *= 2;
                        }
                        // Motion restarts the timer only while the inactivity timer is active.
                        if (Math.abs(mAccel) > Math.abs(thres)) {
                            // movement detected: restart the inactivity timer
                            if (inactivityTimerActive) {
                                scheduleInactivityTimer(true, true);
                            }
                        }
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int i) {
                }
            };

        }
    }

    public void toggleSensors(boolean active) {
        loneWorkerActive = active;
        toggleLoneWorkerCountdown(active);
        if (active) {
            implementMotionSensors();
            if (sensorManager != null) {
                // The last argument is the maximum report latency in microseconds, so events may
                // be batched for up to 1 s.
                sensorManager.registerListener(sensorEventListener, linearAccSensor, SensorManager.SENSOR_DELAY_NORMAL, 1000000);
            }
            scheduleInactivityTimer(true, true);
        } else {
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorEventListener, linearAccSensor);
            }
            scheduleInactivityTimer(true, false);
        }
    }

    /**
     * Switches the queued countdown notification: 30 means active and 31 means inactive. The
     * opposite id is removed from the pending queue first, so a stale state cannot be shown after
     * the new one.
     */
    private void toggleLoneWorkerCountdown(boolean active) {
//active 30 inactive 31
        final int SHOW = 30;
        final int HIDE = 31;
        Log.i(TAG, "toggleLoneWorkerCountdown " + active);
        bringToForeground();
        int hideId = active? HIDE:SHOW;
        int showId = active? SHOW:HIDE;
        lastCountdownReset = System.currentTimeMillis();
        // The lookup by value followed by removal by position is deliberate, because
        // messagesToShow.remove(hideId) with an int would remove by index instead of by value.
        int pos = messagesToShow.indexOf(hideId);
        if (pos >= 0) {
            messagesToShow.remove(pos);
        }
        triggerNotification(showId);
    }

    private void resetLoneWorkerCountdown(boolean active) {
        final int SHOW = 32;
        triggerNotification(SHOW);
    }

    /**
     * Queues a position update in cachedUpdates, throttled by distance, accuracy and age. It
     * returns false when there is nothing to report or an exception occurs, and true otherwise,
     * even when no update was queued.
     */
    private boolean buildLocationUpdate() {
        long msec;
        int method = getDesiredLocationMethod();
        if (method != registeredLocationMethod) {
            registerLocationUpdates();
        }

        // Timestamps use server time, not the device clock.
        msec = getClient().serverTime().getTime();
        if (!gpsReminderAlreadyShown)
            testGPSReminder();

        try {
            synchronized (cachedUpdates) {
                if ((cachedPosition != null) && (cachedPosition.getMethod() != 0)) {
                    final double longitude = cachedPosition.getLongitude();
                    final double latitude = cachedPosition.getLatitude();
                    boolean update_enforced = (lastPosition == null);

                    if (!update_enforced) {
                        double moved = geoDistanceM(lastPosition.getLongitude(), lastPosition.getLatitude(), longitude, latitude);

                        // An update is forced when the position moved at least location_min_dist,
                        // when the new accuracy value is larger than the last one, or when the
                        // fixes are more than 600,000 ms (10 min) apart.
                        update_enforced = (moved >= location_min_dist) // new position is not too close to last reported one
                                || (cachedPosition.getAccuracy() > lastPosition.getAccuracy())
                                || ((cachedPosition.getTimestamp() - lastPosition.getTimestamp()) > (1000l * 60 * 10)); // or update is older than 10min
                    }

                    if (update_enforced) {
                        lastPosition = cachedPosition;
                        final PTTPositionUpdate update = new PTTPositionUpdate(false, method, longitude, latitude);
                        update.setTimestamp(msec);
                        update.setPosition(cachedPosition);
                        if ((method == 2)
                                || (cachedPosition.getMethod() != method)) {
                            update.setDesiredMethodDenied(true);
                        }
                        if (pttClient != null) {
                            update.setStatusId(pttClient.getStatusId());
                        }
                        if (lastObservedObjects != null && lastObservedObjects.size() > 0) {
                            // The first observed object is remembered, so later updates that carry
                            // no fix are suppressed while it stays the same.
                            lastReportedServingCell = lastObservedObjects.get(0);
                            for (final ObservedObjectDescriptor ood : lastObservedObjects) {
                                update.addObject(ood);
                            }
                        }
                        cachedUpdates.add(update);
                    }
                } else {
                    if (method == 2) {
                        cachedPosition = new PositionDescriptor();
                        cachedPosition.setMethod(2);
                        final PTTPositionUpdate update = new PTTPositionUpdate(false, 2, 0, 0);
                        update.setPosition(cachedPosition);
                        // Resetting lastPosition makes the next real fix bypass the distance,
                        // accuracy and age checks.
                        lastPosition = null;
                        update.setTimestamp(msec);
                        update.setDesiredMethodDenied(true);
                        sendLocationUpdate();
                    }

                    if ((lastPosition != null) && (lastPosition.getMethod() == 0)) {
                        return false; //nothing to update!
                    }

                    // With a nonzero method and no usable fix, an update is sent only when the
                    // first observed object differs from the one last reported.
                    if (method != 0) {
                        if (lastObservedObjects == null || lastObservedObjects.size() == 0) {
                            return false; //nothing to update!
                        }
                        if ((lastReportedServingCell != null)
                                && lastObservedObjects.get(0).equals(lastReportedServingCell)) {
                            return false; //no change -> nothing to update!
                        }
                    } else {
                        // Clearing lastPosition forces the next real fix to be reported. Clearing
                        // the observed objects keeps old cells from being attached to later
                        // updates.
                        if (lastPosition == null)
                            lastPosition = new PositionDescriptor();
                        cachedPosition = lastPosition;
                        cachedPosition.setMethod(method);
                        lastPosition = null;
                        final PTTPositionUpdate update = new PTTPositionUpdate(false, method, 0, 0);
                        update.setPosition(cachedPosition);
                        update.setTimestamp(msec);
                        sendLocationUpdate();
                        if (pttClient != null) {
                            update.setStatusId(pttClient.getStatusId());
                        }
                        // Locks are nested as cachedUpdates first and lastObservedObjects second.
                        // Taking them in the opposite order elsewhere could deadlock.
                        synchronized (lastObservedObjects) {
                            lastObservedObjects.clear();
                        }
                    }
                }
                // The cached fix is consumed on every pass, so the same fix is never reported
                // twice and a new one must arrive.
                cachedPosition = null;
            }
        } catch (Exception ex) {
            Log.w(TAG, "error building position update " + ex.getMessage(), ex);
            return false;
        }
        return true;
    }

    /**
     * Shows notification 24 when the reminder is enabled, the lbs method property is on (default
     * true) and GPS is off. Otherwise the shown flag is cleared.
     */
    private void testGPSReminder() {
        if (getClient().getBoolProperty("pref_gps_reminder", false)
                && getClient().getBoolProperty("user.lbs.method", true)
                && !getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            triggerNotification(24);
        } else {
            setGpsReminderAlreadyShown(false);
        }
    }

    private void triggerNotification(int msgToShow) {
        PTTApplication app = (PTTApplication) getApplication();
        Log.d(TAG, "showRequest messagesToShow " + messagesToShow.toString() + " triggered by " + msgToShow);

        // Ids are sent directly only while the app is in front with ElvirixTabActivity as the last
        // activity. With no registered clients at that moment, the id is dropped rather than
        // queued.
        if (app.determineForegroundStatus().get() && app.getLastActivity() != null &&
                app.getLastActivity().getClass().equals(ElvirixTabActivity.class)) {

            for (int i = mClients.size() - 1; i >= 0; i--) {
                try {

                    Log.i(TAG, "triggerN send message to Client " + mClients.get(i) + "msgToShow " + msgToShow);

                    // The notification id travels in Message.what.
                    mClients.get(i).send(Message.obtain(null,
                            msgToShow, 0));
                } catch (Exception e) {
                    // The client is dead.  Remove it from the list;
                    // we are going through the list from back to front
                    // so this is safe to do inside the loop.
                    Log.e(TAG, "Client " + mClients.get(i) + " is dead");
                    mClients.remove(i);
                }

            }
        } else {
            // Otherwise the id is queued once, and duplicates are ignored.
            if (!messagesToShow.contains(msgToShow)) {
                messagesToShow.add(msgToShow);
                Log.d(TAG, "showRequest add messagesToShow " + msgToShow + " in " + messagesToShow.toString());
            }
        }
    }


}
