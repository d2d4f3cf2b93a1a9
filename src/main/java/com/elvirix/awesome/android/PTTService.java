/*
 * Runs the push-to-talk client as a long-lived foreground service. onCreate builds the
 * AndroidPTTClient and its client-list, group, call and message controllers, hooks the listeners
 * built in the constructor into them, and registers receivers for phone, screen, battery and
 * hardware-key broadcasts. It then starts a connect cycle when auto login or a stored login state
 * asks for one. Connector, call, session, group and message callbacks update the activities and
 * post dialog ids to Messenger clients registered through IncomingHandler, or queue them in
 * messagesToShow. Location fixes are cached by locationListener, turned into position updates and
 * flushed by two main-looper runnables. Inactivity and lone-worker timers escalate from spoken
 * reminders to an SOS session.
 */
package com.elvirix.awesome.android;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import com.elvirix.awesome.R;
import com.elvirix.awesome.android.audio.AndroidAudioManager;
import com.elvirix.awesome.android.audio.AndroidAudioRecorder;
import com.elvirix.awesome.android.ble.BLEServiceTIP;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.LoginActivity;
import com.elvirix.awesome.android.gui.NotifyDialogsActivity;
import com.elvirix.awesome.android.gui.OverviewActivity;
import com.elvirix.awesome.android.gui.SessionDialogActivity;
import com.elvirix.awesome.android.gui.T620Activity;
import com.elvirix.awesome.android.gui.UserlistActivity;
import com.elvirix.awesome.android.gui.bluetooth.PTTBluetoothService;
import com.elvirix.awesome.android.gui.contacts.ContactListActivity;
import com.elvirix.awesome.android.gui.history.HistoryActivity;
import com.elvirix.awesome.android.storage.ApkDownloadTask;
import com.elvirix.awesome.android.storage.AvatarCache;
import com.elvirix.awesome.android.storage.ExceptionHandler;
import de.zaldevex.telco.util.MathFunc;
import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.PTTClientSocket;
import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.api.PTTPacketHandler;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.calls.CallController;
import de.zaldevex.telco.voip.api.calls.CallControllerListener;
import de.zaldevex.telco.voip.api.calls.IncomingCallData;
import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.api.calls.SessionControllerListener;
import de.zaldevex.telco.voip.api.clients.ClientListController;
import de.zaldevex.telco.voip.api.groups.GroupListController;
import de.zaldevex.telco.voip.api.groups.GroupListControllerImpl;
import de.zaldevex.telco.voip.api.groups.GroupListListener;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.MyRequest;
import de.zaldevex.telco.voip.api.messaging.Chat;
import de.zaldevex.telco.voip.api.messaging.GenericMessage;
import de.zaldevex.telco.voip.api.messaging.GenericMessageController;
import de.zaldevex.telco.voip.api.messaging.GenericMessageListener;
import de.zaldevex.telco.voip.api.messaging.GenericMessageTypeHandler;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTPlatform;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;
import de.zaldevex.telco.voip.protocol.descriptors.ObjectIdDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.ObservedObjectDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.SoftwareUpdateDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTConfigureParameter;
import de.zaldevex.telco.voip.protocol.packets.PTTOperationalConditionUpdate;
import de.zaldevex.telco.voip.protocol.packets.PTTPositionUpdate;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionNotification;
import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * PTT Service Class
 *
 * Posts the ongoing status notification, chat notifications with an inline reply action, and
 * missed-session notifications.
 * Clients, timers and the inactivity state are fields of this one instance, but the text-to-speech
 * engine, the pending message list and the warning flag are static and shared.
 */
public class PTTService extends Service {
    public static final int ACTION_INTENT_SAMSUNG_XCOVER_KEY_DOWN = 1 ;
    public static final int ACTION_INTENT_SAMSUNG_XCOVER_KEY_UP = 2 ;

    public static final int ACTION_INTENT_SAMSUNG_XCOVER_KEYCODE_PTT = 1015 ;
    public static final int ACTION_INTENT_SAMSUNG_XCOVER_KEYCODE_SOS = 1079 ;

    public static final String ACTION_INTENT_SAMSUNG_XCOVER = "com.samsung.android.knox.intent.action.HARD_KEY_REPORT";
    public static final String ACTION_INTENT_SAMSUNG_XCOVER_KEYCODE = "com.samsung.android.knox.intent.extra.KEY_CODE";
    public static final String ACTION_INTENT_SAMSUNG_XCOVER_KEYCODE_EVENT = "com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE";

    /**
     * Broadcast actions sent by hardware keys of various devices. onCreate adds string literals
     * equal to many of these to keyEventFilter, not the constants themselves, so changing a value
     * here does not change what pttServiceReceiver is registered for.
     */
    public static final String ACTION_RG310_SOS = "android.intent.action.SOS_BUTTON";
    public static final String ACTION_TITAN600_SOS = "com.android.ptt.sos";
    public static final String ACTION_INTENT_E966P_DIS = "android.intent.action.FUNC.down";
    public static final String ACTION_INTENT_E966P_DIS_UP = "android.intent.action.FUNC.up";
    public static final String ACTION_INTENT_T522A_DIS_DOWN = "com.android.extKey.two.down";
    public static final String ACTION_INTENT_T522A_DIS_UP = "com.android.extKey.two.up";
    public static final String ACTION_INTENT_T780_DISPATCHER_CALL_DOWN = "android.intent.action.FN.down";
    public static final String ACTION_INTENT_T780_DISPATCHER_CALL_UP = "android.intent.action.FN.up";
    public static final String ACTION_INTENT_TE590_DIS = "android.intent.action.FUN.down";
    public static final String ACTION_INTENT_TE590_DIS_UP = "android.intent.action.FUN.up";
    public static final String ACTION_INTENT_S350_DIS_DOWN = "android.intent.action.SUBPTT.down";
    public static final String ACTION_INTENT_S350_DIS_UP = "android.intent.action.SUBPTT.up";
    public static final String ACTION_INTENT_T199_SOS_T522A_REPLAY = "com.android.extKey.one.down";


    public static final String ACTION_INTENT_PNC370 = "com.meigsmart.meigkeyaccessibility.onkeyevent";
    public static final String ACTION_INTENT_T300_CHANNEL_DOWN = "com.android.action.KEYCODE_BACKWARD";
    public static final String ACTION_INTENT_T300_CHANNEL_UP = "com.android.action.KEYCODE_FORWARD_NEW";
    public static final String ACTION_INTENT_MT200_CHANNEL_DOWN = "android.intent.action.CK2.down";
    public static final String ACTION_INTENT_MT200_CHANNEL_UP = "android.intent.action.CK1.down";

    public static final String ACTION_INTENT_BLUEBIRD_PTT_RELEASE = "com.bluebird.android.barcodeservice.KEY_PTT_RELEASE";
    public static final String ACTION_INTENT_BLUEBIRD_PTT = "com.bluebird.android.barcodeservice.KEY_PTT_PRESS";
    public static final String ACTION_INTENT_BLUEBIRD_MUTE = "com.bluebird.android.keyevent";

    public static final String ACTION_INTENT_DISPATCHER_UP = "android.intent.action.DISPATCHER.up";
    public static final String ACTION_INTENT_DISPATCHER_DOWN = "android.intent.action.DISPATCHER.down";
    public static final String ACTION_INTENT_PTT_UP = "android.intent.action.PTT.up";
    public static final String ACTION_INTENT_PTT_DOWN = "android.intent.action.PTT.down";
    public static final String ACTION_INTENT_SOS_UP = "android.intent.action.SOSCALL.up";
    public static final String ACTION_INTENT_SOS_DOWN = "android.intent.action.SOSCALL.down";
    public static final String ACTION_INTENT_SOS = "android.intent.action.SOS";
    public static final String ACTION_INTENT_SOS3_UP = "android.intent.action.SOS.up";
    public static final String ACTION_INTENT_SOS3 = "android.intent.action.SOS.down";
    public static final String ACTION_INTENT_CHANNELUP_DOWN = "android.intent.action.CHANNELUP.down";
    public static final String ACTION_INTENT_CHANNELDOWN_DOWN = "android.intent.action.CHANNELDOWN.down";
    public static final String ACTION_INTENT_CHANNELUP_UP = "android.intent.action.CHANNELUP.up";
    public static final String ACTION_INTENT_CHANNELDOWN_UP = "android.intent.action.CHANNELDOWN.up";
    public static final String ACTION_INTENT_PTT_PRESS = "android.intent.action.PTT_PRESS";
    public static final String ACTION_INTENT_PTT_RELEASE = "android.intent.action.PTT_RELEASE";

    /**
     * Actions and extra keys of the service's own external intent API. The missed-session
     * notification fills ACTION_INTENT_START_SESSION with the UserId extra, and startSession
     * broadcasts the start error action when a session cannot be created.
     */
    public static final String ACTION_INTENT_START_SESSION = "com.ptt.session.start";
    public static final String ACTION_INTENT_START_SESSION_EXTRA_NAME = "Alias";
    public static final String ACTION_INTENT_START_SESSION_EXTRA_ID = "UserId";
    public static final String ACTION_INTENT_START_SESSION_ERROR = "com.ptt.session.start.error";
    public static final String ACTION_INTENT_START_SESSION_SUCCESS = "com.ptt.session.start.success";

    public static final String ACTION_INTENT_STOP_SESSION = "com.ptt.session.end";

    /**
     * The chat reply action of updateMessageNotification uses this action with the UserId,
     * GroupChat and Alias extras. The UserId extra name is shared with the start-session extra, so
     * both read the same key.
     */
    public static final String ACTION_INTENT_SEND_CHAT = "com.ptt.send.message";
    public static final String ACTION_INTENT_SEND_CHAT_EXTRA_ID = "UserId";
    public static final String ACTION_INTENT_SEND_CHAT_EXTRA_ALIAS = "Alias";
    public static final String ACTION_INTENT_SEND_CHAT_MESSAGE = "Message";
    public static final String ACTION_INTENT_SEND_CHAT_ERROR = "com.ptt.send.message.error";
    public static final String ACTION_INTENT_SEND_CHAT_SUCCESS = "com.ptt.send.message.success";
    public static final String ACTION_INTENT_CHAT_EXTRA_GROUP_CHAT = "GroupChat";
    public static final String ACTION_INTENT_CHAT_EXTRA_ACTIVE_CHAT = "ActiveChat";

    public static final String ACTION_INTENT_GROUP_CHANGE = "com.ptt.group.change";
    public static final String ACTION_INTENT_GROUP_CHANGE_ERROR = "com.ptt.group.change.error";
    public static final String ACTION_INTENT_GROUP_CHANGE_EXTRA = "GroupName";

    /**
     * updateStatusNotification broadcasts ACTION_INTENT_STATUS to this app's package with the
     * online extra set to "online" or "offline". It sends one only when that value changes.
     */
    public static final String ACTION_INTENT_STATUS = "com.ptt.status";
    public static final String ACTION_INTENT_STATUS_REQUEST = "com.ptt.status.request";
    public static final String ACTION_INTENT_STATUS_ONLINE_EXTRA = "com.ptt.status.online";

    public static final String ACTION_INTENT_SET_LOGIN = "com.ptt.set.login";
    public static final String ACTION_INTENT_SET_LOGIN_EXTRA_NAME = "Name";
    public static final String ACTION_INTENT_SET_LOGIN_EXTRA_PW = "Password";
    public static final String ACTION_INTENT_SET_LOGIN_EXTRA_ORG = "Organisation";
    public static final String ACTION_INTENT_SET_LOGIN_EXTRA_IMSI = "IMSI";
    public static final String ACTION_INTENT_SET_LOGIN_EXTRA_PORT = "Port";
    public static final String ACTION_INTENT_SET_LOGIN_EXTRA_SERVER = "Server";

    /**
     * onActiveGroupSwitched broadcasts this action after an announced group change, with the new
     * group name under the GroupName extra.
     */
    public static final String ACTION_INTENT_CURRENT_GROUP = "com.ptt.current.group";
    public static final String ACTION_INTENT_CURRENT_GROUP_EXTRA = "GroupName";

    /**
     * Broadcast on playback start with the speaker alias and, when the group resolves, its name.
     * Playback end and stopCall send it with both extras empty, and setLastSpeaker sends the alias
     * "me". Each of these is sent only in hidden-interface or easytalk mode.
     */
    public static final String ACTION_INTENT_CURRENT_SPEAKER = "com.ptt.current.speaker";
    public static final String ACTION_INTENT_CURRENT_SPEAKER_EXTRA = "Alias";
    public static final String ACTION_INTENT_CURRENT_SPEAKER_GROUP_EXTRA = "Group";

    public static final String ACTION_INTENT_SHOW_INTERFACE = "com.ptt.show.interface";
    public static final String ACTION_INTENT_HIDE_INTERFACE = "com.ptt.hide.interface";

    /**
     * The lone-worker CountDownTimer sends this action every second, with the seconds left until
     * SOS as a long value under the time extra.
     */
    public static final String ACTION_INTENT_LONE_WORKER_COUNTDOWN = "com.ptt.countdown";
    public static final String ACTION_INTENT_LONE_WORKER_COUNTDOWN_TIME_EXTRA = "com.ptt.countdown.time";

    public static final String ACTION_INTENT_STOP_SERVICE = "com.ptt.stop.service";

    public static final String ACTION_INTENT_RECEIVED_SMS = "";

    public static final String ACTION_MEDIA_BUTTON_INTENT = "android.intent.action.MEDIA_BUTTON";

    public static final String ACTION_SVOICE = "com.sec.action.SVOICE";

    public static final String ACTION_CLOSE_DIALOGS = "android.intent.action.CLOSE_SYSTEM_DIALOGS";

    public static final String ACTION_WEB_SEARCH = "android.speech.action.WEB_SEARCH";
    public static final String ACTION_VOICE_SEARCH = "android.speech.action.VOICE_SEARCH_HANDS_FREE";

    public static final String ACTION_INTENT_VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";
    public static final String ACTION_INTENT_RINGER_MODE = "android.media.RINGER_MODE_CHANGED";

    private static final String ACTION_INTENT_START_PTT = "com.android.action.START_PTT";

    public static final String ACTION_SOFT_KEY_LEFT = "android.intent.action.SOFT_LEFT_BUTTON";

    // Zebra buttons
    public static final String ACTION_INTENT_ZEBRA_BUTTON_1 = "com.symbol.button.L1";
    public static final String ACTION_INTENT_ZEBRA_PTT = "com.symbol.button.R2";
    public static final String ACTION_INTENT_ZEBRA_BUTTON_2 = "com.symbol.button.L2";
    public static final String ACTION_INTENT_ZEBRA_BUTTON_3 = "com.symbol.button.R1";

    /**
     * Plain text tokens, not intent actions; no code in this class compares against them.
     */
    public static final String B01_PTT_UP = "C:END*";
    public static final String B01_PTT_DOWN = "C:BEGIN*";
    public static final String B01_SOS = "C:SOS*";

    // Contalk SOS Button
    public static final String ACTION_INTENT_CONTALK_SOS = "android.intent.action.button1Key";

    public static final String ACTION_INTENT_EASYTALK_VOLUMEADJUST = "com.easytalk.volumeadjust";
    public static final String ACTION_INTENT_EASYTALK_VOLUMEADJUST_PERCENTAGE = "volume";

    public static final String ACTION_INTENT_EASYTALK_VOLUMERESET = "com.easytalk.volumereset";

    public static final String ACTION_INTENT_CLAMSHELL_INTRA = "android.intent.action.intraPTT";
    public static final String ACTION_INTENT_CLAMSHELL_HALLON = "android.intent.action.hallon";
    public static final String ACTION_INTENT_CLAMSHELL_EASYTALK = "com.easytalk.shortdail.pressed";
    public static final String ACTION_INTENT_CLAMSHELL_EASYTALK_EXTRA = "tappedNum";
    public static final String ACTION_INTENT_CLAMSHELL_EASYTALK_HIDE = "com.easytalk.shortdial.HIDE";
    public static final String ACTION_INTENT_CLAMSHELL_EASYTALK_SHOWN = "com.easytalk.shortdial.SHOWN";
    public static final String ACTION_INTENT_CLAMSHELL_PRESS_EXTRA_SHORT = "fromShortcut";
    public static final String ACTION_INTENT_CLAMSHELL_PRESS_EXTRA_NUM = "PTTNumber";

    public static final String ACTION_INTENT_TM7_KNOB_CENTER = "android.intent.action.knob.center";
    public static final String ACTION_INTENT_TM7_P1 = "android.intent.action.P1.down";
    public static final String ACTION_INTENT_TM7_P2 = "android.intent.action.P2.down";
    public static final String ACTION_INTENT_TM7_P3 = "android.intent.action.P3.down";
    public static final String ACTION_INTENT_TM7_P3_UP = "android.intent.action.P3.up";
    public static final String ACTION_INTENT_TM7_P4 = "android.intent.action.P4.down";

    public static final String ACTION_INTENT_CROSSCALL_PTT_UP = "android.intent.action.FUNCTION_KEY_RELEASED";
    public static final String ACTION_INTENT_CROSSCALL_PTT_DOWN = "android.intent.action.FUNCTION_KEY_DOWN_PRESSED";
    public static final String ACTION_INTENT_CROSSCALL_SOS_UP = "android.intent.action.FUNCTION_KEY1_RELEASED";
    public static final String ACTION_INTENT_CROSSCALL_SOS_DOWN = "android.intent.action.FUNCTION_KEY1_DOWN_PRESSED";

    public static final String ACTION_INTENT_TE580PD_CHANNEL_UP = "android.intent.action.KNOB_PLUS";
    public static final String ACTION_INTENT_TE580PD_CHANNEL_DOWN = "android.intent.action.KNOB_MINUS";

    public static final String ACTION_INTENT_TE620_CHANNEL_UP = "com.dfl.voice.shortpress";
    public static final String ACTION_INTENT_TE620_CHANNEL_DOWN = " com.android.extKey.one.shortpress";
    public static final String ACTION_INTENT_TE620_MUTE = "android.intent.action.FUN1.longpress";

    public static final String ACTION_INTENT_T620_CHANNEL_UP = "com.android.extKey.one.shortpress";
    public static final String ACTION_INTENT_T620_CHANNEL_DOWN = "com.android.extKey.two.shortpress";

    public static final String ACTION_INTENT_RUNBO_PTT_DOWN = "com.runbo.ptt.key.down";
    public static final String ACTION_INTENT_RUNBO_PTT_UP = "com.runbo.ptt.key.up";
    public static final String ACTION_INTENT_RUNBO_POC_DOWN = "com.runbo.poc.key.down";
    public static final String ACTION_INTENT_RUNBO_POC_UP = "com.runbo.poc.key.up";

    public static final String ACTION_INTENT_MUTE = "android.intent.action.MUTE";

    public static final String ACTION_INTENT_TE580_MUTE = "android.intent.action.SPK.down";

    public static final String ACTION_INTENT_TE590_CHANNEL_DOWN = "android.intent.action.CHANNELDOWN";
    public static final String ACTION_INTENT_TE590_CHANNEL_UP = "android.intent.action.CHANNELUP";

    public static final String ACTION_INTENT_ECOM_PTT = "com.ecom.intent.action.PTT_BUTTON_DOWN";
    public static final String ACTION_INTENT_ECOM_PTT_RELEASE = "com.ecom.intent.action.PTT_BUTTON_UP";
    public static final String ACTION_INTENT_ECOM_DIS_DOWN = "com.ecom.intent.action.MULTI_BUTTON_DOWN";
    public static final String ACTION_INTENT_ECOM_DIS_UP = "com.ecom.intent.action.MULTI_BUTTON_UP";
    public static final String ACTION_INTENT_ECOM_SOS_DOWN = "com.ecom.intent.action.SOS_BUTTON_DOWN";
    public static final String ACTION_INTENT_ECOM_SOS_UP = "com.ecom.intent.action.SOS_BUTTON_UP";

    public static final String ACTION_INTENT_T292_CHANNEL_DOWN = "unipro.hotkey.p3.shortpress";
    public static final String ACTION_INTENT_T292_CHANNEL_UP = "unipro.hotkey.p2.shortpress";
    public static final String ACTION_INTENT_T292_SOS = "android.intent.action.SOS.longpress";
    public static final String ACTION_INTENT_T292_PTT_UP = "unipro.hotkey.ptt.up";
    public static final String ACTION_INTENT_T292_PTT_DOWN = "unipro.hotkey.ptt.down";

    public static final String ACTION_INTENT_PNC380 = "key.intent.action.onkeyevent";

    public static final String ACTION_INTENT_PNC360S_PTT_DOWN = "com.slacorp.eptt.android.PTT_PRESS";
    public static final String ACTION_INTENT_PNC360S_PTT_UP = "com.slacorp.eptt.android.PTT_RELEASE";
    public static final String ACTION_INTENT_PNC360S_SOS_DOWN =
            "com.slacorp.eptt.android.START_EMERGENCY_CALL";
    public static final String ACTION_INTENT_PNC360S_SOS_UP =
            "com.slacorp.eptt.android.CANCEL_EMERGENCY_CALL";

    public static final String ACTION_INTENT_LYNKNEX_CHANNEL_DOWN = "com.lynknex.intent.action.GROUP_SELECT_PREVIOUS";
    public static final String ACTION_INTENT_LYNKNEX_CHANNEL_UP = "com.lynknex.intent.action.GROUP_SELECT_NEXT";

    public static final String ACTION_INTENT_T320_KNOB_VOLUME_UP = "android.intent.zrk.encoder.p";
    public static final String ACTION_INTENT_T320_KNOB_VOLUME_DOWN = "android.intent.zrk.encoder.n";

    // T780 install result
    public static final String ACTION_INTENT_T780_INSTALL_RESULT = "com.rich.action_INSTALLER_APK_RESULT_INTERFACE_SET";
    public static final String ACTION_EXTRA_INTENT_T780_INSTALL_RESULT = "com.rich.extra_INSTALLE_RRESULT_INTERFACE_SET_STATE";
    public static final String ACTION_EXTRA_PACK_INTENT_T780_INSTALL_RESULT = "com.rich.extra_INSTALLER_RESULT_INTERFACE_SET_PACKAGE_NAME";

    // Lordatia Update
    public static final String ACTION_INTENT_LORDATIA_UPDATE_WITHOUT_SCREEN = "unipro.install.pack";
    public static final String ACTION_INTENT_LORDATIA_UPDATE_WITHOUT_SCREEN_PATH = "package_path";
    public static final String ACTION_INTENT_LORDATIA_UPDATE_WITHOUT_SCREEN_NAME = "package_name";

    // Grandtime 5G
    public static final String ACTION_INTENT_GRANDTIME_LOOLAGE5G_PTT_UP = "lolaage.audio.up";
    public static final String ACTION_INTENT_GRANDTIME_LOOLAGE5G_PTT_DOWN = "lolaage.audio.down";
    public static final String ACTION_INTENT_GRANDTIME_LOOLAGE5G_SOS_UP = "lolaage.sos.up";
    public static final String ACTION_INTENT_GRANDTIME_LOOLAGE5G_SOS_DOWN = "lolaage.sos.down";

    public static final String ACTION_INTENT_T199_PTT_UP = "com.dfl.a9.camup";
    public static final String ACTION_INTENT_T199_PTT_DOWN = "com.dfl.a9.camdown";
    public static final String ACTION_INTENT_T199_CHANNEL = "com.dfl.knob";
    public static final String ACTION_INTENT_T199_CHANNEL_EXTRA = "frequencyNum";
    public static final String ACTION_INTENT_T199_GPS_OFF = "com.dfl.gps.off";
    public static final String ACTION_INTENT_T199_GPS_ON = "com.dfl.gps.on";
    public static final String ACTION_INTENT_T199_DIS = "com.android.extKey.voice.down";
    public static final String ACTION_INTENT_T199_DIS_UP = "com.android.extKey.voice.up";

    public static final String ACTION_INTENT_PTT = "android.intent.action.PTT";

    /**
     * Request codes for permission dialogs. requestPermissions calls in this class pass the same
     * numbers as literals (74565 for fine location, 144471 for audio recording), so changing a
     * constant alone leaves those calls on the old value.
     */
    public static final int BLUETOOTH_REQUEST_CODE = 214375;
    public static final int BLUETOOTH_ADMIN_REQUEST_CODE = 214376;
    public static final int BLUETOOTH_CONNECT_REQUEST_CODE = 214377;
    public static final int BLUETOOTH_SCAN_REQUEST_CODE = 214384;
    public static final int BACKGROUND_LOCATION_REQUEST_CODE = 74567;

    public static final int APN_DIALOG_HANDLER = 5;

    public static final int ACTIVITY_REMINDER_HANDLER = 6;

    public static final int COARSE_LOCATION_REQUEST_CODE = 74566;
    public static final int FINE_LOCATION_REQUEST_CODE = 74565;
    public static final int CAMERA_PICTURE_REQUEST = 74569;
    public static final int CAMERA_REQUEST_CODE = 74568;
    public static final int PHONE_STATE_REQUEST_CODE = 144470;
    public static final int RECORD_AUDIO_REQUEST_CODE = 144471;
    public static final int EXTERNAL_STORAGE_REQUEST_CODE = 284280;
    public static final int MULTIPLE_REQUEST_CODE = 629145;
    public static final String KEEP_ALIVE = "com.android.keepalive";
    static final String KEY_TEXT_REPLY = "key_text_reply";

    /**
     * Message.what codes exchanged with Messenger clients. IncomingHandler reads register,
     * unregister and exit. The service sends screen-on, 4 for the screen timer, disconnect,
     * destroy and start-session, plus the 0x15..0x21 dialog ids through triggerNotification.
     */
    public static final int MSG_REGISTER_CLIENT = 0x01;
    public static final int MSG_UNREGISTER_CLIENT = 0x02;
    public static final int MSG_SCREEN_ON = 0x03;
    public static final int MSG_SCHEDULE_SCREEN_TIMER = 0x04;
    public static final int MSG_ON_CREATE = 0x05;
    public static final int MSG_CONNECT = 0x06;
    public static final int MSG_DISCONNECT = 0x07;
    public static final int MSG_ON_DESTROY = 0x08;
    public static final int MSG_EXIT = 0x09;
    public static final int MSG_START_SESSION = 0x0a;
    /**
     * Dialog ids passed to triggerNotification. 0x1e/0x1f and 0x1a/0x1b form show/cancel pairs:
     * before triggering one, the code removes its counterpart from messagesToShow so a client
     * never replays both.
     */
    public static final int MSG_SHOW_GROUP_REQUEST = 0x15;
    public static final int MSG_SHOW_GROUP_INVITATION = 0x16;
    public static final int MSG_SHOW_UPDATE = 0x17;
    public static final int MSG_SHOW_GPS_REMINDER = 0x18;
    public static final int MSG_SHOW_ACTIVITY_REMINDER = 0x1a;
    public static final int MSG_CANCEL_ACTIVITY_REMINDER = 0x1b;
    public static final int MSG_SHOW_PASSCODE = 0x1c;
    public static final int MSG_SHOW_LONE_WORKER_REMINDER = 0x1e;
    public static final int MSG_CANCEL_LONE_WORKER_REMINDER = 0x1f;
    public static final int MSG_RESET_LONE_WORKER_TIMER = 0x20;
    public static final int MSG_STOP_LONE_WORKER_FUNCTION = 0x21;

    public static final int MSG_REQUEST_FINE_LOCATION = 0x65;
    public static final int MSG_REQUEST_COARSE_LOCATION = 0x66;
    public static final int MSG_REQUEST_BACKGROUND_LOCATION = 0x67;
    public static final int LOGIN_ACTIVITY = 0x0b;
    public static final int CELLLSTAB_ACTIVITY = 0x0c;
    public static final int GROUP_REQUEST_HANDLER = 0x01;
    public static final int GROUP_INVITE_HANDLER = 0x02;
    public static final int UPDATE_HANDLER = 0x03;
    public static final int GPS_REMINDER_HANDLER = 0x04;
    public static final int PASSCODE_HANDLER = 0x08;
    private final boolean D = false;
    private static final boolean DEBUG_SOS = false;
    private static final boolean DEBUG_SENSORS = false;
    private final boolean DEBUG_CALL = false;
    private final boolean LocationD = false;
    private final boolean ConnectionD = true;
    /**
     * Standard Messenger so that UI and Service can communicate
     */
    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * List of clients connected to this service.
     * Keeps track of all current registered clients.
     */
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();

    public Handler bluetoothHandler;

	/**
	 * Static so they outlive a service instance. startBluetoothService and startBLEService create
	 * them once the adapter is enabled; onDestroy closes and clears only the BLE service.
	 */
	public static PTTBluetoothService mPTTBluetoothService = null;
    public static BluetoothAdapter mBluetoothAdapter;
	public static BLEServiceTIP mPTTBLEService = null;
    public static boolean bleCapable;

    public static final int PATTERN_CALL = 0;
    public static final int PATTERN_MESSAGE = 1;
    public static final int PATTERN_SESSION = 2;
    public static final int MINUTES_NOTIFICATION = 1;
    public static final int MINUTES_SOS = 2;
    public static final String SOS_STRING = "SOS";
    public static final String TALK_STRING = "TALK";

    /**
     * Set in onCreate. sendIntent attaches it to every broadcast as the packageNameOfSender extra.
     */
    public static String packageName;
    /**
     * Static, created in onCreate and destroyed and nulled in onDestroy. stopCall checks it for
     * null, while the preference listener and startCall use it directly.
     */
    private static AndroidAudioManager audioManager;
    /**
     * Stays -1 until getSignalLevel sees a cell with a level above 0. It is sent with every
     * operational-condition update.
     */
    private static int networkType = -1;
    /**
     * Connection state per network type index, 25 entries to start. dataStateListener grows both
     * arrays when a larger type arrives; phoneStateListener instead catches the index error.
     */
    int[] networkStates = new int[25];
    int[] lastStates = new int[25];
    /**
     * Fetched lazily by registerLocationUpdates and removeLocationUpdates. While it is null,
     * getDesiredLocationMethod and the location listener treat GPS as disabled.
     */
    private volatile LocationManager locationManager = null;
    /**
     * Timers
     */
    Timer CheckTimer;
    /**
     * Timer and task of the one-shot connection check. scheduleConnectionCheck cancels both before
     * checkConnection replaces them with new ones.
     */
    TimerTask CheckTask;

    /**
     * Keep-alive timer with two tasks: KATask broadcasts the keep-alive action and KASender wakes
     * the CPU. KeepAlive describes their schedule.
     */
    TimerTask KATask;
    Timer KATimer;
    TimerTask KASender;
    /**
     * Repeating silence playback started by produceSilence and stopped by cancelSilenceProduction.
     */
    TimerTask SilenceTask;
    Timer SilenceTimer;

    /**
     * Timer for the delayed channel refresh scheduled by showRequest.
     */
    TimerTask RequestTask;
    Timer RequestTimer;

    /**
     * One-shot 30 s screen timer; see scheduleScreenOnTimer.
     */
    TimerTask ScreenActiveTask;
    Timer ScreenActiveTimer;

    public static TimerTask CallTask;
    public static Timer CallTimer;
    public static TimerTask DispatcherTask;
    public static Timer DispatcherTimer;
    public static TimerTask SOSTask;
    public static Timer SOSTimer;
    /**
     * Queue of position updates waiting for sendLocationUpdate. It is also the lock under which
     * the location listener and buildLocationUpdate replace cachedPosition, so both sides see a
     * whole fix.
     */
    private final List<PTTPositionUpdate> cachedUpdates = new ArrayList<PTTPositionUpdate>();
    private volatile TelephonyManager telephonyManager = null;
    /**
     * Set by onActiveGroupSwitched. getCurrentGroup fills it lazily from the group list controller
     * while it is still null.
     */
    private volatile GroupDescriptor currentGroup;
    private IncomingCallData lastCall;
    private GenericMessage lastMessage;
    /**
     * Group id of the last invitation, read back through getInvitationGroupId once the invitation
     * dialog id has been triggered.
     */
    private volatile int invitationGroupId;
    /**
     * Type of the accepted session. It is reset to -1 when the session completes.
     */
    private int activeSessionType;

    // Location handling
    private int location_min_dist; // minimum distance between triggered locate events
    /**
     * Interval, distance and send values last applied by registerLocationUpdates, kept to detect
     * unchanged settings. The builder and sender runnables read them again on every repost.
     */
    private long location_min_time;
    private long sendInterval;
    /** Notification manager to create notifications. */
    // Manage Notifications
    private volatile NotificationManagerCompat mNotificationManager = null;
    /**
     * Keyguard lock shared by the preference listener and onDestroy. mL records that the lock was
     * created, so it is created only once and onDestroy re-enables it once.
     */
    public static KeyguardManager.KeyguardLock mLock;
    public static KeyguardManager mKeyGuardManager;
    public static boolean mL;
    /**
     * Set at the end of the constructor, before onCreate runs, and not cleared in onDestroy.
     * getInstance() returns this value.
     */
    private static PTTService INSTANCE;

    private final IBinder serviceBinder = new LocalBinder();
    /**
     * Created in onCreate. Getters such as getClientListController return null while it is still
     * null.
     */
    private AndroidPTTClient pttClient = null;
    private SessionController currentSession = null;
    /**
     * Last user.lbs.forcedMethod value read while connected; -1 means none is forced. It keeps its
     * value while offline.
     */
    private int savedForcedMethod = -1;
    /**
     * Update URL and version kept for the update dialog when the update is announced as a
     * notification instead of being downloaded.
     */
    private volatile String downloadUrl;
    private volatile String downloadVersion;
    /**
     * Key code configured for the dispatcher button; -2 means unset, and onCreate writes that -2
     * back to the client properties.
     */
    public static volatile int dButton = -2;
    /**
     * Last online/offline value broadcast. updateStatusNotification compares against it so each
     * change is announced once.
     */
    public static volatile String communicatedState = "offline";
    /**
     * Screen state, written by screenStateReceiver on screen on and off.
     */
    public static boolean screenOff;
    /**
     * Media session created in onCreate with a playing state and handed to AndroidAudioManager;
     * onDestroy deactivates and releases it.
     */
    public MediaSessionCompat mediaSessionCompat;

    public static final String PHONAK_PTT_STRING ="PTT";
    private static final String VENDOR_CATEGORY = "android.bluetooth.headset.intent.category.companyid.85";
    private static final String VENDOR_CATEGORY_PHONAK ="android.bluetooth.headset.intent.category.companyid.85";
    /**
     * Headset vendor event action and its extras key. onCreate registers the action and the vendor
     * category as literals on keyEventFilter.
     */
    public static final String VENDOR_SPECIFIC = "android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT";
    public static final String VENDOR_EXTRAS ="android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS";
    public static final String PACKAGE_NAME_OF_SENDER = "packageNameOfSender";

    /**
     * Values for activateLEDonT522A: 4, 5 and 6 select the colours named here and 20 the standby
     * pattern. 0, like any value below 1, makes the method pick 6 or 20 from the connection state.
     */
    public static final int T5226A_LED_GREEN = 5;
    public static final int T5226A_LED_BLUE = 6;
    public static final int T5226A_LED_RED = 4;
    public static final int T5226A_LED_LIGHTS_STANDBY = 20;
    public static final int T5226A_LED_LIGHTS_OFF = 0;
    /**
     * Device files the LED helpers write to. activateLEDonT780 and activateLEDonT522A use
     * identical literals rather than these constants.
     */
    public static final String T5226A_LED = "/sys/class/breathlightdrv/breathlight/open";
    public static final String T780_RED_LED_DEV = "/sys/class/leds/red/brightness";
    public static final String T780_GREEN_LED_DEV = "/sys/class/leds/green/brightness";
    public static final String T780_BLUE_LED_DEV = "/sys/class/leds/blue/brightness";
    /**
     * Brightness payloads written to each T780 LED file to switch it on or off.
     */
    public static final byte[] T780_LIGHT_ON = new byte[] { '2', '5', '5' };
    public static final byte[] T780_LIGHT_OFF = new byte[] { '0' };

    /**
     * Model flags. Most are computed once from Build.MODEL in a pool task started by onCreate, and
     * they hold their initial value until that task has run.
     */
    public static boolean deviceTE300 = false;
    public static boolean deviceTE300K = false;
    public static boolean deviceTE320;
    public static boolean deviceTE590;
    public static boolean devicePNC360S;
    public static boolean deviceTE620;

	public static boolean deviceT620 = false;

    public static boolean deviceT522A = false;
    public static boolean deviceT780 = false;
    public static boolean deviceTM7P;
    public static boolean devicePX5;
    public static boolean currentColorTE300[] = {false,false,false};
    public static boolean easytalkShortdialForeground = false;
    /**
     * Updated from the button property for two model strings: 0 clears it, 266 sets it, and any
     * other value leaves it as it was.
     */
    public static boolean teloPTT = true;
    public static boolean deviceBN500;

    /**
     * MT100 Specific definitions
     */
    public static boolean deviceMT100;

    /**
     * Last position put into an update. null forces the next buildLocationUpdate to queue a new
     * update whatever the distance moved.
     */
    private volatile PositionDescriptor lastPosition = null;
    /**
     * Best fix since the last build, chosen by locationListener. buildLocationUpdate consumes it
     * and sets it back to null.
     */
    private volatile PositionDescriptor cachedPosition = null;
    /**
     * Observed cells appended to each update. The first entry is remembered as
     * lastReportedServingCell to detect serving cell changes.
     */
    private final Vector<ObservedObjectDescriptor> lastObservedObjects = new Vector<ObservedObjectDescriptor>();
    /**
     * Chats keyed by chat id: the group id for group chats and the negated user id for direct
     * chats, so both kinds share one table without clashing.
     */
    private Hashtable<Long,Chat> openChats = new Hashtable<Long,Chat>();
    /**
     * Main-looper handler that runs the builder and sender runnables. null means no schedule, and
     * the runnables stop reposting once it has been cleared.
     */
    private volatile Handler locationUpdateTimer = null;

    /**
     * User followed on the map; 0 means no one.
     */
    private int userIdToFollow = 0;
    private Runnable locationUpdateBuilder;
    private Runnable locationUpdateSender;
    private long currentChat = 0;

    /**
     * Time of the last vibrate request, used to suppress vibrations that follow within 2 s.
     */
    private volatile long lastMessageArriveTime = 0;
    // location reporting
    private volatile long lastPositionUpdateTime = 0;
    private volatile ObservedObjectDescriptor lastReportedServingCell = null;

    public int pttAPN = -1;
    public int formerAPN = -1;
    protected boolean start = false;
    /**
     * True from a connect until the first disconnect after it, so only that disconnect arms the
     * delayed "disconnected" notice.
     */
    private volatile boolean wasRecentlyConnected = true;

    /**
     * Last data connection state seen. Both phone listeners act only when a new state differs from
     * it.
     */
    private volatile int myLastConnectionState = -1;
    /**
     * Set when this device originates an SOS session and cleared whenever the current session
     * becomes null. While set, bringToForeground returns early and stopCall ignores stops without
     * a started call.
     */
    private volatile boolean sosSessionActive = false;

    /**
     * currentSpeaker is the client talking now and is null between calls; lastSpeaker keeps the
     * most recent one for display.
     */
    public volatile ClientDescriptor lastSpeaker = null;
    public volatile ClientDescriptor currentSpeaker = null;
    /**
     * Channel read from the knob file by updateGroupChannel; it starts at 1.
     */
    public volatile int activeChannelT199 = 1;
    public volatile int groupIdToAnswer = -1;
    /**
     * Playback start and end both raise this to the current time; it is never lowered.
     */
    public volatile long endTimeOfLastCall = 0;

    /**
     * Set by the logout, kick, outdated-client and two-factor disconnect reasons.
     * startConnectCycle does nothing while it is true.
     */
    public Boolean logoutFlag = false;
    private long lastCountdownReset = 0;
    /**
     * Group requests by id. onRequestNotification fills it and removeStoredRequest prunes it.
     */
    public volatile Hashtable storedRequests = new Hashtable();

    public AvatarCache avatarCache = null;

    /**
     * Allows the out-of-date handling to run once per start. onPTTClientOutOfDate clears it after
     * starting a download, and the forced disconnect reasons set it again.
     */
    public static boolean clientstart = true;
    public boolean restart = false;
    public boolean phoneconnected = false;
    private int registeredLocationMethod = 0;

    final int[] silence = new int[]{2000, 0};
    /**
     * Tone built once from the silence array; produceSilence replays it on its timer.
     */
    final byte[] silenceTone = ToneGenerator.generateTone(silence);
    /**
     * Listens for data state, signal strengths and, when cell positioning is wanted, cell
     * location. onStartCommand, registerLocationUpdates and removeLocationUpdates register it with
     * different event masks.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onDataConnectionStateChanged(int state,int networkType) {
            // The arrays keep their fixed size here. An index error from an unexpected network
            // type is caught and only logged.
            try{
                networkStates[networkType] = state;
                lastStates[networkType] = networkStates[networkType];
                // Only a change of state triggers work; repeated reports of the same state end
                // here.
                if (myLastConnectionState == state)
                    return;
                myLastConnectionState = state;

                if (pttClient != null) {
                    // Type 0 is ignored, but only after myLastConnectionState has already taken
                    // the new state.
                    if (networkType == 0) {
                        return;
                    }
                    // A state change while connected re-checks the link at once instead of waiting
                    // for the protocol to notice a dead connection.
                    if (pttClient.isConnected()) {
                        try {
                            scheduleConnectionCheck();

                        } catch (Exception e) {
                            Log.e(TAG, "Failed to check connection");
                        }
                    }
                }
            } catch (IndexOutOfBoundsException e){
                Log.d(TAG, "catched strange exception from  device, possibly a software defect of Samsung Galaxy S21 "+e);
            }


        }

        @Override
        public void onSignalStrengthChanged(int asu) {
            Log.d(TAG, "networkChange onSignalStrengthChanged "+asu);
            // Signal reports also drive the periodic health report sent from inside
            // getSignalLevel.
            getSignalLevel("networkChange onSignalStrengthChanged");
            // No cell data is collected on this platform.
            if (getClient().getPlatform().equals(PTTPlatform.PLATTFORM_BLACKBERRY_10_PORT))
                return;

            ObjectIdDescriptor newId = new ObjectIdDescriptor(1);
            CellLocation cellLocation = null;
            // From API 23 reading the cell location needs fine location. Without it, a request
            // goes to the tab activity when it is open, and cellLocation stays null so the method
            // returns below.
            if (Build.VERSION.SDK_INT >= 23
                    && PTTService.this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                try {
                    if (ElvirixTabActivity.getInstance() != null)
                        ElvirixTabActivity.getInstance().requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 74565);
                    Log.e(TAG, "ACCESS_FINE_LOCATION permission not yet granted!");
                } catch (Exception e) {
                    Log.e(TAG, "requestPermission failed " + e);
                }
            } else if (telephonyManager != null) {
                try {
                    cellLocation = telephonyManager.getCellLocation();
                } catch (NullPointerException e) {
                    Log.d(TAG, "catch weird exception of M2103K19PG Android 11, were we get a null pointer exception after testing for null");
                }
            }

            if (cellLocation == null)
                return;

            // GSM cells supply cell id and location area code; CDMA cells put base station id and
            // system id into the same two fields.
            if (cellLocation instanceof GsmCellLocation) {
                GsmCellLocation loc = (GsmCellLocation) cellLocation;

                newId.setCellId(loc.getCid());
                newId.setCellLac(loc.getLac());
            } else if (cellLocation instanceof CdmaCellLocation) {
                CdmaCellLocation loc = (CdmaCellLocation) cellLocation;
                newId.setCellId(loc.getBaseStationId());
                newId.setCellLac(loc.getSystemId());
            }

            if (telephonyManager != null) {
                String networkOperator = telephonyManager.getNetworkOperator();
                int mcc, mnc;
                // The operator string holds the three-digit MCC followed by the MNC, so "310260"
                // gives 310 and 260. Null or shorter strings fall back to the MCC and MNC of the
                // resource configuration.
                if (networkOperator != null && networkOperator.length() >= 5) {
                    // MCC and MNC from the network operator
                    mcc = Integer.parseInt(networkOperator.substring(0, 3));
                    mnc = Integer.parseInt(networkOperator.substring(3));
                } else {
                    // fall back to the configuration's MCC and MNC
                    mcc = getResources().getConfiguration().mcc;
                    mnc = getResources().getConfiguration().mnc;
                }

                newId.setCellMcc(mcc);
                newId.setCellMnc(mnc);
                ObservedObjectDescriptor newCellInfo = new ObservedObjectDescriptor(newId);

                // Timing advance is set to -1 and the strength to a percentage; an asu of 99 marks
                // an unknown strength and becomes 127.
                newCellInfo.cellTimingAdvanced = -1;
                if (asu == 99) {
                    newCellInfo.cellSignalStrenght = 127;
                } else {
                    // convert the asu value (0..31) to percent
                    int percent = Math.round((asu * 100)/31);
                    newCellInfo.cellSignalStrenght = percent;
                }
            }

            super.onSignalStrengthChanged(asu);
        }

        @Override
        public void onSignalStrengthsChanged (SignalStrength signalStrength) {
            Log.d(TAG, "networkChange onSignalStrengthsChanged "+signalStrength.toString());
            getSignalLevel("networkChange onSignalStrengthsChanged");

            super.onSignalStrengthsChanged(signalStrength);
        }

    };

    /**
     * Registered for data connection state in onStartCommand. It differs from phoneStateListener
     * in growing the state arrays instead of catching an index error.
     */
    private PhoneStateListener dataStateListener = new PhoneStateListener() {
        @Override
        public void onDataConnectionStateChanged (int state, int networkType) {
            // Example: type 30 with 25-entry arrays replaces both with 31-entry arrays and copies
            // the first 25 values over.
            if(lastStates.length <= networkType) {
                int[] olsStates = lastStates;
                int[] olsNetworkStates = networkStates;
                lastStates = new int[networkType + 1];
                networkStates = new int[networkType + 1];
                for (int i = 0; i < olsStates.length; i ++){
                    lastStates[i] = olsStates[i];
                    networkStates[i] = olsNetworkStates[i];
                }
            }
            Log.d(TAG, "networkChange dataStateListener onDataConnectionStateChanged networkType: "+networkType+", last connection state: "+lastStates[networkType]+", new state: "+state);
            networkStates[networkType] = state;
            lastStates[networkType] = networkStates[networkType];
            // Type 0 returns before myLastConnectionState is updated, and it also skips the signal
            // level refresh at the end.
            if (myLastConnectionState != state) {
                if (networkType == 0) {
                    return;
                }
                myLastConnectionState = state;

                if (pttClient != null && pttClient.isConnected()) {
                    try {
                        scheduleConnectionCheck();

                    } catch (Exception e){
                        Log.e(TAG, "Failed to check connection");
                    }
                }
            }

            getSignalLevel("networkChange on DataConnectionStateChanged");
        }
    };

    /**
     * Receives fixes from the providers requested in registerLocationUpdates and keeps the best
     * recent one in cachedPosition. It only caches; the builder runnable turns the cache into
     * updates.
     */
    private LocationListener locationListener = new LocationListener() {
        @SuppressWarnings("deprecation")
        public void onStatusChanged(String provider, int status, Bundle extras) {
            provider.equals(LocationManager.GPS_PROVIDER);
        }

        // Enabling or disabling a provider can change the desired method, so registration is
        // redone only when the method would differ from the one registered.
        public void onProviderEnabled(String provider) {
            if (registeredLocationMethod != getDesiredLocationMethod()){
                registerLocationUpdates();
            }
        }

        public void onProviderDisabled(String provider) {
            if (registeredLocationMethod != getDesiredLocationMethod()){
                registerLocationUpdates();
            }
        }

        public void onLocationChanged(Location location) {
            int wantedLocationMethod = getDesiredLocationMethod();
            // A fix can also reveal a changed method, for example GPS switched off since
            // registration.
            if (wantedLocationMethod != registeredLocationMethod){
                registerLocationUpdates();
            }

            // Method 0 means positioning is off, and the fix is dropped.
            if (wantedLocationMethod < 1){
                return;
            }

            boolean isGpsEnabled = false;
            try{
                isGpsEnabled =locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
            catch(IllegalArgumentException exception){
                //do nothing, isGpsEnabled is initialized as false
            }

            // 1: GPS, 3: network
            int method = location.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER) && isGpsEnabled ? 1 : 3;

            // A fix replaces the cache when none exists, when it is more than 10 minutes newer, or
            // when its method is at least as good; with accuracy known, a worse accuracy needs a
            // strictly better method. Example: cached GPS at 10 m and a new network fix at 5 m
            // gives 3 <= 1, false, so the GPS fix stays. A GPS fix at 20 m against cached GPS at
            // 10 m gives 1 < 1, false.
            synchronized (cachedUpdates) {
                boolean buildNew = false;
                if (cachedPosition == null){
                    buildNew = true;
                }
                else{
                    if (location.getTime() - cachedPosition.getTimestamp() > 10 * 60 * 1000L){
                        buildNew = true;
                    }
                    else{
                        // a lower method value is the better one
                        if (location.hasAccuracy()) {
                            if ( location.getAccuracy() <= cachedPosition.getAccuracy() ) {
                                buildNew = method <= cachedPosition.getMethod();
                            } else {
                                buildNew = method < cachedPosition.getMethod();
                            }
                        }
                        else{
                            buildNew = method <= cachedPosition.getMethod();
                        }
                    }
                }
                // Keeping the cached fix ends here; the listener never queues an update itself.
                if (!buildNew) return;

                // Both branches build the descriptor the same way: accuracy is rounded and marks
                // flag 1, and the fix time becomes the timestamp the next fix is compared with.
                if (method == 3){
                    if (lastObservedObjects == null){
                        // object based position
                        method = 6;
                    }
                    cachedPosition = new PositionDescriptor(method, location.getLongitude(), location.getLatitude());
                    if (location.hasAccuracy()) {
                        cachedPosition.setAccuracy(Math.round(location.getAccuracy()));
                        cachedPosition.setFlag(1);
                    }
                    cachedPosition.setTimestamp(location.getTime());
                }
                else{
                    cachedPosition = new PositionDescriptor(method, location.getLongitude(), location.getLatitude());
                    if (location.hasAccuracy()) {
                        cachedPosition.setAccuracy(Math.round(location.getAccuracy()));
                        cachedPosition.setFlag(1);
                    }
                    cachedPosition.setTimestamp(location.getTime());
                }
            }
        }
    };

    /**
     * Applies changes to the "elvirix" shared preferences at once. Each handler re-reads the value
     * through the client rather than from the SharedPreferences argument, and one key can match
     * several handlers.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener(){
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A location method change re-runs registration, which compares the newly desired
            // method with the one registered.
            if (key.equalsIgnoreCase("user.lbs.method")){
                Log.d(TAG, "onSharedPreferenceChanged equals " + key);
                registerLocationUpdates();
            }
            if (key.equalsIgnoreCase("ptt.sound.buffer")){
                // A missing buffer property falls back to 200.
                pttClient.setAudioBuffer(getClient().getIntProperty("ptt.sound.buffer", 200));
            }
            if (key.equalsIgnoreCase("ptt.bluetooth.use.headset")){
                audioManager.setHeadsetUsage();
            }
            if (key.equalsIgnoreCase("ptt.sound.btmic")){
                audioManager.setHeadsetUsage();
            }
            if (key.equalsIgnoreCase("ptt.bluetooth.option1") || key.equalsIgnoreCase("ptt.bluetooth.option2") || key.equalsIgnoreCase("ptt.bluetooth.option3")){
                audioManager.setBluetoothOptions();
            }
            if (key.equalsIgnoreCase("ptt.sound.outgoingcall.start") || key.equalsIgnoreCase("ptt.sound.outgoingcall.stop")) {
                // reload the outgoing call recordings
                audioManager.setBluetoothOptions();
            }
            // apply the audio stream change immediately
            if (key.equalsIgnoreCase("ptt.sound.stream_fix")){
                audioManager.setAudioStream(-3);
            }
            if (key.equalsIgnoreCase("ptt.sound.internalspeaker")){
                audioManager.setInternalSpeaker(-1);
            }
            // The keyguard lock is created once and reused, with mL marking that. nKstatus keeps
            // the last applied value, so repeated events with the same value do nothing.
            if (key.equalsIgnoreCase("ptt.app.to.noKeyGuard")){
                if (getClient().getBoolProperty("ptt.app.to.noKeyGuard", false)) {
                    if (nKstatus != getClient().getBoolProperty("ptt.app.to.noKeyGuard")) {
                        if (!mL) {
                            mKeyGuardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                            mLock = mKeyGuardManager.newKeyguardLock("ElvirixTabActivity");
                            mL = true;
                        }
                        // Clearing flagsset makes the next screen-off add the dismiss-keyguard
                        // window flag to the tab activity again.
                        mLock.disableKeyguard();
                        flagsset = false;
                        nKstatus = getClient().getBoolProperty("ptt.app.to.noKeyGuard");
                    }
                } else if(!getClient().getBoolProperty("ptt.app.to.noKeyGuard", false)) {
                    if (nKstatus != getClient().getBoolProperty("ptt.app.to.noKeyGuard")) {
                        if (!mL) {
                            mKeyGuardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                            mLock = mKeyGuardManager.newKeyguardLock("ElvirixTabActivity");
                            mL = true;
                        }
                        mLock.reenableKeyguard();
                        nKstatus = getClient().getBoolProperty("ptt.app.to.noKeyGuard");
                    }
                }
            }
            // For the two model strings checked, the button property toggles teloPTT instead of
            // choosing the PTT key code.
            if (key.equalsIgnoreCase("button")) {
                if (Build.MODEL.equals("TELO_TE590") || Build.MODEL.equals("TELO_TE580")) {
                    if(getClient().getIntProperty("button", 0) == 0) {
                        teloPTT = false;
                    } else if(getClient().getIntProperty("button", 0) == 266) {
                        teloPTT = true;
                    }
                } else {
                    pttButton = getClient().getIntProperty("button", -2);
                }
            }
            if (key.equalsIgnoreCase("ptt.group.creation")){
                allowGroupCreation = getClient().getBoolProperty("ptt.group.creation", false);
            }
            // Either audio mode preference switches mode management on before setUseAudioMode is
            // called.
            if (key.equalsIgnoreCase("ptt.sound.modecom") || key.equalsIgnoreCase("ptt.sound.modecall")){
                getClient().setBoolProperty("ptt.sound.modemanagement", true);
                audioManager.setUseAudioMode();
            }
            if (key.equalsIgnoreCase("ptt.sound.extendrec")){
                extendRecordingTime = getClient().getBoolProperty("ptt.sound.extendrec", false);
            }
            if (key.equalsIgnoreCase("ptt.keepalive")){
                keepAlive = getClient().getBoolProperty("ptt.keepalive", false);
            }
            if (key.equalsIgnoreCase("ptt.bluetooth.usesilence")){
                useSilence = getClient().getBoolProperty("ptt.bluetooth.usesilence", false);
            }
            if (key.equalsIgnoreCase("user.ptt.gui.geoMapPanel.center")){
                centerPosition = getClient().getBoolProperty("user.ptt.gui.geoMapPanel.center");
            }
            if (key.equalsIgnoreCase("user.ptt.gui.geoMapPanel.followSpeaker")){
                followCurrentSpeaker = getClient().getBoolProperty("user.ptt.gui.geoMapPanel.followSpeaker", false);
                // Turning follow-speaker off also clears the followed user by setting it to 0.
                if (!followCurrentSpeaker){
                    //deselect currently selected user
                    setUserIdToFollow(0);
                }
            }
            if(key.equalsIgnoreCase("pref_duplex_toggle")) {
                // Toggle mode applies only while the current group is an awesome group (isAwesome
                // == 1). onActiveGroupSwitched recomputes it on every group switch.
                togglePTTButton = getCurrentGroup() != null && getCurrentGroup().isAwesome == 1 && getClient().getBoolProperty("pref_duplex_toggle", false);
            }

            if(key.equalsIgnoreCase("pref_show_offline_user")) {
                if(getCurrentGroup() != null) {
                    getClient().showOfflineUsersForGroup(getClient().getBoolProperty("pref_show_offline_user", false), getCurrentGroup().getGroupId() );
                }
            }

        }
    };
    private GroupListListener groupListListener;

    private CallControllerListener callControllerListener;
    SensorEventListener sensorEventListener;
    SensorManager sensorManager;
    private PTTPacketHandler mPTTPacketHandler;
    private PTTConnectorListener mPTTConnectorListener;
    private PowerManager.WakeLock partialWakeLock;
    private PowerManager.WakeLock screenOnWakeLock;
    private TimerTask timerTaskRecorderInGeneration;

    private Timer timerRecorderInGeneration = null;

    public static TextToSpeech textToSpeech;
    public static final String VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";
    public static PTTClientType currentBranding = null;
    public static boolean currentBrandingGoogle = false;
    public static boolean currentBrandingDefault;
    public static boolean currentBrandingEasytalk= false;
    public static boolean currentBrandingOverview= false;
    public static boolean currentBrandingTrim= false;
    public static boolean currentBrandingJordan = false;
    public static boolean suspendConnectCycle = false;

    public static int savedPreferedVolume = -1;
    public static int savedTab = -1;
    public static boolean savedVoiceBoost = false;
    public static boolean nKstatus = false;
    public static boolean advancedView;
    public static int activePlaybackId;
    public static Uri imageUri;
    public static volatile boolean callStarted = false;
    public static volatile boolean callScheduled = false;
    public static volatile boolean recorderInGeneration = false;
    public static volatile boolean lockOrientation = false;
    public static boolean hideLoginData = false;
    private long currentScreenOff;
    /**
     * Compared by stopCall: a group-call stop goes ahead only when this equals 1.
     */
    public static int lastStartCallFlag = 0;
    public static volatile AudioRecord recorder = null;
    public static boolean xCover2 = false;

    /**
     * Value of the preference ptt.bluetooth.usesilence
     */
    public static boolean useSilence = false;
    public static boolean titan600 = false;
    public static boolean rg730 = false;

    /**
     * Whether to show Group creation Button
     */
    public static boolean allowGroupCreation = false;

    /**
     * Whether mode management extends the recording time (ptt.sound.extendrec)
     */
    public static boolean extendRecordingTime = false;
    public static boolean extendRecTimerStarted = false;

    /**
     * Whether a keep-alive signal is started when the screen turns off (ptt.keepalive)
     */
    public static boolean keepAlive = false;
    public static boolean keepAliveScheduled = false;
    /**
     * Milliseconds between the previous check's scheduled run and the next request. It is reset to
     * MAX_VOICE_DELAY + 500 when no check task exists.
     */
    public static long lastConnectionCheckTime = PTTProtocol.MAX_VOICE_DELAY + 500;

    /**
     * Key codes read from the sosbutton, button and dbutton properties; -2 means unset.
     */
    public static volatile int sosButton = -2;
    public static volatile boolean sosScheduled = false;
    public static volatile int pttButton = -2;
    public static boolean disKey;
    public static volatile boolean disScheduled = false;
    /**
     * Press time of the PTT key in toggleCall. 0 means released, so a second start while the key
     * is held is ignored.
     */
    public static long BUTTON_DOWN = 0;
    public static long BUTTON_CLAMSHELL = 0;
    public static long BUTTON_MUTE = 0;
    public static volatile boolean BUTTON_DOWN_EVENT = false;
    public static String channelUpIntent = null;
    public static String channelDownIntent = null;
    /**
     * Same id as PTT_SERVICE_PRIMARY_ID and the -4711 literal used by updateStatusNotification, so
     * status updates replace the foreground notification.
     */
    public static final int statusNotificationId = -4711;
    /**
     * Builder of the last chat notification; updateMessageNotification rebuilds it for every
     * message.
     */
    NotificationCompat.Builder notificationBuilder;
    private boolean blinking;
    /**
     * Seconds of warning left before SOS. showInactivityWarning counts it down once per timer
     * tick.
     */
    private int inactivityNotificationTimeLeft;
    private CountDownTimer loneWorkerCountdownTimer;
    public static int countGroupRotations = 0;
    /**
     * Dialog ids queued while the tab activity is not in front. The list is static and outlives
     * the service, which is why onDestroy and the inactivity code remove stale entries by hand.
     */
    public static List<Integer> messagesToShow = new LinkedList<>();
    /**
     * Speaker preference saved just before an awesome group forces the internal speaker. It stays
     * -2 until the first group switch; onDestroy writes it back, and -2 writes false.
     */
    public static int internalSpeakerState = -2;
    /**
     * Utterance id for each spoken inactivity warning, increased after every speak call.
     */
    private int speechRequestNo = 0;
    // Runtime Permissions Handling
    /**
     * permission handling
     */
    public static boolean permissionsGranted = false;
    /**
     * Checked by toggleCall before recording: RECORD_AUDIO listed here blocks the call and asks
     * for the permission.
     */
    public static List<String> missingPermissions = new ArrayList<>();

    /**
     * Whether silence is produced when the screen turns off
     */
    public static boolean advancedDeviceWakeUp = false;
    public static boolean display = true;
    /**
     * Up to three last-used group ids, refreshed on each playback start.
     */
    public static int lastCallGroups[];
    /**
     * Result of initializeInactivityTimer. startCall, completed SOS sessions and detected motion
     * restart the timer only while it is true.
     */
    private boolean inactivityTimerActive = false;
    /**
     * One-shot flag consumed by the next onActiveGroupSwitched, which then speaks or beeps the new
     * group.
     */
    public static boolean announceGroupChange;
    /**
     * 2 in lone-worker mode, otherwise the ptt.inactivity.mode property. Mode 1 also restarts the
     * timer whenever a message is sent.
     */
    private int inactivityMode = -1;
    private int inactivityNotificationTimeSeconds = -1;
    private int inactivityNotificationRepetitionTimeSeconds = -1;
    private int inactivitySOSTimeSeconds = -1;
    private boolean gpsEnabled = false;
    public static boolean flagsset;
    public static boolean updatemessage;

    private boolean positioningActiveForStatus = false;
    /**
     * True from the first warning tick until the timer is rebuilt or SOS is scheduled; later ticks
     * count down instead of warning again.
     */
    public static boolean activeInactivityWarning = false;

    /**
     * Whether an SOS session is started once the client is connected
     */
    public static boolean startInactivitySOS = false;
    public static boolean centerPosition = true;
    public static boolean initialPosition = true;

    public static boolean colorButton = false;

    /**
     * Whether the PTT button toggles.
     * Set when pref_duplex_toggle is true and the active group is awesome
     */
    public static boolean togglePTTButton = false;
    private boolean followCurrentSpeaker = false;
    /**
     * Time of the last warning sound, used to space the repetitions.
     */
    private long timeNotificationSound = 0;
    private Timer warningTimer = null;

    /**
     * Created with the looper of the thread that constructs the service. Listener callbacks post
     * UI updates and toasts through it.
     */
    private Handler serviceHandler = new Handler();

    private final GenericMessageListener mGenericMessageListener;

    /**
     * Flag to indicate the battery level at last check
     */
    public static int batteryLevel = 100;

    /**
     * Flag to indicate the cellular signal level at last check
     */
    public static int signalLevel = -1;
    public static int volumeLevel = -1;
    private boolean show2FactorTan = false;
    /**
     * Reset to -1 when the SMS receiver is unregistered.
     */
    public static int currentTAN = -1;

    static int DEFAULT_THREAD_POOL_SIZE;
    /**
     * Shared scheduled pool, created by getExecutorService in onCreate and shut down at the end of
     * onDestroy. Tasks queued before the shutdown still run.
     */
    public ScheduledExecutorService executorService;
    /**
     * Set by the text-to-speech init callback; spoken warnings are skipped until it is true.
     */
    private boolean successfullyInitialized = false;
    public static boolean loneWorkerActive = false;
    public static boolean activeLoneWorkerCountdown;
    private MyGroup talkingGroup = null;
    /**
     * Seconds left on the lone-worker countdown, updated on each tick.
     */
    private long remainingTimeUntilSOS;
    /**
     * State of the movement filter in the accelerometer listener: the magnitudes of the last two
     * samples and the filtered change.
     */
    private double mAccelLast = 0.0;
    private double mAccelCurrent = 0.0;
    private double mAccel = 0.0;
    private Intent loneWorkerIntent = null;

    /**
     * While false, every position build re-tests whether the GPS reminder must be shown.
     */
    private boolean gpsReminderAlreadyShown = false;
    private Timer InactivityTimer;
    private TimerTask InactivityReminderTask;

    private float[] accelValues;
    /**
     * Time of the last health report. getSignalLevel sends at most one per 60 s, and battery
     * broadcasts also reset it.
     */
    private long lastHealthUpdate = 0;
    public int tm7level = 1;

    /**
     * Receives every action on keyEventFilter. It is registered as exported in onCreate and
     * unregistered in onDestroy.
     */
    BroadcastReceiver pttServiceReceiver = new IntentReceiver();
    BroadcastReceiver smsReceiver;
    IntentFilter keyEventFilter;
    private IntentFilter smsFilter;
    public final BroadcastReceiver screenStateReceiver;
    public final BroadcastReceiver phoneStateReceiver;
    Sensor linearAccSensor;
    private NotificationChannel mSessionChannel = null;
    private NotificationChannel mChatChannel = null;

    /**
     * Status channel id. onCreate replaces it and name with values from the app name, but only
     * after the first status notification has been built, so that notification uses these initial
     * values.
     */
    String ChannelID = "TalkIP_channel_01";
    private String ChatChannelID;
    CharSequence name = "TalkIP";
    String desc = "Notification Channel of PTT Service";
    /**
     * Importance passed to every notification channel created here; 2 is
     * NotificationManager.IMPORTANCE_LOW.
     */
    int imp = 2;
    /**
     * sessionIds counts repeated missed sessions per negated caller id, starting at 0. chatIds is
     * only removed from, in cancelChatNotification.
     */
    Hashtable<Integer, Integer> chatIds = new Hashtable<Integer, Integer>();
    Hashtable<Integer, Integer> sessionIds = new Hashtable<Integer, Integer>();
    /** log tag of this class */
    private final String TAG = getClass().getSimpleName();

	private static final int PTT_SERVICE_PRIMARY_ID = -4711;

    /**
     * Builds every listener and receiver object that onCreate later hands to the client and the
     * system. INSTANCE is published as the last step.
     */
    public PTTService() {
        // Reacts to sessions and incoming playback from the call controller. onCreate adds it and
        // onDestroy removes it.
        callControllerListener = new CallControllerListener() {
            @Override
            public void onSessionAccepted(SessionController session) {
                Log.d(TAG, "onSessionAccepted "+session);
                activeSessionType = session.getType();
                // Devices flagged TE300, TE300K or T780 get the ongoing notification -4712 while a
                // session runs; onSessionCompleted cancels it.
                if (deviceTE300 || deviceTE300K || deviceT780) {
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "Dispatcher")
                            .setContentText(getResources().getText(R.string.dispatcher_session))
                            .setContentTitle(getResources().getText(R.string.dispatcher_session))
                            .setAutoCancel(false)
                            .setOngoing(true)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.menu_dispatcher))
                            .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE).setSmallIcon(R.drawable.icon_statusbar);
                    mBuilder.setLights(0xFF00FF00, 500, 0);
                    notifyUser(mNotificationManager, -4712, mBuilder.build());
                }
            }

            @Override
            public void onPlaybackStarted(final IncomingCallData call) {
                Log.i(TAG, "brand is onPlaybackStarted "+endTimeOfLastCall);
                // Keeps the later of the stored end time and now, so the value only moves forward.
                endTimeOfLastCall = endTimeOfLastCall < System.currentTimeMillis() ? System.currentTimeMillis() : endTimeOfLastCall;

                // Only live playback raises the app and, when following speakers, switches the map
                // to the originator.
                if (call.isLive()){
                    bringToForeground();
                    if (followCurrentSpeaker && call.getOriginator() != null){
                        setUserIdToFollow(call.getOriginator().userId);
                    }
                }
                // The UI updates run on serviceHandler. Any exception in them is swallowed, so a
                // missing controller or view only skips the rest of the updates.
                serviceHandler.post(new Runnable() {

                    public void run() {
                        try{
                            vibrate(0);
                            ClientDescriptor originator = call.getOriginator();
                            UserlistActivity userlistActivity = UserlistActivity.getInstance();
                            ContactListActivity contactListActivity = ContactListActivity.getInstance();
                            PTTService.this.setLastCall(call);
                            int groupId = call.getGroupId();
                            // The playing group becomes the most recently used one before the last
                            // three are read back for the overview.
                            getGroupListController().setLastUsageGroup(groupId);
                            lastCallGroups = getGroupListController().getLastUsageGroups(3);
                            String groupName = null;
                            if (groupId > -1){
                                talkingGroup = getGroupListController().getMyGroup(groupId);
                            }
                            else{
                                talkingGroup = null;
                            }
                            // shows the talking group in the overview
                            if(ElvirixTabActivity.getInstance()!= null) {
                                ElvirixTabActivity.getInstance().updateGroupsInOverview(talkingGroup);
                            }
                            // In hidden-interface or easytalk mode the speaker is also announced
                            // to other apps through the current-speaker broadcast.
                            if (pttClient.getBoolProperty("hidden_interface", false) || currentBrandingEasytalk) {
                                Intent intent = new Intent("com.ptt.current.speaker");
                                intent.putExtra("Alias", originator.alias);
                                if (call.getGroupId() > -1){
                                    MyGroup myGroup = getGroupListController().getMyGroup(call.getGroupId());
                                    if (myGroup != null && myGroup.group != null ) {
                                        groupName = myGroup.group.getGroupName();
                                        intent.putExtra("Group", groupName);
                                    }
                                }
                                Log.d(TAG, "current group of speaker "+originator.alias+" is "+ groupName);
                                sendIntent(intent, false);
                            }
                            // A known originator becomes current and last speaker and is shown in
                            // every open view. An unknown originator with an alias only gets a
                            // toast.
                            if (getClientListController().getClient(originator.userId) != null) {
                                PTTService.this.currentSpeaker = originator;
                                PTTService.this.lastSpeaker = originator;
                                if (ElvirixTabActivity.getInstance() != null){
                                    ElvirixTabActivity.getInstance().setLastSpeaker(lastSpeaker.alias, Color.YELLOW);
                                }
                                if (userlistActivity != null){
                                    userlistActivity.setLastSpeaker(originator);
                                    userlistActivity.rebuildUserList();
                                }
                                if (contactListActivity != null ) {
                                    contactListActivity.setLastSpeaker(originator);
                                    contactListActivity.rebuildUserList();
                                }
                                if ((deviceT620 || Build.MODEL.equalsIgnoreCase("HF") || deviceTE300K) && T620Activity.getInstance() != null) {
                                    if (deviceTE300K)
                                        T620Activity.getInstance().setGroupTitle(lastSpeaker.alias, true);
                                    else
                                        T620Activity.getInstance().setLastSpeaker(lastSpeaker.alias);
                                } else {
                                    if (OverviewActivity.getInstance() != null) {
                                        OverviewActivity.getInstance().setLastSpeaker();
                                    }
                                }
                            } else if (currentSession == null || getClientListController().getClient(call.getOriginator().userId) == null){
                                if (originator.alias != null){
                                    Context c = PTTService.getInstance();
                                    Toast.makeText(c, c.getResources().getText(R.string.incoming_call_message) + originator.alias, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (Exception e){}
                    }
                });

                // With screen.active or the TM7 model strings, every registered client is told to
                // keep the screen on. The 30 s screen timer is stopped until onPlaybackCompleted
                // restarts it.
                if (getClient().getBoolProperty("screen.active", false) || Build.MODEL.equals("LORDATIA-TM7") || Build.MODEL.equals("TM7") || Build.MODEL.equals("TM-7PLUS")) {
                    cancelScreenOnTimer();
                    try {
                        // Send message to keep the screen on while Incoming Call is received
                        for (int i = mClients.size() - 1; i >= 0; i--) {
                            try {
                                Log.e(TAG, "Send message keep screen on to Client " + mClients.get(i));
                                mClients.get(i).send(Message.obtain(null, MSG_SCREEN_ON, 0));
                            } catch (Exception e) {
                                // Client is dead, remove from our client list
                                Log.e(TAG, "Client " + mClients.get(i) + " is dead");
                                mClients.remove(i);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "could not add flag KeepScreenOn " + e);
                    }
                }
            }

            @Override
            public void onPlaybackCompleted(IncomingCallData call) {
                // Clears the current speaker but keeps lastSpeaker, which the tab shows in grey.
                endTimeOfLastCall = endTimeOfLastCall < System.currentTimeMillis() ? System.currentTimeMillis() : endTimeOfLastCall;
                Log.d(TAG, "brand is onPlaybackCompleted "+endTimeOfLastCall);
                if (pttClient.getBoolProperty("hidden_interface", false) || currentBrandingEasytalk) {
                    Intent intent = new Intent("com.ptt.current.speaker");
                    intent.putExtra("Alias", "");
                    intent.putExtra("Group", "");
                    sendIntent(intent, false);
                }
                currentSpeaker = null;

                if (deviceTE300K) {
                    if (T620Activity.getInstance() != null ) {
                        T620Activity.getInstance().setGroupTitle("", true);
                    }
                }
                if (ElvirixTabActivity.getInstance()!= null) {
                    ElvirixTabActivity.getInstance().setPlaybackIcon(R.drawable.playback_unselected);
                    if(lastSpeaker != null) {
                        ElvirixTabActivity.getInstance().setLastSpeaker(lastSpeaker.alias, Color.LTGRAY);
                    }
                    ElvirixTabActivity.getInstance().updateGroupsInOverview(null);
                }

                // Restarts the 30 s timer that later sends message 4 to the clients.
                if (getClient().getBoolProperty("screen.active", false)) {
                    scheduleScreenOnTimer();
                }
            }

            @Override
            public void onSessionRequest(SessionController session) {
                // An empty non-SOS session request is left at once and answered with an error
                // tone.
                if (session.isEmptySession() && !session.isSosSession()) {
                    session.leaveSession();
                    getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), false);
                    return;
                }

                // When another session is already current, normal requests are rejected. An SOS
                // request replaces a non-SOS session outright, and replaces an SOS session only
                // when this device originated the new one.
                if (getCurrentSession() != null && session != getCurrentSession()) {
                    if (!session.isSosSession()) {
                        try {
                            // 11: busy
                            session.rejectSession(11);
                        } catch (IllegalStateException e) {
                            Log.e(TAG, "IllegalStateException while trying to reject session "+e);
                        }
                    } else { //closing dispatcher session if sos session arrives
                        if (getCurrentSession().isSosSession()) {
                            Log.w("SessionRequest", "New SOS session request arrived during active SOS session");
                            // be sure its me doing SOS, no need to handle SOS from others
                            ClientDescriptor myClient = getClient().getClientDescriptor();
                            ClientDescriptor newOriginator = session.getOriginator().getDescriptor();
                            if (newOriginator.userId == myClient.userId) {
                                getCurrentSession().leaveSession();
                                setCurrentSession(session);
                                registerSessionListener(session);
                            }
                        } else { //closing previous SessionController
                            getCurrentSession().leaveSession();
                            setCurrentSession(session);
                            registerSessionListener(session);
                        }

                    }
                } else {//if there is no currentSession
                    // Reached with no current session or with the same session again; only the
                    // first case adopts it and adds the completion listener.
                    if (getCurrentSession() == null) {//catch wrong login state
                        setCurrentSession(session);
                        registerSessionListener(session);
                    }
                    ClientDescriptor client = getClient().getClientDescriptor();
                    ClientDescriptor originator = session.getOriginator().getDescriptor();
                    // An SOS started by this device sets sosSessionActive and, on two model
                    // strings, the red LED. Any other request raises the app and vibrates with
                    // pattern 2.
                    if (session.isSosSession() && originator.userId == client.userId) {
                        sosSessionActive = true;
                        if (Build.MODEL.equals("SOTEN_XL01A") || Build.MODEL.equals("TELO_TE385")) {
                            activateLEDonT199(true, false); //turns the LED on
                        }
                    } else {
                        bringToForeground();
                        vibrate(2);
                    }
                }
            }
        };

        // Attached to the direct and group chat handlers by a pool task in onCreate and detached
        // in onDestroy. It keeps openChats and the chat notifications in step with message
        // changes.
        mGenericMessageListener = new GenericMessageListener() {

            // Debounce timer for refreshing the chat tab; each new change cancels the pending
            // refresh.
            private Timer msgTimer = null;

            @Override
            public void onMessageDeleted(GenericMessage message, boolean sent) {
                updateRelatedChat(message, true);
            }

            @Override
            public void onMessageArrived(GenericMessage message) {
                Log.d(TAG, "chat message arrived");
                if (message == null) return; // just to be on the safe side.
                try{
                    // A text containing "nav: " opens a navigation intent in the maps app for the
                    // part after the first marker, with whitespace removed: "go nav: 52.1, 4.3"
                    // queries "52.1,4.3". That message then skips lastMessage, foregrounding and
                    // vibration.
                    String[] parts = message.getTextBody().getText().split("nav: ");
                    if(parts.length > 1) {
                        Uri gmsIntentUri = Uri.parse("google.navigation:q=" + parts[1].replaceAll("\\s","")); // exclude whitespaces from the link
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmsIntentUri);
                        mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        startActivity(mapIntent);
                        return;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Google navigation failed "+e);
                }
                lastMessage = message;
                bringToForeground();
                vibrate(1);
            }

            @Override
            public void onControllerLoadOrReset() {
            }

            @Override
            public void onMessageCreatedOrChanged(GenericMessage message, boolean sent) {
                Log.d(TAG, "chat message created or changed");
                // In inactivity mode 1, sending a message counts as activity and restarts the
                // timer.
                if (sent && inactivityMode == 1){
                    scheduleInactivityTimer(true, loneWorkerActive);
                }
                if (message != null) {
                    updateRelatedChat(message, false);
                    if (msgTimer != null) {
                        msgTimer.cancel(); // dismiss the old one
                        msgTimer.purge();
                    }
                    lastMessage = message;
                    msgTimer = new Timer("MsgTimer");
                    // The tab refresh runs 500 ms later on the timer thread, so a burst of changes
                    // produces a single refresh.
                    msgTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (ElvirixTabActivity.getInstance()!= null) {
                                ElvirixTabActivity.getInstance().updateChatTab();
                            }
                        }
                    }, 500);
                }
            }

            // Maps a message to its chat id: the group id for a group chat, the negated partner id
            // for a direct chat, 0 when neither applies. It refreshes the message's notification
            // and forwards the message to the chat. fromCacheOnly stops a deleted message from
            // creating a new chat.
            private Chat updateRelatedChat(GenericMessage message, boolean fromCacheOnly) {

                long chatId = 0;


                if (message.getType().equals(PTTMessageConstants.GROUP_CHAT_TYPE)){
                    // this is a group message
                    try{
                        // A group message's recipients string starts with one marker character
                        // before the group name. An unknown group leaves chatId at 0.
                        String groupName = message.getAttributes().getRecipients().substring(1); // skip the leading character
                        MyGroup richGroup = PTTService.this.getClient().getGroupListController().getMyGroup(groupName);
                        GroupDescriptor group = richGroup.group;
                        chatId = group.getGroupId();
                    }
                    catch (NullPointerException e){
                        Log.e(TAG, "could not initialize chat "+e);
                    }
                }
                else {
                    // this is a direct message
                    if (message.getSenderId() != PTTService.this.getClient().getUserId()){
                        // An incoming direct message keys the chat by the negated sender id; own
                        // messages below use the negated recipient id.
                        if (message.getType().equals(PTTMessageConstants.DIRECT_CHAT_TYPE)){
                            chatId = - message.getSenderId();
                        }
                    }
                    else{
                        if (message.getType().equals(PTTMessageConstants.DIRECT_CHAT_TYPE)){
                            if (message.getRecipient() != null){
                                chatId = - message.getRecipient().getRecipientId();
                            }
                        }
                    }
                }
                // Every created, changed or deleted message refreshes its notification before the
                // chat lookup.
                updateMessageNotification(message);
                Chat chat = openChats.get(chatId);
                if (chat == null && !fromCacheOnly){
                    try {
                        // Chat creation can reject a message with IllegalArgumentException; such a
                        // message is only logged.
                        chat = new Chat(PTTService.this.getClient(), message);
                        openChats.put(chatId, chat);
                    } catch (IllegalArgumentException e) {
                        Log.w(TAG, "Cannot create a chat for this message: "
                                + message.toString() + "; Reason: " + e.getMessage());
                    }
                }
                if(chat != null) {
                    chat.onMessageCreatedOrChanged(message);
                }
                return chat;
            }
        };

        //listen for register, logout and reconnect
        mPTTConnectorListener = new PTTConnectorListener() {

            // Thread that shows the disconnected status after a delay. Interrupting it during its
            // sleep cancels the notice.
            private Thread disconnectTimer = null;

            // Returns true when a pending notice was cancelled; either way the field ends up null.
            private boolean disconnectTimerPurge() {
                if (disconnectTimer != null && disconnectTimer.isAlive()) {
                    disconnectTimer.interrupt();
                    disconnectTimer = null;
                    return true;
                } else {
                    disconnectTimer = null;
                    return false;
                }
            }

            // Starts a new delay thread only when none is running, so repeated disconnects do not
            // extend the wait.
            private void disconnectTimerActivate(final long timeout) {
                if (disconnectTimer == null || !disconnectTimer.isAlive()) {
                    disconnectTimer = new Thread() {
                        public void run() {
                            try {
                                Thread.sleep(timeout);
                                disconnectInformation();
                            } catch (InterruptedException e) {}
                        }
                    };
                    disconnectTimer.start();
                }
            }

            private void disconnectInformation() {
                updateStatusNotification(getResources().getText(R.string.statusbar_disconnected).toString(), 0);
            }

            // On connect: restarts inactivity supervision if configured, cancels a pending
            // disconnected notice and shows the status. It also forces a fresh position report,
            // stores the login state for the next start, and retries an SOS that failed while
            // offline.
            public void onPTTConnected(PTTClientSocket clientSocket, ClientDescriptor clientDescriptor) {
                if (initializeInactivityTimer(loneWorkerActive) && executorService != null) {
                    executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            scheduleInactivityTimer(false, loneWorkerActive);
                        }
                    });
                }
                disconnectTimerPurge();
                wasRecentlyConnected = true;

                if (clientDescriptor == null) {
                    Log.e(TAG, "clientDescriptor is null in onPTTConnected");
                    updateStatusNotification(StatusDescriptor.STATUS_UNKNOWN.name, -1);
                } else if (clientDescriptor.currentStatusId > 0) {
                    // An SOS status is shown as "OK" in the notification.
                    String currentStatus;
                    if (getClient().getStatusDescriptor().equals(StatusDescriptor.STATUS_SOS)) {
                        currentStatus = "OK";
                    }
                    else {
                        currentStatus = getClient().getStatusDescriptor().name;
                    }
                    updateStatusNotification(currentStatus, clientDescriptor.currentStatusId);
                }

                // Clearing lastPosition makes the next build report the position even if the
                // device has not moved.
                lastPosition = null;
                if(pttClient != null) {
                    pttClient.setBoolProperty("stored_login_state", true);
                }
                serviceHandler.post(new Runnable() {

                    public void run() {
                        registerLocationUpdates();
                    }
                });
                // Refreshes the knob channel one second after connecting, on the models
                // showRequest checks.
                showRequest(21, 1000);
                if(smsReceiver != null) {
                    unregisterSMSReceiver();
                }

                // startSosSession sets this when the server could not take an SOS, and the SOS is
                // retried once here.
                if (startInactivitySOS) {
                    startInactivitySOS = false;
                    startSosSession();
                }
            }

            // Sets the logout state from the reason, tells clients, arms the delayed disconnected
            // notice once per connection, and closes any open session locally.
            public void onPTTDisconnected(boolean wasConnected, final int reason, final String message, final int otherClientId) {
                Log.i(TAG, "PTTClientSocket DISCONNECTED: reason="+reason
                        +" details="+message+" was recently connected "+wasRecentlyConnected);

                long timeout;

                // Forced disconnects use a 100 ms notice delay and block reconnecting through
                // logoutFlag; any other reason waits DEFAULT_CONNECTION_LOST_DELAY seconds and
                // allows reconnects. LOGOUT falls through into KICKED after clearing the stored
                // login state, and ends inactivity supervision unless lone-worker mode is on.
                switch (reason) {
                    case PTTProtocol.PTT_DISCONNECT_REASON_LOGOUT: // logged out
                        if (!loneWorkerActive) {
                            cancelInactivityTimer();
                        }
                        if(pttClient != null){
                            pttClient.setBoolProperty("stored_login_state", false);
                        }
                    case PTTProtocol.PTT_DISCONNECT_REASON_KICKED:
                        timeout = 100;
                        clientstart = true;
                        logoutFlag = true;
                        break;
                    case PTTProtocol.PTT_DISCONNECT_REASON_CLIENT_TOO_OLD:
                        timeout = 100;
                        clientstart = true;
                        logoutFlag = true;
                        break;
                    case PTTProtocol.PTT_DISCONNECT_REASON_2FACTOR_REQUIRED:
                        timeout = 100;
                        clientstart = true;
                        logoutFlag = true;
                        break;
                    default:
                        timeout = PTTProtocol.DEFAULT_CONNECTION_LOST_DELAY * 1000;
                        logoutFlag = false;
                }
                // Every client is told about the disconnect, and dead ones are dropped.
                for (int i = mClients.size()-1; i >=0; i--) {
                    try {
                        mClients.get(i).send(Message.obtain(null, MSG_DISCONNECT, 0));
                    } catch (Exception e) {
                        // Client is dead, remove from our client list
                        Log.e(TAG, "Client " + mClients.get(i) + " is dead");
                        mClients.remove(i);
                    }
                }

                // Only the first disconnect after a connect arms the notice, so a run of failed
                // reconnects shows it once.
                if(wasRecentlyConnected){
                    disconnectTimerPurge();
                    disconnectTimerActivate(timeout);
                    wasRecentlyConnected = false;
                }

                // The open session is closed locally with notification code 14, which
                // onSessionCompleted shows as the offline response. The LEDs on two model strings
                // are switched off.
                if (getCurrentSession() != null) {
                    // 14: session deleted
                    PTTSessionNotification notification = new PTTSessionNotification(currentSession.getSessionId(), pttClient.getUserId(), 14);
                    currentSession.onSessionNotification(notification);
                    if (Build.MODEL.equals("SOTEN_XL01A") || Build.MODEL.equals("TELO_TE385")) { //turn the LEDs off
                        activateLEDonT199(false, false);
                        activateLEDonT199(false, true);
                    }
                }

            }

            public void onPTTStatusChanged(int newStatusId) {
                String statusText;
                // Status id 5 is shown as "OK". Registration runs again because whether
                // positioning is active depends on the status.
                if (newStatusId == 5) {
                    statusText = "OK";
                }
                else {
                    statusText = getClient().getStatusDescriptor(newStatusId).name;
                }
                updateStatusNotification(statusText, newStatusId);
                registerLocationUpdates();
            }

            // The notification is refreshed only for a positive status id.
            public void onPTTStatusListUpdate(StatusDescriptor[] statusList){
                int currentStatusId = pttClient.getStatusId();
                if (currentStatusId > 0) {
                    String currentStatus;
                    if (getClient().getStatusDescriptor().equals(StatusDescriptor.STATUS_SOS)) {
                        currentStatus = "OK";
                    }
                    else {
                        currentStatus = getClient().getStatusDescriptor().name;
                    }
                    updateStatusNotification(currentStatus, currentStatusId);
                    registerLocationUpdates();
                }
            }

            // Handled once per clientstart. With currentBrandingGoogle above API level 26, the
            // update is only stored and shown as a notification, and clientstart stays true.
            // Otherwise an ApkDownloadTask downloads the APK on the shared pool and clientstart is
            // cleared.
            public void onPTTClientOutOfDate(SoftwareUpdateDescriptor update) {
                Log.i(TAG, "Update: Client out of Date");
                if (clientstart) {
                    updatemessage = true;
                    // with Google branding the user is notified about the update
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O && currentBrandingGoogle) {
                        PTTService.this.downloadUrl = update.downloadUrl;
                        PTTService.this.downloadVersion = update.version;
                        triggerNotification(MSG_SHOW_UPDATE);
                        return;
                    } else {
                        if(update.downloadUrl == null)
                            Log.e(TAG, "There has been a problem reading the Softwareupdate downloadurl");
                        else {
                            new ApkDownloadTask(getApplicationContext(),
                                    packageName)
                                    .executeOnExecutor(getInstance().executorService, update.downloadUrl);
                        }
                    }
                    clientstart = false;
                }
            }
        };//end of connector listener


        // Registered for packet type 5 in onCreate. Configure codes 9 to 12 make
        // registerLocationUpdates re-read the location intervals.
        mPTTPacketHandler = new PTTPacketHandler() {

            public void processPacket(PTTPacket packet) throws IOException {
                if (packet instanceof PTTConfigureParameter) {
                    switch (((PTTConfigureParameter)packet).getConfigureCode()) {
                        // location broadcast intervals
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            registerLocationUpdates();
                            break;
                        default:
                            break;
                    }
                }
            }
        };//end of packet handler

        groupListListener = new GroupListListener() {

            @Override
            public void onGroupListUpdate(GroupDescriptor[] possibleGroups) {
            }

            @Override
            public void onMyGroupsChanged(Vector myGroups) {
            }

            @Override
            public void onGroupChanged(GroupDescriptor modifiedGroup) {
                Log.d(TAG, "group changed, group is awesome"+modifiedGroup.getGroupName());

            }

            // Tracks the active group, sets speaker and toggle mode for it, updates the group
            // title views, announces the change when flagged, and makes sure the group has a chat.
            @Override
            public void onActiveGroupSwitched(GroupDescriptor newActiveGroup) {
                Log.d(TAG, "group changed, active group switched "+newActiveGroup.getGroupName());
                currentGroup = newActiveGroup;
                // store state before awesome group is initialized
                internalSpeakerState = getClient().getBoolProperty("ptt.sound.internalspeaker", false) == true ? 1 : 0;
                // An awesome group forces the internal speaker and takes toggle mode from
                // pref_duplex_toggle. Other groups restore the saved speaker state and switch
                // toggling off.
                if(newActiveGroup.isAwesome == 1) {
                    audioManager.setInternalSpeaker(1);
                    togglePTTButton = getClient().getBoolProperty("pref_duplex_toggle", false);
                } else {
                    togglePTTButton = false;
                    audioManager.setInternalSpeaker(internalSpeakerState);
                }

                if ((deviceT620 || Build.MODEL.equalsIgnoreCase("HF") || deviceTE300K) && T620Activity.getInstance() != null) {
                    T620Activity.getInstance().setGroupTitle(currentGroup.getGroupName(),false);
                }
                if(OverviewActivity.getInstance() != null )
                    OverviewActivity.getInstance().setGroupTitle(currentGroup.getGroupName());
                if (ElvirixTabActivity.getInstance() != null )
                    ElvirixTabActivity.getInstance().setPTTButtonText(currentGroup.getGroupName());
                // Only a switch flagged by announceGroupChange is announced: by text-to-speech
                // when enabled and available, otherwise by a short tone. The hidden_interface
                // check here defaults to true.
                if (announceGroupChange) {
                    announceGroupChange = false;
                    if(getClient().getBoolProperty("ptt_sound_group_announcement", false) && textToSpeech != null) {
                        textToSpeech.speak(PTTService.getInstance().getGroupListController().getActiveMyGroup().group.getGroupName(),
                                TextToSpeech.QUEUE_FLUSH, null);
                    } else {
                        getClient().getAudioFactory().playTone(ToneGenerator.generateTone(new int[]{300, 880}), false);
                    }
                    if( PTTService.getInstance().getClient().getBoolProperty("hidden_interface", true) || currentBrandingEasytalk) {
                        Intent intent = new Intent("com.ptt.current.group");
                        intent.putExtra("GroupName", PTTService.getInstance().getGroupListController().getActiveMyGroup().group.getGroupName());
                        PTTService.getInstance().sendIntent(intent, false);

                    }
                }
                // Makes sure a chat exists for the new group.
                addChat(newActiveGroup.getGroupId(), true, null);
            }

            @Override
            public void onRequestNotification(MyRequest request, MyGroup group) {
                // Requests are stored once per id, and the dialog is triggered again for repeats
                // as well.
                if(!storedRequests.containsKey(request.getId())){
                    storedRequests.put(request.getId(), request);
                    triggerNotification(MSG_SHOW_GROUP_REQUEST);
                } else {
                    triggerNotification(MSG_SHOW_GROUP_REQUEST);
                }
            }
            @Override
            public void onRequestNotificationCancelled(MyRequest request, MyGroup group) {
            }
            @Override
            public void onGroupInvite(MyGroup group) {
                Log.d(TAG, "triggerNotification on group invite "+group.group.getGroupName());
                invitationGroupId = group.group.getGroupId();
                triggerNotification(MSG_SHOW_GROUP_INVITATION);
            }

            @Override
            public void onGroupOnlineUsersChanged(GroupDescriptor modifiedGroup) {
            }
        };//end of groupListener

        // Registered in onCreate for phone state and connectivity changes.
        phoneStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if(TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())){
                    if(telephonyManager == null){
                        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    }

                    // busy states: 0 not busy, 1 busy in a phone call, 3 busy in a phone call and shown offline
                    switch (telephonyManager.getCallState()) {
                        case TelephonyManager.CALL_STATE_IDLE:
                            if (pttClient != null){
                                // Leaving a phone call clears busy values 1 and 3 and re-checks
                                // the connection; notification sounds come back on either way.
                                if (pttClient.getBusy() == 1 || pttClient.getBusy() == 3) {
                                    pttClient.setBusy(0);
                                    try {
                                        scheduleConnectionCheck();
                                    } catch (Exception e){
                                        Log.e(TAG, "Failed to check connection, potentially missing file system access permission");
                                    }
                                }
                                pttClient.setNotificationSounds(true);
                            }

                            break;
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                        case TelephonyManager.CALL_STATE_RINGING:
                            if (pttClient != null){
                                // During a phone call the client goes busy, 3 when
                                // ptt.sound.session.in.call is set and 1 otherwise. It cancels the
                                // speaker release timer, mutes notification sounds, interrupts
                                // incoming PTT audio and ends any own transmission.
                                if (pttClient.getBoolProperty("ptt.sound.session.in.call", false)) {
                                    pttClient.setBusy(3);
                                } else {
                                    pttClient.setBusy(1);
                                }

                                audioManager.cancelReleaseSpeakerTimer(true);
                                pttClient.setNotificationSounds(false);
                            }
                            if (getCallController() != null){
                                getCallController().interruptIncomingCalls();
                            }
                            stopCall(false);

                            break;
                    }
                }
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    // Regained connectivity while connected triggers an immediate connection
                    // check.
                    if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                        if (pttClient != null) {
                            if (pttClient.isConnected()) {
                                try {
                                    scheduleConnectionCheck();
                                } catch (Exception e){
                                    Log.e(TAG, "Failed to check connection, potentially missing file system access permission");
                                }
                            }
                        }
                    }
                }
            }
        };

        // listens to screen on/off and battery changes
        screenStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Screen on stops keep-alive and silence. Screen off starts them when enabled and
                // syncs the tab window's dismiss-keyguard flag with the preference: it adds the
                // flag when the flag is not yet set and the preference is on, and clears it later
                // when the preference is off.
                if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    // On deviceTE590 both screen changes call changeSpeaker(false), so two changes
                    // within 3 s toggle the internal speaker.
                    if (deviceTE590) {
                        changeSpeaker(false);
                    }
                    screenOff = false;

                    cancelKeepAlive();
                    cancelSilenceProduction();
                } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    screenOff = true;

                    if (deviceTE590) { //Speaker Off on TE590
                        changeSpeaker(false);
                    }
                    if (keepAlive) {
                        startKeepAlive(screenOff);
                    }

                    if (advancedDeviceWakeUp) {
                        produceSilence(true, 2*60*1000);
                    }
                    ElvirixTabActivity instance = ElvirixTabActivity.getInstance();
                    if(instance != null) {
                        if(flagsset) {
                            if(!PTTService.this.getClient().getBoolProperty("ptt.app.to.noKeyGuard"))
                                instance.runOnUiThread(new Runnable() {
                                    public void run() {
                                        ElvirixTabActivity.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                                    }
                                });
                        } else if (!flagsset && PTTService.this.getClient().getBoolProperty("ptt.app.to.noKeyGuard")){
                            instance.runOnUiThread(new Runnable() {
                                public void run() {
                                    ElvirixTabActivity.getInstance().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                                }
                            });
                        }
                        flagsset = true;
                    }
                } else if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                    // Example: level 45 on scale 50 gives 90 percent.
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    batteryLevel = (int) ((float)(level * 100) / scale);
                    Log.d(TAG, "batteryLevel "+ batteryLevel);
                    if (deviceTE300K && T620Activity.getInstance() != null) {
                        T620Activity.getInstance().updateBatteryLevel();
                    }
                    // A battery broadcast counts as a health update and resets the 60 s window
                    // that getSignalLevel uses.
                    lastHealthUpdate = System.currentTimeMillis();
                    if( pttClient != null && pttClient.isConnected()) {
                        sendOperationalConditionsUpdate(batteryLevel, signalLevel, networkType);
                    }
                }
            }
        };
        INSTANCE = this;
    }

    /**
     * Falls back to the controller's last message until a message arrives or changes.
     */
    public GenericMessage getLastMessage() {
        if (lastMessage == null)
            lastMessage = getMessageController().getLastMessage();
        return lastMessage;
    }

    /**
     * Marks every message of the chat read and deletes it before dropping the chat. A message that
     * fails is logged and the rest continue.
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


    /**
     * Asks the client to list offline users of the current group. Returns false when there is no
     * client or no group.
     */
    public boolean reloadUserListIncludingOfflineUser() {
        if (getClient() != null && getCurrentGroup() != null) {
            getClient().showOfflineUsersForGroup(true, getCurrentGroup().getGroupId());
            return true;
        }
        return false;
    }

    /**
     * Creates the pool on first use with one thread per processor but at least 4, so 2 cores give
     * 4 threads and 8 cores give 8.
     */
    public ScheduledExecutorService getExecutorService() {
        if (this.executorService == null) {
            DEFAULT_THREAD_POOL_SIZE = Math.max(Runtime.getRuntime().availableProcessors(), 4);
            this.executorService = Executors.newScheduledThreadPool(DEFAULT_THREAD_POOL_SIZE);
        }
        return this.executorService;
    }

    /**
     * These getters return the values loaded by initializeInactivityTimer, -1 before the first
     * load, and the countdown seconds.
     */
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
        // Returns the LocalBinder; clients reach the Messenger through it.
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
        // Returning false means onRebind is not called when clients bind again.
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

    /**
     * Runs one connection check at once on a new timer thread; a client that is missing or
     * disconnected is only logged.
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
     * Cancels any pending check and starts a new one at once. lastConnectionCheckTime records how
     * long ago the previous task was scheduled to run.
     */
    public void scheduleConnectionCheck() {
        if (CheckTask != null) {
            lastConnectionCheckTime = System.currentTimeMillis() - CheckTask.scheduledExecutionTime();

            CheckTask.cancel();

        } else {
            lastConnectionCheckTime = PTTProtocol.MAX_VOICE_DELAY + 500;
        }
        if (CheckTimer != null) {
            CheckTimer.cancel();
            CheckTimer.purge();
        }
        CheckTimer = null;
        CheckTask = null;

        int time2next = PTTProtocol.MAX_VOICE_DELAY;
        checkConnection();
    }

    /**
     * Only on deviceTE300K from API 23: reads the first reported cell, takes its 0-4 level and
     * network type, and shows the level. Every caller, on any device, then sends a health update
     * if 60 s have passed.
     */
    private void getSignalLevel(String from) {
        if ((deviceTE300K) &&
                Build.VERSION.SDK_INT >= 23) {
            Log.d(TAG, "getSignalLevel " + from + deviceTE300K + T620Activity.getInstance());
            int resultPerm = checkSelfPermission("android.permission.ACCESS_FINE_LOCATION");
            int signalLevelTmp = 0;
            // Without the fine-location permission signalLevelTmp stays 0, so the level shown
            // drops to 0.
            if (resultPerm == PackageManager.PERMISSION_GRANTED) {
                if (telephonyManager == null || telephonyManager.getAllCellInfo() == null || telephonyManager.getAllCellInfo().isEmpty()) {
                    return;
                }
                final CellInfo info = telephonyManager.getAllCellInfo().get(0);

                if (info instanceof CellInfoGsm) {

                    final CellSignalStrengthGsm gsm = ((CellInfoGsm) info).getCellSignalStrength();
                    Log.d(TAG, from + " GSM " + gsm.getDbm() + " level " + gsm.getLevel());

                    signalLevelTmp = gsm.getLevel();
                    // The network type is taken only from a cell whose level is above 0.
                    if (signalLevelTmp > 0)
                        networkType = TelephonyManager.NETWORK_TYPE_GSM;

                } else if (info instanceof CellInfoWcdma) {
                    final CellSignalStrengthWcdma gsm = ((CellInfoWcdma) info).getCellSignalStrength();
                    Log.d(TAG, from + " Wcdma " + gsm.getDbm() + " level " + gsm.getLevel());

                    signalLevelTmp = gsm.getLevel();
                    if (signalLevelTmp > 0)
                        networkType = TelephonyManager.NETWORK_TYPE_UMTS;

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
        if (System.currentTimeMillis() - lastHealthUpdate > 60000) {
            lastHealthUpdate = System.currentTimeMillis();
            sendOperationalConditionsUpdate(batteryLevel, signalLevel, networkType);
        }
            // On deviceT522A every call below 20 percent battery switches to the low-battery LED.
            if ((deviceT522A) &&
                    (batteryLevel < 20))
                activateLEDonT522A(4);
    }

    /**
     * Sends battery, signal and network type from a pool thread, so the caller does not wait for
     * the send. Failures are only logged.
     */
    private void sendOperationalConditionsUpdate(final int batteryLevel, final int signalLevel, final int networkType) {
        if (pttClient != null && pttClient.isConnected() &&
                executorService != null) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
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
     * Creates the accelerometer listener once; it is registered only by toggleSensors.
     */
    private void implementMotionSensors() {
        if (sensorManager == null) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            linearAccSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorEventListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {

                    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                        accelValues = event.values.clone();

                        float x = accelValues[SensorManager.DATA_X];
                        float y = accelValues[SensorManager.DATA_Y];
                        float z = accelValues[SensorManager.DATA_Z];

                        // Low-cut filter on the acceleration magnitude: each sample adds its
                        // change to 98.1 percent of the previous value, so a steady pull decays
                        // away and sudden movement stands out.
                        mAccelLast = mAccelCurrent;
                        mAccelCurrent = Math.sqrt((x * x + y * y + z * z));
                        double delta = mAccelCurrent - mAccelLast;
                        mAccel = mAccel * 0.981f + delta; // perform low-cut filter
                        // Threshold from accuracy 1..100: 1 gives 2.0, otherwise (1 - acc/100)
                        // doubled, so 90 gives 0.2, 50 gives 1.0 and 100 gives 0.02.
                        int acc = Math.max(1, getClient().getIntProperty("pref_lone_worker_accuracy", 1));

                        float thres = 0.02f;
                        if (acc <= 1) {
                            thres = 2f;
                        } else {
                            thres = (float) (1 - (acc * 0.01));

                            if (acc == 100) {
                                thres = 0.01f;
                            }

                            thres *= 2;
                        }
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

    /**
     * Switches lone-worker mode: sets the flag, swaps the countdown dialog, registers or
     * unregisters the accelerometer (batched up to 1 s), and rebuilds the inactivity timer with
     * lone-worker or normal settings.
     */
    public void toggleSensors(boolean active) {
        loneWorkerActive = active;
        toggleLoneWorkerCountdown(active);
        if (active) {
            implementMotionSensors();
            if (sensorManager != null) {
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
     * Drops any queued opposite dialog id and triggers the matching one, so the queue never holds
     * both show and cancel. For example, active removes a pending 0x1f and sends 0x1e.
     */
    private void toggleLoneWorkerCountdown(boolean active) {
//active 30 inactive 31
        final int SHOW = MSG_SHOW_LONE_WORKER_REMINDER;
        final int HIDE = MSG_CANCEL_LONE_WORKER_REMINDER;
        Log.i(TAG, "toggleLoneWorkerCountdown " + active);
        bringToForeground();
        int hideId = active? HIDE:SHOW;
        int showId = active? SHOW:HIDE;
        lastCountdownReset = System.currentTimeMillis();
        int pos = messagesToShow.indexOf(hideId);
        if (pos >= 0) {
            messagesToShow.remove(pos);
        }
        triggerNotification(showId);
    }

    private void resetLoneWorkerCountdown(boolean active) {
        triggerNotification(MSG_RESET_LONE_WORKER_TIMER);
    }

    /**
     * Turns the cached fix into a queued PTTPositionUpdate when it differs enough from the last
     * report, or handles the no-fix cases for method 2 and 0. Returns false when there was nothing
     * to report or building failed.
     */
    private boolean buildLocationUpdate() {
        long msec;
        int method = getDesiredLocationMethod();
        if (method != registeredLocationMethod) {
            registerLocationUpdates();
        }

        msec = getClient().serverTime().getTime();
        if (!gpsReminderAlreadyShown)
            testGPSReminder();

        try {
            synchronized (cachedUpdates) {
                if ((cachedPosition != null) && (cachedPosition.getMethod() != 0)) {
                    final double longitude = cachedPosition.getLongitude();
                    final double latitude = cachedPosition.getLatitude();
                    boolean update_enforced = (lastPosition == null);

                    // Example with a 50 m minimum: a fix 30 m away with equal accuracy and 2
                    // minutes newer is not queued. 60 m away, a larger accuracy value, or more
                    // than 10 minutes newer queues it.
                    if (!update_enforced) {
                        double moved = geoDistanceM(lastPosition.getLongitude(), lastPosition.getLatitude(), longitude, latitude);

                        update_enforced = (moved >= location_min_dist) // new position is not too close to last reported one
                                || (cachedPosition.getAccuracy() > lastPosition.getAccuracy())
                                || ((cachedPosition.getTimestamp() - lastPosition.getTimestamp()) > (1000l * 60 * 10)); // or update is older than 10min
                    }

                    if (update_enforced) {
                        lastPosition = cachedPosition;
                        final PTTPositionUpdate update = new PTTPositionUpdate(false, method, longitude, latitude);
                        update.setTimestamp(msec);
                        update.setPosition(cachedPosition);
                        // The update is flagged as denied when only method 2 is possible or when
                        // the fix came from another method than the desired one.
                        if ((method == 2)
                                || (cachedPosition.getMethod() != method)) {
                            update.setDesiredMethodDenied(true);
                        }
                        if (pttClient != null) {
                            update.setStatusId(pttClient.getStatusId());
                        }
                        // Observed cells go along with the update, and the first one is remembered
                        // to detect serving cell changes.
                        if (lastObservedObjects != null && lastObservedObjects.size() > 0) {
                            lastReportedServingCell = lastObservedObjects.get(0);
                            for (final ObservedObjectDescriptor ood : lastObservedObjects) {
                                update.addObject(ood);
                            }
                        }
                        cachedUpdates.add(update);
                    }
                } else {
                    // With no fix and method 2, cachedPosition becomes a method-2 placeholder,
                    // lastPosition is cleared and pending updates are flushed.
                    if (method == 2) {
                        cachedPosition = new PositionDescriptor();
                        cachedPosition.setMethod(2);
                        final PTTPositionUpdate update = new PTTPositionUpdate(false, 2, 0, 0);
                        update.setPosition(cachedPosition);
                        lastPosition = null;
                        update.setTimestamp(msec);
                        update.setDesiredMethodDenied(true);
                        sendLocationUpdate();
                    }

                    if ((lastPosition != null) && (lastPosition.getMethod() == 0)) {
                        return false; //nothing to update!
                    }

                    // Without a fix and with positioning on, nothing is reported unless observed
                    // cells exist and the serving cell changed.
                    if (method != 0) {
                        if (lastObservedObjects == null || lastObservedObjects.size() == 0) {
                            return false; //nothing to update!
                        }
                        if ((lastReportedServingCell != null)
                                && lastObservedObjects.get(0).equals(lastReportedServingCell)) {
                            return false; //no change -> nothing to update!
                        }
                    } else {
                        // Method 0 (positioning off) resets the cache to a method-0 position,
                        // flushes queued updates and clears the observed cells.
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
                        synchronized (lastObservedObjects) {
                            lastObservedObjects.clear();
                        }
                    }
                }
                // Each fix is consumed once; the listener starts a new cache with the next fix.
                cachedPosition = null;
            }
        } catch (Exception ex) {
            Log.w(TAG, "error building position update " + ex.getMessage(), ex);
            return false;
        }
        return true;
    }

    /**
     * Triggers the GPS reminder dialog when the reminder and location preferences are on and the
     * GPS provider is off. Otherwise it clears gpsReminderAlreadyShown so later builds test again.
     */
    private void testGPSReminder() {
        if (getClient().getBoolProperty("pref_gps_reminder", false)
                && getClient().getBoolProperty("user.lbs.method", true)
                && !getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            triggerNotification(MSG_SHOW_GPS_REMINDER);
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
            // The queue holds each id once, in the order first triggered.
            if (!messagesToShow.contains(msgToShow)) {
                messagesToShow.add(msgToShow);
                Log.d(TAG, "showRequest add messagesToShow " + msgToShow + " in " + messagesToShow.toString());
            }
        }
    }

    /**
     * Great-circle distance by the spherical law of cosines on a 6371 km sphere, returned in
     * metres. The cosine is clamped to [-1, 1] before acos. Example: one degree of latitude at the
     * same longitude gives about 111195 m.
     */
    public static double geoDistanceM(double lon1, double lat1, double lon2, double lat2) {
        double rLong1 = Math.toRadians(lon1);
        double rLat1 = Math.toRadians(lat1);
        double rLong2 = Math.toRadians(lon2);
        double rLat2 = Math.toRadians(lat2);
        double r = 6371; // km
        double d = r * MathFunc.acos(Math.max(-1.0, Math.min(1.0, Math.sin(rLat1) * Math.sin(rLat2) + Math.cos(rLat1) * Math.cos(rLat2) *
                Math.cos(rLong2 - rLong1))));
        return (d * 1000); // in meters;
    }

    /**
     * Flushes queued updates while connected. Every update but the last goes out with the extra
     * true argument, and the last with the plain call. The queue is cleared only if the client is
     * still connected afterwards, so updates survive a drop during the flush. Returns true
     * whenever the client was connected and nothing threw.
     */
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

    /**
     * Returns 1 for GPS, 3 for network, or 2 when positioning is wanted but neither provider is
     * enabled. Returns the forced method (0 when none) when positioning is not wanted or not
     * active for the status. Example: wanted and active, GPS off, network on gives 3. An exception
     * keeps the initial 1.
     */
    private int getDesiredLocationMethod() {
        int desiredMethod = 1;
        try {
            int forcedMethod = 0;
            if (getClient() != null && getClient().isConnected()) {
                positioningActiveForStatus = getClient().isPositioningActive();
                savedForcedMethod = getClient().getIntProperty("user.lbs.forcedMethod", -1);
                // A forced method also rewrites the user.lbs.method preference: 0 turns it off and
                // a positive method turns it on.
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

    private void setLastCall(IncomingCallData lastCall) {
        this.lastCall = lastCall;
    }

    public IncomingCallData getLastCall() {
        return lastCall;
    }

    /**
     * Adds a completion handler to a session that has just become current. The handler clears the
     * current session at its end, so it must be added once per session.
     */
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

                // For sessions this device started, the last notification code picks a toast: 10
                // denied, 11 busy, 12 hangup, 13 unsupported, 14 offline, 15 refused, 16 removed.
                // Other codes show nothing.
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
                    // A missed incoming session becomes a missed-session notification for its
                    // originator.
                    updateSessionNotification(currentSession.getOriginator().getAlias(), currentSession.getOriginator().getUserId());
                }

                // Ending a type-2 session, the type startSosSession creates, restarts inactivity
                // supervision on the pool.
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

    /**
     * Picks a pattern by index: 0 (playback) one 300 ms pulse, 1 (message) two, 2 (session
     * request) three. Each index is gated by its preference; call vibration defaults to off and
     * the other two to on.
     */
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
        // A vibration less than 2 s after the previous request is skipped. The timestamp moves on
        // every call, so a steady stream of requests under 2 s apart stays silent.
        if ((currentTimeMillis - lastMessageArriveTime) > 2000) {
            Vibrator vibr = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibr.vibrate(vibration_patterns[vibTypeIndex], -1);
        }
        lastMessageArriveTime = currentTimeMillis;
    }

    /**
     * Creates the classic Bluetooth service once the adapter is on, then connects to the paired
     * device whose address matches bluetooth.last.known.device, ignoring case.
     */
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

    /**
     * Creates and initializes the BLE service once while Bluetooth is on. Returns null without an
     * adapter, and the field may stay null while Bluetooth is off. It connects the stored device
     * only when ptt_ble_autostart is set.
     */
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

    /**
     * Hands connect and login data to the client. Returns without action when logged out, without
     * a client or already connected. Sets suspendConnectCycle when READ_PHONE_STATE is missing on
     * API 23 and above.
     */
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

        // An empty or missing host and a port of 0 fall back to the built-in defaults.
        String connectHost = pttClient.getProperty("ptt.host", "ptt.server.example");
        if (connectHost == null || connectHost.equals("")) {
            connectHost = "ptt.server.example";
        }
        int connectPort = pttClient.getIntProperty("ptt.port", 4374);
        if (connectPort == 0) {
            connectPort = 4374;
        }

        // The IMSI is read only with READ_PHONE_STATE on API 23 and above. A failure marks it
        // unavailable and switches the login screen to another method.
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

        // TLS stays off unless ptt.notls is explicitly false.
        boolean useTLS = !pttClient.getBoolProperty("ptt.notls", true);
        Log.d(TAG,"useTls "+ useTLS);
        PTTConnectData connectData = new PTTConnectData(connectHost, connectPort, useTLS);

        PTTLoginData loginData = null;
        // IMSI login reads ptt.imsi.login, falling back to ptt_imsi_login when that is missing.
        boolean imsiLogin = getInstance().getClient().getBoolProperty("ptt.imsi.login", pttClient.getBoolProperty("ptt_imsi_login", false));
        // IMSI login without an IMSI gives up. With no stored password, or with a new SIM while
        // relogin is on, the login activity tries automatic configuration from IMEI, IMSI and
        // phone number instead of connecting.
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
            // Name login needs ptt.user; without it loginData stays null and the account is set
            // without login data.
            if (pttClient.getProperty("ptt.user", null) != null) {
                loginData = new PTTLoginData(pttClient.getProperty("ptt.customer", null), pttClient.getProperty("ptt.user"), pttClient.getProperty("ptt.password"));
            }
        }
        if (loginData != null) {
            // The device type string has the form "AndroidAPI<level>|<model>".
            loginData.setDeviceTypeInfo("AndroidAPI" + android.os.Build.VERSION.SDK_INT + "|" + android.os.Build.MODEL);
        }
        try {
            pttClient.setAccount(connectData, loginData);
        } catch (IOException e) {
            Log.e(TAG, "could not set account");
        }
    }

    /**
     * Re-posts the foreground notification on every start, with microphone and location service
     * types from API 30 and location from 29. Only later starts try to connect, since onCreate
     * handles the first one. Telephony listeners are registered again, and START_STICKY asks the
     * system to recreate the service after it is killed.
     */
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
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
            } catch (Exception e) {
                Log.e(TAG, "listen failed " + e);
            }
        }
        return Service.START_STICKY;
    }

	@Override
	public void onCreate() {
		// The steps below depend on their order: the notification manager must exist before the
		// first status notification, and the client and its controllers before the listeners,
		// properties and connect cycle that use them.
		super.onCreate();

		mNotificationManager = NotificationManagerCompat.from(this);

		// Display a notification that the service is running
		updateStatusNotification("Service is running", -2);
		Notification notification = getStatusNotification("",-1);
		if (notification == null) {
			Log.e(TAG, "notification is null in onStartCommand, can't startForeground()");
		} else {
			try {
				if (Build.VERSION.SDK_INT >= 30 ) {
					startForeground(PTT_SERVICE_PRIMARY_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE| ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
				} else if (Build.VERSION.SDK_INT >= 29 ) {
					startForeground(PTT_SERVICE_PRIMARY_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
				} else {
					startForeground(PTT_SERVICE_PRIMARY_ID, notification);
				}
			} catch (Exception e) {
				Log.e(TAG,  "startForeground() failed");
			}
		}

		packageName = getPackageName();
		// Creates the shared pool used by the message listener registration and device detection
		// below.
		getExecutorService();
		for (int i = 0; i < Build.SUPPORTED_ABIS.length; i++) {}
		// Installs the app's exception handler for this thread and as the process-wide default.
		ExceptionHandler.register(this);
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

		// The call controller takes the client list controller, so that one is attached first. The
		// group listener is added before the last-used groups are read.
		pttClient = new AndroidPTTClient(this);
		pttClient.setClientListController(new ClientListController(pttClient));
		if (pttClient.getClientListController() != null) {
			pttClient.getClientListController().clearContactSelection();
		}
		pttClient.setGroupListController(new GroupListControllerImpl(this.pttClient));
		pttClient.getGroupListController().addListener(groupListListener);
		lastCallGroups = getGroupListController().getLastUsageGroups(3);
		pttClient.setCallController(
				new CallController(this.pttClient, getClientListController(), 200)
		);
		if (getCallController() != null) {
			// Call recording is switched on and callControllerListener attached only when the
			// controller exists.
			getCallController().recordCalls(true);
			getCallController().addListener(callControllerListener);
		}

		pttClient.setBoolProperty("ptt.service.running", true);
		// The message listener is attached on the pool, so a message arriving right after onCreate
		// can come in before it.
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				PTTService.this.getMessageController().getHandler(de.zaldevex.telco.voip.protocol.PTTMessageConstants.DIRECT_CHAT_TYPE).addListener(mGenericMessageListener);
				PTTService.this.getMessageController().getHandler(de.zaldevex.telco.voip.protocol.PTTMessageConstants.GROUP_CHAT_TYPE).addListener(mGenericMessageListener);
			}
		});


		// Branding flags come from the client type. currentBrandingDefault is true when none of
		// easytalk, Jordan or overview applies; the end of onCreate turns overview off again for
		// devices without display, TE320 or PNC360S.
		currentBranding = pttClient.getClientType();
		currentBrandingEasytalk = currentBranding.equals(PTTClientType.BRAND_EASYTALK_UH) ||
				currentBranding.equals(PTTClientType.BRAND_EASYTALK_YT) ||
				currentBranding.equals(PTTClientType.BRAND_EASYTALK_TAXI) ||
				currentBranding.equals(PTTClientType.BRAND_EASYTALK) ||
				currentBranding.equals(PTTClientType.BRAND_EASYTALK_CELLCOM) ||
				currentBranding.equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE) ||
				currentBranding.equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE_WATCH) ||
				currentBranding.equals(PTTClientType.BRAND_EASYTALK_MAGAL_OVERVIEW);

		currentBrandingOverview = (currentBrandingEasytalk &&
				!currentBranding.equals(PTTClientType.BRAND_EASYTALK) &&
				!currentBranding.equals(PTTClientType.BRAND_EASYTALK_TAXI)
		) ||
				currentBranding.equals(PTTClientType.BRAND_TALKIP_GUI) ||
				currentBranding.equals(PTTClientType.BRAND_TALKIP_GOOGLE_WATCH) ||
				currentBranding.equals(PTTClientType.BRAND_TALKIP_JORDAN) ||
				currentBranding.equals(PTTClientType.BRAND_TALKIP_JORDAN2) ||
				currentBranding.equals(PTTClientType.BRAND_GO_TS_OVERVIEW);
		currentBrandingGoogle =
				currentBranding.equals(PTTClientType.BRAND_TALKIP_GOOGLE) ||
				currentBranding.equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE) ||
				currentBranding.equals(PTTClientType.BRAND_SWISSPHONE_GOOGLE) ||
				currentBranding.equals(PTTClientType.BRAND_GO_TS_OVERVIEW);

		currentBrandingJordan =
				currentBranding.equals(PTTClientType.BRAND_TALKIP_JORDAN_LORDATIA) ||
				currentBranding.equals(PTTClientType.BRAND_TALKIP_JORDAN) ||
				currentBranding.equals(PTTClientType.BRAND_TALKIP_JORDAN2);
		currentBrandingDefault = !(currentBrandingEasytalk || currentBrandingJordan || currentBrandingOverview);
		currentBrandingTrim = currentBranding.equals(PTTClientType.BRAND_TRIM) || currentBranding.equals(PTTClientType.BRAND_TRIM_LAN);
		// Device flags and display are computed on the pool from Build.MODEL. display is false for
		// the listed model strings and device flags.
		getExecutorService().execute(new Runnable() {
			@Override
			public void run() {

				avatarCache = new AvatarCache();
				devicePNC360S = Build.MODEL.equalsIgnoreCase("PNC360S");
				deviceTE300K = Build.MODEL.equalsIgnoreCase("TELO_TE300K") ||
						Build.MODEL.equalsIgnoreCase("TELOX_MT-100") || PTTService.devicePNC360S;
				deviceTE300 = Build.MODEL.equalsIgnoreCase("TELO_TE300");
				deviceT620 = Build.MODEL.equalsIgnoreCase("T620") || Build.MODEL.equalsIgnoreCase("IRC590");
				deviceT780 = Build.MODEL.equalsIgnoreCase("T780");
				deviceTE590 = Build.MODEL.contains("TE590");
				deviceTE620 = Build.MODEL.contains("TE620");
				deviceTE320 = Build.MODEL.contains("TELOX_TE320");
				deviceTM7P = Build.MODEL.contains("TM-7Plus");
				deviceBN500 = Build.MODEL.contains("BN500");
				deviceMT100 = Build.MODEL.contains("TELOX_MT-100");
				devicePX5 = Build.MODEL.equalsIgnoreCase("PX5");
				deviceT522A = Build.MODEL.equalsIgnoreCase("T522A");

				display = !(Build.MODEL.equalsIgnoreCase("SOTEN_XL01A") ||
						Build.MODEL.equalsIgnoreCase("TELO_TE385") ||
						Build.MODEL.equalsIgnoreCase("PNC 370") ||
						Build.MODEL.equalsIgnoreCase("TELO_TE390") ||
						Build.MODEL.equalsIgnoreCase("TELO_TE390_G") ||
						PTTService.deviceT620 || PTTService.deviceTE300 ||
						Build.MODEL.equalsIgnoreCase("t196_37m_34g_s_m0") ||
						Build.MODEL.equalsIgnoreCase("HF") ||
						PTTService.deviceT780 || PTTService.deviceTE300K
				);

				// The listed devices and the easytalk brands force ptt.sound.stream_fix on.
				if ((currentBrandingEasytalk) || deviceTE300 || deviceTE300K ||
						PTTService.deviceT780 || Build.MODEL.equalsIgnoreCase("TELO_TE390")||
						Build.MODEL.equalsIgnoreCase("TELO_TE390_G")||
						Build.MODEL.equalsIgnoreCase("TELOX_TE320")||
						PTTService.devicePX5 ||
						Build.MODEL.equalsIgnoreCase("TM-7Plus")
				) {
					pttClient.setBoolProperty("ptt.sound.stream_fix", true);
				}
			}
		});
		// The system audio service is shared statically with AndroidAudioRecorder. The media
		// session is set to playing and active before the audio manager receives it.
		AndroidAudioRecorder.audioService = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mediaSessionCompat = new MediaSessionCompat(this, TAG);
		PlaybackStateCompat state = new PlaybackStateCompat.Builder()
				.setState(PlaybackStateCompat.STATE_PLAYING, 0, 0)
				.build();
		mediaSessionCompat.setPlaybackState(state);

		mediaSessionCompat.setActive(true);

		audioManager = new AndroidAudioManager(AndroidAudioRecorder.audioService, mediaSessionCompat, this);
		audioManager.start();


		// Every start resets the forced location method to -1 (none).
		pttClient.setIntProperty("user.lbs.forcedMethod", -1);
		Log.i(TAG, "forcedLocationMethod set false");
		getDefaultValues();
		// Loads the inactivity settings without starting the timer; onPTTConnected schedules it.
		initializeInactivityTimer(loneWorkerActive);
		pttClient.setSubscription(2);
		// From here until onDestroy unregisters it, preference changes are applied live.
		getSharedPreferences("elvirix", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
		pttClient.addConnectorListener(mPTTConnectorListener);
		pttClient.addPacketHandler(5, mPTTPacketHandler);

		IntentFilter intentFilter;
		intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.PHONE_STATE");
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(phoneStateReceiver, intentFilter);
		if (telephonyManager == null)
			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		pttButton =pttClient.getIntProperty( "button" ,-2);
		sosButton =pttClient.getIntProperty( "sosbutton" ,-2);
		dButton =pttClient.getIntProperty( "dbutton" ,-2);
		// An unset PTT key (-2) defaults to code 27 except on two model strings, and the result is
		// saved; on those models -2 itself is saved.
		if (pttButton == -2) {
			if (!Build.MODEL.equals("R881b") && !Build.MODEL.equalsIgnoreCase("Smart-Ex03")) {
				pttButton = 27;
			}
			pttClient.setIntProperty( "button" ,pttButton);
		}

		if (Build.MODEL.equals("TELO_TE590") || Build.MODEL.equals("TELO_TE580")) {
			if (getClient().getIntProperty("button", 0) == 0) {
				teloPTT = false;
			} else if (getClient().getIntProperty("button", 0) == 266) {
				teloPTT = true;
			}
		}

		Log.d(TAG, "SOSButton is " + sosButton);
		Log.d(TAG, "currentBranding is " + currentBranding +" name is "+ getClient().getClientType()  + " packageName " + getApplicationInfo().packageName);
		// An unset SOS key stays -2 except code 24 for three brandings on three model strings; the
		// result is saved either way.
		if (sosButton == -2) {
			if ((currentBranding.equals(PTTClientType.BRAND_TEAMCOM) ||
					(currentBranding.equals(PTTClientType.BRAND_TEAMCOM_LAN)) ||
					(currentBranding.equals(PTTClientType.BRAND_TEAMCOM2))) &&
					(Build.MODEL.equals("SM-G388F") || Build.MODEL.equals("SM-J320FN") || Build.MODEL.equals("SM-G390F")))
				sosButton=24;
			pttClient.setIntProperty( "sosbutton" ,sosButton);
		}
		if (dButton == -2) {
			pttClient.setIntProperty( "dbutton" ,dButton);
		}

		// The client starts before the connect cycle. Auto login, or a login still stored from the
		// last session, connects immediately.
		pttClient.startClient();
		if (pttClient.getBoolProperty("pref_autologin", false) || pttClient.getBoolProperty("stored_login_state", false)
				) {
			try {
				startConnectCycle();
			} catch (Exception ex) {
				Log.e(TAG, "Failed to start connect cycle, potentially missing file system access permission");
			}
		}

		// Initial value for the keyguard comparison in the preference listener.
		nKstatus = getClient().getBoolProperty("ptt.app.to.noKeyGuard");

		intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction("com.android.keepalive");
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// From API 33 the exported flag is passed directly, from 26 through ContextCompat, and
		// older levels register without it.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(screenStateReceiver, intentFilter, RECEIVER_EXPORTED);
		} else if (Build.VERSION.SDK_INT >= 26) {
			ContextCompat.registerReceiver(this, screenStateReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
		} else {
			registerReceiver(screenStateReceiver, intentFilter);
		}

		// A manufacturer name check sets advancedDeviceWakeUp, which makes screen-off start
		// periodic silence.
		advancedDeviceWakeUp = Build.MANUFACTURER.toLowerCase().contains("huawei");

		// The filter's first action is the flattened IntentReceiver component name; the
		// hardware-key and com.ptt.* actions follow.
		ComponentName nameComp = new ComponentName(this,com.elvirix.awesome.android.IntentReceiver.class);
		keyEventFilter = new IntentFilter(nameComp.flattenToString());

		keyEventFilter.addAction("ACTION_UNSOL_RESPONSE_OEM_HOOK_RAW");
		keyEventFilter.addAction("android.intent.action.SOSCALL.down");
		keyEventFilter.addAction("android.intent.action.SOSCALL.up");
		keyEventFilter.addAction("android.intent.action.MUTE");
		keyEventFilter.addAction("android.intent.action.DISPATCHER.down");
		keyEventFilter.addAction("android.intent.action.DISPATCHER.up");
		keyEventFilter.addAction("android.intent.action.SOS.down");
		keyEventFilter.addAction("android.intent.action.SOS.up");
		keyEventFilter.addAction("com.runbo.poc.key.down");
		keyEventFilter.addAction("com.runbo.poc.key.up");
		keyEventFilter.addAction("com.runbo.ptt.key.down");
		keyEventFilter.addAction("com.runbo.ptt.key.up");
		keyEventFilter.addAction("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT");
		keyEventFilter.addAction("android.intent.action.hallon");
		keyEventFilter.addAction("android.intent.action.intraPTT");
		keyEventFilter.addAction("android.intent.action.PTT_PRESS");
		keyEventFilter.addAction("android.intent.action.PTT_RELEASE");

		keyEventFilter.addAction("com.dfl.a9.camdown");
		keyEventFilter.addAction("com.dfl.a9.camup");
		keyEventFilter.addAction("com.android.extKey.one.down");
		keyEventFilter.addAction("com.android.extKey.two.up");
		keyEventFilter.addAction("com.android.extKey.voice.down");
		keyEventFilter.addAction("com.dfl.gps.off");
		keyEventFilter.addAction("com.dfl.gps.on");
		keyEventFilter.addAction("com.dfl.knob");
		keyEventFilter.addAction("com.android.extKey.two.shortpress");
		keyEventFilter.addAction("com.android.extKey.one.shortpress");
		keyEventFilter.addAction(" com.android.extKey.one.shortpress");
		keyEventFilter.addAction( "com.dfl.voice.shortpress" );
		keyEventFilter.addAction( "android.intent.action.P1.down" );
		keyEventFilter.addAction( "android.intent.action.P2.down" );
		keyEventFilter.addAction( "android.intent.action.P3.down" );
		keyEventFilter.addAction( "android.intent.action.P4.down" );
		keyEventFilter.addAction( "android.intent.action.knob.center" );
		keyEventFilter.addAction( "android.intent.action.FUN.down" );
		keyEventFilter.addAction( "android.intent.action.SPK.down" );
		keyEventFilter.addAction( "android.intent.action.FUN1.longpress" );
		keyEventFilter.addAction("com.easytalk.volumeadjust");
		keyEventFilter.addAction("volume");
		keyEventFilter.addAction("com.easytalk.volumereset");
		keyEventFilter.addAction("com.easytalk.shortdial.SHOWN");
		keyEventFilter.addAction("com.easytalk.shortdial.HIDE");
		keyEventFilter.addAction("com.meigsmart.meigkeyaccessibility.onkeyevent");
		keyEventFilter.addAction("key.intent.action.onkeyevent");
		keyEventFilter.addAction("android.intent.action.button1Key");
		keyEventFilter.addAction("android.intent.action.FUNC.down");
		keyEventFilter.addCategory("android.bluetooth.headset.intent.category.companyid.85");
		keyEventFilter.addCategory("android.bluetooth.headset.intent.category.companyid.85");
		keyEventFilter.addAction("com.ptt.set.login");
		keyEventFilter.addAction("com.ptt.hide.interface");
		keyEventFilter.addAction("android.intent.action.CHANNELDOWN");
		keyEventFilter.addAction("android.intent.action.CHANNELUP");
		keyEventFilter.addAction("android.intent.action.KNOB_MINUS");
		keyEventFilter.addAction("android.intent.action.KNOB_PLUS");
		keyEventFilter.addAction("com.ptt.show.interface");
		keyEventFilter.addAction("com.ptt.group.change");
		keyEventFilter.addAction("com.ptt.session.start");
		keyEventFilter.addAction("com.ptt.session.end");
		keyEventFilter.addAction("com.ptt.send.message");

		keyEventFilter.addAction(android.media.AudioManager.RINGER_MODE_CHANGED_ACTION);

		keyEventFilter.addAction("com.ptt.status.request");
		keyEventFilter.addAction("android.intent.action.PTT.down");
		keyEventFilter.addAction("android.intent.action.PTT.up");

		keyEventFilter.addAction("com.android.action.START_PTT");

		keyEventFilter.addAction("com.ptt.stop.service");

		keyEventFilter.addAction("com.bluebird.android.barcodeservice.KEY_PTT_PRESS");
		keyEventFilter.addAction("com.bluebird.android.barcodeservice.KEY_PTT_RELEASE");
		keyEventFilter.addAction("com.bluebird.android.keyevent");

		keyEventFilter.addAction("com.symbol.button.R2");
		keyEventFilter.addAction("unipro.hotkey.ptt.down");
		keyEventFilter.addAction("unipro.hotkey.ptt.up");

		keyEventFilter.addAction("android.intent.action.SOS.longpress");
		keyEventFilter.addAction("unipro.hotkey.p2.shortpress");
		keyEventFilter.addAction("unipro.hotkey.p3.shortpress");

		keyEventFilter.addAction("com.android.action.KEYCODE_FORWARD_NEW");
		keyEventFilter.addAction("com.android.action.KEYCODE_BACKWARD");
		keyEventFilter.addAction("com.lynknex.intent.action.GROUP_SELECT_NEXT");
		keyEventFilter.addAction("com.lynknex.intent.action.GROUP_SELECT_PREVIOUS");
		keyEventFilter.addAction("android.intent.zrk.encoder.p");
		keyEventFilter.addAction("android.intent.zrk.encoder.n");
		keyEventFilter.addAction("android.intent.action.TTS_SERVICE");

		keyEventFilter.addAction("android.intent.action.FUN.up");
		keyEventFilter.addAction("com.android.extKey.voice.up");
		keyEventFilter.addAction("android.intent.action.P3.up");
		keyEventFilter.addAction( "android.intent.action.FUNC.up" );

		keyEventFilter.addAction("com.symbol.button.L1");
		keyEventFilter.addAction("com.symbol.button.L2");
		keyEventFilter.addAction("com.symbol.button.R1");

		keyEventFilter.addAction("com.ecom.intent.action.SOS_BUTTON_UP");
		keyEventFilter.addAction("com.ecom.intent.action.MULTI_BUTTON_DOWN");
		keyEventFilter.addAction("com.ecom.intent.action.MULTI_BUTTON_UP");

		keyEventFilter.addAction("android.intent.action.SUBPTT.down");
		keyEventFilter.addAction("android.intent.action.SUBPTT.up");

		keyEventFilter.addAction("android.media.VOLUME_CHANGED_ACTION");

		keyEventFilter.addAction("android.intent.action.FUNCTION_KEY_DOWN_PRESSED");
		keyEventFilter.addAction("android.intent.action.FUNCTION_KEY_RELEASED");
		keyEventFilter.addAction("android.intent.action.FUNCTION_KEY1_DOWN_PRESSED");
		keyEventFilter.addAction("android.intent.action.FUNCTION_KEY1_RELEASED");

		keyEventFilter.addAction("com.slacorp.eptt.android.PTT_PRESS");
		keyEventFilter.addAction("com.slacorp.eptt.android.PTT_RELEASE");
		keyEventFilter.addAction("com.slacorp.eptt.android.START_EMERGENCY_CALL");
		keyEventFilter.addAction("com.slacorp.eptt.android.CANCEL_EMERGENCY_CALL");

		keyEventFilter.addAction("android.intent.action.CK2.down");
		keyEventFilter.addAction("android.intent.action.CK1.down");
		// The FN, installer result and channel release actions are added only when deviceT780 is
		// already set at this point.
		if (deviceT780) {
			keyEventFilter.addAction("android.intent.action.FN.down");
			keyEventFilter.addAction("android.intent.action.FN.up");
			keyEventFilter.addAction("com.rich.action_INSTALLER_APK_RESULT_INTERFACE_SET");
			keyEventFilter.addAction("android.intent.action.CHANNELUP.up");
			keyEventFilter.addAction("android.intent.action.CHANNELDOWN.up");
		}

		keyEventFilter.addAction("lolaage.audio.down");
		keyEventFilter.addAction("lolaage.audio.up");
		keyEventFilter.addAction("lolaage.sos.down");
		keyEventFilter.addAction("lolaage.sos.up");

		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(pttServiceReceiver, keyEventFilter, RECEIVER_EXPORTED);
		} else if (Build.VERSION.SDK_INT >= 26) {
			ContextCompat.registerReceiver(this, pttServiceReceiver, keyEventFilter, ContextCompat.RECEIVER_EXPORTED);
		} else {
			registerReceiver(pttServiceReceiver, keyEventFilter);
		}
		SmsManager.getDefault();
		Log.i(TAG, "Build model: "+ Build.MODEL);
		// Model-specific tweaks: one model sets xCover2, one on API 23 forces silence for
		// Bluetooth, two set their own flags, TE300-type devices switch the outgoing start tone,
		// and MT100 mutes local effect sounds when no volume was stored.
		if (Build.MODEL.equals("GT-S7710"))
			xCover2 = true;
		else if (Build.MODEL.equals("SM-G389F") && Build.VERSION.SDK_INT == 23) {
			getClient().setBoolProperty("ptt.bluetooth.usesilence", true);
		} else if (Build.MODEL.equals("Titan 600")) {
			PTTService.titan600 = true;
		} else if (Build.MODEL.equals("RG730")) {
			PTTService.rg730 = true;
		} else if (deviceTE300 || deviceTE300K || Build.MODEL.equalsIgnoreCase("t196_37m_34g_s_m0")) {
			ToneGenerator.getStartOutgoingTone();
			Log.i(TAG, "Recognized TE300 or T526 start tone length is now " + ToneGenerator.ARGS_OKAY_LONG[0]);
			ToneGenerator.setStartOutgoingTone(1);
			ToneGenerator.getStartOutgoingTone();
		} else if (deviceMT100) {
			if (getClient().getIntProperty("ptt.sound.volume.sfx.local", -1) == -1) {
				getClient().setIntProperty("ptt.sound.volume.sfx.local", 0);
				ToneGenerator.setVolume(0);
			}
		}


		// Static copies of the preferences are loaded here; the preference listener keeps them
		// current afterwards.
		useSilence = getClient().getBoolProperty("ptt.bluetooth.usesilence", false);
		allowGroupCreation = getClient().getBoolProperty("ptt.group.creation", false);
		followCurrentSpeaker = getClient().getBoolProperty("user.ptt.gui.geoMapPanel.followSpeaker", false);
		centerPosition =getClient().getBoolProperty("user.ptt.gui.geoMapPanel.center", true);
		if (Build.MODEL.equals("SM-G901F")) {
			getClient().setBoolProperty("ptt.sound.extendrec", true);
			getClient().setBoolProperty("ptt.keepalive", true);
		}
		extendRecordingTime = getClient().getBoolProperty("ptt.sound.extendrec", false);

		keepAlive = getClient().getBoolProperty("ptt.keepalive", false);
		// If keep-alive is on and a display is already off at start, keep-alive, and silence where
		// enabled, starts now instead of waiting for a screen-off broadcast.
		if (keepAlive) {
			DisplayManager dm = (DisplayManager) getApplicationContext().getSystemService(Context.DISPLAY_SERVICE);
			for (Display display : dm.getDisplays()) {
				if (display.getState() == Display.STATE_OFF) {
					startKeepAlive(keepAlive);
					if (advancedDeviceWakeUp) {
						produceSilence(true, 1000*60*2);
					}
				}
			}
		}
		// A partial wake lock is taken for the service's life and released in onDestroy.
		if (partialWakeLock == null) createWakeLocks();
		if (!partialWakeLock.isHeld()) {
			partialWakeLock.acquire();
		}

		// The engine initializes asynchronously; successfullyInitialized gates speech until this
		// callback reports success.
		textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				Log.d(TAG, "received intent textToSpeech status " + status);

				if (status == TextToSpeech.SUCCESS) {
						successfullyInitialized = true;
				} else {
					successfullyInitialized = false;
					Log.d(TAG, "TTS not ready, status "+ status);
				}
			}
		});

		// Channel id and name come from the app name from here on.
		ChannelID = getResources().getString(R.string.app_name) + "_channel_01";
		name = getResources().getString(R.string.app_name);

		// Devices without display, and TE320 and PNC360S, never use the overview layout, whatever
		// the branding.
		if (!display ||  deviceTE320 ||  devicePNC360S) {
			currentBrandingOverview = false;
		}

	}

  /**
   * Registers the SMS receiver if it is not registered yet
   */
  public void registerSMSReceiver() {
    Log.d(TAG, "registerSMSReceiver");
    // Registers at most one SMS receiver; onPTTConnected unregisters it after login.
    if (smsReceiver == null) {
      smsReceiver = new SMSReceiver();
      ComponentName receiverName = new ComponentName(this, SMSReceiver.class);
      smsFilter = new IntentFilter(receiverName.flattenToString());
      smsFilter.addAction("");
      registerReceiver(smsReceiver, smsFilter);
    }
  }

  /**
   * Unregistering also forgets the last TAN.
   */
  public void unregisterSMSReceiver() {
    Log.d(TAG, "unregisterSMSReceiver");
    if (smsReceiver != null) {
      unregisterReceiver(smsReceiver);
      smsReceiver = null;
    }
    currentTAN = -1;
  }


  /**
   * Creates a chat only when none exists for the key: group chats use the positive id and direct
   * chats the negated one. A missing type handler is filled in, and the chat is stored under
   * newChat.getChatId().
   */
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

  /**
   * On the pool, creates chats for the active group, every stored direct conversation and every
   * stored group conversation that has none yet. A missing client, controller or handler ends the
   * scan early.
   */
  public void initChats() {
    try {
      executorService.execute(new Runnable() {
        @Override
        public void run() {
          PTTClient client = getClient();

          if (client == null) {
            return;
          }

          if (client.getMessageController() == null) {
            return;
          }

          addChat(client.getGroupId(), true, null);

          // create chats for all stored direct chat root messages
          GenericMessageTypeHandler handler =
              getMessageTypeHandler(PTTMessageConstants.DIRECT_CHAT_TYPE);

          if (handler == null || handler.getMessageType() == null) {
            return;
          }
          for (GenericMessage msg :
              handler.listRoots(handler.getMessageType())) {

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
              String groupName = ((GenericMessage) msg).getAttributes()
                  .getRecipients().substring(1);
              id = getClient().getGroupListController().getMyGroup(groupName)
                  .group.getGroupId();
            } catch (NullPointerException | IndexOutOfBoundsException e) {
              Log.e(TAG, "could not initialize chat " + e);
            }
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

  /**
   * Wakes the screen only when an activity launch actually happened.
   */
  public void bringToForeground() {
    if (bringToForeground(false)) {
      wakeDevice(true, false);
    }
  }

  /**
   * Returns true only when it started an activity. It does nothing during a phone call (busy 1),
   * before login, or during an own SOS. Without activateImmediately it also needs a last activity
   * and either ptt.app.to.foreground or an open session.
   */
  public boolean bringToForeground(boolean activateImmediately) {
    Log.d(TAG, "sosSessionActive " + sosSessionActive);

    PTTApplication app = (PTTApplication) getApplication();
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

      // With the tab activity in front, a session only sends MSG_START_SESSION to the clients
      // instead of relaunching.
      if (app.determineForegroundStatus().get()
          && app.getLastActivity() != null) {
        if (app.getLastActivity().getClass().equals(ElvirixTabActivity.class)) {
          if (getCurrentSession() != null) {
            for (int i = mClients.size() - 1; i >= 0; i--) {
              try {
                mClients.get(i)
                    .send(Message.obtain(null, MSG_START_SESSION, 0));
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
          // && binds before ||, so T620Activity or OverviewActivity in front suppresses the launch
          // with or without a session, while SessionDialogActivity does so only with a session.
          return false;
        }
      }

      // A connected client opens the tab activity, otherwise the login activity opens.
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

  /**
   * Creates both wake locks without acquiring them: one that turns the screen on and lingers
   * briefly after release, and a partial CPU lock.
   */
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

  /**
   * Turning the screen on re-acquires the screen lock for 10 s even when held, so each call
   * restarts the 10 s. Otherwise the partial lock is taken for 1 s unless already held. Both paths
   * trigger a connection check.
   */
  public void wakeDevice(boolean turnOnScreen, boolean disableKeyguard) {
    if (screenOnWakeLock == null) {
      createWakeLocks();
    }

    if (turnOnScreen) {
      if (!screenOnWakeLock.isHeld()) {
        screenOnWakeLock.acquire(10000/*Timeout 10 seconds*/);
      } else {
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
      KeyguardManager.KeyguardLock lock =
          mKeyGuardManager.newKeyguardLock("PTT - dismiss KeyGuard");
      lock.disableKeyguard();
    }
  }

  /**
   * Toggles the internal speaker preference on a second call within 3 s of the first, or turns it
   * off at once when direct is true.
   */
  private void changeSpeaker(boolean direct) {
    if (currentBrandingJordan) {
      return;
    }
    long newPress = System.currentTimeMillis();
    // a second press within 3 seconds toggles the internal speaker
    if (direct || newPress - currentScreenOff < 3000L) {
      // currentScreenOff is not updated on a toggle, so a third call within 3 s of the first
      // toggles again.
      boolean activeSpeaker = direct || getInstance().getClient()
          .getBoolProperty("ptt.sound.internalspeaker", false);
      Log.d(TAG, "OnKey double press set speaker " + activeSpeaker);
      getInstance().getClient().setBoolProperty("ptt.sound.internalspeaker", !activeSpeaker);
      getInstance().getAudioManager().setInternalSpeaker(-1);
    } else {
      currentScreenOff = newPress;
    }
  }

  /**
   * Tells clients first, then releases BLE, preferences, message listeners (on the pool),
   * location, receivers, keyguard, telephony listeners, timers, notifications, audio, media
   * session, wake locks, inactivity, text-to-speech and the client. The pool is shut down last.
   */
  @Override
  public void onDestroy() {
    Log.d(TAG,
        "serviceConnection PTTService on Destroy! instance" + this);

    for (int i = mClients.size() - 1; i >= 0; i--) {
      try {
        mClients
            .get(i)
            .send(Message.obtain(null, MSG_ON_DESTROY,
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
    // Restores the speaker preference saved before an awesome group changed it.
    getClient().setBoolProperty("ptt.sound.internalspeaker", internalSpeakerState == 1);
    try {
      SharedPreferences sharedPreferences = getSharedPreferences("elvirix", Context.MODE_PRIVATE);
      sharedPreferences.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
      pttClient.setBoolProperty("ptt.service.running",false);
    } catch (Exception e) {
      Log.w(TAG, "could not reset saved service state");
    }

    super.onDestroy();

    try {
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
        telephonyManager.listen(dataStateListener,
            PhoneStateListener.LISTEN_NONE);
      } catch (Exception e) {
        Log.e(TAG, "listen failed " + e);
      }
    }

    cancelSilenceProduction();
    cancelShowGroupRequests();
    mNotificationManager.cancelAll();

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
    int idx = messagesToShow.indexOf(MSG_SHOW_ACTIVITY_REMINDER);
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

    // shutdown still runs already queued tasks, such as the listener removal above.
    executorService.shutdown();
    stopSelf();
  }

  /**
   * State 2 and below count as offline. -1 still counts as PTT active for the overview. Example:
   * state 5 with PTT active broadcasts "online" once and switches the T780 LEDs to blue.
   */
  public void updateStatusNotification(String name, int state) {
    try {
      notifyUser(mNotificationManager, -4711, getStatusNotification(name, state));
    } catch (Exception e) {
      Log.e(TAG, "failed to update status notification" + e);
    }

    if (pttClient != null) {
      // Broadcast only on a change, and only to this app's package.
      String connState = state <= 2 ? "offline" : "online";

      if (!communicatedState.equals(connState)) {
        communicatedState = connState;
        Intent intent = new Intent("com.ptt.status");
        intent.putExtra("com.ptt.status.online", connState);
        intent.setPackage(getInstance().getPackageName());
        sendBroadcast(intent);
      }

      if (currentBrandingOverview && OverviewActivity.getInstance() != null) {
        // && binds before ||, so state -1 marks PTT active regardless of the client.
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
    // T780 shows red offline and blue online; T522A shows the low-battery LED below 20 percent
    // before considering the connection state.
    if (deviceT780) {
      if (state <= 2) {
        activateLEDonT780(new boolean[]{true, false, false});
        Log.d(TAG, "T780 red LED on");
      } else {
        activateLEDonT780(new boolean[]{false, false, true});
        Log.d(TAG, "T780 blue LED on");
      }
    } else if (deviceT522A) {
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

	/**
	 * Posts or updates one missed-session notification per caller, keyed by the negated user id so
	 * it cannot clash with positive group chat ids. Repeated misses raise the badge number.
	 */
	private void updateSessionNotification(String sourceAlias, int userId) {
		int icon = R.drawable.missed;
		userId = -userId;
		String contentTitle = getResources().getString(R.string.missed_call);
		PendingIntent contentIntent = null;
		Notification notes;

		// Example: the first miss from user 7 stores -7 with 0, the second with 1, which becomes
		// the notification number.
		if (sessionIds.containsKey(userId)) {
			int seshNo = sessionIds.get(userId) + 1;

			Log.e(TAG, "session number " + seshNo);

			sessionIds.remove(userId);
			sessionIds.put(userId, seshNo);
		} else {
			sessionIds.put(userId, 0);
		}

		Intent notificationIntent = new Intent(this, HistoryActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Intent m_intent = new Intent(this,IntentReceiver.class);
		m_intent.setAction("com.ptt.session.start");
		// The receiver gets the notification id to cancel and the positive user id to call back.
		m_intent.putExtra(Notification.EXTRA_NOTIFICATION_ID, userId);
		// the caller's original (non-negated) user id
		m_intent.putExtra("UserId", -userId);

		// Mutable from API 31, immutable from 23 on. The negated user id as request code keeps
		// each caller's pending intent separate.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			contentIntent = PendingIntent.getBroadcast(this, userId, m_intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
		}
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			contentIntent = PendingIntent.getBroadcast(this, userId, m_intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		}
		else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
			contentIntent = PendingIntent.getBroadcast(this, userId, m_intent , PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		}

		String label = String.format(getResources().getString(R.string.users_context_menu_call), sourceAlias);

		NotificationChannel seshChannel = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence seshName = "TalkIPS";
			String seshDesc = "Session channel of PTT Service";

			String seshChannelID ="TalkIP_channel_session";

			seshChannel = new NotificationChannel(seshChannelID, seshName, imp);

			seshChannel.setDescription(seshDesc);
			seshChannel.setLightColor(Color.CYAN);
			seshChannel.canShowBadge();
			seshChannel.setShowBadge(true);
			seshChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			mNotificationManager.createNotificationChannel(seshChannel);
		}

		NotificationCompat.Builder tmpBuilder =
				(new NotificationCompat.Builder(getApplicationContext(), "TalkIP_channel_session")
						.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), icon))
						.setColor(Color.RED).setSmallIcon(icon)
						.setContentText(sourceAlias)
						.setContentTitle(contentTitle)
						.setContentIntent(contentIntent)
						.addAction(R.drawable.out, label, contentIntent)
						.setAutoCancel(true)
						.setNumber(sessionIds.get(userId))
						.setOnlyAlertOnce(true)
						.setLights(Color.WHITE, 500, 2000));

		// The content intent is replaced after building: from API 31 the broadcast again with
		// update-current, below that the history activity. The call-back action keeps the first
		// intent.
		contentIntent = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			contentIntent = PendingIntent.getBroadcast(this, userId, m_intent , PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else{
			contentIntent = PendingIntent.getActivity(this, 0, notificationIntent , PendingIntent.FLAG_UPDATE_CURRENT);
		}
		if (contentIntent == null) {
			Log.e(TAG, "notification would be null for missed session from " + sourceAlias);
			return;
		}
		tmpBuilder.setContentIntent(contentIntent);

		notes = tmpBuilder.build();
		try {
			notifyUser(mNotificationManager, userId, notes);
		} catch (Exception e) {
			// failures to post the notification are ignored
		}
	}

	/**
	 * On API 33 and above a missing POST_NOTIFICATIONS permission drops the notification with only
	 * a log line.
	 */
	private void notifyUser(NotificationManagerCompat notificationManager ,int userId, Notification notification) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (checkSelfPermission( android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				Log.e(TAG, "POST_NOTIFICATION permission not yet granted!");
				return;
			}
		}
		notificationManager.notify(userId , notification);
	}

	public void cancelSessionNotification(int userId, String tag) {
		Log.d(TAG, "cancelSessionNotification " + userId + " manager " + mNotificationManager);
		mNotificationManager.cancel(null ,userId);
		mNotificationManager.cancel(userId);
	}

	/**
	 * Builds the ongoing status notification: the disconnected text opening the login activity, or
	 * "alias: status" opening the tab activity. An empty status is filled from the client, with
	 * SOS shown as "OK". The channel is created again on each call.
	 */
	private Notification getStatusNotification(String status, int pttInstructionState) {
		int icon = R.drawable.icon;
		PendingIntent contentIntent;
		Intent notificationIntent = new Intent(this, LoginActivity.class);
		Resources res = getResources();
		String appName = res.getString(R.string.app_name);
		String pre = "";
		String text = "";

		// While disconnected, tapping opens LoginActivity; once connected, it opens
		// ElvirixTabActivity with the alias and status.
		if (getClient() == null ||
				getClient().getClientDescriptor() == null ||
				!getClient().isConnected()) {
			text = res.getText(R.string.statusbar_disconnected).toString();
		} else {
			if (status == null || status.equals("")) {
				if (getClient().getStatusDescriptor().equals(StatusDescriptor.STATUS_SOS)) {
					status = "OK";
				} else {
					status = getClient().getStatusDescriptor().name;
				}
			}

			pre = getClient().getClientDescriptor().alias + ": ";
			text = pre + status;
			notificationIntent = new Intent(this, ElvirixTabActivity.class);
		}

		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		String contentText = text;
		String contentTitle = appName + " - " + contentText;

		NotificationChannel statusChannel;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence statusName = this.name;
			String statusDescription = desc;
			statusChannel = new NotificationChannel(ChannelID, statusName, imp);
			statusChannel.setDescription(statusDescription);
			statusChannel.canShowBadge();
			statusChannel.setShowBadge(true);
			statusChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			mNotificationManager.createNotificationChannel(statusChannel);
		}

		NotificationCompat.Builder builder;
		builder = new NotificationCompat.Builder(getApplicationContext(), this.ChannelID).setLargeIcon(BitmapFactory.decodeResource(this.getResources(), icon));
		builder.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE);
		builder.setSmallIcon(R.drawable.icon_statusbar).setContentText(contentTitle).setContentTitle(appName).setAutoCancel(false).setOngoing(true);

		// Without a display the notification light shows red offline and blue online; on
		// deviceTM7P the LEDs are switched directly instead.
		if (!display) {
			builder.setLights(pttInstructionState <= 2 ? Color.RED : Color.BLUE, 100, 0);
		} else if (deviceTM7P) {
			activateLEDonTM7P(pttInstructionState > 2);
		}

		// FLAG_ONE_SHOT from API 31 lets this pending intent fire only once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
		}
		else{
			contentIntent = PendingIntent.getActivity(this, 0, notificationIntent , PendingIntent.FLAG_UPDATE_CURRENT);
		}
		if (contentIntent == null) {
			Log.e(TAG, "notification would be null for status " + text);
			return null;
		}
		builder.setContentIntent(contentIntent);

		return builder.build();

	}

	/**
	 * Builds a chat notification with an inline reply for an unread message from someone else. The
	 * notification id is the group id for group chats and the negated sender id for direct chats.
	 */
	public void updateMessageNotification(GenericMessage message) {
		int userId = message.getSenderId();
		if (userId == getClient().getUserId()) {
			return;
		}
		PendingIntent contentIntent;
		Intent notificationIntent;
		boolean group = PTTMessageConstants.GROUP_CHAT_TYPE.equals(message.getType());

		// direct chats are keyed by the negated sender id, group chats by the group id
		if (!group) {
			userId = -userId;
		}
		if (mNotificationManager == null) {
			mNotificationManager = NotificationManagerCompat.from(this);
		}
		// A read message only clears its notification.
		if (message.isRead() ) {
			cancelChatNotification(userId);
			return;
		}

		long timeStamp = 0;
		try {
			timeStamp = message.getReceiveDate().getTime();
		} catch (NullPointerException npe) {
			Log.w(TAG, "Nullpointer trying to get timestamp " + npe);
			return;
		}

		int icon_nw = R.drawable.chat_selected_unread;
		String msgText = "";
		String userAlias = message.getSenderAlias();
		// A group message is titled with the group name and prefixed with the sender alias. The id
		// becomes the group id when the group resolves; otherwise the sender id is kept.
		if (group) {
			GroupDescriptor gd = null;
			try {
				String rec = message.getAttributes().getRecipients().substring(1);
				gd = getClient().getGroupListController().getMyGroup(rec).group;
				userId = gd.getGroupId();
			} catch (Exception e) {
				Log.e(TAG, "exception group null");
			}
			Log.d(TAG, "getChatFromMessage group id " + userId + " message " + message + " other action of " + message.getSenderId());
			userAlias = gd==null?"":gd.getGroupName();
			msgText = message.getSenderAlias() + ": ";
		}
		try {
			msgText += message.getTextBody().getText();
		} catch (Exception e) {
			Log.e(TAG, "could not summarize message" + e);
		}
		// Texts over 80 characters are cut to 77 plus "...", 80 in total; a 100-character text
		// keeps its first 77.
		if (msgText.length() > 80) {
			msgText = msgText.substring(0, 77) + "...";
		}

		notificationIntent = new Intent(this, ElvirixTabActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.putExtra("GroupChat", group);
		notificationIntent.putExtra("ActiveChat", userId);

		// The chat channel is created once per service instance.
		ChatChannelID = getResources().getString(R.string.app_name) + "_chat";

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (mChatChannel == null) {
				CharSequence chatName = getResources().getString(R.string.app_name) + "C";
				String chatDescription = "Chat channel of PTT Service";

				mChatChannel = new NotificationChannel(ChatChannelID, chatName, imp);

				mChatChannel.setDescription(chatDescription);
				mChatChannel.setLightColor(Color.CYAN);
				mChatChannel.canShowBadge();
				mChatChannel.setShowBadge(true);
				mChatChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
				mNotificationManager.createNotificationChannel(mChatChannel);
			}
		}

		// The notification id is the request code, so each chat keeps its own pending intent and
		// extras.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			contentIntent = PendingIntent.getActivity(this, userId, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			this.notificationBuilder =
					new NotificationCompat.Builder(getApplicationContext(), ChatChannelID)
							.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
							.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
							.setSmallIcon(icon_nw)
							.setContentTitle(userAlias)
							.setContentText(msgText).setAutoCancel(true)
							.setLights(Color.BLUE, 500, 2000)
							.setWhen(timeStamp)
							.setContentIntent(contentIntent);
		}
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			contentIntent = PendingIntent.getActivity(this, userId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			this.notificationBuilder =
					new NotificationCompat.Builder(getApplicationContext(), ChatChannelID)
							.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
							.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
							.setSmallIcon(icon_nw)
							.setContentTitle(userAlias)
							.setContentText(msgText).setAutoCancel(true)
							.setLights(Color.BLUE, 500, 2000)
							.setWhen(timeStamp)
							.setContentIntent(contentIntent);
		}
		else {
			contentIntent = PendingIntent.getActivity(this, userId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			this.notificationBuilder =
					new NotificationCompat.Builder(getApplicationContext(), ChatChannelID)
							.setLargeIcon(BitmapFactory.decodeResource(getResources(), icon_nw))
							.setSmallIcon(icon_nw)
							.setContentTitle(userAlias)
							.setContentText(msgText).setAutoCancel(true)
							.setOnlyAlertOnce(true)
							.setLights(Color.BLUE, 500, 2000)
							.setWhen(timeStamp)
							.setContentIntent(contentIntent);
		}

		// The reply action carries a text input under key_text_reply and a broadcast to
		// IntentReceiver.
		RemoteInput remoteInput = new RemoteInput.Builder("key_text_reply")
				.setLabel(getResources().getString(R.string.chat_message_reply) + " " + userAlias).build();

		Intent replyIntent = new Intent(this, IntentReceiver.class);
		replyIntent.setAction("com.ptt.send.message");

		// the chat partner's own id: the receiver keys a direct chat by its negation itself
		replyIntent.putExtra("UserId", group ? userId : -userId);
		replyIntent.putExtra("GroupChat", group);
		replyIntent.putExtra("Alias", userAlias);

		PendingIntent replyPendingIntent = null;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			replyPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), userId, replyIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			replyPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), userId, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
			replyPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), userId, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		Log.d(TAG, "no exception trigger reply");

		NotificationCompat.Action action = new NotificationCompat.Action.Builder(
				R.drawable.ic_chat_send, getResources().getString(R.string.chat_message_reply)
				+ " " + userAlias, replyPendingIntent)
				.addRemoteInput(remoteInput).setAllowGeneratedReplies(true).build();

		Notification notes;
		this.notificationBuilder.addAction(action);
		this.notificationBuilder.build();
		notes = this.notificationBuilder.build();

		// Posted under the chat id, so a new message in the same chat replaces the previous
		// notification.
		notifyUser(mNotificationManager, userId, notes);
	}

	public void cancelChatNotification(int userId) {
		mNotificationManager.cancel(userId);
		chatIds.remove(userId);
	}

    /**
     * Re-reads the desired method and the interval properties (seconds), re-registers providers on
     * a method change, and restarts the build and send runnables whenever something changed.
     * Defaults are 15 s locate, 50 m and 30 s send, clamped to at least 1 s, 1 m and 1 s.
     */
    private void registerLocationUpdates() {
        if (locationManager == null)
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        }

        int oldMethod = registeredLocationMethod;
        registeredLocationMethod = getDesiredLocationMethod();

        boolean reRegistration = (oldMethod != registeredLocationMethod);
        if (reRegistration)
            removeLocationUpdates(false);

        long locateInterval = (pttClient.getLongProperty("user.lbs.locateInterval", 15L)) * 1000;

        int gpsDelta = pttClient.getIntProperty("user.lbs.gpsDelta", 50);
        long sendInerval = (pttClient.getLongProperty("user.lbs.sendInterval", 30L)) * 1000;

        long locationMinTime = Math.max(locateInterval, 1000);
        int locationMinDistance = Math.max(gpsDelta, 1);
        long locationSendInerval = Math.max(sendInerval, 1000);

        // Nothing changed: the schedule and the registrations stay as they are.
        if (locationMinTime == location_min_time && locationMinDistance == location_min_dist && locationSendInerval == sendInterval &&
                !reRegistration) {
            if (!reRegistration)
                return;
        }

        location_min_time = locationMinTime;
        location_min_dist = locationMinDistance;
        sendInterval = locationSendInerval;

        removeLocationTimer();

        // Method 2 adds 60 s to every repost: with the defaults it builds every 75 s and sends
        // every 90 s. Method 0 returns after the timer was cleared.
        long delay = 0;
        int desiredMethod = getDesiredLocationMethod();
        if (desiredMethod == 0) {
            return;
        } else if (desiredMethod == 2) {
            delay = 60 * 1000;
        }
        if (locationUpdateTimer == null) {
            locationUpdateTimer = new Handler(Looper.getMainLooper());
            long finalDelay = delay;
            locationUpdateBuilder = new Runnable() {
                @Override
                public void run() {
                    if (pttClient != null) {
                        buildLocationUpdate();
                    }
                    Handler timer = locationUpdateTimer;
                    if (timer != null)
                        timer.postDelayed(this, location_min_time + finalDelay);
                }
            };
            locationUpdateTimer.postDelayed(locationUpdateBuilder, location_min_time + finalDelay);

            locationUpdateSender = new Runnable() {
                @Override
                public void run() {
                    if (pttClient != null && pttClient.isConnected()) {
                        sendLocationUpdate();
                    }
                    Handler timer = locationUpdateTimer;
                    if (timer != null)
                        timer.postDelayed(this, sendInterval + finalDelay);
                }
            };
            locationUpdateTimer.postDelayed(locationUpdateSender, sendInterval + finalDelay);

            Log.i(TAG, "new locateInterval initiated with: " + (location_min_time + finalDelay) + "s interval and " + location_min_dist + "m min distance, cell based" + (getDesiredLocationMethod() == 1 ? " and GPS" : "") + ", sendInterval: " + (sendInterval + finalDelay) + "ms");
        }

        // Registration runs on serviceHandler, and the cases fall through: methods 1 and 2 request
        // GPS and continue into the network provider and cell listening of case 3. Every non-zero
        // method ends by clearing lastPosition.
        serviceHandler.post(new Runnable() {
            @Override
            public void run() {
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
                                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, location_min_time, location_min_dist, locationListener);
                            } catch (IllegalArgumentException e) {
                            }
                        } else
                            Log.e(TAG, "ACCESS_FINE_LOCATION permission not yet granted!");

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                        && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) { //since Android version 12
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
                                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
                            } catch (Exception e) {
                                Log.e(TAG, "could not listen to cell location permission denied " + e);
                            }
                        } else
                            Log.e(TAG, "ACCESS_COARSE_LOCATION permission not yet granted!");

                        lastPosition = null;
                        break;
                    case 0:
                        buildLocationUpdate();
                        break;
                }
            }
        });
    }

    /**
     * Removes both runnables and drops the handler; a runnable already running reads the null and
     * does not repost.
     */
    private void removeLocationTimer() {
        if (locationUpdateTimer != null) {
            locationUpdateTimer.removeCallbacks(locationUpdateBuilder);
            locationUpdateTimer.removeCallbacks(locationUpdateSender);
            locationUpdateTimer = null;
        }
    }

    /**
     * Stops provider updates and narrows the phone listener to data events; endTimer also stops
     * the runnables.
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

    /**
     * Halts the current talker, or the last speaker when this device is the current one. Returns
     * whether anyone was speaking.
     */
    public boolean haltCall() {
        boolean speakerActive = currentSpeaker != null;
        if (speakerActive) {
            ClientDescriptor clientD = currentSpeaker == getClient().getClientDescriptor() ? lastSpeaker : currentSpeaker;
            getCallController().haltCall(clientD.userId);
        }
        return speakerActive;
    }

    /**
     * Without a granted RECORD_AUDIO it only asks for the permission. Otherwise a press starts a
     * call once per press, and a group call or an already started call stops it and resets
     * BUTTON_DOWN.
     */
    public void toggleCall(boolean groupCall) {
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

    /**
     * Marks a call as started and sets audioManager.startCallFlag: 1 without a session or with an
     * SOS session not yet ready, 2 in any other session. It returns without starting when an SOS
     * remote call is active or when busy in a phone call (1).
     */
    public void startCall(boolean lockOrientation) {
        if (inactivityTimerActive)
            scheduleInactivityTimer(true, loneWorkerActive);

        if (pttClient.getBusy() == 1)
            return;

        PTTService.lockOrientation = lockOrientation;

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

        // On these device flags changeSpeaker(true) turns the internal speaker preference off for
        // the call.
        if (deviceTE590 || deviceTE620) {
            changeSpeaker(true);
        }
    }

    /**
     * Flag 3 for a dispatcher call, 2 when an SOS session has a ready client, and no start when
     * that session's last notification is 3.
     */
    public void startDispatcherCall() {
        scheduleInactivityTimer(true, loneWorkerActive);

        SessionController session = getCurrentSession();
        if (session != null && session.isSosSession()) {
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

    /**
     * Ends the own transmission through the call controller or the session, after the recorder and
     * extended-recording delays, and resets the call indicators.
     */
    public void stopCall(final boolean groupCall) {
        // While the recorder is still being created, the stop retries every 10 ms on a fresh
        // timer.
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

        // With extendRecordingTime the first stop only schedules a second one 750 ms later, which
        // then does the real stop; the flag alternates between the two calls.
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

        // During an own SOS session a stop without a started call is ignored.
        if (sosSessionActive) {
            Log.d(TAG, "StopCall sosSessionActive");
            if (!PTTService.callStarted) {
                return;
            }
        }
        // A group-call stop applies only when the last call started with flag 1.
        if (groupCall && (PTTService.lastStartCallFlag != 1))
            return;

        SessionController session = getCurrentSession();
        // No session or a group call stops through the call controller; a session stops through
        // the session, plus the call controller for SOS.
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
                    Intent intent = new Intent("com.ptt.current.speaker");
                    intent.putExtra("Alias", "");
                    intent.putExtra("Group", "");
                    sendIntent(intent, false);
                }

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
        // Clears the call state, the calling indicators and the tab's orientation lock.
        PTTService.callStarted = false;
        showCallingState(false);
        final ElvirixTabActivity currTabActivity = ElvirixTabActivity.getInstance();
        if (currTabActivity != null) currTabActivity.unlockOrientation();
    }


	public void cancelTimerRecorderInGeneration() {

		if (timerTaskRecorderInGeneration != null) {
			timerTaskRecorderInGeneration.cancel();
		}

		if (timerRecorderInGeneration != null) {
			try {
				timerRecorderInGeneration.cancel();
				timerRecorderInGeneration.purge();
			} catch (Exception e) {
				Log.e(TAG,"Exception while canceling recorderInGenerationTimer "+ e);
			}
		}

		timerTaskRecorderInGeneration = null;
		timerRecorderInGeneration = null;
	}

	public boolean isConnected() {
		return pttClient.isConnected();
	}

	/**
	 * Getter for the location manager
	 * @return	the current location manager
	 */
	public LocationManager getLocationManager(){
		return this.locationManager;
	}

	/**
	 * Getter/Setter for the current Session
	 * @return the current session, or null if there is none
	 */
	public SessionController getCurrentSession() {
		return this.currentSession;
	}

	/**
	 * Clearing the session also ends sosSessionActive and switches off both LEDs on two model
	 * strings.
	 */
	public void setCurrentSession(SessionController currentSession) {
		this.currentSession = currentSession;
		if (currentSession == null) {
			sosSessionActive = false;
			if (Build.MODEL.equals("SOTEN_XL01A") || Build.MODEL.equals("TELO_TE385")){
				activateLEDonT199(false,false);
				activateLEDonT199(false,true);
			}
		}
	}

	/**
	 * Setter/getter for the id of the user to follow
	 */
	public void setUserIdToFollow(int userIdToFollow) {
    this.userIdToFollow = userIdToFollow;
  }

  public int getUserIdToFollow(){
    return this.userIdToFollow;
  }

	/**
	 * Set the current chat
	 * @param chatId
	 */
	public void setChat(long chatId){
		this.currentChat = chatId;
	}

	/**
	 * Get the current chat
	 * @return the current chatId
	 */
	public long getChat(){
		return this.currentChat;
	}

	public Handler getBluetoothHandler() {
		return bluetoothHandler;
	}

	public void setPTTBluetoothService(PTTBluetoothService pttBluetoothService) {
		if(mPTTBluetoothService!= null && mPTTBluetoothService.getState()!= 0){
			mPTTBluetoothService.stop();
		}
		mPTTBluetoothService = pttBluetoothService;

	}

	public PTTBluetoothService getPTTBluetoothService() {
		return mPTTBluetoothService;
	}

	public BLEServiceTIP getPTTBLEService() {
		if(mPTTBLEService == null){
			return startBLEService();
		}
		return mPTTBLEService;
	}

	/**
	 * Returns true when no session remains: none existed, or a non-SOS one was left and cleared.
	 * An SOS session is never ended here and gives false.
	 */
	private boolean shutdownOldSession() {
		SessionController oldSession = this.getCurrentSession();
		if (oldSession == null || oldSession.isSosSession()) {		
			return oldSession == null;
		}
		if (oldSession.isActive()){
			oldSession.leaveSession();
		}
		setCurrentSession(null);
		return true;
	}

	/**
	 * Creates a type 0 session for the recipients. When PTT is unavailable or creation fails, it
	 * sends an error broadcast and plays an error tone. An SOS in progress blocks it without any
	 * signal.
	 */
	public void startSession(int[] recipients) {
		if (!shutdownOldSession() || this.getCallController() == null)
			return;	
		
		if (isPttDisabled() || !this.getCallController().createSession(0, recipients, true, "")) {			
			Intent i = new Intent("com.ptt.session.start.error");
			PTTService.getInstance().sendIntent(i , false);
			this.getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(),false);
		}
	}

	/**
	 * Creates a type 1 session, lighting the green LED on two model strings on success or playing
	 * an error tone on failure.
	 */
	public void startDispatcherSession() {
		if (!shutdownOldSession() || this.getCallController() == null)
			return;

		if (isPttDisabled() || !this.getCallController().createSession(1, -1, true,"")) {
			this.getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(),false);
		} else {
			if (Build.MODEL.equals("SOTEN_XL01A") || Build.MODEL.equals("TELO_TE385")){
				activateLEDonT199(true,true);
			}
		}
	}

	/**
	 * Ends a completed SOS session left over, stops inactivity supervision, vibrates, and creates
	 * the SOS session.
	 */
	public void startSosSession() {
		if(this.getCallController()==null)
			return;

		if ((!shutdownOldSession())) {
			if (!getCurrentSession().isCompleted()) {
				Log.e(TAG,
						"DEBUG_SOS could not start SOS session, could not shutdown old session "
								+ getCurrentSession().getSessionId() + " is active " + getCurrentSession().isActive());
				return;
			} else {
				Log.i(TAG, "DEBUG_SOS close completed session manually");
				getCurrentSession().leaveSession();
				setCurrentSession(null);
			}
		}
		
		this.cancelInactivityTimer();
		
		
		PTTService.getInstance().vibrate(1);

		// Type 2 with the SOS status name. A rejection while offline defers the SOS to the next
		// onPTTConnected through startInactivitySOS.
		if (!this.getCallController().createSession(2,-1, false, StatusDescriptor.STATUS_SOS.name)) {
			Log.d(TAG, "SOS Session was rejected, client offline");
			startInactivitySOS = true;
		}
	}

	/**
	 * PTT needs a connected client with PTT active and busy 0.
	 */
	private boolean isPttDisabled() {
		return (pttClient == null ||
					  !pttClient.isConnected() ||
							!pttClient.isPttActive() ||
								pttClient.getBusy()!=0
		);
	}

	/**
	 * Change PTT-visualization, depending of current call state:
	 * - turn on/off call state in GUI
	 * - turn on/off call icon in notificaton bar
	 * - turn on/off LED on T780 device
	 *
	 * @param on true while calling
	 */
	public void showCallingState(final boolean on) {

		// colorButton mirrors the state for the UI. With a display the tab or the session dialog
		// shows it; otherwise a -4713 notification or the T780 green LED does.
		colorButton = on;
		if (display) {
			if (getCurrentSession() == null || getCurrentSession().isSosSession()){
				serviceHandler.post(new Runnable() {
					public void run() {
						ElvirixTabActivity userList = ElvirixTabActivity.getInstance();

						if (userList != null)
							userList.showCallingState(on);
					}
				});
			} else {


				serviceHandler.post(new Runnable() {
					public void run() {
					SessionDialogActivity session = SessionDialogActivity.getInstance();
					if (session != null)
						session.showCallingState(on);
					}
				});
			}
		} else {
			if (deviceTE300 || deviceTE300K) {
				if (on) {
					 NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(),"Dispatcher")
						.setContentText(getResources().getText(R.string.button_ptt_on))
						.setContentTitle(getResources().getText(R.string.button_ptt_on))
						.setAutoCancel(false)
						.setOngoing(true);
					mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.speaker))
						.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
						.setSmallIcon(R.drawable.icon_statusbar);
					mBuilder.setLights(Color.GREEN, 500, 100);
					this.notifyUser(mNotificationManager, -4713, mBuilder.build());
				} else {
					this.mNotificationManager.cancel(-4713);
				}
			} else if (deviceT780) {
				activateLEDonT780(new boolean[]{false, on, false});
				Log.d(TAG, "T780 activateLED");
			}
		}
	}

	/**
	 * Falls back first to the controller's current group and then to its active group.
	 */
	public GroupDescriptor getCurrentGroup(){
		if(currentGroup == null && getGroupListController()!= null && getGroupListController().getCurrentMyGroup()!= null) {
			currentGroup= getGroupListController().getCurrentMyGroup().group;
		}
		if(currentGroup == null && getGroupListController() != null){
			currentGroup = getGroupListController().getActiveGroup();
		}

		return currentGroup;
	}

	public ClientDescriptor getLastSpeaker() {
		return this.currentSpeaker;
	}


	/**
	 * Marks this device as speaker when no one else is, refreshes the user list, announces "me" in
	 * hidden-interface or easytalk mode, and shows it on the speaker views.
	 */
	public void setLastSpeaker() {

		currentSpeaker = currentSpeaker==null ? getClient().getClientDescriptor() : currentSpeaker;
		// Update my own alias in the userlist
		serviceHandler.post(new Runnable() {
			public void run() {

				UserlistActivity userlist = UserlistActivity.getInstance();
				if (userlist != null) {
					userlist.setLastSpeaker(null);
					userlist.rebuildUserList();
				}
			}
		});

		if (pttClient.getBoolProperty("hidden_interface",false) || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK) || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_UH) || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM) || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_TAXI) || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE) || pttClient.getClientType().equals(PTTClientType.BRAND_EASYTALK_YT)){
			Intent i = new Intent("com.ptt.current.speaker");
			i.putExtra("Alias", "me");
			i.putExtra("Group", (getCurrentGroup() == null ? "" :getCurrentGroup().getGroupName()));
			sendIntent(i, false);

		}

		lastSpeaker = currentSpeaker;
		
		if ((deviceT620 || Build.MODEL.equalsIgnoreCase("HF") || deviceTE300K) && T620Activity.getInstance() != null) {
			if(lastSpeaker != null) {
				T620Activity.getInstance().setLastSpeaker(lastSpeaker.alias);
			}
		} else {
			if (OverviewActivity.getInstance() != null) {
				OverviewActivity.getInstance().setLastSpeaker();
			}
		}
	}

	/**
	 * Try to set the preferred APN
	 *
	 * @param apnId APN number
	 * @return true if success
	 */
	public boolean setAPN(int apnId) {
		// Writes the preferred APN and queries the row back. Returns true when the query yields a
		// cursor and false on an SQL error.
		boolean retVal = false;
		final ContentResolver resolver = this.getContentResolver();
		final ContentValues values = new ContentValues();
		final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

		values.put("apn_id", apnId);

		try {
			resolver.update(PREFERRED_APN_URI, values, null, null);
			Cursor c = resolver.query(PREFERRED_APN_URI, new String[] { "name", "apn" }, "_id=" + apnId, null, null);
			if (c != null) {
				retVal = true;
				c.close();
			}
		} catch (SQLException ex) {
			Log.d(TAG,ex.getMessage());
		}
		return retVal;
	}

	public AndroidAudioManager getAudioManager() {
		return audioManager;
	}


    /**
     * true takes the partial wake lock and starts the keep-alive schedule. false releases the
     * partial lock, including the one taken in onCreate, and leaves the timers to cancelKeepAlive.
     */
    @SuppressLint("InvalidWakeLockTag")
    public void startKeepAlive(boolean newStatus) {
		// avoid  device falls asleep
		if (newStatus) {
			if (partialWakeLock == null)
				createWakeLocks();

			if (!partialWakeLock.isHeld())
				partialWakeLock.acquire();

			keepAliveScheduled = true;
			KeepAlive();
		} else {
			if (partialWakeLock != null && partialWakeLock.isHeld())
				partialWakeLock.release();
			keepAliveScheduled = false;
		}
	}

	/**
	 * Replaces any running schedule: KATask broadcasts after 1 s and then every interval, and
	 * KASender wakes the CPU one interval later on the same period.
	 */
	public void KeepAlive() {
		if (keepAliveScheduled) {
			cancelKeepAlive();

			KATimer = new Timer("KATimer");

			KATask = new TimerTask() {
				@Override
				public void run() {
					try {
							Intent i = new Intent("com.android.keepalive");
								i.setPackage(PTTService.getInstance().getPackageName());
							PTTService.this.sendBroadcast(i);
					} catch (Exception e) {
						Log.e(TAG, "BTKeepAlive writing exception", e);
					}
				}
			};

			KASender = new TimerTask() {
				@Override
				public void run() {
					try {
						wakeDevice(false, false);
					} catch (Exception e) {
						Log.e(TAG, "KeepAlive Sender writing exception", e);
					}
				}
			};

			try {
				// The interval is capped at 15000 ms: a configured 30000 gives broadcasts at 1, 16
				// and 31 s and wakes at 16 and 31 s.
				int interval = pttClient.getIntProperty("ptt.keepalivetime", PTTProtocol.PTT_KEEPALIVE_INTERVAL_MODERATE);
				interval = Math.min(interval, 15000);
				KATimer.schedule(KATask, 1000, interval);
				KATimer.schedule(KASender, 1000 + interval, interval );
			} catch (Exception e) {
				Log.e(TAG, "Failed to schedule KATimerS " + e);
			}
		}
	}

	public void cancelKeepAlive() {
		if (KATask != null) KATask.cancel();

		if (KATimer != null) {
			try {
				KATimer.cancel();
				KATimer.purge();
			} catch (Exception e) {
				Log.e(TAG, "Exception while canceling ScreenActiveTimer " +
						e.toString());
			}
		}

		KATimer = null;
		KATask = null;
	}

	/**
	 * Fills each listed client property from its resource default only when it is missing, so
	 * stored user choices are kept.
	 */
	public void getDefaultValues(){
		if ((pttClient.getProperty("ptt.sound.volume.voice.local") == null)) {
			pttClient.setProperty("ptt.sound.volume.voice.local", getString(R.string.pref_ptt_volume_value));
		}
		if (pttClient.getProperty("ptt.sound.volume.boost.local") == null) {
			pttClient.setProperty("ptt.sound.volume.boost.local", getString(R.string.ptt_sound_boost_value));
		}
		if (pttClient.getProperty("ptt.sound.mic.boost") == null) {
			pttClient.setProperty("ptt.sound.mic.boost", getString(R.string.ptt_sound_mic_boost_value));
		}
		if (pttClient.getProperty("pref_autologin") == null) {
			pttClient.setProperty("pref_autologin", getString(R.string.pref_autologin_value));
		}
		if (pttClient.getProperty("pref_autostart") == null) {
			pttClient.setProperty("pref_autostart", getString(R.string.pref_autostart_value));
		}

		if (pttClient.getProperty("ptt.app.to.foreground") == null) {
			pttClient.setProperty("ptt.app.to.foreground", getString(R.string.ptt_app_to_foreground_value));
		}

		if (pttClient.getProperty("ptt.app.to.noKeyGuard") == null) {
			pttClient.setProperty("ptt.app.to.noKeyGuard", getString(R.string.ptt_app_to_noKeyGuard_value));
		}

		if (pttClient.getProperty("pref_gps_reminder") == null) {
			pttClient.setProperty("pref_gps_reminder", getString(R.string.pref_gps_reminder_value));
		}
		if (pttClient.getProperty("pref_timestamps") == null) {
			pttClient.setProperty("pref_timestamps", getString(R.string.pref_timestamps_value));
		}


		if (pttClient.getProperty("user.ptt.gui.geoMapPanel.ShowContacts") == null) {
			pttClient.setProperty("user.ptt.gui.geoMapPanel.ShowContacts", getString(R.string.pref_show_contacts_value));
		}

		if (pttClient.getProperty("exclude_map") == null) {
			pttClient.setProperty("exclude_map", getString(R.string.exclude_map));
		}

		// When the group creation permission resource is false, the default overwrites any stored
		// value; otherwise it only fills a missing one.
		if(!Boolean.parseBoolean(getResources().getString(R.string.group_create_permission))) {
			pttClient.setProperty("ptt.group.creation", getString(R.string.group_create_default));
		} else if (pttClient.getProperty("ptt.group.creation") == null) {
			pttClient.setProperty("ptt.group.creation", getString(R.string.group_create_default));
		}

		if (pttClient.getProperty("pref_group_subscription") == null) {
			pttClient.setProperty("pref_group_subscription", getString(R.string.pref_group_subscription));
		}

		if (pttClient.getProperty("user.lbs.method") == null) {
			pttClient.setProperty("user.lbs.method", getString(R.string.user_lbs_method));
		}

		if (pttClient.getProperty("ptt.keepalive") == null) {
			pttClient.setProperty("ptt.keepalive", getString(R.string.ptt_keepalive_value));
		}

		if (pttClient.getProperty("screen.active") == null) {
			pttClient.setProperty("screen.active", getString(R.string.screen_active_value));
		}

		if (pttClient.getProperty("ptt.sound.outgoingcall.start") == null) {
			pttClient.setProperty("ptt.sound.outgoingcall.start", getString(R.string.ptt_sound_outgoingcall_value));
		}

		if (pttClient.getProperty("user.ptt.gui.geoMapPanel.center") == null) {
			pttClient.setProperty("user.ptt.gui.geoMapPanel.center", "true");
		}
		if (pttClient.getProperty("user.ptt.gui.geoMapPanel.followSpeaker") == null) {
			pttClient.setProperty("user.ptt.gui.geoMapPanel.followSpeaker", "false");
		}

		if (pttClient.getProperty("hidden_interface") == null) {
			pttClient.setProperty("hidden_interface", getString(R.string.hidden_interface));
		}

		if (pttClient.getProperty("ptt_imsi_login") == null) {
			pttClient.setProperty("ptt_imsi_login", getString(R.string.ptt_imsi_login));
		}

		if (pttClient.getProperty("ptt_sound_group_announcement") == null) {
			pttClient.setProperty("ptt_sound_group_announcement", getString(R.string.ptt_sound_group_announcement));
		}

		if (pttClient.getProperty("pref_duplex_toggle") == null) {
			pttClient.setProperty("pref_duplex_toggle", getString(R.string.pref_duplex_toggle_value));
		}

		// Lone-worker accuracy defaults to 90 when unset or negative.
		if (pttClient.getIntProperty("pref_lone_worker_accuracy",-1) < 0) {
			pttClient.setIntProperty("pref_lone_worker_accuracy", 90);
		}
	}

	/**
	 * Plays the silence tone 1.9 s after start and then every interval ms. false does nothing;
	 * cancelSilenceProduction stops it.
	 */
	public void produceSilence(boolean newStatus, int interval) {
		if (newStatus) {
			cancelSilenceProduction();
			SilenceTimer = new Timer("SilTimer");
			SilenceTask = new TimerTask() {
				@Override
				public void run() {
					try {
						PTTService.getInstance().getClient().getAudioFactory().playTone(silenceTone,false);
					} catch (Exception e) {
						Log.e(TAG, "BTKeepAlive writing exception", e);
					}
				}
			};
			SilenceTimer.schedule(SilenceTask, 1900, interval);
		}
	}

	public void cancelSilenceProduction() {
		if (SilenceTask != null) SilenceTask.cancel();
		if (SilenceTimer != null) {
			try {
				SilenceTimer.cancel();
				SilenceTimer.purge();
			} catch (Exception e) {
				Log.e(TAG, "Exception while canceling ScreenActiveTimer " +
						e.toString());
			}
		}
		SilenceTask = null;
		SilenceTimer = null;
	}


    /**
     * Sends message 4 to every client 30 s later, except on the TM7 model strings. Calling again
     * while one is pending cancels it and restarts the 30 s.
     */
    public void scheduleScreenOnTimer() {
        Log.d(TAG, "ScreenActiveSchedules Timer");

        if (ScreenActiveTimer == null) {
            ScreenActiveTimer = new Timer("ScreenTimer");

            ScreenActiveTask = new TimerTask() {
                @Override
                public void run() {
                    for (int i = mClients.size() - 1; i >= 0; i--) {
                        try {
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
            cancelScreenOnTimer();
            scheduleScreenOnTimer();
        }
    }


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


    /**
     * Lone-worker mode uses mode 2 and second-based properties (notice 60 s, repetition 0, SOS 120
     * s by default). Normal mode reads minute properties and multiplies them by 60. Active when
     * any mode, notice time or SOS time is positive.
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


    /**
     * Builds the timer when none exists. restart rebuilds an existing one and resets the warning;
     * otherwise an existing timer is left running.
     */
    public void scheduleInactivityTimer(boolean restart, boolean loneWorker) {

        if (InactivityTimer == null) {
            initializeInactivityTimer(loneWorker);

            activeInactivityWarning = false;
            Log.d(TAG, "triggered initialize cancel activity reminder, lone worker " + loneWorker);
            int index = messagesToShow.indexOf(MSG_SHOW_ACTIVITY_REMINDER);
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
                // Ticks start at the notice time, or at the SOS time without a notice, and repeat
                // every second only when repetition or SOS is set.
                int delay = inactivityNotificationTimeSeconds > 0 ? inactivityNotificationTimeSeconds : inactivitySOSTimeSeconds;
                if (delay > 0 && (inactivityNotificationRepetitionTimeSeconds > 0 || inactivitySOSTimeSeconds > 0)) {
                    InactivityTimer.schedule(InactivityReminderTask, delay * 1000, 1000);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception occured while scheduling ScreenActiveTimer " + e);
            }


            // The lone-worker countdown runs for the full SOS time and broadcasts the seconds left
            // on each tick.
            if (loneWorker) {
                remainingTimeUntilSOS = inactivitySOSTimeSeconds;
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
            triggerNotification(MSG_CANCEL_ACTIVITY_REMINDER);
            cancelInactivityTimer();
            scheduleInactivityTimer(true, loneWorker);
        } else {
            Log.d(TAG, "Inactivity Timer already initialized");
        }
    }


    /**
     * Example with notice 60 and SOS 120: the first tick at 60 s warns and sets 60 s left, each
     * later tick subtracts one, and the tick at 120 s reaches 0 and starts SOS. Without a notice
     * time the first tick starts SOS at once.
     */
    private void showInactivityWarning() {

        bringToForeground();
        if (!activeInactivityWarning) {
            activeInactivityWarning = true;
            if (inactivityNotificationTimeSeconds > 0) {
                if (inactivitySOSTimeSeconds > 0) {
                    inactivityNotificationTimeLeft = inactivitySOSTimeSeconds - inactivityNotificationTimeSeconds;
                }

                Log.d(TAG, "triggered inactivity notification");
                int indexReactivationReminder = messagesToShow.indexOf(MSG_CANCEL_ACTIVITY_REMINDER);
                if (indexReactivationReminder >= 0) {
                    messagesToShow.remove(indexReactivationReminder);
                }
                triggerNotification(MSG_SHOW_ACTIVITY_REMINDER);

                playInactivityNotificationSound();
            } else {
                inactivityNotificationTimeLeft = 0;
            }
        } else {
            inactivityNotificationTimeLeft--;
        }

        // Between the warning and SOS, the sound repeats once its repetition interval has passed.
        if (inactivitySOSTimeSeconds > 0 && inactivityNotificationTimeLeft <= 0) {
            scheduleSOS();
        } else if (inactivityNotificationRepetitionTimeSeconds > 0) {
            if ((System.currentTimeMillis() - timeNotificationSound) / 1000 >= inactivityNotificationRepetitionTimeSeconds) {
                playInactivityNotificationSound();
            }
        }
    }
    /**
     * Plays the short SOS tone. Once speech works it waits 450 ms on the calling thread, raises
     * the notification stream to maximum, speaks the warning and restores the volume. A missing
     * engine is recreated but is first used on a later call.
     */
    private void playInactivityNotificationSound() {

        timeNotificationSound = System.currentTimeMillis();
        if (textToSpeech == null) {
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

        // Speech is skipped until an engine has reported success.
        if (successfullyInitialized) {
            try {
                Log.e (TAG, "SOS Tone Length sleep 450");
                Thread.sleep (450);
                Log.e (TAG, "SOS Tone Length slept450");
            } catch (Exception e) {
                Log.e (TAG, "Thread waiting for SOS Tone to complete was interrupted " + e);
            }


            int volumeSosTone = AndroidAudioRecorder.audioService.getStreamVolume (AudioManager.STREAM_NOTIFICATION);
            Log.d(TAG, "SOS volume not " + volumeSosTone);
            try {
                if (!(AndroidAudioRecorder.audioService.getStreamMaxVolume (AudioManager.STREAM_NOTIFICATION) == volumeSosTone)) {
                    AndroidAudioRecorder.audioService.setStreamVolume (AudioManager.STREAM_NOTIFICATION, AndroidAudioRecorder.audioService.getStreamMaxVolume (AudioManager.STREAM_NOTIFICATION), 0);
                }
            } catch (Exception e) {
                Log.e (TAG, "change of notification stream volume not allowed");
            }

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
     * Drops a queued reminder, tells clients to stop lone-worker mode and close the reminder, then
     * starts SOS through the running instance.
     */
    private void scheduleSOS() {

        int index = messagesToShow.indexOf(MSG_SHOW_ACTIVITY_REMINDER);
        if (index >= 0) {
            messagesToShow.remove(index);
        }

        triggerNotification(MSG_STOP_LONE_WORKER_FUNCTION);

        activeInactivityWarning = false;
        triggerNotification(MSG_CANCEL_ACTIVITY_REMINDER);
        Log.d(TAG, "triggered SOS cancel activity reminder");


        // now trigger SOS
        getInstance().startSosSession();
    }

    /**
     * The countdown timer is cancelled but kept; scheduleInactivityTimer replaces it.
     */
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
     * Runs updateGroupChannel once after delay ms on two model strings; a new call cancels a
     * pending one.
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
     * Reads the whole knob file as one number, stores it as the active channel and broadcasts it
     * to this app. Unreadable or non-numeric content keeps the previous channel.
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
            channelIntent.setPackage (getInstance().getPackageName());
            sendBroadcast (channelIntent);
        } catch (Exception e) {
            Log.e (TAG, "Failed to parse text to int " + e);

        }
    }


    /**
     * Broadcasts an LED on/off action named after the colour to this app. The broadcast is sent
     * from a one-thread scheduler after 50 ms while the caller polls every 10 ms, so the call
     * blocks about 50 ms.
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
        // The loop polls the future every 10 ms until the broadcast task has run.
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
     * Writes on/off to the red, green and blue brightness files in that order. An all-false array
     * is changed in place to blue when connected or red otherwise. Any failure is only logged.
     */
    public static void activateLEDonT780(boolean[] rgb) {
        try {
            if (Arrays.equals(rgb, new boolean[]{false, false, false})) {
                rgb[getInstance().getClient().isConnected() ? 2 : 0] = true;  // blue when connected, red otherwise
            }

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


    /**
     * Values below 1 choose 6 when connected and 20 otherwise. 4, 6 and 5 write their own one-byte
     * code, and any other value writes the two-byte standby code.
     */
    public static void activateLEDonT522A(int led) {
        try {
            if (led < 1) {
                if (getInstance().getClient().isConnected()) {
                    led = 6; // connected
                } else {
                    led = 20; // disconnected
                }
            }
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
     * finish true switches red off and green on; false switches green off and red on.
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
     * Adds the sender package extra to every broadcast. sendToOwnApp restricts delivery to this
     * app; otherwise any registered receiver can get it.
     */
    public void sendIntent(Intent intent, boolean sendToOwnApp) {
        intent.putExtra("packageNameOfSender", packageName);
        if (sendToOwnApp) {
            intent.setPackage(getInstance().getPackageName());
        }
        sendBroadcast(intent);
    }


    /**
     * Returned from onBind: gives local clients the service itself and the Messenger binder for
     * IncomingHandler.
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
        /**
         * Register adds the replyTo Messenger, so registering twice adds it twice; unregister
         * removes one entry. Exit tells every client MSG_ON_DESTROY and drops dead ones.
         */
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_EXIT:
                    for (int i = mClients.size() - 1; i >= 0; i--) {
                        try {
                            mClients.get(i).send(Message.obtain(null, MSG_ON_DESTROY,
                                0));
                        } catch (Exception e) {
                            Log.e(TAG, "Client " + mClients.get(i) + " is dead");
                            mClients.remove(i);
                        }
                    }
                    break;
                case MSG_REGISTER_CLIENT:
                    mClients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

}
