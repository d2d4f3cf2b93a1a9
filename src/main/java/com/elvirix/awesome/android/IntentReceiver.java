/*
 * Turns broadcasts from the system, from hardware keys of many handset models and from other apps
 * into actions of the running PTTService: starting and stopping talk calls, switching groups, SOS
 * and dispatcher sessions, chats, speaker and volume changes, and login or foreground handling.
 * onReceive matches the action against one long if-else chain in which order matters, because
 * several actions appear in more than one list and only the first matching branch runs. Press and
 * release state is kept in static PTTService fields (BUTTON_DOWN_EVENT, the SOS and dispatcher
 * timers and flags, latched channel actions, press timestamps), so successive broadcasts
 * coordinate through them. Outside a listed set of exceptions, key actions first need a connected
 * service, otherwise startApp opens the login screen and the broadcast is dropped. Long presses
 * are built by scheduling a timer on the down action and cancelling it on the up action.
 */
package com.elvirix.awesome.android;

import android.app.KeyguardManager;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.audio.AndroidAudioManager;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.LoginActivity;
import com.elvirix.awesome.android.gui.NotifyDialogsActivity;
import com.elvirix.awesome.android.gui.OverviewActivity;
import com.elvirix.awesome.android.gui.SessionDialogActivity;
import com.elvirix.awesome.android.gui.history.HistoryActivity;

import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.calls.IncomingCallData;
import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.clients.SearchUserCallback;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.SearchGroupCallback;
import de.zaldevex.telco.voip.api.groups.SwitchGroupCallback;
import de.zaldevex.telco.voip.api.messaging.Chat;
import de.zaldevex.telco.voip.protocol.PTTClientType;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Receives system, device button and control intents and forwards them to the PTT service.
 */
public class IntentReceiver extends BroadcastReceiver {
    private final String TAG = getClass().getSimpleName();
    private final boolean debug = false;
    /**
     * Target user of the message, session and shortcut actions; -1 means not known. It is written
     * by onReceive and by search callbacks and read later by sendMessage, startSession and the
     * shortcut branch, so it carries the value from a request to its asynchronous answer on this
     * receiver object.
     */
    int userId = -1;
    /**
     * Maps a stream volume index of the headset stream to the PTT volume percentage used by
     * adjustVolumeForSavox, where 100 is normal volume and values above 100 mean boost; indexes
     * not listed, such as 2, 3 or 12, are computed there by a linear formula instead.
     */
    HashMap<Integer, Integer> volumeSavoxSetting = new HashMap<Integer, Integer>() {{
        put(15, 200);
        put(11, 180);
        put(10, 160);
        put(9, 140);
        put(8, 120);
        put(7, 100);
        put(6, 80);
        put(5, 60);
        put(4, 40);
        put(1, 10);
    }};
    /**
     * Last volume toast shown, kept so the next volume step can cancel it and only the newest
     * percentage stays on screen instead of a queue of toasts.
     */
    private Toast latestToast;

    @Override
    public void onReceive(Context context, Intent intent) {

        String savoxFixer = "T522A";
        // Recomputed for every broadcast before any branch reads it: true when the device model
        // equals the compared string ignoring case, or when PTTService already flagged the device.
        // It decides later whether com.android.extKey.one.down goes to the SOS list or replays the
        // last call.
        intentServiceUseT522A = Build.MODEL.equalsIgnoreCase(savoxFixer) || PTTService.deviceT522A;

        if (intentServiceUseT522A)
            Log.i(TAG, "received intent " + intent.getAction() + " at " + System.currentTimeMillis() + " instance " + this);


        // Keep-alive broadcasts end here, before any preference access, logging of extras or
        // startApp call.
        if ("com.android.keepalive".equals(intent.getAction())) return;

        if (PTTService.devicePNC360S)
            Log.i(TAG, "received extras" + intent.getExtras());

        // This compares the home category string with the action itself, so on the flagged device
        // a broadcast whose action equals that string is dropped.
        if (PTTService.deviceMT100 && Intent.CATEGORY_HOME.equalsIgnoreCase(intent.getAction())) {
            Log.i(TAG, "ignore home attribute on MT100");
            return;
        }

        // The keyguard manager is only passed to easyTalkAnswerCall to test for a locked screen;
        // preferences is only used by the boot branch.
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        SharedPreferences preferences = context.getSharedPreferences("elvirix", Context.MODE_PRIVATE);

        if (Intent.ACTION_SHUTDOWN.equals(intent.getAction()) || "android.intent.action.QUICKBOOT_POWEROFF".equals(intent.getAction())) {
            // Stops the client only when the service exists and is connected; nothing else is
            // saved on shutdown.
            logOff();

        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // commit writes synchronously, so the stored running flag is already false before
            // startApp runs; either the autostart preference or a stored login state, read through
            // getProperty and stringIsTrue, starts the app without forcing the foreground.
            preferences.edit().putString("ptt.service.running", "false").commit();
            if (stringIsTrue(this.getProperty(context, "pref_autostart"))) {
                startApp(context, false);
            } else if (stringIsTrue(this.getProperty(context, "stored_login_state"))) {
                startApp(context, false);
            }

        } else if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            // Passes true, so a connected service is brought forward with true; without a
            // connection the login screen opens.
            startApp(context, true);

        } else if ("com.ptt.stop.service".equals(intent.getAction())) {
            Log.d(TAG, "destroy Service");
            // Stops PTTService through stopService; whether it is running is not checked.
            Intent svcIntent = new Intent(context, PTTService.class);
            context.stopService(svcIntent);

        } else if ("android.intent.action.P4.down".equals(intent.getAction())) {
            // Only acts while LoginActivity has a live instance; otherwise the key is ignored.
            if (LoginActivity.getInstance() != null)
                LoginActivity.getInstance().openOptionsMenu();

        } else if ("com.ptt.set.login".equals(intent.getAction())) {
            // Account data from the extras goes to an existing LoginActivity first, then startApp
            // raises the connected service or opens the login screen.
            if (LoginActivity.getInstance() != null) {
                LoginActivity.getInstance().setAccountData(intent);
            }
            startApp(context, false);

        } else if ("com.ptt.hide.interface".equals(intent.getAction())) {
            // Hiding sets the client property hidden_interface and moves every live screen back;
            // rotateGroupChannel later reads this flag to decide whether a failed switch is also
            // broadcast.
            if (PTTService.getInstance() != null)
                PTTService.getInstance().getClient().setBoolProperty("hidden_interface", true);
            if (ElvirixTabActivity.getInstance() != null)
                ElvirixTabActivity.getInstance().moveToBackground();
            if (SessionDialogActivity.getInstance() != null)
                SessionDialogActivity.getInstance().moveToBackground();
            if (LoginActivity.getInstance() != null)
                LoginActivity.getInstance().moveTaskToBack(true);

        } else if ("com.ptt.show.interface".equals(intent.getAction())) {
            // Showing clears the flag and brings the service forward with true; nothing happens
            // without a service instance.
            if (PTTService.getInstance() != null) {
                PTTService.getInstance().getClient().setBoolProperty("hidden_interface", false);
                PTTService.getInstance().bringToForeground(true);
            }

        } else if ("com.ptt.group.change".equals(intent.getAction())) {
            // Needs the service. A missing GroupName extra or a name getMyGroup does not know both
            // give the error broadcast plus error tone, and only a found group reaches
            // switchGroup.
            if (PTTService.getInstance() == null) return;
            MyGroup group = null;
            if (intent.hasExtra("GroupName")) {
                group = PTTService.getInstance().getGroupListController().getMyGroup(intent.getStringExtra("GroupName"));
            }
            if (group == null) {
                Intent intent1 = new Intent("com.ptt.group.change.error");
                PTTService.getInstance().sendIntent(intent1, false);
                PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);
                return;
            }

            // The callbacks only report the outcome: a failed request sends the error broadcast
            // and tone, a response plays the okay tone on success and the error tone otherwise.
            PTTService.getInstance().getGroupListController().switchGroup(group.group.getGroupId(), new SwitchGroupCallback() {
                @Override
                public void onRequestFailed(int requestId, int errorCode, String details) {
                    Intent intent1 = new Intent("com.ptt.group.change.error");
                    PTTService.getInstance().sendIntent(intent1, false);
                    PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);
                }

                @Override
                public void onGroupSwitchResponse(boolean success) {
                    if (success)
                        PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getOkayTone(), true);
                    else
                        PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);
                }
            });
        } else if ("com.ptt.send.message".equals(intent.getAction())) {
            String Alias = intent.getStringExtra("Alias");
            // A missing UserId extra yields -1, which together with GroupChat false triggers a
            // user search by Alias; with an id, or for a group chat, sendMessage runs at once.
            userId = intent.hasExtra("UserId") ? intent.getIntExtra("UserId", -1) : -1;
            boolean groupChat = intent.hasExtra("GroupChat") && intent.getBooleanExtra("GroupChat", false);

            if (userId == -1 && groupChat == false) {
                PTTService.getInstance().getClientListController().searchUsers(Alias, false, new SearchUserCallback() {
                    @Override
                    public void onResult(Vector<ClientData> data) {
                        // The result is copied before scanning. The first user whose alias equals
                        // Alias exactly, case included, sets userId; with no match userId stays -1
                        // and sendMessage takes its error path.
                        Vector<ClientData> users = new Vector<ClientData>(data);
                        if (!users.isEmpty()) {
                            for (int i = 0; userId == -1 && i < users.size(); i++) {
                                if (users.get(i).getAlias().equals(Alias)) {
                                    userId = users.get(i).getUserId();
                                }
                            }
                        }
                        sendMessage(context, intent, Alias, groupChat);
                    }

                    @Override
                    public void onRequestFailed(int id, int errCode, String errMsg) {
                        // A failed search reports the message error broadcast and tone;
                        // sendMessage is not called.
                        Intent intent = new Intent("com.ptt.send.message.error");
                        PTTService.getInstance().sendIntent(intent, false);
                        PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);
                    }
                });
            } else {
                sendMessage(context, intent, Alias, groupChat);
            }
        } else if ("com.ptt.session.start".equals(intent.getAction())) {
            if (PTTService.getInstance() != null) {
                // A known UserId first cancels that user's session notification, keyed by the
                // negated id (user 42 gives -42), and only below Android 12 (S) sends the
                // close-system-dialogs intent, logging any exception it raises.
                userId = intent.hasExtra("UserId") ? intent.getIntExtra("UserId", -1) : -1;
                if (userId != -1) {

                    PTTService.getInstance().cancelSessionNotification(-userId, "");

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        try {
                            Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                            PTTService.getInstance().sendIntent(it, false);
                        } catch (Exception e) {
                            Log.e(TAG, "couldn't close dialog because intent was deprecated " + e);
                        }
                    }
                }
                // An Alias extra overrides the UserId extra when the search returns users: userId
                // is reset to -1 and set only on an exact alias match, so results without a match
                // end in the error path, while an empty result keeps the UserId extra.
                if (intent.hasExtra("Alias")) {
                    String alias = intent.getStringExtra("Alias");
                    PTTService.getInstance().getClientListController().searchUsers(alias, false, new SearchUserCallback() {
                        @Override
                        public void onResult(Vector<ClientData> data) {
                            Vector<ClientData> users = new Vector<ClientData>(data);
                            if (!users.isEmpty()) {
                                userId = -1;
                                for (int i = 0; userId == -1 && i < users.size(); i++) {
                                    if (users.get(i).getAlias().equals(alias))
                                        userId = users.get(i).getUserId();
                                }
                            }
                            startSession();
                        }

                        @Override
                        public void onRequestFailed(int id, int errCode, String errMsg) {
                            Intent intent = new Intent("com.ptt.session.start.error");
                            PTTService.getInstance().sendIntent(intent, false);
                            PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);
                        }
                    });
                } else {
                    startSession();
                }
            }

        } else if ("com.ptt.session.end".equals(intent.getAction())) {
            // Ends a session only through a live SessionDialogActivity; otherwise the action has
            // no effect.
            if (SessionDialogActivity.getInstance() != null)
                SessionDialogActivity.getInstance().stopSession();

        } else if ("com.ptt.status.request".equals(intent.getAction())) {
            // Answers with com.ptt.status carrying PTTService.communicatedState under
            // com.ptt.status.online.
            Intent intent1 = new Intent("com.ptt.status");
            intent1.putExtra("com.ptt.status.online", PTTService.communicatedState);
            PTTService.getInstance().sendIntent(intent1, false);
        } else {
            // Actions in this list, and every action while the client type is one of those listed,
            // skip the connection check. For all others startApp runs first: with the service
            // missing or not connected it opens the login screen, returns true and the broadcast
            // is dropped; otherwise the service is brought forward and handling goes on below.
            if ("com.meigsmart.meigkeyaccessibility.onkeyevent".equals(intent.getAction()) ||
                    "key.intent.action.onkeyevent".equals(intent.getAction()) ||
                    "com.easytalk.shortdial.SHOWN".equals(intent.getAction()) ||
                    "com.easytalk.shortdial.HIDE".equals(intent.getAction()) ||
                    "android.intent.action.PTT_PRESS".equals(intent.getAction()) ||
                    "android.intent.action.PTT_RELEASE".equals(intent.getAction()) ||
                    "android.intent.action.SPK.down".equals(intent.getAction()) ||
                    "android.intent.action.MUTE".equals(intent.getAction()) ||
                    "android.media.RINGER_MODE_CHANGED".equals(intent.getAction()) ||
                    "com.rich.action_INSTALLER_APK_RESULT_INTERFACE_SET".equals(intent.getAction()) ||
                    AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK) ||
                    AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_UH) ||
                    AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT) ||
                    AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE) ||
                    AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_TAXI) ||
                    AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM) ||
                    "android.intent.action.FUN.down".equalsIgnoreCase(intent.getAction()) ||
                    "android.intent.action.FUN.up".equalsIgnoreCase(intent.getAction()) ||
                    "android.media.VOLUME_CHANGED_ACTION".equalsIgnoreCase(intent.getAction())) {
                // these are handled below without starting the app first
            } else if (startApp(context, false)) {
                return;
            }


            // These two actions get only the startApp step above and no further handling.
            if ("android.intent.action.hallon".equals(intent.getAction()) || "android.intent.action.intraPTT".equals(intent.getAction()))
                return;

            // Press actions. Across this receiver toggleCall(false) is used to start a call and
            // toggleCall(true) to stop one, and BUTTON_DOWN_EVENT marks a call started by a key
            // and still held.
            if ("android.intent.action.PTT.down".equals(intent.getAction()) ||
                    "com.runbo.poc.key.down".equals(intent.getAction()) ||
                    "com.runbo.ptt.key.down".equals(intent.getAction()) ||
                    "com.dfl.a9.camdown".equals(intent.getAction()) ||
                    "unipro.hotkey.ptt.down".equals(intent.getAction()) ||
                    "com.bluebird.android.barcodeservice.KEY_PTT_PRESS".equals(intent.getAction()) ||
                    "com.ecom.intent.action.PTT_BUTTON_DOWN".equals(intent.getAction()) ||
                    "android.intent.action.FUNCTION_KEY_DOWN_PRESSED".equalsIgnoreCase(intent.getAction()) ||
                    "com.slacorp.eptt.android.PTT_PRESS".equalsIgnoreCase(intent.getAction()) ||
                    "lolaage.audio.down".equalsIgnoreCase(intent.getAction())) {

                // easyTalkAnswerCall returns true when it has consumed the press, either by
                // starting a call itself or by doing nothing on purpose; normal press handling
                // must then not run.
                if (easyTalkAnswerCall(km)) return;

                // On this model the press and release actions of these lists are left unhandled.
                if (Build.MODEL.equalsIgnoreCase("r610"))
                    return;

                PTTService tmp_PTTService = PTTService.getInstance();
                if (tmp_PTTService != null) {

                    // teloPTT false disables these key presses even with a service present.
                    if (!PTTService.teloPTT) return;

                    // Without toggle mode a down starts and sets the flag, a repeated down is
                    // ignored, and the matching up stops and clears it. In toggle mode a down
                    // starts and sets the flag, the up returns early, and the next down stops and
                    // clears it.
                    if (PTTService.togglePTTButton && PTTService.BUTTON_DOWN_EVENT) {
                        tmp_PTTService.toggleCall(true);
                        PTTService.BUTTON_DOWN_EVENT = false;
                    } else if (!PTTService.BUTTON_DOWN_EVENT) {
                        PTTService.BUTTON_DOWN_EVENT = true;
                        tmp_PTTService.toggleCall(false);
                    }
                }


            } else if ("android.intent.action.PTT.up".equals(intent.getAction()) ||
                    "com.runbo.poc.key.up".equals(intent.getAction()) ||
                    "com.runbo.ptt.key.up".equals(intent.getAction()) ||
                    "com.dfl.a9.camup".equals(intent.getAction()) ||
                    "unipro.hotkey.ptt.up".equals(intent.getAction()) ||
                    "android.intent.action.PTT_RELEASE".equals(intent.getAction()) ||
                    "com.bluebird.android.barcodeservice.KEY_PTT_RELEASE".equals(intent.getAction()) ||
                    "com.ecom.intent.action.PTT_BUTTON_UP".equals(intent.getAction()) ||
                    "android.intent.action.FUNCTION_KEY_RELEASED".equalsIgnoreCase(intent.getAction()) ||
                    "com.slacorp.eptt.android.PTT_RELEASE".equalsIgnoreCase(intent.getAction()) ||
                    "lolaage.audio.up".equalsIgnoreCase(intent.getAction())) {
                // Same model exclusion as for the press actions.
                if (Build.MODEL.equalsIgnoreCase("r610"))
                    return;

                PTTService tmp_PTTService = PTTService.getInstance();
                if (tmp_PTTService != null) {

                    if (!PTTService.teloPTT) return;

                    // Releases never stop a call in toggle mode, because there the next press
                    // does; otherwise a release stops only a call that the press logic marked as
                    // held.
                    if (PTTService.togglePTTButton)
                        return;

                    if (PTTService.BUTTON_DOWN_EVENT) {
                        tmp_PTTService.toggleCall(true);
                        PTTService.BUTTON_DOWN_EVENT = false;
                    }

                }


            } else if ("android.intent.action.PTT".equals(intent.getAction()) ||
                    "android.intent.action.SOFT_LEFT_BUTTON".equals(intent.getAction())) {

                // These models skip this action entirely.
                if (Build.MODEL.equalsIgnoreCase("ur7_row"))
                    return;
                if (Build.MODEL.equalsIgnoreCase("toronto_sd7"))
                    return;
                if (Build.MODEL.equalsIgnoreCase("PNC360S"))
                    return;

                // On this model the keycode extra tells press (1) from release (3); any other
                // value, or a missing extra read as -1, does nothing. The press follows the toggle
                // rules above, the release stops only outside toggle mode.
                if (Build.MODEL.equals("V938")) {
                    Log.d(TAG, "received Contalk Intent, build model is " + Build.MODEL + " extra is  " + intent.getIntExtra("keycode", -1));
                    int keycode = intent.getIntExtra("keycode", -1);
                    if (keycode == 1) {
                        if (PTTService.togglePTTButton) {
                            if (PTTService.BUTTON_DOWN_EVENT) {
                                PTTService.getInstance().toggleCall(true);
                                PTTService.BUTTON_DOWN_EVENT = false;
                                return;
                            }
                            PTTService.BUTTON_DOWN_EVENT = true;
                        }
                        PTTService.getInstance().toggleCall(false);
                        Log.e(TAG, "received android.intent.action.PTT with int extra start call.");
                    } else if (keycode == 3) {
                        if (PTTService.togglePTTButton)
                            return;
                        PTTService.getInstance().toggleCall(true);
                        Log.e(TAG, "received android.intent.action.PTT with string extra stop call.");
                    }

                } else if (ElvirixTabActivity.getInstance() != null) {
                    // Other models need a live ElvirixTabActivity and read the key event extra. An
                    // event that is not ACTION_DOWN stops the call only for ACTION_UP, outside
                    // toggle mode, and while the ptt.gui.hotkey.mediabutton preference is not "2".
                    KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                    if (PTTService.getInstance() != null) {
                        if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                            if (event.getAction() == KeyEvent.ACTION_UP
                                    && !"2".equals(this.getProperty(context, "ptt.gui.hotkey.mediabutton"))) {
                                if (PTTService.togglePTTButton)
                                    return;
                                PTTService.getInstance().toggleCall(true);
                            }
                        } else if (System.currentTimeMillis() - PTTService.BUTTON_DOWN > 200) {

                            // Shows a toast naming the action that started the call, only for one
                            // client type on one model.
                            if (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK) && Build.MODEL.equals("RG720")) {
                                String toastText = "startCall triggered via intent " + intent.getAction();
                                Toast.makeText(ElvirixTabActivity.getInstance(), toastText, Toast.LENGTH_SHORT).show();
                            }

                            if (easyTalkAnswerCall(km)) return;

                            if (PTTService.togglePTTButton) {
                                if (PTTService.BUTTON_DOWN_EVENT) {
                                    PTTService.getInstance().toggleCall(true);
                                    PTTService.BUTTON_DOWN_EVENT = false;
                                    return;
                                }
                                PTTService.BUTTON_DOWN_EVENT = true;
                            }
                            PTTService.getInstance().toggleCall(false);

                        } else {
                            if (PTTService.togglePTTButton)
                                return;
                            PTTService.getInstance().toggleCall(true);
                        }
                    }
                }

            } else if ("android.intent.action.MEDIA_BUTTON".equals(intent.getAction())) {
                // media button intents are ignored
            } else if ("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT".equals(intent.getAction())) {
                String eventName = "";
                Object eventValue = null;
                // The headset sends an argument array whose first element is the event name and
                // second, where present, its value; a missing bundle, a short array or a failed
                // cast all land in the catch below and are only logged.
                Bundle intentBundle = intent.getExtras();
                try {
                    Object localObj = intentBundle.get("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS");
                    Object[] arrayOfObject = (Object[]) localObj;
                    eventName = (String) arrayOfObject[0];
                    Log.d(TAG, "received eventName " + intent.getExtras());
                    // BEGIN, END and SOS events compare the whole name, star included, ignoring
                    // case, and follow the same press, release and toggle rules as the hardware
                    // keys.
                    if (eventName.equalsIgnoreCase("C:BEGIN*") && PTTService.getInstance() != null) {
                        if (PTTService.togglePTTButton && PTTService.BUTTON_DOWN_EVENT) {
                            PTTService.getInstance().toggleCall(true);
                            PTTService.BUTTON_DOWN_EVENT = false;
                        } else if (!PTTService.BUTTON_DOWN_EVENT) {
                            PTTService.BUTTON_DOWN_EVENT = true;
                            PTTService.getInstance().toggleCall(false);
                        }
                    } else if (eventName.equalsIgnoreCase("C:END*") && PTTService.getInstance() != null) {
                        if (PTTService.togglePTTButton)
                            return;

                        if (PTTService.BUTTON_DOWN_EVENT) {
                            PTTService.getInstance().toggleCall(true);
                            PTTService.BUTTON_DOWN_EVENT = false;
                        }


                    } else if (eventName.equalsIgnoreCase("C:SOS*") && PTTService.getInstance() != null) {
                        // Starts the SOS session at once, without the hold timer used by key
                        // presses.
                        PTTService.getInstance().startSosSession();
                    } else if (eventName.equalsIgnoreCase("PTT")) {
                        // For PTT the value 0 means release (forcedStop true) and any other number
                        // press. The call is toggled only when the held flag equals forcedStop,
                        // that is a release while held or a press while not held, and the flag
                        // then flips; toggle mode is not consulted. A value that is not an Integer
                        // fails the cast.
                        eventValue = arrayOfObject[1];
                        if (eventValue != null) {
                            Log.d(TAG, "received eventValue " + eventValue);
                            boolean forcedStop = (((int) eventValue) == 0);
                            if (PTTService.BUTTON_DOWN_EVENT == forcedStop) {
                                Log.d(TAG, "received  event forcedStop " + forcedStop);
                                PTTService.getInstance().toggleCall(forcedStop);
                                PTTService.BUTTON_DOWN_EVENT = !forcedStop;
                            }
                        }

                    } else Log.e(TAG, "received event " + eventName);
                    // TALK and SOS fall into the logging else above and are handled here instead,
                    // but only while ElvirixTabActivity has an instance. TALK 1 is a press and 0 a
                    // release with the usual toggle rules; a null value fails on unboxing and is
                    // caught.
                    if (ElvirixTabActivity.getInstance() == null) return;
                    if (eventName.equals("TALK")) {
                        Integer event = (Integer) arrayOfObject[1];
                        Log.d(TAG, "received intent vendor  " + intent + " event Name " + eventName + " eventValue " + event);
                        if (event == 1) {

                            if (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK) && Build.MODEL.equals("RG720")) {
                                String toastText = "startCall triggered via intent " + intent.getAction();
                                Toast.makeText(ElvirixTabActivity.getInstance(), toastText, Toast.LENGTH_SHORT).show();
                            }

                            if (PTTService.togglePTTButton && PTTService.BUTTON_DOWN_EVENT) {
                                PTTService.getInstance().toggleCall(true);
                                PTTService.BUTTON_DOWN_EVENT = false;
                            } else if (!PTTService.BUTTON_DOWN_EVENT) {
                                PTTService.BUTTON_DOWN_EVENT = true;
                                PTTService.getInstance().toggleCall(false);
                            }
                        } else if (event == 0) {
                            if (PTTService.togglePTTButton)
                                return;

                            if (PTTService.BUTTON_DOWN_EVENT) {
                                PTTService.getInstance().toggleCall(true);
                                PTTService.BUTTON_DOWN_EVENT = false;
                            }

                        }
                    } else if (eventName.equals("SOS")) {
                        Integer event = (Integer) arrayOfObject[1];
                        // Both SOS values go through the hold timer with showPanicView true, so a
                        // second event while the timer is pending cancels it.
                        if (event == 0 || event == 1) scheduleSOSSession(true);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Exception while trying to cast vendor specific headset intent " + e.toString());
                }
            } else if ("android.intent.action.CHANNELUP.up".equals(intent.getAction()) ||
                    ("android.intent.action.P1.down".equals(intent.getAction()) && !Build.MODEL.equalsIgnoreCase("TELOX_M6")) ||
                    "unipro.hotkey.p2.shortpress".equals(intent.getAction()) ||
                    "com.android.action.KEYCODE_FORWARD_NEW".equals(intent.getAction()) ||
                    "com.dfl.voice.shortpress".equals(intent.getAction()) ||
                    "android.intent.action.CHANNELUP".equals(intent.getAction()) ||
                    "android.intent.action.KNOB_PLUS".equals(intent.getAction()) ||
                    "android.intent.action.CK1.down".equalsIgnoreCase(intent.getAction()) ||
                    "com.lynknex.intent.action.GROUP_SELECT_NEXT".equalsIgnoreCase(intent.getAction()) ||
                    (Build.MODEL.equals("T620") && "com.android.extKey.one.shortpress".equals(intent.getAction()))) {

                // The first channel-up action seen is latched in PTTService.channelUpIntent; from
                // then on only that same action rotates and the other listed actions are ignored
                // while the field holds it. The channel-up lists pass false to rotateGroupChannel.
                if (PTTService.channelUpIntent == null || PTTService.channelUpIntent.equals(intent.getAction())) {
                    PTTService.channelUpIntent = intent.getAction();
                    rotateGroupChannel(false);
                }

            } else if ("android.intent.action.CHANNELDOWN.up".equals(intent.getAction()) ||
                    "android.intent.action.P2.down".equals(intent.getAction()) ||
                    "android.intent.action.CHANNELDOWN".equals(intent.getAction()) ||
                    " com.android.extKey.one.shortpress".equals(intent.getAction()) ||
                    "unipro.hotkey.p3.shortpress".equals(intent.getAction()) ||
                    "com.android.action.KEYCODE_BACKWARD".equals(intent.getAction()) ||
                    "android.intent.action.KNOB_MINUS".equals(intent.getAction()) ||
                    "com.lynknex.intent.action.GROUP_SELECT_PREVIOUS".equalsIgnoreCase(intent.getAction()) ||
                    "android.intent.action.CK2.down".equalsIgnoreCase(intent.getAction()) || (Build.MODEL.equals("T620") && "com.android.extKey.two.shortpress".equals(intent.getAction()))) {
                // Same latch for channel down, kept separately in channelDownIntent; these actions
                // pass true to rotateGroupChannel.
                if (PTTService.channelDownIntent == null || PTTService.channelDownIntent.equals(intent.getAction())) {
                    PTTService.channelDownIntent = intent.getAction();
                    rotateGroupChannel(true);
                }
            } else if ("android.intent.action.SOS.longpress".equals(intent.getAction()) && (Build.MODEL.equalsIgnoreCase("HF") || Build.MODEL.equalsIgnoreCase("TELOX_MT-100"))) {
                // On these two models the long press starts SOS immediately, and their SOS.down
                // and SOS.up actions are excluded from the timer lists further on.
                if (PTTService.getInstance() != null)
                    PTTService.getInstance().startSosSession();
            } else if ("com.android.ptt.sos".equals(intent.getAction()) ||
                    "android.intent.action.button1Key".equals(intent.getAction()) ||
                    ("android.intent.action.SOS.down".equals(intent.getAction()) && !Build.MODEL.equalsIgnoreCase("TELOX_MT-100")) ||
                    "android.intent.action.SOSCALL.down".equals(intent.getAction()) ||
                    "android.intent.action.SOS_BUTTON".equals(intent.getAction()) ||
                    "android.intent.action.SOS".equals(intent.getAction()) ||
                    "com.ecom.intent.action.SOS_BUTTON_DOWN".equals(intent.getAction()) ||
                    "android.intent.action.FUNCTION_KEY1_DOWN_PRESSED".equalsIgnoreCase(intent.getAction()) ||
                    "com.slacorp.eptt.android.START_EMERGENCY_CALL".equalsIgnoreCase(intent.getAction()) ||
                    "lolaage.sos.down".equalsIgnoreCase(intent.getAction()) ||
                    ("com.android.extKey.one.down".equals(intent.getAction()) && !Build.MODEL.equalsIgnoreCase("T620") && !Build.MODEL.equalsIgnoreCase("S350") && !intentServiceUseT522A)) {

                // On this model the SOS_BUTTON action is ignored.
                if ("android.intent.action.SOS_BUTTON".equals(intent.getAction()) && Build.MODEL.equalsIgnoreCase("toronto_sd7"))
                    return;
                Log.i(TAG, "SOS intent received sosScheduled " + PTTService.sosScheduled + " build model " + Build.MODEL);
                if ("android.intent.action.button1Key".equals(intent.getAction()))
                    Log.d(TAG, "received Contalk Intent, extra is  " + intent.getIntExtra("keycode", -1));

                // Logs every extra of this action, writing NULL for null values.
                if ("android.intent.action.SOS".equalsIgnoreCase(intent.getAction())) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        for (String key : bundle.keySet()) {
                            Log.d(TAG, "received intent SOS with" + key + " : " + (bundle.get(key) != null ? bundle.get(key) : "NULL"));
                        }
                    }
                }

                if ("android.intent.action.button1Key".equals(intent.getAction())) {
                    // stop listening when keycode not SOS
                    if (intent.getIntExtra("keycode", -1) != 1)
                        return;
                }

                // On this model scheduleSOSSession(false) is used, so a repeated down while the
                // timer runs leaves it running; all other SOS presses pass true and a repeated
                // down cancels. SOS starts only if no release action reaches cancelSOSTimer within
                // ptt.hardkey.delay.ms.
                if ("android.intent.action.SOS.down".equals(intent.getAction()) && Build.MODEL.equalsIgnoreCase("TELOX_CP680")) {
                    scheduleSOSSession(false);
                    if (intent.hasExtra("keyCode"))
                        Log.d(TAG, "received TELOX_CP680 Intent, extra is  " + intent.getIntExtra("keyCode", -1));
                } else
                    scheduleSOSSession(true);

            } else if ("android.intent.zrk.encoder.p".equals(intent.getAction())) {
                // Each encoder step changes the PTT volume by 10 percentage points; see
                // adjustVolume for limits and boost.
                adjustVolume(KeyEvent.KEYCODE_VOLUME_UP);
            } else if ("android.intent.zrk.encoder.n".equals(intent.getAction())) {
                adjustVolume(KeyEvent.KEYCODE_VOLUME_DOWN);
            } else if ("android.intent.action.PTT_PRESS".equals(intent.getAction())) {

                // Without PTTNumber this is a plain talk press; with PTTNumber and fromShortcut it
                // dials a user or group by that number. A number without fromShortcut does nothing
                // here.
                String number = intent.hasExtra("PTTNumber") ? intent.getStringExtra("PTTNumber") : null;
                String extraShort = intent.hasExtra("fromShortcut") ? intent.getStringExtra("fromShortcut") : null;

                if (number == null) {
                    // Plain presses need the tab activity and are ignored while the shortdial
                    // screen is in front (see the SHOWN and HIDE branches).
                    if (ElvirixTabActivity.getInstance() != null && !PTTService.easytalkShortdialForeground) {
                        if (extraShort != null)
                            Log.d(TAG, "received PTT Press extraShort " + extraShort + " start call");
                        if (easyTalkAnswerCall(km)) return;
                        // The press time is stamped even when a call is already held; the
                        // android.intent.action.PTT branch measures its 200 ms window from it.
                        PTTService.BUTTON_DOWN = System.currentTimeMillis();
                        if (PTTService.BUTTON_DOWN_EVENT == false) {
                            Log.d(TAG, "PTT Press startCall");

                            if (AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK) && Build.MODEL.equals("RG720")) {
                                String toastText = "startCall triggered via intent " + intent.getAction();
                                Toast.makeText(ElvirixTabActivity.getInstance(), toastText, Toast.LENGTH_SHORT).show();
                            }

                            // The connection check comes here, after the answer check, because
                            // this action skipped it at the top; a dropped press leaves
                            // BUTTON_DOWN_EVENT false.
                            if (startApp(context, false)) return;

                            PTTService.getInstance().startCall(false);
                            PTTService.BUTTON_DOWN_EVENT = true;
                        }
                    } else if (PTTService.easytalkShortdialForeground)
                        Log.d(TAG, "received Clamshell Press with extra PTTNum null, shortdial is in foreground, ignore intent");

                } else if (intent.hasExtra("fromShortcut") && PTTService.BUTTON_CLAMSHELL < System.currentTimeMillis() - 1000) {
                    Log.d(TAG, "received Clamshell Press with extra PTTNum " + number + " extraShort is " + extraShort);
                    if (startApp(context, false)) return;
                    // The stamp is taken after startApp, so a press dropped for a missing
                    // connection does not block the next one.
                    PTTService.BUTTON_CLAMSHELL = System.currentTimeMillis();
                    String PTTNum = number;
                    PTTService.getInstance().getClientListController().searchUsers(number, false, new SearchUserCallback() {
                        @Override
                        public void onResult(Vector<ClientData> data) {
                            Vector<ClientData> users = new Vector<ClientData>(data);

                            // With users found, an exact alias match starts a session with that
                            // user and the own user id, while found users without a match do
                            // nothing. With no users the number is tried as a group name and
                            // switched to, with okay or error tone.
                            if (!users.isEmpty()) {
                                userId = -1;
                                for (int i = 0; userId == -1 && i < users.size(); i++) {
                                    if (users.get(i).getAlias().equals(PTTNum))
                                        userId = users.get(i).getUserId();
                                }
                                if (userId > -1)
                                    PTTService.getInstance().startSession(new int[]{userId, PTTService.getInstance().getClient().getUserId()});
                            } else {
                                MyGroup group = PTTService.getInstance().getGroupListController().getMyGroup(PTTNum);
                                if (group == null) {
                                    PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);
                                    return;
                                }
                                PTTService.getInstance().getGroupListController().switchGroup(group.group.getGroupId(), new SwitchGroupCallback() {
                                    @Override
                                    public void onRequestFailed(int requestId, int errorCode, String details) {
                                        PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);
                                    }

                                    @Override
                                    public void onGroupSwitchResponse(boolean success) {
                                        if (success)
                                            PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getOkayTone(), true);
                                        else
                                            PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onRequestFailed(int id, int errCode, String errMsg) {
                            PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);
                        }
                    });
                } else if (intent.hasExtra("fromShortcut") && System.currentTimeMillis() - PTTService.BUTTON_CLAMSHELL < 1000) {
                    Log.e(TAG, "received second PTT Press with extra PTTNum " + number + " and extra fromS during " + (System.currentTimeMillis() - PTTService.BUTTON_CLAMSHELL) + " ms");
                }

            } else if ("com.easytalk.shortdial.SHOWN".equals(intent.getAction())) {
                Log.d(TAG, "received Clamshell SHOWN, start to ignore press intent");
                // While this flag is true, plain PTT_PRESS broadcasts without a number are
                // ignored; HIDE clears it.
                PTTService.easytalkShortdialForeground = true;
            } else if ("com.easytalk.shortdial.HIDE".equals(intent.getAction())) {
                Log.d(TAG, "received Clamshell HIDE, handle press intents again");
                PTTService.easytalkShortdialForeground = false;
            } else if ("android.intent.action.SPK.down".equals(intent.getAction()) || ("android.intent.action.FUN1.longpress".equalsIgnoreCase(intent.getAction()) && PTTService.deviceTE620) || "android.intent.action.MUTE".equals(intent.getAction())) {
                // The long-press variant is only taken on the flagged device, and with that
                // branding it and one model's keys are ignored.
                if ("android.intent.action.FUN1.longpress".equalsIgnoreCase(intent.getAction()) && PTTService.currentBrandingJordan)
                    return;
                if (Build.MODEL.equalsIgnoreCase("TELO_TE580PD") && PTTService.currentBrandingJordan)
                    return;
                // Milliseconds since the last speaker toggle, used as a 500 ms debounce: presses
                // at 1000 and 1400 ms give 400 for the second, which is ignored.
                long diff = System.currentTimeMillis() - PTTService.BUTTON_MUTE;
                // Models matched are e980 exactly or any model starting with r887, compared
                // against the lower-cased model. On them only the MUTE action toggles the speaker
                // here, and the ringer-mode branch below sets it from the ringer mode.
                String[] list = new String[]{"e980", "r887\\Q\\E.*?\\Q\\E"};
                String model = Build.MODEL.toLowerCase();
                boolean found = false;
                for (int i = 0; i < list.length; i++) {
                    if (model.matches(list[i])) found = true;
                }
                if (PTTService.getInstance() != null && (!found || "android.intent.action.MUTE".equals(intent.getAction()))) {
                    Log.d(TAG, "ringer mode " + PTTService.getInstance().getAudioManager().getAudioService().getRingerMode() + " timediff " + diff + " would be executed " + (System.currentTimeMillis() - PTTService.BUTTON_MUTE > 1000));
                    if (diff > 500) {
                        // Flips the ptt.sound.internalspeaker property, calls
                        // setInternalSpeaker(-1) as every speaker branch does, and stamps
                        // BUTTON_MUTE for the debounce.
                        boolean currentStatus = PTTService.getInstance().getClient().getBoolProperty("ptt.sound.internalspeaker", false);
                        PTTService.getInstance().getClient().setBoolProperty("ptt.sound.internalspeaker", !currentStatus);
                        PTTService.getInstance().getAudioManager().setInternalSpeaker(-1);
                        PTTService.BUTTON_MUTE = System.currentTimeMillis();
                    }
                }
                // The overview's speaker item is refreshed even when the toggle was skipped.
                if (OverviewActivity.getInstance() != null)
                    OverviewActivity.getInstance().setSpeakerItem();
            } else if ("android.media.RINGER_MODE_CHANGED".equals(intent.getAction())) {
                String[] list = new String[]{"e980", "r887\\Q\\E.*?\\Q\\E"};
                String model = Build.MODEL.toLowerCase();
                boolean found = false;
                for (int i = 0; i < list.length; i++) {
                    if (model.matches(list[i])) found = true;
                }
                if (found) {
                    int ringerMode = PTTService.getInstance().getAudioManager().getAudioService().getRingerMode();
                    // Silent (0) and vibrate (1) ringer modes turn the internal speaker property
                    // on and normal (2) turns it off; other models ignore ringer changes here.
                    boolean state = ringerMode <= AudioManager.RINGER_MODE_VIBRATE ? true : false;
                    PTTService.getInstance().getClient().setBoolProperty("ptt.sound.internalspeaker", state);
                    PTTService.getInstance().getAudioManager().setInternalSpeaker(-1);
                    Log.d(TAG, "ringer mode changed " + ringerMode + " currentSpeakerStatus " + state);
                }

            } else if ("com.bluebird.android.keyevent".equals(intent.getAction())) {
                int action = intent.getIntExtra("action", -1);
                int keycode = intent.getIntExtra("keycode", -1);
                // Keycode 291 forces the internal speaker on and 292 off; with any other code only
                // the overview item is refreshed.
                if (keycode == 291) {
                    PTTService.getInstance().getClient().setBoolProperty("ptt.sound.internalspeaker", true);
                    PTTService.getInstance().getAudioManager().setInternalSpeaker(-1);
                } else if (keycode == 292) {
                    PTTService.getInstance().getClient().setBoolProperty("ptt.sound.internalspeaker", false);
                    PTTService.getInstance().getAudioManager().setInternalSpeaker(-1);
                }
                if (OverviewActivity.getInstance() != null)
                    OverviewActivity.getInstance().setSpeakerItem();
            } else if ("com.easytalk.volumeadjust".equals(intent.getAction())) {
                Log.d(TAG, "received intent " + intent.getAction());
                int vol = intent.hasExtra("volume") ? intent.getIntExtra("volume", -1) : -1;
                // A volume of 0 or more first saves the current local volume (-1 if unset) and
                // boost, in static fields and as pref_saved_volume and pref_saved_boost, then
                // applies the given volume without boost. Example: local 60, adjust to 90, reset
                // restores 60; a second adjust before the reset saves 90 instead.
                if (vol >= 0) {
                    Log.d(TAG, "received intent " + intent.getAction() + " volume percentage " + vol);
                    PTTService.savedPreferedVolume = PTTService.getInstance().getClient().getIntProperty("ptt.sound.volume.voice.local", -1);
                    PTTService.getInstance().getClient().setIntProperty("pref_saved_volume", PTTService.savedPreferedVolume);
                    PTTService.savedVoiceBoost = PTTService.getInstance().getClient().getBoolProperty("ptt.sound.volume.boost.local", false);
                    PTTService.getInstance().getClient().setBoolProperty("pref_saved_boost", PTTService.savedVoiceBoost);
                    PTTService.getInstance().getClient().setIntProperty("ptt.sound.volume.voice.local", vol);
                    PTTService.getInstance().getClient().setBoolProperty("ptt.sound.volume.boost.local", false);
                }
            } else if ("com.easytalk.volumereset".equals(intent.getAction())) {
                Log.d(TAG, "received intent " + intent.getAction());
                // Restores the saved volume and boost only once per save, since
                // savedPreferedVolume returns to -1 afterwards.
                if (PTTService.savedPreferedVolume != -1) {
                    PTTService.getInstance().getClient().setIntProperty("ptt.sound.volume.voice.local", PTTService.savedPreferedVolume);
                    PTTService.getInstance().getClient().setBoolProperty("ptt.sound.volume.boost.local", PTTService.savedVoiceBoost);
                    PTTService.savedPreferedVolume = -1;
                }
            } else if (!PTTService.devicePNC360S && ("com.meigsmart.meigkeyaccessibility.onkeyevent".equals(intent.getAction()) || "key.intent.action.onkeyevent".equals(intent.getAction()))) {
                // The flagged device is excluded from these key broadcasts. Keycode 142 is the
                // talk key with the usual answer check and toggle rules.
                int action = intent.getIntExtra("action", -1);
                int Keycode = intent.getIntExtra("keycode", -1);

                if (action == KeyEvent.ACTION_DOWN) {
                    Log.d(TAG, "received keyCode " + Keycode);
                    if (Keycode == 142) {
                        if (easyTalkAnswerCall(km)) return;
                        if (PTTService.togglePTTButton) {
                            if (PTTService.BUTTON_DOWN_EVENT) {
                                PTTService.getInstance().toggleCall(true);
                                PTTService.BUTTON_DOWN_EVENT = false;
                                return;
                            }
                            PTTService.BUTTON_DOWN_EVENT = true;
                        }
                        PTTService.getInstance().toggleCall(false);
                    } else if ("com.meigsmart.meigkeyaccessibility.onkeyevent".equals(intent.getAction()) && Keycode == 133 || "key.intent.action.onkeyevent".equals(intent.getAction()) && Keycode == 132) {
                        if (startApp(context, false)) return;
                        PTTService.getInstance().startSosSession();
                    }
                } else if (action == KeyEvent.ACTION_UP && Keycode == 142) {
                    // Releasing 142 stops the call only outside toggle mode; BUTTON_DOWN_EVENT is
                    // left as it is.
                    if (!PTTService.togglePTTButton)
                        PTTService.getInstance().toggleCall(true);
                }

            } else if ("com.symbol.button.R2".equalsIgnoreCase(intent.getAction()) || "com.symbol.button.L1".equals(intent.getAction()) || "com.symbol.button.L2".equals(intent.getAction())) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                //avoid repeated push
                if (event == null || event.getRepeatCount() != 0) {
                    // A missing key event also ends handling here.
                    return;
                }
                if ("com.symbol.button.R2".equalsIgnoreCase(intent.getAction())) {
                    if (PTTService.togglePTTButton) {
                        if (PTTService.BUTTON_DOWN_EVENT) {
                            PTTService.getInstance().toggleCall(true);
                            PTTService.BUTTON_DOWN_EVENT = false;
                        } else {
                            PTTService.BUTTON_DOWN_EVENT = true;
                            PTTService.getInstance().toggleCall(false);
                        }
                    } else {
                        // Outside toggle mode the key event decides: ACTION_UP passes true and
                        // stops, any other action passes false and starts.
                        boolean start = event.getAction() == KeyEvent.ACTION_UP;
                        PTTService.getInstance().toggleCall(start);
                    }
                } else if ("com.symbol.button.L1".equals(intent.getAction())) {
                    // L1 uses the dispatcher hold timer and L2 the SOS hold timer; no release
                    // action for them is handled in this chain.
                    scheduleDispatcherSession(context);
                } else if ("com.symbol.button.L2".equals(intent.getAction())) {
                    scheduleSOSSession(true);
                }

            } else if ("com.android.extKey.voice.down".equals(intent.getAction()) ||
                    "android.intent.action.P3.down".equals(intent.getAction()) ||
                    "android.intent.action.FUN.down".equals(intent.getAction()) ||
                    "android.intent.action.FUNC.down".equals(intent.getAction()) ||
                    "android.intent.action.DISPATCHER.down".equalsIgnoreCase(intent.getAction()) ||
                    "com.ecom.intent.action.MULTI_BUTTON_DOWN".equals(intent.getAction()) ||
                    "android.intent.action.FN.down".equalsIgnoreCase(intent.getAction()) || ("android.intent.action.SUBPTT.down".equalsIgnoreCase(intent.getAction()) && Build.MODEL.equalsIgnoreCase("S350")) || ("com.android.extKey.two.down".equalsIgnoreCase(intent.getAction()) && PTTService.deviceT522A) || ("com.android.extKey.one.down".equals(intent.getAction()) && intentServiceUseT522A)) {
                // com.android.extKey.one.down reaches this branch only when intentServiceUseT522A
                // is true, since the SOS list above requires it to be false; here it replays the
                // last call instead of arming the dispatcher hold.
                if ("com.android.extKey.one.down".equals(intent.getAction())) {
                    Log.i(TAG, "Recognized T522A replay last call ");
                    replayLastCall();
                } else {
                    Log.i(TAG, "schedule dispatcher call");
                    scheduleDispatcherSession(context);
                }
            } else if ("android.intent.action.P3.up".equals(intent.getAction()) ||
                    "android.intent.action.FUN.up".equals(intent.getAction()) ||
                    "android.intent.action.FUNC.up".equals(intent.getAction()) ||
                    "android.intent.action.DISPATCHER.up".equals(intent.getAction()) ||
                    "com.ecom.intent.action.MULTI_BUTTON_UP".equals(intent.getAction()) ||
                    "android.intent.action.FN.up".equals(intent.getAction()) ||
                    ("android.intent.action.SUBPTT.up".equalsIgnoreCase(intent.getAction()) && Build.MODEL.equalsIgnoreCase("S350")) || ("com.android.extKey.two.up".equalsIgnoreCase(intent.getAction()) && PTTService.deviceT522A)) {
                Log.i(TAG, "cancel dispatcher timer");
                // Releases cancel the pending dispatcher session; on the flagged device
                // cancelDispatcherTimer also counts them for double-release replay.
                cancelDispatcherTimer();
            } else if (("android.intent.action.SOSCALL.up".equals(intent.getAction()) && !Build.MODEL.equalsIgnoreCase("PX5"))
                    || "com.ecom.intent.action.SOS_BUTTON_UP".equals(intent.getAction())
                    || ("android.intent.action.SOS.up".equals(intent.getAction()) && !Build.MODEL.equalsIgnoreCase("TELOX_MT-100"))
                    || "android.intent.action.FUNCTION_KEY1_RELEASED".equalsIgnoreCase(intent.getAction())
                    || "com.slacorp.eptt.android.CANCEL_EMERGENCY_CALL".equalsIgnoreCase(intent.getAction())
                    || "lolaage.sos.up".equalsIgnoreCase(intent.getAction())) {
                // SOS releases cancel a pending SOS before its delay expires; two models are
                // excluded for one of these actions each.
                cancelSOSTimer();
            } else if ("com.dfl.gps.off".equals(intent.getAction())) {
                // The location method property is stored as the strings "false" and "true".
                PTTService.getInstance().getClient().setProperty("user.lbs.method", "false");
            } else if ("com.dfl.gps.on".equals(intent.getAction())) {
                PTTService.getInstance().getClient().setProperty("user.lbs.method", "true");
            } else if ("com.dfl.knob".equals(intent.getAction())) {
                // Knob positions above 0 become a two-digit key, 7 giving "07" and 12 giving "12".
                // If the active group's name already contains the key nothing happens; otherwise
                // groups are searched by it.
                int num = intent.hasExtra("frequencyNum") ? intent.getIntExtra("frequencyNum", -1) : -1;
                if (num > 0) {
                    String key = "" + num;
                    if (num < 10) key = "0" + key;
                    MyGroup active = PTTService.getInstance().getGroupListController().getActiveMyGroup();
                    if (active != null && active.group.getGroupName().contains(key)) {
                        return;
                    }

                    PTTService.getInstance().getGroupListController().searchGroups(key, false, new SearchGroupCallback() {
                        @Override
                        public void onResult(Vector<MyGroup> data) {
                            // The first search result is switched to; a successful switch sets
                            // announceGroupChange, and no result plays the error tone.
                            if (data.size() > 0) {
                                Log.i(TAG, "received Switch to group " + data.get(0).group.getGroupName());
                                PTTService.getInstance().getGroupListController().switchGroup(data.get(0).group.getGroupId(), new SwitchGroupCallback() {
                                    @Override
                                    public void onRequestFailed(int requestId, int errorCode, String details) {
                                        Log.i(TAG, "received group switch failed: " + details);
                                        PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);
                                    }

                                    @Override
                                    public void onGroupSwitchResponse(boolean success) {
                                        Log.i(TAG, "received group switch response: " + success);
                                        if (success) PTTService.announceGroupChange = true;
                                    }
                                });
                            } else {
                                Log.i(TAG, "received switch to group failed");
                                PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);
                            }
                        }

                        @Override
                        public void onRequestFailed(int id, int errCode, String errMsg) {
                            Log.i(TAG, "Search Group failed (ID: " + id + " ErrorCode: " + errCode + " Details: " + errMsg);
                        }
                    });
                }
            } else if ("com.rich.action_INSTALLER_APK_RESULT_INTERFACE_SET".equalsIgnoreCase(intent.getAction())) {
                int resultCode = intent.getIntExtra("com.rich.extra_INSTALLE_RRESULT_INTERFACE_SET_STATE", -1);
                String packageName = intent.getStringExtra("com.rich.extra_INSTALLER_RESULT_INTERFACE_SET_PACKAGE_NAME");
                if (resultCode == 1) {
                    Log.d(TAG, "received installation result " + resultCode + " installation successful for package " + packageName);
                } else {
                    Log.e(TAG, "received installation result " + resultCode + " installation for package " + packageName + "failed");
                }
                // Opens the app in the foreground whatever the install result; this action skipped
                // the check at the top.
                startApp(context, true);
            } else if ("android.media.VOLUME_CHANGED_ACTION".equalsIgnoreCase(intent.getAction())) {
                int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                // Volume changes can arrive before the service or its audio manager exist and are
                // then ignored.
                if (PTTService.getInstance() == null || PTTService.getInstance().getAudioManager() == null) {
                    Log.i(TAG, "audio resources not ready yet!");
                    return;
                }
                // device type 3 is the Savox device, stream 6 the Bluetooth SCO stream
                if (PTTService.getInstance().getAudioManager().getDeviceType() == 3 && streamType == 6) {
                    int newVolume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);
                    int oldVolume = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", -1);
                    Log.i(TAG, "detected SAVOX  new value " + newVolume + " prev " + oldVolume);
                    adjustVolumeForSavox(newVolume);
                } else {
                    Log.i(TAG, "stream " + streamType + " device " + PTTService.getInstance().getAudioManager().getDeviceType());
                }
            }
        }
    }

    private boolean intentServiceUseT522A = false;

    /** Sends the message of a com.ptt.send.message intent to userId, once that is known. */
    private void sendMessage(Context context, Intent intent, String Alias, boolean groupChat) {
        // Needs a known userId. The open-chat key is the id itself for a group chat and its
        // negation for a user chat (user 42 gives key -42). A chat is added when it is a group
        // chat or the partner is found in the client list or a search; if no open chat has that
        // key, chat is null and no message is submitted.
        if (userId != -1) {
            long chatId = groupChat ? userId : (-userId);
            // a chat not open yet is opened, with the user as the client list or a search knows him
            ClientData partner = PTTService.getInstance().getClientListController().getClientData(userId);
            if (partner == null)
                partner = PTTService.getInstance().getClientListController().getClientDataFromSearch(userId);
            if (groupChat || partner != null)
                PTTService.getInstance().addChat(userId, groupChat, partner == null ? null : partner.getDescriptor());
            Chat chat = PTTService.getInstance().getOpenChats().get(chatId);
            // The tab activity opens on that chat before the text is examined, so it opens even
            // when nothing is sent; NEW_TASK is needed to start an activity from a receiver
            // context.
            Intent messageIntent = new Intent(context, ElvirixTabActivity.class);
            messageIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            messageIntent.putExtra("ActiveChat", userId);
            messageIntent.putExtra("GroupChat", groupChat);
            context.startActivity(messageIntent);

            // A missing Message extra becomes "" and falls back to an inline notification reply
            // under key_text_reply; an extra present but null ends here. Only non-empty text with
            // an open chat is submitted.
            String message = intent.hasExtra("Message") ? intent.getStringExtra("Message") : "";
            if (message == null) return;
            if (message.equals("")) {
                Bundle bundle = RemoteInput.getResultsFromIntent(intent);
                if (bundle != null) {
                    message = bundle.getCharSequence("key_text_reply").toString();
                }
            }
            if (!message.equals("") && chat != null)
                chat.submitMessage(message);

        } else {
            Intent intent1 = new Intent("com.ptt.send.message.error");
            PTTService.getInstance().sendIntent(intent1, false);
            PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);
        }

        if (userId != -1) {

            // The notification is cancelled with userId and Alias as given, unlike session start,
            // which passes the negated id and an empty name.
            PTTService.getInstance().cancelSessionNotification(userId, Alias);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                try {
                    Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    PTTService.getInstance().sendIntent(it, false);
                } catch (Exception e) {
                    Log.e(TAG, "couldn't close dialog because intent was deprecated " + e);
                }
            }
        }
    }

    /** Starts the session of a com.ptt.session.start intent with userId, once that is known. */
    private void startSession() {
        if (userId != -1) {
            // The session gets two ids: the target user first, then the own user id from the
            // client.
            PTTService.getInstance().startSession(new int[]{userId, PTTService.getInstance().getClient().getUserId()});
        } else {
            Intent intent1 = new Intent("com.ptt.session.start.error");
            PTTService.getInstance().sendIntent(intent1, false);
            PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);
        }
    }

    /**
     * Press-and-hold for SOS: the first call sets sosScheduled and schedules a one-shot timer
     * after ptt.hardkey.delay.ms (3000 by default), and a release calling cancelSOSTimer before
     * then aborts it. A further call while scheduled cancels when showPanicView is true and is
     * ignored otherwise. Example: holding 3.2 s starts SOS at 3 s; releasing after 1 s starts
     * nothing.
     */
    private void scheduleSOSSession(boolean showPanicView) {
        if (!PTTService.sosScheduled) {
            PTTService.sosScheduled = true;
            if (PTTService.getInstance() != null) {
                PTTService.SOSTimer = new Timer("SOSCTimer");
                PTTService.SOSTask = new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // When the timer fires, the flag and timer fields are cleared before
                            // the session starts, so a late release finds nothing to cancel.
                            PTTService.sosScheduled = false;
                            cancelSOSTimer();
                            PTTService.getInstance().startSosSession();
                        } catch (Exception e) {
                            Log.e(TAG, "SOSTimer writing exception " + e);
                        }
                    }
                };
                Log.d(TAG, "SOS will be scheduled");
                try {
                    PTTService.SOSTimer.schedule(PTTService.SOSTask, PTTService.getInstance().getClient().getIntProperty("ptt.hardkey.delay.ms", 3000));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to schedule SOSTimer " + e);
                }
            }

        } else {
            if (showPanicView) cancelSOSTimer();
        }
    }

    /**
     * Press-and-hold for the dispatcher session, with the same delay property and timer pattern as
     * SOS. It arms only when no session is active; a second press while armed cancels, and with a
     * session active a press completes it through SessionDialogActivity instead.
     */
    private void scheduleDispatcherSession(Context context) {
        if (PTTService.getInstance() == null) return;
        if (PTTService.getInstance().getCurrentSession() == null) {
            if (!PTTService.disScheduled) {
                PTTService.disScheduled = true;
                if (PTTService.getInstance() != null) {
                    PTTService.DispatcherTimer = new Timer("DisCTimer");
                    PTTService.DispatcherTask = new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                // If the service is not connected when the timer fires, the login
                                // screen opens and disScheduled stays set until
                                // cancelDispatcherTimer runs on the next release.
                                if (startApp(context, false)) return;
                                PTTService.disScheduled = false;
                                PTTService.getInstance().startDispatcherSession();
                            } catch (Exception e) {
                                Log.e(TAG, "DispatcherTimer writing exception " + e);
                            }
                        }
                    };
                    Log.d(TAG, "Dispatcher will be scheduled");
                    try {
                        PTTService.DispatcherTimer.schedule(PTTService.DispatcherTask, PTTService.getInstance().getClient().getIntProperty("ptt.hardkey.delay.ms", 3000));
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to schedule SOSTimer " + e);
                    }
                }

            } else {
                cancelDispatcherTimer();
            }
        } else {
            if (SessionDialogActivity.getInstance() != null)
                SessionDialogActivity.getInstance().onSessionCompleted();
        }
    }

    /**
     * Decides whether a talk press should answer or be swallowed. Only with ptt.hardkey.sleep.mode
     * other than 1 and the app not visibly in front (locked screen, process merely created, or
     * none of the four screens in the foreground) does it act and return true; otherwise it may
     * only set groupIdToAnswer and returns false so the caller continues.
     */
    private boolean easyTalkAnswerCall(KeyguardManager km) {

        Log.d(TAG, "sleep mode " + PTTService.getInstance().getClient().getIntProperty("ptt.hardkey.sleep.mode", 1) + " answer mode " + PTTService.getInstance().getClient().getIntProperty("ptt.hardkey.answer.mode", 1) + " answer time " + PTTService.getInstance().getClient().getIntProperty("ptt.hardkey.answer.time", 10));


        if (PTTService.getInstance().getClient().getIntProperty("ptt.hardkey.sleep.mode", 1) != 1) {
            Log.d(TAG, "brandIs keyGuard " + km.inKeyguardRestrictedInputMode());
            if (ElvirixTabActivity.getInstance() != null)
                Log.d(TAG, "brand is ElvirixFG " + ElvirixTabActivity.getInstance().isInForeground());
            if (SessionDialogActivity.getInstance() != null)
                Log.d(TAG, "brand is SessionFG " + SessionDialogActivity.getInstance().isInForeground());
            if (NotifyDialogsActivity.getInstance() != null)
                Log.d(TAG, "brand is NotifyFG " + NotifyDialogsActivity.getInstance().isInForeground());
            if (HistoryActivity.getInstance() != null)
                Log.d(TAG, "brand is HistoryFG " + HistoryActivity.getInstance().isInForeground());
            if (km.inKeyguardRestrictedInputMode() || ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.CREATED || ((ElvirixTabActivity.getInstance() == null || !ElvirixTabActivity.getInstance().isInForeground()) && (SessionDialogActivity.getInstance() == null || !SessionDialogActivity.getInstance().isInForeground()) && (NotifyDialogsActivity.getInstance() == null || !NotifyDialogsActivity.getInstance().isInForeground()) && (HistoryActivity.getInstance() == null || !HistoryActivity.getInstance().isInForeground()))) {

                // Sleep mode 0 swallows the press completely while the app is in the background.
                if (PTTService.getInstance().getClient().getIntProperty("ptt.hardkey.sleep.mode", 1) == 0)
                    return true;

                if (PTTService.getInstance().getCallController().getDirectCallHistory().getCount() > 0) {

                    //starting from here, there is always an incoming private call history available

                    if (PTTService.getInstance().getClient().getIntProperty("ptt.hardkey.answer.mode", 1) > 0 || PTTService.getInstance().getClient().getIntProperty("ptt.hardkey.sleep.mode", 1) == 2) {
                        IncomingCallData call = PTTService.getInstance().getCallController().getDirectCallHistory().getCall(0);
                        long timeSinceCall = System.currentTimeMillis() - call.getTime();
                        Log.d(TAG, "brand is timeSinceCall " + timeSinceCall);
                        if (timeSinceCall > (PTTService.getInstance().getClient().getIntProperty("ptt.hardkey.answer.time", 10) * 1000) + 2000)
                            return true;
                        // With sleep mode 2 or answer mode 2 the call's group id is stored so the
                        // started call answers into that group.
                        if (PTTService.getInstance().getClient().getIntProperty("ptt.hardkey.sleep.mode", 1) == 2 || PTTService.getInstance().getClient().getIntProperty("ptt.hardkey.answer.mode", 1) == 2) {
                            PTTService.getInstance().groupIdToAnswer = call.getGroupId();
                            Log.d(TAG, "groupIDtoAnswer " + PTTService.getInstance().groupIdToAnswer);
                        }
                    }
                }


                try {
                    // Starts a call only if none is held, bringing the service forward without
                    // forcing it; the press counts as consumed either way.
                    PTTService.callScheduled = false;
                    if (PTTService.BUTTON_DOWN_EVENT == false) {
                        PTTService.getInstance().bringToForeground(false);
                        PTTService.getInstance().toggleCall(false);
                        PTTService.BUTTON_DOWN_EVENT = true;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "CallTimer writing exception " + e);
                }

                return true;

            }
        }

        // In the foreground, answer mode 2 still targets the group of a call within the same time
        // limit, and the caller goes on with normal press handling.
        if (PTTService.getInstance().getCallController().getDirectCallHistory().getCount() > 0 && PTTService.getInstance().getClient().getIntProperty("ptt.hardkey.answer.mode", 1) == 2) {
            IncomingCallData call = PTTService.getInstance().getCallController().getDirectCallHistory().getCall(0);
            long timeSinceCall = System.currentTimeMillis() - call.getTime();
            if (timeSinceCall <= (PTTService.getInstance().getClient().getIntProperty("ptt.hardkey.answer.time", 10) * 1000) + 2000) {
                Log.d(TAG, "brand is timeSinceCall set group ID to answer " + timeSinceCall);
                PTTService.getInstance().groupIdToAnswer = call.getGroupId();
            }
            Log.d(TAG, "groupIDtoAnswer " + PTTService.getInstance().groupIdToAnswer);
        }
        return false;
    }

    /**
     * Clears the flag and both static fields whether a timer exists or not, so it can be called on
     * every release; cancel stops the task and the Timer thread, purge drops cancelled tasks.
     */
    public void cancelSOSTimer() {
        PTTService.sosScheduled = false;
        if (PTTService.SOSTask != null)
            PTTService.SOSTask.cancel();
        if (PTTService.SOSTimer != null) {
            try {
                PTTService.SOSTimer.cancel();
                PTTService.SOSTimer.purge();
            } catch (Exception ex) {
                Log.e(TAG, "Exception while canceling SOSTimer " + ex.toString());
            }

        }
        PTTService.SOSTimer = null;
        PTTService.SOSTask = null;
    }

    /**
     * Time of the last counted dispatcher release on the flagged device, 0 after a detected double
     * release.
     */
    private long firstPress = 0;

    public void cancelDispatcherTimer() {
        PTTService.disScheduled = false;
        if (PTTService.DispatcherTask != null)
            PTTService.DispatcherTask.cancel();
        if (PTTService.DispatcherTimer != null) {
            try {
                PTTService.DispatcherTimer.cancel();
                PTTService.DispatcherTimer.purge();
            } catch (Exception ex) {
                Log.e(TAG, "Exception while canceling DispatcherTimer " + ex.toString());
            }
        }

        PTTService.DispatcherTimer = null;
        PTTService.DispatcherTask = null;

        // On the flagged device two releases within 500 ms replay the last call. Example: a
        // release at 1000 ms stores 1000; the next at 1300 ms gives 300, replays and resets to 0,
        // so a third release starts a new pair.
        if (PTTService.deviceT780) {

            long now = System.currentTimeMillis();
            if (now - firstPress > 500) {
                firstPress = now;
            } else {
                Log.d(TAG, "replay last call");
                firstPress = 0;
                replayLastCall();
            }
        }


    }

    private void replayLastCall() {
        // Nothing happens without a last call; an exception from replayCall is only logged.
        IncomingCallData call = PTTService.getInstance().getLastCall();
        if (call != null) {
            try {
                call.replayCall();
                Log.d(TAG, "replay call " + call.getId());
            } catch (Exception x) {
                Log.e(TAG, "player already running " + x);
            }
        }
    }

    /**
     * Accepts y, on, true, 1 and yes in any case, lower-casing with Locale.ENGLISH so the device
     * language cannot change the comparison; null and any other text count as false.
     */
    private boolean stringIsTrue(String str) {
        if (str == null) {
            return false;
        }
        str = str.toLowerCase(Locale.ENGLISH);
        return str.equals("y") || str.equals("on") || str.equals("true") || str.equals("1") || str.equals("yes");
    }

    /**
     * Returns true when the caller must stop: the service is missing or not connected and the
     * login screen was opened. Otherwise the service is brought forward, with the flag deciding
     * what bringToForeground receives, and false lets handling continue.
     */
    private boolean startApp(Context context, boolean calledFromOpenContalk) {
        Log.i(TAG, "startApp, foreground " + calledFromOpenContalk);
        if (PTTService.getInstance() != null && PTTService.getInstance().isConnected()) {
            PTTService.getInstance().bringToForeground(calledFromOpenContalk);
            return false;
        } else {
            showLoginScreen(context);
            return true;
        }
    }

    private void showLoginScreen(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK is needed because the context here is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void logOff() {
        PTTService tmpService = PTTService.getInstance();
        // Stops the client only when the service exists and is connected; otherwise nothing
        // happens.
        if (tmpService != null && tmpService.isConnected()) {
            tmpService.getClient().stopClient();
        }
    }

    /**
     * Reads a preference as text whatever type it was stored as: SharedPreferences throws
     * ClassCastException on a type mismatch, so string, int and boolean are tried in turn. A
     * missing key returns null from the first read; an int 1 becomes "1" and a boolean true
     * "true", both accepted by stringIsTrue.
     */
    public String getProperty(Context context, final String key) {
        final SharedPreferences sharedPrefs = context.getSharedPreferences("elvirix", 0);
        try {
            return sharedPrefs.getString(key, null);
        } catch (final ClassCastException e) {
        }
        try {
            final int value = sharedPrefs.getInt(key, 0);
            return Integer.toString(value);
        } catch (final ClassCastException e2) {
        }
        try {
            final boolean boolValue = sharedPrefs.getBoolean(key, false);
            return Boolean.toString(boolValue);
        } catch (final ClassCastException e3) {
        }
        return null;
    }

    /**
     * On the flagged device channel keys change the volume instead, true raising and false
     * lowering it. Otherwise each rotation request raises countGroupRotations, and each failure
     * lowers it.
     */
    public void rotateGroupChannel(boolean up) {
        if (PTTService.deviceBN500) {
            adjustVolume(up ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN);
        } else {
            setGroupRotationCounter(true);
            PTTService.getInstance().getGroupListController().rotateChannel(up, -1, new SwitchGroupCallback() {

                @Override
                public void onRequestFailed(int id, int errCode, String errMsg) {
                    Log.i(TAG, "group switch failed: " + errMsg);
                    Intent intent1 = new Intent("com.ptt.group.change.error");
                    PTTService.getInstance().sendIntent(intent1, false);
                    setGroupRotationCounter(false);
                    // The error tone plays only when a failure brings the counter back to 0, so
                    // several failing rotations in flight give one tone.
                    if (PTTService.countGroupRotations == 0) {
                        PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);
                    }
                }

                @Override
                public void onGroupSwitchResponse(boolean success) {
                    if (success) {
                        // activeChannelT199 moves by one in the direction passed as up, only after
                        // a successful switch, and announceGroupChange is set.
                        PTTService.getInstance().activeChannelT199 = up ? PTTService.getInstance().activeChannelT199 + 1 : PTTService.getInstance().activeChannelT199 - 1;
                        Log.d(TAG, "new active channel " + PTTService.getInstance().activeChannelT199);
                        PTTService.announceGroupChange = true;
                    } else {
                        // A failed switch is broadcast only while the interface is hidden;
                        // onRequestFailed above broadcasts it in every case.
                        if (PTTService.getInstance().getClient().getBoolProperty("hidden_interface", false)) {
                            Intent intent1 = new Intent("com.ptt.group.change.error");
                            PTTService.getInstance().sendIntent(intent1, false);
                        }
                        setGroupRotationCounter(false);
                        if (PTTService.countGroupRotations == 0) {
                            PTTService.getInstance().getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);
                        }
                    }
                }
            });
        }
    }

    /**
     * Synchronized because rotations are counted up here and down from switch callbacks.
     */
    private synchronized void setGroupRotationCounter(boolean addOne) {
        PTTService.countGroupRotations = addOne ? PTTService.countGroupRotations + 1 : PTTService.countGroupRotations - 1;
    }

    /**
     * Steps the PTT volume by 10 on a 0 to 200 scale, where the stored local volume covers 0 to
     * 100 and the boost flag adds 100. A volume forced by the server (ptt.sound.volume.voice above
     * -1) blocks any change and only shows a toast. Returns the local boost flag read before the
     * change.
     */
    private boolean adjustVolume(int keyCode) {
        PTTService tmpService = PTTService.getInstance();
        boolean localVol = tmpService.getClient().getBoolProperty("ptt.sound.volume.boost.local", false);
        boolean serverVol = tmpService.getClient().getBoolProperty("ptt.sound.volume.boost", false);
        boolean binVol = (localVol || serverVol);
        int serverStreamVol = tmpService.getClient().getIntProperty("ptt.sound.volume.voice", -1);
        if (serverStreamVol > -1) {
            String toastText = "Server forced volume setting is " + serverStreamVol + "%";
            Toast.makeText(tmpService, toastText, Toast.LENGTH_SHORT).show();
            return true;
        }
        int prozent = tmpService.getClient().getIntProperty("ptt.sound.volume.voice.local", AndroidAudioManager.getPredefinedVolume());
        // Example: local 70 with boost on reads 170; a step up gives 180, stored as boost on and
        // 80. Without boost, 95 up gives 105, stored as boost on and 5.
        if (binVol) prozent += 100;

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            prozent += 10;
            prozent = Math.min(prozent, 200);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            prozent -= 10;
            // The floor is 100 while the boost property read as serverVol is set, 0 otherwise; the
            // ceiling is always 200.
            prozent = Math.max(prozent, serverVol ? 100 : 0);
        }
        String toastText = tmpService.getResources().getText(R.string.prefs_title_ptt_volume) + " " + prozent + " %";

        if (latestToast != null)
            latestToast.cancel();
        latestToast = Toast.makeText(tmpService, toastText, Toast.LENGTH_SHORT);
        latestToast.show();

        if (prozent > 100) {
            tmpService.getClient().setBoolProperty("ptt.sound.volume.boost.local", true);
            prozent -= 100;
        } else {
            tmpService.getClient().setBoolProperty("ptt.sound.volume.boost.local", false);
        }
        tmpService.getClient().setIntProperty("ptt.sound.volume.voice.local", prozent);
        tmpService.getAudioManager().setTargetVolume(-4, AndroidAudioManager.audioStream);
        return localVol;
    }

    /**
     * Sets the PTT volume from a headset stream index instead of stepping it, using the same 0 to
     * 200 scale and forced-volume check as adjustVolume, and returns the local boost flag read
     * before the change.
     */
    private boolean adjustVolumeForSavox(int newVolume) {
        PTTService tmpService = PTTService.getInstance();
        boolean localVol = tmpService.getClient().getBoolProperty("ptt.sound.volume.boost.local", false);
        boolean serverVol = tmpService.getClient().getBoolProperty("ptt.sound.volume.boost", false);
        int serverStreamVol = tmpService.getClient().getIntProperty("ptt.sound.volume.voice", -1);
        if (serverStreamVol > -1) {
            String toastText = "Server forced volume setting is " + serverStreamVol + "%";
            Toast.makeText(tmpService, toastText, Toast.LENGTH_SHORT).show();
            return true;
        }
        int prozent = tmpService.getClient().getIntProperty("ptt.sound.volume.voice.local", AndroidAudioManager.getPredefinedVolume());
        if (volumeSavoxSetting == null)
            volumeSavoxSetting = new HashMap<Integer, Integer>() {{
                put(15, 200);
                put(11, 180);
                put(10, 160);
                put(9, 140);
                put(8, 120);
                put(7, 100);
                put(6, 80);
                put(5, 60);
                put(4, 40);
                put(1, 10);
            }};
        // Mapped indexes use the table; others scale linearly to 200 at index 15 and round to
        // tens. Example: index 12 gives 2400 / 15.0 = 160, /10 = 16, so 160; index 13 gives 173.3,
        // rounded to 170.
        if (volumeSavoxSetting != null && volumeSavoxSetting.get(newVolume) != null)
            prozent = volumeSavoxSetting.get(newVolume);
        else
            prozent = ((int) Math.round(200 * newVolume / 15.0 / 10) * 10);
        // Also sets ptt.sound.volume.boost, which adjustVolume reads as serverVol, so its floor
        // becomes 100 after a headset value above 100.
        tmpService.getClient().setBoolProperty("ptt.sound.volume.boost", prozent > 100);
        String toastText = tmpService.getResources().getText(R.string.prefs_title_ptt_volume) + " " + prozent + " %";

        if (latestToast != null)
            latestToast.cancel();
        latestToast = Toast.makeText(tmpService, toastText, Toast.LENGTH_SHORT);
        latestToast.show();

        // Example: index 15 maps to 200, stored as boost on and local volume 100; index 7 maps to
        // 100, stored as boost off and 100.
        if (prozent > 100) {
            tmpService.getClient().setBoolProperty("ptt.sound.volume.boost.local", true);
            prozent -= 100;
        } else {
            tmpService.getClient().setBoolProperty("ptt.sound.volume.boost.local", false);
        }
        tmpService.getClient().setIntProperty("ptt.sound.volume.voice.local", prozent);
        tmpService.getAudioManager().setTargetVolume(-4, AndroidAudioManager.audioStream);
        return localVol;
    }
}
