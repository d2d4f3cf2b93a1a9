/*
 * Broadcast receiver that, when created, asks whichever app activity is available for the SMS
 * permissions it lacks. On each received broadcast it decodes the raw PDUs carried in the intent
 * extras into SmsMessage objects and logs each message's index and body. The permission checks use
 * the PTTService instance as context, while the requests go through the chosen activity.
 */
package com.elvirix.awesome.android;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.LoginActivity;
import com.elvirix.awesome.android.gui.NotifyDialogsActivity;

public class SMSReceiver extends BroadcastReceiver {

    private final String TAG = this.getClass().getSimpleName();
    private final boolean debugLogging = false;
    int userId = -1;
    private Toast latestToast;

    public SMSReceiver() {
        super();
        Log.d(TAG, "received created SMS receiver");
        // Prefers the tab activity, then the login activity, then the notify-dialogs activity; if
        // none of them has an instance, both permission requests below are skipped.
        Activity mainActivity = ElvirixTabActivity.getInstance() == null ? LoginActivity.getInstance() != null ? LoginActivity.getInstance() : NotifyDialogsActivity.getInstance() : ElvirixTabActivity.getInstance();
        if (mainActivity != null) {
            // When READ_SMS is missing, both SMS permissions are requested at once; a failing
            // request is caught and only logged, so construction always completes.
            if (Build.VERSION.SDK_INT >= 23
                    && ContextCompat.checkSelfPermission(PTTService.getInstance(),
                    Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                try {
                    Log.e(TAG, "READ_PHONE_STATE permission not yet granted!");
                    mainActivity.requestPermissions(new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS}, 284280);
                } catch (Exception e) {
                    Log.e(TAG, "requestPermission failed " + e);
                }
            }
        }

        if (mainActivity != null) {
            // Covers the case where READ_SMS is already granted but RECEIVE_SMS is not, and asks
            // only for the missing one under the same request code.
            if (Build.VERSION.SDK_INT >= 23
                    && ContextCompat.checkSelfPermission(PTTService.getInstance(),
                    Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(PTTService.getInstance(),
                    Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                try {
                    Log.e(TAG, "READ_PHONE_STATE permission not yet granted!");
                    mainActivity.requestPermissions(new String[]{Manifest.permission.RECEIVE_SMS}, 284280);
                } catch (Exception e) {
                    Log.e(TAG, "requestPermission failed " + e);
                }
            }
        }

    }


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "received intent " + intent);

        Log.d(TAG, "On SMS RECEIVE");
        Bundle bundle = intent.getExtras();
        SmsMessage[] sms = null;
        if (bundle != null) {
            // The pdus extra holds one byte array per message part, and each is turned into an
            // SmsMessage in the same order.
            Object[] pdus = (Object[]) bundle.get("pdus");
            sms = new SmsMessage[pdus.length];
            Log.e(TAG, "Messages are " + sms.length);
            for (int i = 0; i < pdus.length; i++) {
                sms[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
            }

            for (SmsMessage msg : sms) {
                Log.e(TAG, "Message " + msg.getIndexOnIcc() + " has body " + msg.getMessageBody());
            }
        }
    }
}
