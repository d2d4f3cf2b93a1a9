package com.elvirix.awesome.android;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;
import androidx.core.app.NotificationManagerCompat;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.audio.AndroidAudioManager;
import com.elvirix.awesome.android.ble.BLEServiceTIP;
import com.elvirix.awesome.android.gui.LoginActivity;
import com.elvirix.awesome.android.gui.bluetooth.PTTBluetoothService;

import de.zaldevex.telco.util.MathFunc;
import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.api.calls.IncomingCallData;
import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.api.calls.SessionControllerListener;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTPositionUpdate;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

public class PTTService extends Service{

    public static boolean deviceTE300 = false;
    public static boolean deviceTE300K = false;
    public static boolean deviceT780 = false;

    private volatile TelephonyManager telephonyManager;
    private PhoneStateListener dataStateListener;
    private PhoneStateListener phoneStateListener;

    private final String TAG = getClass().getSimpleName();

    private boolean gpsEnabled;
    private boolean positioningActiveForStatus;
    private int savedForcedMethod;

    // location reporting
    private volatile long lastPositionUpdateTime;
    private final List<PTTPositionUpdate> cachedUpdates;

    private static AndroidAudioManager audioManager;

    public static BluetoothAdapter mBluetoothAdapter;
    public static BLEServiceTIP mPTTBLEService;
    public static PTTBluetoothService mPTTBluetoothService;

    private volatile LocationManager locationManager;
    /** Notification manager to create notifications. */
    private volatile NotificationManagerCompat mNotificationManager;
    private boolean inactivityTimerActive;
    public static boolean suspendConnectCycle;
    public static boolean loneWorkerActive;

    public static double geoDistanceM(double lon1, double lat1, double lon2, double lat2) {
        double rLong1 = Math.toRadians(lon1);
        double rLat1 = Math.toRadians(lat1);
        double rLong2 = Math.toRadians(lon2);
        double rLat2 = Math.toRadians(lat2);
        double r = 6371; // km
        double d = r * MathFunc.acos(Math.sin(rLat1) * Math.sin(rLat2) + Math.cos(rLat1) * Math.cos(rLat2) *
                Math.cos(rLong2 - rLong1));
        return (d * 1000); // in meters;
    }

    private boolean sendLocationUpdate() {
        try {
            if (getClient() != null && getClient().isConnected()) {
				if (cachedUpdates.size() > 0) {
					Log.i(TAG, "sending " + cachedUpdates.size() + " position update(s)");
					synchronized (cachedUpdates) {
						for (PTTPositionUpdate upd : cachedUpdates) {
							if (cachedUpdates.indexOf(upd) == cachedUpdates.size() - 1) { // last update
								if (upd.isDesiredMethodDenied())
									Log.i(TAG, "sending position update, desired method denied");
								else {
									PositionDescriptor pos = upd.getPosition();
									if (pos != null)
										Log.i(TAG, "sending positioning update method " + upd.getDesiredMethod() + " lat " + pos.getLatitude() + " lon " + pos + " acc " + pos.getAccuracy());
								}
								pttClient.sendPacket(upd);
							} else
								pttClient.sendPacket(upd, true);
						}
						if (getClient() != null && getClient().isConnected()) {
							cachedUpdates.clear();
						}
					}
					lastPositionUpdateTime = getClient().serverTime().getTime();
				} else if (getClient().serverTime().getTime() > lastPositionUpdateTime + 900000L) {
					lastPosition = null; // last position is stale, ignore
				}
				return true;
            }
        } catch (Exception e) {
            Log.w(TAG, "error sending position update " + e.getMessage(), e);
        }
        return false;
    }

    private int getDesiredLocationMethod() {
        int desiredMethod = 1;
        try {
            int forcedMethod = 0;
            if (getClient() != null && getClient().isConnected()) {
                positioningActiveForStatus = getClient().isPositioningActive();
                savedForcedMethod = getClient().getIntProperty("user.lbs.forcedMethod", -1);
                if (savedForcedMethod != -1) {
                    if (savedForcedMethod == 0 && pttClient.getBoolProperty("user.lbs.method", true)) {
                        pttClient.setBoolProperty("user.lbs.method", false);
                    }
                    else if (savedForcedMethod > 0 && !pttClient.getBoolProperty("user.lbs.method", true)) {
                        pttClient.setBoolProperty("user.lbs.method", true);
                    }
                    forcedMethod = savedForcedMethod;
                }
            }
            if ((savedForcedMethod > 0 || pttClient.getBoolProperty("user.lbs.method", true)) && positioningActiveForStatus) {
                gpsEnabled = false;
                try {
                    gpsEnabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (IllegalArgumentException ex) {
                    Log.e(TAG, "GPS Provider is not present");
                }
                if (!gpsEnabled) {
                    if (locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        desiredMethod = 3;
                    } else {
                        desiredMethod = 2;
                    }
                }
            } else {
                desiredMethod = forcedMethod;
            }
        } catch (Exception e) {
            Log.e(TAG, "exception: ", e);
        }
        return desiredMethod;
    }

    private volatile long lastMessageArriveTime;

    private Handler serviceHandler;

    private AndroidPTTClient pttClient;

    public Boolean logoutFlag;
    public ScheduledExecutorService executorService;

    private SessionController currentSession;

    private int activeSessionType;

    private IncomingCallData lastCall;

    private volatile PositionDescriptor lastPosition;

    private void setLastCall(IncomingCallData lastCall) {
        this.lastCall = lastCall;
    }

    public IncomingCallData getLastCall() {
        return lastCall;
    }

    private void registerSessionListener(SessionController scontroller) {
        scontroller.addListener(new SessionControllerListener() {
            @Override
            public void onSessionCompleted() {
                Log.d(TAG, "DEBUG_SOS onSessionCompleted currentSession " + currentSession);
                if (currentSession == null || currentSession.getOriginator() == null || pttClient == null) {
                    return;
                }

                if (deviceTE300 || deviceTE300K || deviceT780) {
                    mNotificationManager.cancel(-4712);
                }

                activeSessionType = -1;

                if (currentSession.getOriginator().getUserId() == pttClient.getUserId()) {
                    Resources res = getResources();
                    String res_text = null;
                    switch (currentSession.getLastNotification()) {
                        case 15:
                            res_text = res.getString(R.string.session_response_refused);
                            break;
                        case 16:
                            res_text = res.getString(R.string.session_response_removed);
                            break;
                        case 11:
                            res_text = res.getString(R.string.session_response_busy);
                            break;
                        case 12:
                            res_text = res.getString(R.string.session_response_hangup);
                            break;
                        case 13:
                            res_text = res.getString(R.string.session_response_unsupported);
                            break;
                        case 10:
                            res_text = res.getString(R.string.session_response_denied);
                            break;
                        case 14:
                            res_text = res.getString(R.string.session_response_offline);
                            break;
                    }
                    if (res_text != null) {
                        final String toastText = res_text;
                        serviceHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), toastText,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                else if (currentSession.isMissed()) {
                    updateSessionNotification(currentSession.getOriginator().getAlias(), currentSession.getOriginator().getUserId());
                }

                if (currentSession.getType() == 2 && inactivityTimerActive && executorService != null) {
                    executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            scheduleInactivityTimer(true, loneWorkerActive);
                        }
                    });
                }

                setCurrentSession(null);
            }

            @Override
            public void onMembersChanged() {
            }
        });
    }

    protected void vibrate(int vibTypeIndex) {
        long vibration_message[] = {0, 300};
        long vibration_group[] = {0, 300, 200, 300};
        long vibration_callsos[] = {0, 300, 200, 300, 200, 300};
        long vibration_patterns[][] = {vibration_message, vibration_group, vibration_callsos};
        if (vibTypeIndex == 1 && !getClient().getBoolProperty("ptt.vibrate.message", true)) {
            return; // got message, but have disabled vibrate on got message
        }
        if (vibTypeIndex == 2 && !getClient().getBoolProperty("ptt.vibrate.session", true)) {
            return; // session request, disabled vibration for session request
        }
        if (vibTypeIndex == 0 && !getClient().getBoolProperty("ptt.vibrate.call", false)) {
            return; // call, disabled vibration while in call
        }
        long currentTimeMillis = System.currentTimeMillis();
        if ((currentTimeMillis - lastMessageArriveTime) > 2000) {
            Vibrator vibr = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibr.vibrate(vibration_patterns[vibTypeIndex], -1);
        }
        lastMessageArriveTime = currentTimeMillis;
    }

    public void startBluetoothService() {
        if(audioManager!=null)
        	audioManager.setBluetoothOptions();

        //startup BT service
        Log.d(TAG,"BTService start");
        if(mBluetoothAdapter==null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (mBluetoothAdapter.isEnabled()) {
            if(mPTTBluetoothService==null) {
                Log.d(TAG,"BTService BTAdapter enabled, create PTTBluetoothService");
                mPTTBluetoothService = new PTTBluetoothService(this, null);
            }
        }
        String lastKnownDeviceFromConfig = getClient().getProperty("bluetooth.last.known.device");
        Log.d(TAG,"BTService last known BT device address: "+lastKnownDeviceFromConfig);
        if(lastKnownDeviceFromConfig!=null && !lastKnownDeviceFromConfig.equals("")) {
            //find last known device in bound devices and connect to it
            try {
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                for (BluetoothDevice bt : pairedDevices) {
                    if (bt.getAddress().equalsIgnoreCase(lastKnownDeviceFromConfig)) {
                        Log.i(TAG, "BTService discovered last known device, connecting to MAC address: " + bt.getAddress());
                        mPTTBluetoothService.setCurrentDevice(bt);
                        mPTTBluetoothService.connect(bt);
                    }
                }
            } catch (SecurityException ex) {
                Log.e(TAG, "bluetooth permission not granted", ex);
            }
		}
    }

    public BLEServiceTIP startBLEService() {
        Log.d(TAG,"BLEService start");
        if(mBluetoothAdapter==null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (mBluetoothAdapter == null) {
            Log.e(TAG,"BLE not supported, Bluetooth Adapter null");
            return null;
        }

        if (mBluetoothAdapter.isEnabled()) {
            if(mPTTBLEService==null) {
                Log.d(TAG,"BLEService BTAdapter enabled, create PTTBluetoothService");
                mPTTBLEService = new BLEServiceTIP(getApplicationContext(), null);
                mPTTBLEService.initialize();
            }
        }
        String lastKnownBLEDeviceFromConfig = getClient().getProperty("bluetooth_last_known_ble_device");
        Log.d(TAG,"BLEService last known BLE device address: "+lastKnownBLEDeviceFromConfig);
        if(getClient().getBoolProperty("ptt_ble_autostart") && lastKnownBLEDeviceFromConfig!=null && !lastKnownBLEDeviceFromConfig.equals("")) {
			if (mPTTBLEService != null) {
				mPTTBLEService.connectLastKnownDevice(lastKnownBLEDeviceFromConfig);
			}
            Log.i(TAG, "BLEService discovered last known device connecting to MAC address: " + lastKnownBLEDeviceFromConfig);
        }
        return mPTTBLEService;
     }

    public void startConnectCycle() throws IllegalStateException, IOException {
        if ((logoutFlag) || pttClient == null || pttClient.isConnected()) {
            if (pttClient == null) {
                Log.e(TAG, "PTTClient is null in start connect cycle!");
            }
            return;
        }

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
                    PackageManager.PERMISSION_GRANTED) {
                suspendConnectCycle = true;
                return;
            }
        }

        String connectHost = pttClient.getProperty("ptt.host", "ptt.server.example");
        if (connectHost == null || connectHost.equals("")) {
            connectHost = "ptt.server.example";
        }
        int connectPort = pttClient.getIntProperty("ptt.port", 4374);
        if (connectPort == 0) {
            connectPort = 4374;
        }

        String imsi = "";
        // read imsi
        if(getSystemService(TELEPHONY_SERVICE) != null) {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
                        PackageManager.PERMISSION_GRANTED){
                    try {
                        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        imsi = tm.getSubscriberId();
                    } catch (Exception e) {
                        Log.i(TAG, "failed to access subscriber id " + e.toString());
                        LoginActivity.imsiNotAvailable = true;
                        LoginActivity.getInstance().switchLoginMethod();
                    }
                }
            }else{
                try {
                    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    imsi = tm.getSubscriberId();
                } catch (Exception e) {
                    Log.i(TAG, "failed to access subscriber id " + e.toString());
                    LoginActivity.imsiNotAvailable = true;
                    LoginActivity.getInstance().switchLoginMethod();
                }
            }
            if(imsi == null)
                imsi = "";
        }

        boolean useTLS = !pttClient.getBoolProperty("ptt.notls", true);
        Log.d(TAG,"useTls "+ useTLS);
        PTTConnectData connectData = new PTTConnectData(connectHost, connectPort, useTLS);

        PTTLoginData loginData = null;
        boolean imsiLogin = getInstance().getClient().getBoolProperty("ptt.imsi.login", pttClient.getBoolProperty("ptt_imsi_login", false));
        if (imsiLogin) {
            if (imsi.equals("")) {
                // If by any unthinkable reason we don't have an imsi,
                // Return silently.
                return;
            } else {
                // Check if:
                // 1. We have a password at all
                // 2. the imsi of the current SIM differs from that
                //    we have stored, and we want to relogin
                if (pttClient.getProperty("ptt.password", null) == null
                        || (!pttClient.getProperty("ptt.imsi", "xy").equals(imsi) && pttClient.getBoolProperty("ptt.imsi.login"))) {
                    String imei = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
                    String phoneNumber = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getLine1Number();
                    Log.d(TAG, "#doConnect imsi " + imsi + " imei " + imei);
                    if (imei == null) imei = "";
                    if (phoneNumber == null) phoneNumber = "";
                    LoginActivity.getInstance().tryAutoConfig(imei, imsi, phoneNumber, connectData);
                    return;
                } else {
                    loginData = new PTTLoginData(imsi, pttClient.getProperty(
                            "ptt.password"));
                }
            }
        } else {
            if (pttClient.getProperty("ptt.user", null) != null) {
                loginData = new PTTLoginData(pttClient.getProperty("ptt.customer", null), pttClient.getProperty("ptt.user"), pttClient.getProperty("ptt.password"));
            }
        }
        if (loginData != null) {
            loginData.setDeviceTypeInfo("AndroidAPI" + android.os.Build.VERSION.SDK_INT + "|" + android.os.Build.MODEL);
        }
        try {
            pttClient.setAccount(connectData, loginData);
        } catch (IOException e) {
            Log.e(TAG, "could not set account");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = getStatusNotification("", -1);
        if (notification != null) {
            try {
                if (Build.VERSION.SDK_INT >= 30) {
                    startForeground(-4711, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                } else if (Build.VERSION.SDK_INT >= 29) {
                    startForeground(-4711, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                } else {
                    startForeground(-4711, notification);
                }
            } catch (Exception ex) {
                Log.e(TAG, "startForeground() failed");
            }
        } else {
            Log.e(TAG, "notification is null in onStartCommand, can't startForeground()");
        }

        Log.d(TAG, "serviceConnection onStartCommand " + intent + " flags " + flags + " startID " + startId);
        if (startId > 1) {
            try {
                startConnectCycle();
            } catch (Exception e) {
                Log.e(TAG, "Failed to start connect cycle, potentially missing file system access permission");
            }
        }
        if (telephonyManager != null) {
            try {
                telephonyManager.listen(dataStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
            } catch (Exception e) {
                Log.e(TAG, "listen failed " + e);
            }
        }
        return Service.START_STICKY;
    }

}
