/*
 * Displays a status screen showing the current group or speaker name and the last speaker, plus
 * battery, signal and volume percentages on TE300K-class devices, read from static fields of
 * PTTService. onCreate picks the layout from the PTTService device flags and seeds the last
 * speaker and group from the launching intent. onResume then fills the title and refreshes the
 * status values. Each update method builds its text on the calling thread and posts the TextView
 * write through runOnUiThread. A Messenger handler registered with the service on connection lets
 * the service close this screen, and the back, menu and pound keys clear the tab activity's
 * showT620Activity flag before leaving.
 */
package com.elvirix.awesome.android.gui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTService;

import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.groups.GroupListController;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;

public class T620Activity extends PTTServiceActivity {

    private final String TAG = getClass().getSimpleName();
    /**
     * Holds the most recently constructed instance, set in the constructor and never cleared here,
     * so other classes can push updates through getInstance.
     */
    private static T620Activity INSTANCE = null;
    private Boolean debug = true;
    private static int currentBatteryLevel = 234;

    private PTTService pttService = null;
    private GroupListController groupListController = null;
    private boolean serviceBound = false;
    /**
     * Volatile because the setters may run on any thread while onResume reads these fields on the
     * UI thread.
     */
    private volatile String lastSpeaker = "";
    private volatile String currentGroup = "";
    private volatile String currentGroupTitle = "";
    private volatile String currentSpeaker = "";
    int requestType;
    Messenger mService = null;

    /**
     * Starts at -1 so the first updateSignalLevel call sees any other service value as a change
     * and writes the text.
     */
    private int currentSignalLevel = -1;
    /**
     * Last volume shown; updateVolumeLevel compares against it and redraws only when the value
     * changes.
     */
    private Integer currentVolumeLevel = 0;

    /**
     * Set in onCreate for TE300K-class devices; onResume then skips writing the last speaker text.
     */
    private boolean te300k = false;


    public static T620Activity getInstance() {
        return INSTANCE;
    }

    public T620Activity() {
        INSTANCE = this;
    }

    /**
     * Copies the service's static battery level and always posts the text, unlike the signal and
     * volume updates, which redraw only on change; the null check tolerates layouts without a
     * batteryLevel view.
     */
    public void updateBatteryLevel() {
        currentBatteryLevel = PTTService.batteryLevel;
        final String levelUpdate = currentBatteryLevel + "%";
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView view = (TextView) findViewById(R.id.batteryLevel);
                if (view != null) {
                    view.setText(levelUpdate);
                }
            }
        });
    }

    public void updateSignalLevel() {
        if (currentSignalLevel != PTTService.signalLevel) {
            currentSignalLevel = PTTService.signalLevel;
            // Treats a level of 4 as 100 percent: a service level of 3 gives 3 / 4 = 0.75, times
            // 100 = 75, shown as 75%.
            double correctSignalLevel = (double) currentSignalLevel / 4;
            correctSignalLevel = correctSignalLevel * 100;
            int percentSignal = (int) correctSignalLevel;
            final String levelUpdateSignal = percentSignal + "%";
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView view = (TextView) findViewById(R.id.signalStrength);
                    if (view != null) {
                        view.setText(levelUpdateSignal);
                    }
                }
            });
        }
    }

    /**
     * A volume of -1 or lower leaves the service's static volume untouched, so callers pass -1
     * just to refresh the display.
     */
    public void updateVolumeLevel(int volume) {
        if (volume > -1) {
            PTTService.volumeLevel = volume;
        }
        // When no volume is known yet, it is read from the client's local voice volume property,
        // and an enabled local boost adds 100: a stored 80 with boost on becomes 180, shown as
        // 180%.
        if (PTTService.volumeLevel == -1) {
            PTTClient client = PTTService.getInstance().getClient();
            PTTService.volumeLevel = client.getIntProperty("ptt.sound.volume.voice.local", -1);
            Boolean booster = client.getBoolProperty("ptt.sound.volume.boost.local", false);
            if (booster) {
                PTTService.volumeLevel = PTTService.volumeLevel + 100;
            }
        }
        // Integer.equals with the autoboxed int compares values, so the TextView is redrawn only
        // when the level changes.
        if (!currentVolumeLevel.equals(PTTService.volumeLevel)) {
            currentVolumeLevel = PTTService.volumeLevel;
            final String levelUpdateVolume = currentVolumeLevel + "%";
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView view = (TextView) findViewById(R.id.volumeLevel);
                    if (view != null) {
                        view.setText(levelUpdateVolume);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Device flags choose the layout: MT100 and PNC360S layouts carry a menu button wired to
        // menuButtonListener, other TE300K-class devices get the t300k layout, and everything else
        // gets t620; MT100 and PNC360S are only checked inside the TE300K branch.
        if (PTTService.deviceTE300K) {
            setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
            if (PTTService.deviceMT100) {
                setContentView(R.layout.mt100);

                View view = findViewById(R.id.button_menu);
                if (view != null) {
                    view.setOnTouchListener(menuButtonListener);
                }
            } else if (PTTService.devicePNC360S) {
                setContentView(R.layout.pnc360);

                View view = findViewById(R.id.button_menu);
                if (view != null) {
                    view.setOnTouchListener(menuButtonListener);
                }
            } else {
                setContentView(R.layout.t300k);
            }

            // The status values are filled in after setContentView so the views exist when the
            // posted Runnables look them up; passing -1 keeps the stored volume.
            this.updateSignalLevel();
            this.updateBatteryLevel();
            this.updateVolumeLevel(-1);
            this.te300k = true;

        } else {
            setContentView(R.layout.t620);
        }
        // Either extra may be absent and leave its field null; onResume checks for null before
        // using them.
        this.lastSpeaker = getIntent().getStringExtra("lastSpeaker");
        this.currentGroup = getIntent().getStringExtra("currentGroup");
    }

    /**
     * Keeps the bound service reference and, once connected, registers mMessenger with it so the
     * service can send MSG_DISCONNECT and MSG_ON_DESTROY to IncomingHandler.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

            Log.w(TAG, "onServiceDisconnected");
            pttService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            Log.e(TAG, "onServiceConnected");

            pttService = ((PTTService.LocalBinder) service).getService();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pttService.isConnected()) {
                        Log.d(TAG, "service - connected");
                    } else {
                        Log.i(TAG, "service - disconnected");
                    }
                }
            });
            // Wraps the messenger from the local binder; onDestroy reuses mService to send the
            // matching unregister message.
            mService = new Messenger(((PTTService.LocalBinder) service).getMessenger());
            try {
                // 1: register this client with the service
                Message msg = Message.obtain(null, PTTService.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);

            } catch (Exception e) {
                Log.d(TAG, "exception while trying to register client");
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        if (getService() != null) {
            this.groupListController = getService().getGroupListController();
        }
        updateBatteryLevel();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Non-TE300K layouts show the last speaker passed in the intent; TE300K devices skip this.
        if ((this.lastSpeaker != null) && (!te300k)) {
            setLastSpeaker(this.lastSpeaker);
        }

        // A last speaker other than the local user puts that speaker's alias in the title, flagged
        // as the current speaker; otherwise the title falls back to the current group name.
        ClientDescriptor lastSpeaker = PTTService.getInstance().getLastSpeaker();
        if (lastSpeaker != null && lastSpeaker.userId != PTTService.getInstance().getClient().getUserId()) {
            setGroupTitle(lastSpeaker.alias, true);
        } else if (currentGroup != null) {
            setGroupTitle(currentGroup, false);
        }
        if (PTTService.deviceTE300K) {
            updateBatteryLevel();
            updateSignalLevel();
            updateVolumeLevel(-1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unregistering happens only when the binding is recorded and the service reference is
        // still set; serviceBound is reset either way, so a repeated call does nothing.
        if (serviceBound) {
            if (pttService != null) {
                unbindService(serviceConnection);

                try {
                    // 2: unregister this client from the service
                    Message msg = Message.obtain(null, PTTService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);

                } catch (Exception e) {
                    Log.e(TAG, "Exception while trying to unregister " + e);
                }
            } else if (debug) {
                Log.d(TAG, "pttService is null while calling T620Activity.onStop()");
            }
            serviceBound = false;
        }
        super.onDestroy();
    }

    /**
     * groupName is always stored as currentSpeaker, and as currentGroup only when the flag is
     * false; a null or empty name falls back to currentGroup, so setGroupTitle("", true) shows the
     * group again.
     */
    public void setGroupTitle(String groupName, boolean currentSpeaker) {
        Log.d(TAG, "setGroupTitle " + groupName + " currentSpeaker " + currentSpeaker);
        if (!currentSpeaker) {
            this.currentGroup = groupName;
        }
        this.currentSpeaker = groupName;
        if (this.currentSpeaker != null && !this.currentSpeaker.equalsIgnoreCase("")) {
            groupName = this.currentSpeaker;
        } else {
            groupName = this.currentGroup;
        }
        // Null-safe comparison with the title already shown: the text is posted only when it
        // changes, so a second call with the same name posts nothing.
        if (currentGroupTitle == null ? groupName != null : !currentGroupTitle.equals(groupName)) {
            currentGroupTitle = groupName;
            final String groupText = groupName;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView tv = findViewById(R.id.groupName);
                    if (tv != null) {
                        tv.setText(groupText);
                    }
                }
            });
        }
    }

    public void setLastSpeaker(final String user) {
        this.lastSpeaker = user;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView view = (TextView) findViewById(R.id.speakerText);
                if (view != null) {
                    view.setText(user);
                }
            }
        });
    }


    @Override
    public void onCreateNoService() {

    }

    @Override
    public void onCreateService() {

    }

    /**
     * Back is swallowed on TE300K-class devices; on MT100 it opens the tab activity's options menu
     * and finishes; elsewhere it clears showT620Activity and lets the default back handling close
     * the screen.
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {

        if (keycode == KeyEvent.KEYCODE_BACK) {

            if (PTTService.deviceTE300K) {
                return true;
            } else if (PTTService.deviceMT100) {

                ElvirixTabActivity.getInstance().showT620Activity = false;
                ElvirixTabActivity.getInstance().openOptionsMenu();
                finish();
                return super.onKeyDown(keycode, e);
            } else {
                Log.d(TAG, "setResult -1");
                ElvirixTabActivity.getInstance().showT620Activity = false;
                return super.onKeyDown(keycode, e);
            }
        } else if (keycode == KeyEvent.KEYCODE_MENU && PTTService.deviceTE300K) {
            Log.d(TAG, "setResult -1");
            ElvirixTabActivity.getInstance().showT620Activity = false;
            return super.onKeyDown(keycode, e);
        } else if ((e.getRepeatCount() == 50) && PTTService.deviceTE300K) {
            if (keycode == KeyEvent.KEYCODE_POUND) {
                Log.d(TAG, "setResult -1");
                ElvirixTabActivity.getInstance().showT620Activity = false;
                finish();
                return super.onKeyDown(keycode, e);
            }
        }
        return super.onKeyDown(keycode, e);
    }

    /**
     * Passed as replyTo on register and unregister so the service addresses this activity's
     * handler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            Log.d(TAG, "received message from PTTService " + msg.toString());
            Log.d(TAG, "requestType is " + requestType);
            switch (msg.what) {

                case PTTService.MSG_DISCONNECT:
                    // A disconnect closes the screen only for request types 1 and 2; any other
                    // value keeps it open.
                    if (requestType == 1 || requestType == 2) {
                        Log.d(TAG, "requestType is " + requestType + " therefore finish activity!");
                        finish();
                    }
                    break;
                case PTTService.MSG_ON_DESTROY:
                    Log.d(TAG, " finish activity!");
                    finish();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    View.OnTouchListener menuButtonListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The flag is cleared on every touch event, but the menu opens and the screen finishes
            // only on ACTION_DOWN; returning true consumes the whole gesture.
            ElvirixTabActivity.getInstance().showT620Activity = false;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ElvirixTabActivity.getInstance().openOptionsMenu();
                finish();
            }
            return true;
        }
    };
}
