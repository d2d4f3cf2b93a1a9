package com.elvirix.awesome.android;
import android.app.Service;

/**
 * PTT Service Class
 *
 */
public class PTTService extends Service {
    /**
     * Press and release report types, 1 and 2. Keep them distinct so a press is not read as a
     * release.
     */
    public static final int ACTION_INTENT_SAMSUNG_XCOVER_KEY_DOWN = 1 ;
    public static final int ACTION_INTENT_SAMSUNG_XCOVER_KEY_UP = 2 ;

    /**
     * The two key codes, 1015 and 1079, must stay distinct so a PTT key is never taken for SOS.
     */
    public static final int ACTION_INTENT_SAMSUNG_XCOVER_KEYCODE_PTT = 1015 ;
    public static final int ACTION_INTENT_SAMSUNG_XCOVER_KEYCODE_SOS = 1079 ;

    public static final String ACTION_INTENT_SAMSUNG_XCOVER = "com.samsung.android.knox.intent.action.HARD_KEY_REPORT";
    public static final String ACTION_INTENT_SAMSUNG_XCOVER_KEYCODE = "com.samsung.android.knox.intent.extra.KEY_CODE";
    public static final String ACTION_INTENT_SAMSUNG_XCOVER_KEYCODE_EVENT = "com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE";

    public static final String ACTION_RG310_SOS = "android.intent.action.SOS_BUTTON";
    public static final String ACTION_TITAN600_SOS = "com.android.ptt.sos";
    /**
     * Differs from ACTION_INTENT_TE590_DIS only by "FUNC" against "FUN". Intent actions match as
     * whole strings, so these are two separate actions and must not be merged.
     */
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
    /**
     * One action serves two models. It is the "one" counterpart of the "two" key used by
     * ACTION_INTENT_T522A_DIS_DOWN.
     */
    public static final String ACTION_INTENT_T199_SOS_T522A_REPLAY = "com.android.extKey.one.down";


    public static final String ACTION_INTENT_PNC370 = "com.meigsmart.meigkeyaccessibility.onkeyevent";
    /**
     * The forward action carries a "_NEW" suffix and the backward one does not; both must match
     * the literals exactly.
     */
    public static final String ACTION_INTENT_T300_CHANNEL_DOWN = "com.android.action.KEYCODE_BACKWARD";
    public static final String ACTION_INTENT_T300_CHANNEL_UP = "com.android.action.KEYCODE_FORWARD_NEW";
    public static final String ACTION_INTENT_MT200_CHANNEL_DOWN = "android.intent.action.CK2.down";
    /**
     * CK1 maps to channel up and CK2 to channel down. Only ".down" actions are defined for these
     * keys, with no release.
     */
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
    /**
     * Bare "SOS" is its own action, separate from the ".up" and ".down" forms below and from the
     * ".longpress" form of ACTION_INTENT_T292_SOS.
     */
    public static final String ACTION_INTENT_SOS = "android.intent.action.SOS";
    public static final String ACTION_INTENT_SOS3_UP = "android.intent.action.SOS.up";
    public static final String ACTION_INTENT_SOS3 = "android.intent.action.SOS.down";
    public static final String ACTION_INTENT_CHANNELUP_DOWN = "android.intent.action.CHANNELUP.down";
    public static final String ACTION_INTENT_CHANNELDOWN_DOWN = "android.intent.action.CHANNELDOWN.down";
    public static final String ACTION_INTENT_CHANNELUP_UP = "android.intent.action.CHANNELUP.up";
    public static final String ACTION_INTENT_CHANNELDOWN_UP = "android.intent.action.CHANNELDOWN.up";
    public static final String ACTION_INTENT_PTT_PRESS = "android.intent.action.PTT_PRESS";
    public static final String ACTION_INTENT_PTT_RELEASE = "android.intent.action.PTT_RELEASE";

    public static final String ACTION_INTENT_START_SESSION = "com.ptt.session.start";
    /**
     * These extra keys are the same strings as the chat keys below ("UserId", "Alias"), so one
     * reader serves both actions; renaming one set alone splits them.
     */
    public static final String ACTION_INTENT_START_SESSION_EXTRA_NAME = "Alias";
    public static final String ACTION_INTENT_START_SESSION_EXTRA_ID = "UserId";
    public static final String ACTION_INTENT_START_SESSION_ERROR = "com.ptt.session.start.error";
    public static final String ACTION_INTENT_START_SESSION_SUCCESS = "com.ptt.session.start.success";

    public static final String ACTION_INTENT_STOP_SESSION = "com.ptt.session.end";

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
    /**
     * Same literal as ACTION_INTENT_CURRENT_GROUP_EXTRA, so both actions carry the group under the
     * one key "GroupName".
     */
    public static final String ACTION_INTENT_GROUP_CHANGE_EXTRA = "GroupName";

    public static final String ACTION_INTENT_STATUS = "com.ptt.status";
    public static final String ACTION_INTENT_STATUS_REQUEST = "com.ptt.status.request";
    /**
     * This is an extra key despite its dotted, action-like form; it is read from an
     * ACTION_INTENT_STATUS intent, not registered as an action.
     */
    public static final String ACTION_INTENT_STATUS_ONLINE_EXTRA = "com.ptt.status.online";

    public static final String ACTION_INTENT_SET_LOGIN = "com.ptt.set.login";
    public static final String ACTION_INTENT_SET_LOGIN_EXTRA_NAME = "Name";
    public static final String ACTION_INTENT_SET_LOGIN_EXTRA_PW = "Password";
    public static final String ACTION_INTENT_SET_LOGIN_EXTRA_ORG = "Organisation";
    public static final String ACTION_INTENT_SET_LOGIN_EXTRA_IMSI = "IMSI";
    public static final String ACTION_INTENT_SET_LOGIN_EXTRA_PORT = "Port";
    public static final String ACTION_INTENT_SET_LOGIN_EXTRA_SERVER = "Server";

    public static final String ACTION_INTENT_CURRENT_GROUP = "com.ptt.current.group";
    public static final String ACTION_INTENT_CURRENT_GROUP_EXTRA = "GroupName";

    public static final String ACTION_INTENT_CURRENT_SPEAKER = "com.ptt.current.speaker";
    /**
     * Same literal as the session and chat alias keys; the speaker's alias travels under that
     * shared "Alias" key.
     */
    public static final String ACTION_INTENT_CURRENT_SPEAKER_EXTRA = "Alias";
    public static final String ACTION_INTENT_CURRENT_SPEAKER_GROUP_EXTRA = "Group";

    public static final String ACTION_INTENT_SHOW_INTERFACE = "com.ptt.show.interface";
    public static final String ACTION_INTENT_HIDE_INTERFACE = "com.ptt.hide.interface";

    public static final String ACTION_INTENT_LONE_WORKER_COUNTDOWN = "com.ptt.countdown";
    /**
     * Also an extra key in action form, carried by ACTION_INTENT_LONE_WORKER_COUNTDOWN.
     */
    public static final String ACTION_INTENT_LONE_WORKER_COUNTDOWN_TIME_EXTRA = "com.ptt.countdown.time";

    public static final String ACTION_INTENT_STOP_SERVICE = "com.ptt.stop.service";

    public static final String ACTION_INTENT_RECEIVED_SMS = "";

    /**
     * Same value as the platform's Intent.ACTION_MEDIA_BUTTON.
     */
    public static final String ACTION_MEDIA_BUTTON_INTENT = "android.intent.action.MEDIA_BUTTON";

    public static final String ACTION_SVOICE = "com.sec.action.SVOICE";

    /**
     * Same value as the platform's Intent.ACTION_CLOSE_SYSTEM_DIALOGS.
     */
    public static final String ACTION_CLOSE_DIALOGS = "android.intent.action.CLOSE_SYSTEM_DIALOGS";

    /**
     * These two equal RecognizerIntent.ACTION_WEB_SEARCH and
     * RecognizerIntent.ACTION_VOICE_SEARCH_HANDS_FREE.
     */
    public static final String ACTION_WEB_SEARCH = "android.speech.action.WEB_SEARCH";
    public static final String ACTION_VOICE_SEARCH = "android.speech.action.VOICE_SEARCH_HANDS_FREE";

    public static final String ACTION_INTENT_VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";
    /**
     * Same value as AudioManager.RINGER_MODE_CHANGED_ACTION.
     */
    public static final String ACTION_INTENT_RINGER_MODE = "android.media.RINGER_MODE_CHANGED";

    /**
     * Private, so unlike the other constants it is visible only inside this class.
     */
    private static final String ACTION_INTENT_START_PTT = "com.android.action.START_PTT";

    public static final String ACTION_SOFT_KEY_LEFT = "android.intent.action.SOFT_LEFT_BUTTON";

    // Zebra buttons
    public static final String ACTION_INTENT_ZEBRA_BUTTON_1 = "com.symbol.button.L1";
    public static final String ACTION_INTENT_ZEBRA_PTT = "com.symbol.button.R2";
    public static final String ACTION_INTENT_ZEBRA_BUTTON_2 = "com.symbol.button.L2";
    public static final String ACTION_INTENT_ZEBRA_BUTTON_3 = "com.symbol.button.R1";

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

    /**
     * Distinct from ACTION_INTENT_CHANNELDOWN_DOWN, which adds ".down"; a filter for one does not
     * receive the other.
     */
    public static final String ACTION_INTENT_TE590_CHANNEL_DOWN = "android.intent.action.CHANNELDOWN";
    /**
     * Likewise distinct from ACTION_INTENT_CHANNELUP_DOWN and ACTION_INTENT_CHANNELUP_UP.
     */
    public static final String ACTION_INTENT_TE590_CHANNEL_UP = "android.intent.action.CHANNELUP";

    public static final String ACTION_INTENT_ECOM_PTT = "com.ecom.intent.action.PTT_BUTTON_DOWN";
    public static final String ACTION_INTENT_ECOM_PTT_RELEASE = "com.ecom.intent.action.PTT_BUTTON_UP";
    public static final String ACTION_INTENT_ECOM_DIS_DOWN = "com.ecom.intent.action.MULTI_BUTTON_DOWN";
    public static final String ACTION_INTENT_ECOM_DIS_UP = "com.ecom.intent.action.MULTI_BUTTON_UP";
    public static final String ACTION_INTENT_ECOM_SOS_DOWN = "com.ecom.intent.action.SOS_BUTTON_DOWN";
    public static final String ACTION_INTENT_ECOM_SOS_UP = "com.ecom.intent.action.SOS_BUTTON_UP";

    public static final String ACTION_INTENT_T292_CHANNEL_DOWN = "unipro.hotkey.p3.shortpress";
    public static final String ACTION_INTENT_T292_CHANNEL_UP = "unipro.hotkey.p2.shortpress";
    /**
     * Shares the "android.intent.action.SOS" prefix with the generic SOS actions but is a separate
     * long-press action.
     */
    public static final String ACTION_INTENT_T292_SOS = "android.intent.action.SOS.longpress";
    public static final String ACTION_INTENT_T292_PTT_UP = "unipro.hotkey.ptt.up";
    public static final String ACTION_INTENT_T292_PTT_DOWN = "unipro.hotkey.ptt.down";

    public static final String ACTION_INTENT_PNC380 = "key.intent.action.onkeyevent";

    /**
     * The press and release pair here are separate actions from the emergency start and cancel
     * pair below; each key needs both of its own halves.
     */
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
    /**
     * Keep this literal exactly as written. Extra keys are matched as whole strings, so any
     * changed letter names a different key.
     */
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

    /**
     * PTT press and release come as separate "camdown" and "camup" actions; both must be handled
     * to end a transmission.
     */
    public static final String ACTION_INTENT_T199_PTT_UP = "com.dfl.a9.camup";
    public static final String ACTION_INTENT_T199_PTT_DOWN = "com.dfl.a9.camdown";
    /**
     * The channel comes as a number in the ACTION_INTENT_T199_CHANNEL_EXTRA extra rather than as
     * separate up and down actions.
     */
    public static final String ACTION_INTENT_T199_CHANNEL = "com.dfl.knob";
    public static final String ACTION_INTENT_T199_CHANNEL_EXTRA = "frequencyNum";
    public static final String ACTION_INTENT_T199_GPS_OFF = "com.dfl.gps.off";
    public static final String ACTION_INTENT_T199_GPS_ON = "com.dfl.gps.on";
    public static final String ACTION_INTENT_T199_DIS = "com.android.extKey.voice.down";
    public static final String ACTION_INTENT_T199_DIS_UP = "com.android.extKey.voice.up";

    public static final String ACTION_INTENT_PTT = "android.intent.action.PTT";

    /**
     * The four Bluetooth codes (214375, 214376, 214377, 214384) and 74567 are all distinct, so
     * each permission result can be told apart by its code.
     */
    public static final int BLUETOOTH_REQUEST_CODE = 214375;
    public static final int BLUETOOTH_ADMIN_REQUEST_CODE = 214376;
    public static final int BLUETOOTH_CONNECT_REQUEST_CODE = 214377;
    public static final int BLUETOOTH_SCAN_REQUEST_CODE = 214384;
    public static final int BACKGROUND_LOCATION_REQUEST_CODE = 74567;

    /**
     * Values 5 and 6 must stay distinct from each other so one switch on the code can tell the two
     * apart.
     */
    public static final int APN_DIALOG_HANDLER = 5;

    public static final int ACTIVITY_REMINDER_HANDLER = 6;

}
