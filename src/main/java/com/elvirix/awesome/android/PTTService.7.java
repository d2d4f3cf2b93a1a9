package com.elvirix.awesome.android;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import androidx.core.app.NotificationManagerCompat;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.audio.AndroidAudioManager;
import com.elvirix.awesome.android.ble.BLEServiceTIP;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.LoginActivity;
import com.elvirix.awesome.android.gui.OverviewActivity;
import com.elvirix.awesome.android.gui.SessionDialogActivity;
import com.elvirix.awesome.android.gui.T620Activity;
import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.calls.CallControllerListener;
import de.zaldevex.telco.voip.api.messaging.Chat;
import de.zaldevex.telco.voip.api.messaging.GenericMessage;
import de.zaldevex.telco.voip.api.messaging.GenericMessageListener;
import de.zaldevex.telco.voip.api.messaging.GenericMessageTypeHandler;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ScheduledExecutorService;

public class PTTService extends Service {
  private final String TAG = getClass().getSimpleName();

  private volatile TelephonyManager telephonyManager;

  private volatile NotificationManagerCompat mNotificationManager;
  public static KeyguardManager.KeyguardLock mLock;

  private PowerManager.WakeLock screenOnWakeLock, partialWakeLock;

  public static BLEServiceTIP mPTTBLEService;

  public static boolean currentBrandingJordan;
  public static boolean currentBrandingOverview;

  private static AndroidAudioManager audioManager;
  public static volatile String communicatedState = "offline";

  private Hashtable<Long, Chat> openChats;

  public static List<Integer> messagesToShow = new LinkedList<>();
  public static boolean mL;
  public static int currentTAN = -1;

  public static int internalSpeakerState = -2;

  private volatile boolean sosSessionActive;

  public ScheduledExecutorService executorService;
  public static boolean deviceTE300K;
  public static boolean deviceT780;
  public static boolean deviceT522A;
  public static int batteryLevel = 100;
  public static boolean deviceT620;
  public static TextToSpeech textToSpeech;
  public static String packageName;
  private IntentFilter smsFilter;
  private long currentScreenOff;

  public MediaSessionCompat mediaSessionCompat;

  /**
   * Registers the SMS receiver if it is not registered yet
   */
  public void registerSMSReceiver() {
    Log.d(TAG, "registerSMSReceiver");
    // The null check keeps the receiver from being registered twice. Unregistering sets it back to
    // null so it can be registered again.
    if (smsReceiver == null) {
      smsReceiver = new SMSReceiver();
      ComponentName receiverName = new ComponentName(this, SMSReceiver.class);
      smsFilter = new IntentFilter(receiverName.flattenToString());
      smsFilter.addAction("");
      registerReceiver(smsReceiver, smsFilter);
    }
  }

  public void unregisterSMSReceiver() {
    Log.d(TAG, "unregisterSMSReceiver");
    if (smsReceiver != null) {
      unregisterReceiver(smsReceiver);
      smsReceiver = null;
    }
    currentTAN = -1;
  }


  public void addChat(int id, boolean isGroup, ClientDescriptor descriptor) {
    // group chats use the positive id, direct chats the negative one
    long chatId = isGroup ? id : id * -1;
    if (openChats.get(chatId) == null) {
      Chat newChat = null;
      if (isGroup) {
        newChat = new Chat(getClient(), id);
        if (newChat.getTypeHandler() == null) {
          newChat.setTypeHandler(getMessageTypeHandler(PTTMessageConstants.GROUP_CHAT_TYPE));
        }
      } else {
          newChat = new Chat(getClient(), descriptor);
          if (newChat.getTypeHandler() == null) {
            newChat.setTypeHandler(getMessageTypeHandler(PTTMessageConstants.DIRECT_CHAT_TYPE));
          }
      }
      openChats.put(newChat.getChatId(), newChat);
    }
  }

  public void initChats() {
    try {
      // execute() throws RejectedExecutionException once the executor has been shut down in
      // onDestroy. The catch below only logs it, and no chats are created.
      executorService.execute(new Runnable() {
        @Override
        public void run() {
          PTTClient client = getClient();

          // Without a client or message controller the task returns quietly and openChats stays as
          // it was.
          if (client == null) {
            return;
          }

          if (client.getMessageController() == null) {
            return;
          }

          // The client's own group chat is added before any stored chats.
          addChat(client.getGroupId(), true, null);

          // create chats for all stored direct chat root messages
          GenericMessageTypeHandler handler =
              getMessageTypeHandler(PTTMessageConstants.DIRECT_CHAT_TYPE);

          // The handler's message type is required by listRoots. Without it no chats are restored.
          if (handler == null || handler.getMessageType() == null) {
            return;
          }
          for (GenericMessage msg :
              (Vector<GenericMessage>) handler.listRoots(handler.getMessageType())) {

            ClientDescriptor desc = Chat.getChatPartner(client, msg);

            // if chat does not already exist, create it.
            if (desc != null && openChats.get(desc.userId * -1L) == null) {
              addChat(desc.userId, false, desc);
            }
          }

          handler = getMessageTypeHandler(PTTMessageConstants.GROUP_CHAT_TYPE);
          if (handler == null || handler.getMessageType() == null) {
            return;
          }
          for (Object msg : handler.listRoots(handler.getMessageType())) {
            int id = 0;
            try {
              // substring(1) drops the first character of the recipients string. An empty string
              // throws IndexOutOfBoundsException, and a missing group throws NullPointerException.
              // Both leave id at 0, so the chat is skipped.
              String groupName = ((GenericMessage) msg).getAttributes()
                  .getRecipients().substring(1);
              id = getClient().getGroupListController().getMyGroup(groupName)
                  .group.getGroupId();
            } catch (NullPointerException | IndexOutOfBoundsException e) {
              Log.e(TAG, "could not initialize chat " + e);
            }
            // Group chats are keyed by the positive id, matching addChat.
            if (id != 0 && openChats.get((long) id) == null) {
              addChat(id, true, null);
            }
          }
        }
      });
    } catch (Exception e) {
      Log.e(TAG, "failed to unregister message listener " + e);
    }
  }

  private final GenericMessageListener mGenericMessageListener;

  private AndroidPTTClient pttClient;

  public void bringToForeground() {
    if (bringToForeground(false)) {
      wakeDevice(true, false);
    }
  }

  public boolean bringToForeground(boolean activateImmediately) {
    Log.d(TAG, "sosSessionActive " + sosSessionActive);

    PTTApplication app = (PTTApplication) getApplication();
    // Nothing is brought up when there is no client or its busy value is 1. The method then falls
    // through to return false.
    if (getClient() != null && getClient().getBusy() != 1) {

      // do not bring client to foreground if it is not active
      if (getClient().getClientDescriptor() == null) {
        Log.d(TAG, "client not active");
        return false;
      }

      boolean sos = getCurrentSession() != null && getCurrentSession().isSosSession();
      boolean owner = getCurrentSession() != null && getClient().getClientDescriptor().userId
          == getCurrentSession().getOriginator().getUserId();

      if (getCurrentSession() != null) {
        Log.d(TAG, "sosSession " + sos + " originator " + getCurrentSession().getOriginator().getUserId() +
            " user " + getClient().getClientDescriptor().userId + " equals " + owner);
      }

      if (sosSessionActive || (sos && owner)) {
        // do not bring up the window during an active SOS session or for an emergency session started on this device
        return false;
      }

      // do not bring to foreground if last window was closed by user and no call is active
      if (!activateImmediately) {
        if (app.getLastActivity() == null) {
          return false;
        }

        if (!getClient().getBoolProperty("ptt.app.to.foreground") && getCurrentSession() == null) {
          return false;
        }

      }

      Class<?> activity = LoginActivity.class;

      // This check applies only while the app itself is in the foreground with a known last
      // activity.
      if (app.determineForegroundStatus().get()
          && app.getLastActivity() != null) {
        // If the tab activity is already in front, no activity is started. Registered messengers
        // are only sent message 10, and only while a session exists.
        if (app.getLastActivity().getClass().equals(ElvirixTabActivity.class)) {
          if (getCurrentSession() != null) {
            for (int i = mClients.size() - 1; i >= 0; i--) {
              try {
                mClients.get(i)
                    .send(Message.obtain(null, 10, 0));
              } catch (Exception e) {
                // The client is dead. Remove it from the list; we are going
                // through the list from back to front so this is safe to do
                // inside the loop.
                Log.e(TAG, "Client " + mClients.get(i) + " is dead");
                mClients.remove(i);
              }
            }
          }
          return false;

          // ignore call in these activities
        } else if (getCurrentSession() != null
            && app.getLastActivity().getClass()
            .equals(SessionDialogActivity.class)
            || app.getLastActivity().getClass()
            .equals(T620Activity.class)
            || app.getLastActivity().getClass()
            .equals(OverviewActivity.class)) {
          return false;
        }
      }

      // A connected client opens the tab activity; otherwise the login activity is used.
      if (getClient().isConnected()) {
        activity = ElvirixTabActivity.class;
      }
      Intent intent = new Intent(this, activity);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
          | Intent.FLAG_ACTIVITY_CLEAR_TOP
          | Intent.FLAG_ACTIVITY_SINGLE_TOP);

      PowerManager powerManager =
          (PowerManager) getSystemService(POWER_SERVICE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (!powerManager.isIgnoringBatteryOptimizations(
            packageName)) {// this will ask users to disable battery
          // optimisation for our app to keep running in doze mode
          intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
          intent.setData(Uri.parse("package:" + getPackageName()));
        }
      }

      startActivity(intent);
      return true;

    } return false;
  }

  protected void createWakeLocks() {
    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    screenOnWakeLock =
        pm.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE,
            getInstance().getApplicationContext().getPackageName() + ".PTT - WAKE UP");

    partialWakeLock =
        pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            getInstance().getApplicationContext().getPackageName()
                + ".PTT - PARTIAL WAKE LOCK");
  }

  public void wakeDevice(boolean turnOnScreen, boolean disableKeyguard) {
    // Both locks are created together, so checking only the screen lock also covers
    // partialWakeLock.
    if (screenOnWakeLock == null) {
      createWakeLocks();
    }

    if (turnOnScreen) {
      if (!screenOnWakeLock.isHeld()) {
        screenOnWakeLock.acquire(10000/*Timeout 10 seconds*/);
      } else {
        // Releasing and reacquiring restarts the 10 second timeout. A plain acquire on a held lock
        // would not do that.
        screenOnWakeLock.release();
        screenOnWakeLock.acquire(10000/*Timeout 10 seconds*/);
      }
      if (getClient() != null) {
        try {
          scheduleConnectionCheck();
        } catch (Exception e) {
          Log.e(TAG, "Failed to check connection, potentially missing file system access permission");
        }
      }
    } else {
      // A held partial lock is left alone, so its 1 second timeout is not extended.
      if (!partialWakeLock.isHeld()) {
        partialWakeLock.acquire(1000/*Timeout 1 second*/);
      }

      if (getClient() != null) {
        try {
          scheduleConnectionCheck();
        } catch (Exception e) {
          Log.e(TAG, "Failed to check connection, potentially missing file system access permission");
        }
      }
    }
    if (disableKeyguard) {
      // disable screen lock
      KeyguardManager mKeyGuardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
      // This lock is local and never stored in mLock or flagged in mL. onDestroy re-enables only
      // mLock.
      KeyguardManager.KeyguardLock lock =
          mKeyGuardManager.newKeyguardLock("PTT - dismiss KeyGuard");
      lock.disableKeyguard();
    }
  }

  private void changeSpeaker(boolean direct) {
    if (currentBrandingJordan) {
      return;
    }
    long newPress = System.currentTimeMillis();
    // a second press within 3 seconds toggles the internal speaker
    if (direct || newPress - currentScreenOff < 3000L) {
      // With direct set, activeSpeaker is forced true, so the stored property always becomes
      // false.
      boolean activeSpeaker = direct || getInstance().getClient()
          .getBoolProperty("ptt.sound.internalspeaker", false);
      Log.d(TAG, "OnKey double press set speaker " + activeSpeaker);
      getInstance().getClient().setBoolProperty("ptt.sound.internalspeaker", !activeSpeaker);
      getInstance().getAudioManager().setInternalSpeaker(-1);
    } else {
      currentScreenOff = newPress;
    }
  }

  BroadcastReceiver smsReceiver;
  BroadcastReceiver pttServiceReceiver;

  ArrayList<Messenger> mClients;
  // Keeps track of all connected clients

  private PhoneStateListener phoneStateListener;
  private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener;
  private CallControllerListener callControllerListener;

  CharSequence name;

  @Override
  public void onDestroy() {
    Log.d(TAG,
        "serviceConnection PTTService on Destroy! instance" + this);

    // Clients are notified with message 8 first, while the messengers can still receive it.
    for (int i = mClients.size() - 1; i >= 0; i--) {
      try {
        mClients
            .get(i)
            .send(Message.obtain(null, 8,
                0));
      } catch (Exception e) {
        // The client is dead. Remove it from the list; we are going
        // through the list from back to front so this is safe to do
        // inside the loop.
        Log.e(TAG, "Client " + mClients.get(i) + " is dead");
        mClients.remove(i);
      }
    }

    if (mPTTBLEService != null) {
      mPTTBLEService.close();
      mPTTBLEService.stopSelf();
      mPTTBLEService = null;
    }
    // The speaker property is stored as true only when internalSpeakerState is exactly 1. The
    // initial -2 stores false.
    getClient().setBoolProperty("ptt.sound.internalspeaker", internalSpeakerState == 1);
    try {
      SharedPreferences sharedPreferences = getSharedPreferences("elvirix", Context.MODE_PRIVATE);
      sharedPreferences.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
      pttClient.setBoolProperty("ptt.service.running",false);
    } catch (Exception e) {
      Log.w(TAG, "could not reset saved service state");
    }

    // super.onDestroy() is called midway; the cleanup below still runs after it.
    super.onDestroy();

    try {
      // Listener removal runs on the executor. The shutdown() at the end of this method still lets
      // an already submitted task finish, so the task is not dropped.
      executorService.execute(new Runnable() {
        @Override
        public void run() {
          getMessageController().getHandler(PTTMessageConstants.DIRECT_CHAT_TYPE)
              .removeListener(mGenericMessageListener);
          getMessageController().getHandler(PTTMessageConstants.GROUP_CHAT_TYPE)
              .removeListener(mGenericMessageListener);
          openChats.clear();
        }
      });
    } catch (Exception e) {
      Log.e(TAG, "failed to unregister message listener " + e);
    }

    try {
      removeLocationUpdates(true);
    } catch (Exception e) {
      Log.w(TAG, "could not cancel location updates");
    }

    try {
      if (getCallController() != null && callControllerListener != null) {
        getCallController().removeListener(callControllerListener);
      }
    } catch (Exception e) {
      Log.w(TAG, "could not remove callControllerListener");
    }

    try {
      unregisterReceiver(screenStateReceiver);
    } catch (Exception e) {
      Log.e(TAG, "screenStateReceiver could not be unregistered " + e);
    }

    // This also resets currentTAN to -1.
    unregisterSMSReceiver();

    // reenable Keyguard
    if (mL) {
      mLock.reenableKeyguard();
      mL = false;
    }

    if (telephonyManager != null) {
      try {
        telephonyManager.listen(phoneStateListener,
            PhoneStateListener.LISTEN_NONE);
      } catch (Exception e) {
        Log.e(TAG, "listen failed " + e);
      }
    }

    cancelSilenceProduction();
    cancelShowGroupRequests();
    mNotificationManager.cancelAll();

    // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
    // this is caught per receiver.
    try {
      unregisterReceiver(phoneStateReceiver);
    } catch (IllegalArgumentException e) {
      Log.e(TAG, "phoneStateReceiver not registered" + e);
    }

    try {
      unregisterReceiver(pttServiceReceiver);
    } catch (IllegalArgumentException e) {
      Log.e(TAG, "pttServiceReceiver not registered" + e);
    }

    if (audioManager != null) {
      audioManager.destroyManager();
      audioManager = null;
    }

    mediaSessionCompat.setActive(false);
    mediaSessionCompat.release();

    cancelKeepAlive();
    if (screenOnWakeLock != null && screenOnWakeLock.isHeld()) {
      screenOnWakeLock.release();
    }
    if (partialWakeLock != null && partialWakeLock.isHeld()) {
      partialWakeLock.release();
    }
    cancelInactivityTimer();
    // remove pending message 26 if exists
    int idx = messagesToShow.indexOf(26);
    if (idx >= 0) {
      messagesToShow.remove(idx);
    }
    ((PTTApplication) getApplication()).setLastActivity(null);

    if (textToSpeech != null) {
      textToSpeech.shutdown();
      textToSpeech = null;
    }

    try {
      pttClient.removeConnectorListener(mPTTConnectorListener);
      pttClient.stopClient();
    } catch (Exception e) {
      Log.w(TAG, "could not remove connector listener");
    }

    // Shut the executor down only after the listener-removal task above was submitted.
    executorService.shutdown();
    stopSelf();
  }

  public void updateStatusNotification(String name, int state) {
    try {
      notifyUser(mNotificationManager, -4711, getStatusNotification(name, state));
    } catch (Exception e) {
      Log.e(TAG, "failed to update status notification" + e);
    }

    if (pttClient != null) {
      // States up to 2 count as offline and anything above as online, for example 3 gives
      // "online".
      String connState = state <= 2 ? "offline" : "online";

      // The broadcast goes out only when the state changes. communicatedState is static, so it
      // carries over across service instances.
      if (!communicatedState.equals(connState)) {
        communicatedState = connState;
        Intent intent = new Intent("com.ptt.status");
        intent.putExtra("com.ptt.status.online", connState);
        intent.setPackage(getInstance().getPackageName());
        sendBroadcast(intent);
      }

      if (currentBrandingOverview && OverviewActivity.getInstance() != null) {
        // Read as (state > 2 && isPttActive()) || state == -1, so state -1 marks PTT active even
        // when the client reports it inactive.
        boolean active = state > 2
            && getClient().isPttActive() || state == -1;
        OverviewActivity.getInstance().setPTTActive(active);
      }

      if ((deviceT620 || Build.MODEL.equalsIgnoreCase("HF") || deviceTE300K)
          && T620Activity.getInstance() != null) {
        if (state <= 2) {
          T620Activity.getInstance().setGroupTitle(getString(R.string
              .statusbar_disconnected), false);
          T620Activity.getInstance().setLastSpeaker("");
        }
      }
    }
    // The LED updates run even without a pttClient.
    if (deviceT780) {
      if (state <= 2) {
        activateLEDonT780(new boolean[]{true, false, false});
        Log.d(TAG, "T780 red LED on");
      } else {
        activateLEDonT780(new boolean[]{false, false, true});
        Log.d(TAG, "T780 blue LED on");
      }
    } else if (deviceT522A) {
      // Low battery (below 20) takes priority over the connection state for the T522A LED.
      if (batteryLevel < 20) {
        activateLEDonT522A(4);
        Log.d(TAG, "T522A red LED on - battery low");
      } else if (state <= 2) {
        activateLEDonT522A(20);
        Log.d(TAG, "T522A standby LED on");
      } else {
        activateLEDonT522A(6);
        Log.d(TAG, "T522A blue LED on");
      }
    }

  }

  private PTTConnectorListener mPTTConnectorListener;

  public final BroadcastReceiver screenStateReceiver;

  public final BroadcastReceiver phoneStateReceiver;

}
