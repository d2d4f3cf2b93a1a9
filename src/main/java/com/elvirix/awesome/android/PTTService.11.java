package com.elvirix.awesome.android;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.audio.AndroidAudioRecorder;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Clients, timers and the inactivity state are fields of this one instance, but the text-to-speech
 * engine, the pending message list and the warning flag are static and shared.
 */
public class PTTService extends Service {

    private final String TAG = getClass().getSimpleName();

    public static final byte[] T780_LIGHT_ON = new byte[]{(byte) 50, (byte) 53, (byte) 53};
    public static final byte[] T780_LIGHT_OFF = new byte[]{(byte) 48};
    public static String packageName;
    public static TextToSpeech textToSpeech;
    /**
     * Holds Integer codes. Entries are removed by looking up their position first, because
     * remove(26) would remove the element at position 26, not the value 26.
     */
    public static List<Integer> messagesToShow = new LinkedList<>();

    protected boolean start;

    final Messenger mMessenger;

    ArrayList<Messenger> mClients;

    Timer ScreenActiveTimer;
    TimerTask ScreenActiveTask;

    Timer RequestTimer;
    TimerTask RequestTask;


    /**
     * Fires once, 30000 ms after the last call. Calling again while a timer is pending cancels it
     * and starts the 30 s over.
     */
    public void scheduleScreenOnTimer() {
        Log.d(TAG, "ScreenActiveSchedules Timer");

        if (ScreenActiveTimer == null) {
            ScreenActiveTimer = new Timer("ScreenTimer");

            ScreenActiveTask = new TimerTask() {
                @Override
                public void run() {
                    // Iterates backwards so removing a dead client does not shift the indices
                    // still to be visited.
                    for (int i = mClients.size() - 1; i >= 0; i--) {
                        try {
                            // The three listed models never receive this message; their clients
                            // stay registered.
                            if (!Build.MODEL.equals ("LORDATIA-TM7") && !Build.MODEL.equals ("TM7") && !Build.MODEL.equals ("TM-7PLUS")) {
                                mClients.get(i).send(Message.obtain(null, 4,
                                    0));
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Client " + mClients.get(i) + " is dead");
                            mClients.remove(i);
                        }
                    }
                }
            };

            try {
                ScreenActiveTimer.schedule(ScreenActiveTask, 30000);
            } catch (Exception e) {
                Log.e(TAG, "Exception occured while scheduling ScreenActiveTimer " + e);
            }
        } else {
            // The recursion runs only once, because cancelScreenOnTimer nulls ScreenActiveTimer
            // and the second call takes the first branch.
            cancelScreenOnTimer();
            scheduleScreenOnTimer();
        }
    }


    /**
     * A cancelled java.util.Timer cannot schedule again, so both fields are nulled and the next
     * schedule call builds a new timer.
     */
    public void cancelScreenOnTimer() {
        if (ScreenActiveTask != null) {
            ScreenActiveTask.cancel();
        }

        if (ScreenActiveTimer != null) {
            try {
                ScreenActiveTimer.cancel();
                ScreenActiveTimer.purge();
            } catch (Exception e) {
                Log.e(TAG, "Exception while canceling ScreenActiveTimer " + e.toString());
            }
            ScreenActiveTask = null;
            ScreenActiveTimer = null;
        }
    }


    private int inactivityMode;
    private int inactivityNotificationTimeSeconds;
    private int inactivityNotificationRepetitionTimeSeconds;
    private int inactivitySOSTimeSeconds;
    private boolean inactivityTimerActive;


    private Timer InactivityTimer;
    private TimerTask InactivityReminderTask;
    private int inactivityNotificationTimeLeft;
    public static boolean activeInactivityWarning = false;
    private CountDownTimer loneWorkerCountdownTimer;


    /**
     * Lone worker properties are read in seconds, the others in minutes and multiplied by 60. For
     * example ptt.inactivity.notification.time = 5 gives 300 s. Lone worker mode forces mode 2, so
     * it always reports active.
     */
    public boolean initializeInactivityTimer(boolean loneWorker) {

        inactivityMode = loneWorker? 2 : getClient().getIntProperty("ptt.inactivity.mode", 0);
        inactivityNotificationTimeSeconds = loneWorker? getClient().getIntProperty("ptt.loneworker.notification.time.seconds", 60) : getClient().getIntProperty("ptt.inactivity.notification.time", 0) * 60;
        inactivityNotificationRepetitionTimeSeconds = loneWorker? getClient().getIntProperty("ptt.loneworker.notification.repetition.time.seconds", 0) : getClient().getIntProperty("ptt.inactivity.notification.repetition.time", 0) * 60;
        inactivitySOSTimeSeconds = loneWorker? getClient().getIntProperty("ptt.loneworker.sos.time.seconds", 120) : getClient().getIntProperty("ptt.inactivity.sos.time", 0) * 60;

        inactivityTimerActive = inactivityMode > 0 || inactivityNotificationTimeSeconds > 0 || inactivitySOSTimeSeconds > 0;
        Log.d(TAG, "InactivityTimer initialize is active " + inactivityTimerActive + " notification after " + inactivityNotificationTimeSeconds + " sec, sos after " + inactivitySOSTimeSeconds + " sec");

        return inactivityTimerActive;
    }


    private long timeNotificationSound;
    private long remainingTimeUntilSOS;
    private Intent loneWorkerIntent;


    /**
     * Does nothing if a timer exists and restart is false, so changed properties are read only on
     * the first schedule or a restart.
     */
    public void scheduleInactivityTimer(boolean restart, boolean loneWorker) {

        if (InactivityTimer == null) {
            initializeInactivityTimer(loneWorker);

            activeInactivityWarning = false;
            Log.d(TAG, "triggered initialize cancel activity reminder, lone worker " + loneWorker);
            int index = messagesToShow.indexOf(26);
            if (index >= 0) {
                messagesToShow.remove(index);
            }

            Log.d(TAG, "Inactivity Timer not initialized");
            InactivityTimer = new Timer("InactTimer");

            InactivityReminderTask = new TimerTask() {
                @Override
                public void run() {
                    showInactivityWarning();
                }
            };

            try {
                // The first tick comes after the notification time, or after the SOS time if no
                // notification is set. Then it repeats every 1000 ms. With the lone worker
                // defaults the first tick comes at 60 s.
                int delay = inactivityNotificationTimeSeconds > 0 ? inactivityNotificationTimeSeconds : inactivitySOSTimeSeconds;
                if (delay > 0 && (inactivityNotificationRepetitionTimeSeconds > 0 || inactivitySOSTimeSeconds > 0)) {
                    InactivityTimer.schedule(InactivityReminderTask, delay * 1000, 1000);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception occured while scheduling ScreenActiveTimer " + e);
            }


            if (loneWorker) {
                remainingTimeUntilSOS = inactivitySOSTimeSeconds;
                // Broadcasts the whole seconds left until SOS on each one-second tick, for example
                // 120, 119 and so on with the default.
                loneWorkerCountdownTimer = new CountDownTimer(inactivitySOSTimeSeconds * 1000, 1000) {
                    public void onTick(long millisUntilFinished) {

                        remainingTimeUntilSOS = millisUntilFinished / 1000;
                        if (loneWorkerIntent == null) {
                            loneWorkerIntent = new Intent("com.ptt.countdown");
                        }
                        loneWorkerIntent.putExtra("com.ptt.countdown.time", remainingTimeUntilSOS);
                        sendBroadcast(loneWorkerIntent);
                    }

                    public void onFinish() {
                    }
                }.start();
            }
        } else if (restart) {
            triggerNotification(27);
            // Cancelling nulls InactivityTimer, so the recursive call rebuilds the timer and
            // re-reads the properties.
            cancelInactivityTimer();
            scheduleInactivityTimer(true, loneWorker);
        } else {
            Log.d(TAG, "Inactivity Timer already initialized");
        }
    }


    /**
     * Runs on the timer thread once a second after the first delay. The first tick opens the
     * warning; every later tick counts one second off the time left before SOS.
     */
    private void showInactivityWarning() {

        bringToForeground();
        if (!activeInactivityWarning) {
            activeInactivityWarning = true;
            if (inactivityNotificationTimeSeconds > 0) {
                if (inactivitySOSTimeSeconds > 0) {
                    // Seconds from the first warning until SOS, for example 120 - 60 = 60 ticks
                    // with the lone worker defaults.
                    inactivityNotificationTimeLeft = inactivitySOSTimeSeconds - inactivityNotificationTimeSeconds;
                }

                Log.d(TAG, "triggered inactivity notification");
                int indexReactivationReminder = messagesToShow.indexOf(27);
                if (indexReactivationReminder >= 0) {
                    messagesToShow.remove(indexReactivationReminder);
                }
                triggerNotification(26);

                playInactivityNotificationSound();
            } else {
                // With no notification time the first tick comes at the SOS time, so SOS starts at
                // once.
                inactivityNotificationTimeLeft = 0;
            }
        } else {
            inactivityNotificationTimeLeft--;
        }

        if (inactivityNotificationTimeLeft <= 0) {
            scheduleSOS();
        } else if (inactivityNotificationRepetitionTimeSeconds > 0) {
            // Replays the sound only once the repetition interval has passed since the last play
            // started.
            if ((System.currentTimeMillis() - timeNotificationSound) / 1000 >= inactivityNotificationRepetitionTimeSeconds) {
                playInactivityNotificationSound();
            }
        }
    }


    private int speechRequestNo;
    private void playInactivityNotificationSound() {

        // Stamped before anything else, so the repetition interval counts from this attempt even
        // if speech is skipped.
        timeNotificationSound = System.currentTimeMillis();
        if (textToSpeech == null) {
            // The engine starts asynchronously. On the first call the flag is normally still
            // false, so only the tone plays and speech joins on later calls.
            textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(final int status) {
                    Log.d(TAG, "received intent textToSpeech status " + status);
                    if (status == TextToSpeech.SUCCESS) {
                        successfullyInitialized = true;
                    } else {
                        successfullyInitialized = false;
                        Log.d(TAG, "TTS not ready, status " + status);
                    }
                }
            });
        }

        getClient().getAudioFactory().playTone(ToneGenerator.getSosToneShort(), true);

        if (successfullyInitialized) {
            try {
                Log.e (TAG, "SOS Tone Length sleep 450");
                // Waits 450 ms for the short SOS tone before speech starts on the same output.
                Thread.sleep (450);
                Log.e (TAG, "SOS Tone Length slept450");
            } catch (Exception e) {
                Log.e (TAG, "Thread waiting for SOS Tone to complete was interrupted " + e);
            }


            int volumeSosTone = AndroidAudioRecorder.audioService.getStreamVolume (AudioManager.STREAM_NOTIFICATION);
            Log.d(TAG, "SOS volume not " + volumeSosTone);
            try {
                // Raises the notification stream to its maximum only if it is not already there,
                // and later restores it under the same test.
                if (!(AndroidAudioRecorder.audioService.getStreamMaxVolume (AudioManager.STREAM_NOTIFICATION) == volumeSosTone)) {
                    AndroidAudioRecorder.audioService.setStreamVolume (AudioManager.STREAM_NOTIFICATION, AndroidAudioRecorder.audioService.getStreamMaxVolume (AudioManager.STREAM_NOTIFICATION), 0);
                }
            } catch (Exception e) {
                Log.e (TAG, "change of notification stream volume not allowed");
            }

            // QUEUE_FLUSH drops any utterance still pending. Each request gets a new numeric
            // utterance id.
            textToSpeech.speak(getResources().getString(R.string.notification_inactivity_title), TextToSpeech.QUEUE_FLUSH, null, String.valueOf(speechRequestNo));
            speechRequestNo++;

            try {
                if (!(AndroidAudioRecorder.audioService.getStreamMaxVolume (AudioManager.STREAM_NOTIFICATION) == volumeSosTone)) {
                    AndroidAudioRecorder.audioService.setStreamVolume (AudioManager.STREAM_NOTIFICATION, volumeSosTone, 0);
                }
            } catch (Exception e) {
                Log.e (TAG, "change of notification stream volume not allowed");
            }
        }
    }

    /**
     * Clearing the warning flag makes the next timer tick begin a new warning cycle.
     */
    private void scheduleSOS() {

        int index = messagesToShow.indexOf(26);
        if (index >= 0) {
            messagesToShow.remove(index);
        }

        triggerNotification(33);

        activeInactivityWarning = false;
        triggerNotification(27);
        Log.d(TAG, "triggered SOS cancel activity reminder");


        // now trigger SOS
        getInstance().startSosSession();
    }

    private boolean successfullyInitialized;

    public void cancelInactivityTimer() {
        Log.d(TAG, "Inactivity Timer canceled");
        if (InactivityReminderTask != null) {
            InactivityReminderTask.cancel();
        }

        if (InactivityTimer != null) {
            try {
                InactivityTimer.cancel();
                InactivityTimer.purge();
            } catch (Exception e) {
                Log.e(TAG, "Exception while canceling LoneWorkerTimer " + e.toString());
            }
            InactivityReminderTask = null;
            InactivityTimer = null;
        }

        if (loneWorkerCountdownTimer != null) {
            loneWorkerCountdownTimer.cancel();
        }
    }


    /**
     * Replaces any pending request. The delay is in milliseconds, and only the two listed models
     * act on it.
     */
    public void showRequest(final int towerNo, final int delay) {

        cancelShowGroupRequests();

        RequestTimer = new Timer("SReqTimer");
        RequestTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    if (Build.MODEL.equals("SOTEN_XL01A") || Build.MODEL.equals("TELO_TE385")) {
                        updateGroupChannel();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "showOpenGroupRequests writing exception", e);
                }
            }
        };
        // The delay is in milliseconds and the request runs once.
        RequestTimer.schedule(RequestTask, delay);
    }


    public void cancelShowGroupRequests() {

        if (RequestTask != null) {
            RequestTask.cancel();
        }

        if (RequestTimer != null) {
            try {
                RequestTimer.cancel();
                RequestTimer.purge();
            } catch (Exception e) {
                Log.e (TAG, "Exception while canceling ScreenActiveTimer " + e.toString());
            }
            RequestTask = null;
            RequestTimer = null;
        }
    }

    /**
     * Written on the request timer thread, hence volatile.
     */
    public volatile int activeChannelT199;

    /**
     * Lines are joined with no separator, so "1" and "2" on two lines parse as 12. If reading
     * fails the text is empty, parsing throws and nothing is broadcast.
     */
    public void updateGroupChannel() {

        File root = Environment.getExternalStorageDirectory();
        Log.d(TAG, "File external storage " + root);
        File file = new File(root, "/AirTalkee/data/knob.txt");
        StringBuilder selectedGroup = new StringBuilder();
        String selectedGroupLine;

        try {
            BufferedReader textReader = new BufferedReader(new FileReader(file));
            while ((selectedGroupLine = textReader.readLine()) != null) {
                selectedGroup.append(selectedGroupLine);
            }
            textReader.close();
            Log.e(TAG, "Read file from storage ");
        } catch (Exception e) {
            Log.e(TAG, "Failed to read file from storage " + e.toString());
        }

        try {
            activeChannelT199 = Integer.parseInt (selectedGroup.toString());
            Log.d (TAG, "read channel from file " + file + " channeltext " + selectedGroup);
            Intent channelIntent = new Intent ("com.dfl.knob");
            channelIntent.putExtra ("frequencyNum", activeChannelT199);
            Log.i (TAG, "nothing send T199 Intent " + channelIntent.getExtras().get("frequencyNum"));
            // The broadcast is limited to this app's own package.
            channelIntent.setPackage (getInstance().getPackageName());
            sendBroadcast (channelIntent);
        } catch (Exception e) {
            Log.e (TAG, "Failed to parse text to int " + e);

        }
    }


    /**
     * Blocks the caller, polling every 10 ms, until the broadcast has gone out 50 ms later. Each
     * call creates its own one-thread scheduler and shuts it down.
     */
    public void activateLEDonT199(boolean start, boolean green) {
        Intent LEDIntent;
        String intentActionString;
        if (start) {
            intentActionString = "com.dfl." + (green ? "green" : "red") + "led.on";
        } else {
            intentActionString = "com.dfl." + (green ? "green" : "red") + "led.off";
        }
        LEDIntent = new Intent(intentActionString);
        LEDIntent.setPackage(getInstance().getPackageName());

        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        Runnable beeper;
        ScheduledFuture<?> scheduledFuture;

        beeper = new Runnable() {
            public void run() {
                try {
                    sendBroadcast(LEDIntent);
                } catch (Exception e) {
                    Log.e(TAG, "LEDTask writing exception", e);
                }
            }
        };
        scheduledFuture = scheduler.schedule(beeper, 50, TimeUnit.MILLISECONDS);
        while (!scheduledFuture.isDone()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        scheduler.shutdown();
    }


    /**
     * Index 0 is red, 1 is green and 2 is blue; any index above 2 also writes the red file. An
     * all-false array is changed in place, so the caller sees the chosen colour.
     */
    public static void activateLEDonT780(boolean[] rgb) {
        try {
            if (Arrays.equals(rgb, new boolean[]{false, false, false})) {
                rgb[getInstance().getClient().isConnected() ? 2 : 0] = true;  // blue when connected, red otherwise
            }

            // An exception on one LED skips the writes for the LEDs after it.
            for (int i = 0; i < rgb.length; i++) {
                byte[] light = rgb[i] ? T780_LIGHT_ON : T780_LIGHT_OFF;
                String filepath = i == 2 ? "/sys/class/leds/blue/brightness" : (i == 1 ? "/sys/class/leds/green/brightness" : "/sys/class/leds/red/brightness");
                FileOutputStream fout = new FileOutputStream(filepath);
                Log.d("PTTService", "activateLEDonT780 write " + filepath + " value " + light);
                fout.write(light);
                fout.close();
            }
        } catch (Exception e) {
            Log.e("PTTService", "setting color on TE780 did not work " + e);
        }
    }


    public static void activateLEDonT522A(int led) {
        try {
            // Any value below 1 picks the LED from the connection state.
            if (led < 1) {
                if (getInstance().getClient().isConnected()) {
                    led = 6; // connected
                } else {
                    led = 20; // disconnected
                }
            }
            // Only 4, 5 and 6 have their own bytes. Every other value, including 20, writes the
            // same fallback bytes.
            byte[] light = led == 4 ? new byte[]{(byte) 52} : (led == 6 ? new byte[]{(byte) 54} : (led == 5 ? new byte[]{(byte) 53} : new byte[]{(byte) 50, (byte) 48}));
            String filepath = "/sys/class/breathlightdrv/breathlight/open";
            FileOutputStream fout = new FileOutputStream(filepath);
            Log.d("PTTService", "activateLEDonT522A write " + filepath + " value " + led);
            fout.write(light);
            fout.close();
        } catch (Exception e) {
            Log.e("PTTService", "setting color on TE780 did not work " + e);
        }
    }


    /**
     * With finish true the red LED goes off and the green one on. With false it is the other way
     * round.
     */
    public void activateLEDonTM7P(boolean finish) {
        String redOff = "red";
        String greenOn = "green";

        if (!finish) {
            redOff = "green";
            greenOn = "red";
        }

        Intent greenOffIntent = new Intent("com.intent." + redOff + "led.off");
        sendIntent(greenOffIntent, false);
        Intent greenOnIntent = new Intent("com.intent." + greenOn + "led.on");
        sendIntent(greenOnIntent, false);
    }



    /**
     * The sender's package is always added. Delivery is limited to this app only when sendToOwnApp
     * is true.
     */
    public void sendIntent(Intent intent, boolean sendToOwnApp) {
        intent.putExtra("packageNameOfSender", packageName);
        if (sendToOwnApp) {
            intent.setPackage(getInstance().getPackageName());
        }
        sendBroadcast(intent);
    }


    /**
     * Local callers get the service object itself. Callers that need messaging get the Messenger
     * binder.
     */
    public class LocalBinder extends Binder {
        public PTTService getService() {
            return PTTService.this;
        }

        public IBinder getMessenger() {
            return mMessenger.getBinder();
        }
    }

    /***
     * Handlers
     */


    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            // Message 1 registers the reply messenger and 2 unregisters it. Message 9 sends
            // message 8 to every client and drops those that fail.
            switch (msg.what) {
                case 9:
                    // Iterates backwards so removing a dead client does not skip the next one.
                    for (int i = mClients.size() - 1; i >= 0; i--) {
                        try {
                            mClients.get(i).send(Message.obtain(null, 8,
                                0));
                        } catch (Exception e) {
                            Log.e(TAG, "Client " + mClients.get(i) + " is dead");
                            mClients.remove(i);
                        }
                    }
                    break;
                case 1:
                    mClients.add(msg.replyTo);
                    break;
                case 2:
                    mClients.remove(msg.replyTo);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
