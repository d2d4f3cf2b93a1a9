/*
 * Groups thin static wrappers around Android calls that exist only on newer API levels: permission
 * checks and requests, starting a foreground service with a service type, registering receivers
 * with flags, and creating notification channels. Each method forwards its arguments unchanged to
 * the given service or activity and returns the platform result. Any Build.VERSION check is left
 * to the caller, and reaching one of these calls on an older device fails at run time. The
 * per-class variants differ only in the receiver type they accept.
 */
package com.elvirix.awesome.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.elvirix.awesome.android.ble.DeviceControlActivityTIP;
import com.elvirix.awesome.android.ble.DeviceScanActivityTIP;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.LoginActivity;
import com.elvirix.awesome.android.gui.NotifyDialogsActivity;
import com.elvirix.awesome.android.gui.bluetooth.DeviceListActivity;
import com.elvirix.awesome.android.gui.map.MapActivity;
import com.elvirix.awesome.android.gui.preferences.SettingsActivity;

public final class ApiCompat {
    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the named permission as
     * held by the service; the activity variants below behave the same way.
     */
    public static int checkServicePermission(PTTService service, String str) {
        return service.checkSelfPermission(str);
    }

    public static int checkScanPermission(DeviceScanActivityTIP deviceScanActivityTIP, String str) {
        return deviceScanActivityTIP.checkSelfPermission(str);
    }

    public static int checkTabPermission(ElvirixTabActivity elvirixTabActivity, String str) {
        return elvirixTabActivity.checkSelfPermission(str);
    }

    public static int checkLoginPermission(LoginActivity loginActivity, String str) {
        return loginActivity.checkSelfPermission(str);
    }

    public static int checkNotifyPermission(NotifyDialogsActivity notifyDialogsActivity, String str) {
        return notifyDialogsActivity.checkSelfPermission(str);
    }

    public static int checkDeviceListPermission(DeviceListActivity deviceListActivity, String str) {
        return deviceListActivity.checkSelfPermission(str);
    }

    public static int checkMapPermission(MapActivity mapActivity, String str) {
        return mapActivity.checkSelfPermission(str);
    }

    public static int checkSettingsPermission(SettingsActivity settingsActivity, String str) {
        return settingsActivity.checkSelfPermission(str);
    }

    /**
     * The int is the channel importance, passed straight to the NotificationChannel constructor;
     * the channel still has to be registered with the NotificationManager before it is used.
     */
    public static NotificationChannel createNotificationChannel(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static void noOp() {}

    /**
     * Starts the service in the foreground under the given notification id; serviceType is the
     * foreground service type mask, which the platform checks against the types the service
     * declares in its manifest.
     */
    public static void startServiceForeground(PTTService service, int i, Notification notification, int serviceType) {
        service.startForeground(i, notification, serviceType);
    }

    /**
     * The trailing int is the receiver flags value; the returned Intent is the current sticky
     * broadcast matching the filter, or null if there is none.
     */
    public static Intent registerServiceReceiver(PTTService service, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return service.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    /**
     * Adds a sender permission string and a Handler, whose thread runs onReceive, before the same
     * flags argument.
     */
    public static Intent registerServiceReceiverWithPermission(PTTService service, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, String str, Handler handler, int i) {
        return service.registerReceiver(broadcastReceiver, intentFilter, str, handler, i);
    }

    public static Intent registerControlReceiver(DeviceControlActivityTIP deviceControlActivityTIP, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return deviceControlActivityTIP.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static Intent registerScanReceiver(DeviceScanActivityTIP deviceScanActivityTIP, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return deviceScanActivityTIP.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static Intent registerTabReceiver(ElvirixTabActivity elvirixTabActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return elvirixTabActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    /**
     * The result arrives later in the activity's onRequestPermissionsResult, tagged with the int
     * request code given here; the other request methods work the same way for their activity.
     */
    public static void requestScanPermissions(DeviceScanActivityTIP deviceScanActivityTIP, String[] permissions, int i) {
        deviceScanActivityTIP.requestPermissions(permissions, i);
    }

    public static void requestTabPermissions(ElvirixTabActivity elvirixTabActivity, String[] permissions, int i) {
        elvirixTabActivity.requestPermissions(permissions, i);
    }

    public static void requestLoginPermissions(LoginActivity loginActivity, String[] permissions, int i) {
        loginActivity.requestPermissions(permissions, i);
    }

    public static void requestNotifyPermissions(NotifyDialogsActivity notifyDialogsActivity, String[] permissions, int i) {
        notifyDialogsActivity.requestPermissions(permissions, i);
    }

    public static void requestDeviceListPermissions(DeviceListActivity deviceListActivity, String[] permissions, int i) {
        deviceListActivity.requestPermissions(permissions, i);
    }

    public static void requestMapPermissions(MapActivity mapActivity, String[] permissions, int i) {
        mapActivity.requestPermissions(permissions, i);
    }

    public static void requestSettingsPermissions(SettingsActivity settingsActivity, String[] permissions, int i) {
        settingsActivity.requestPermissions(permissions, i);
    }
}
