/*
 * Holds the names of configuration entries as string keys, with default values for many of them,
 * all as constants on one interface. The keys are grouped by area: connection and login,
 * inactivity and lone-worker timers, hardware key handling, GUI visibility, hotkeys and colors,
 * location reporting, sound and vibration, and the start view of a map. Most defaults sit next to
 * their key and share its name with DEFAULT_ in place of KEY_, but the host, port and sound volume
 * defaults are declared further down. Every initializer is a literal or USER_PREFIX plus a
 * literal, so each field is a compile-time constant whose value the Java compiler copies into the
 * code that uses it; after changing a value, that code must be recompiled.
 */
package de.zaldevex.telco.voip.api;

/**
 * Fields declared in an interface are implicitly public, static and final, so the explicit
 * modifiers below change nothing; a class that implements this interface can use the names without
 * qualification.
 */
public interface PTTPropertyConstants {

	public final static String KEY_LAST_VERSION = "ptt.version";

	/**
	 * The defaults for these two keys are DEFAULT_HOST and DEFAULT_PORT, declared further down
	 * rather than next to the keys.
	 */
	public final static String KEY_HOST = "ptt.host";
	public final static String KEY_PORT = "ptt.port";

	public final static String KEY_USERNAME = "ptt.user";
	public final static String KEY_PASSWORD = "ptt.password";
	public final static String KEY_IMSI = "ptt.imsi";
	public final static String KEY_IMSI_LOGIN = "ptt.imsi.login";

	public final static String KEY_INACTIVITY_MODE = "ptt.inactivity.mode";
	/**
	 * Each inactivity default is 0, for the mode and for all three timers; the minutes unit
	 * appears only in the field names, since the key strings themselves carry no unit.
	 */
	public final static int DEFAULT_INACTIVITY_MODE = 0;
	public final static String KEY_INACTIVITY_NOTIFICATION_TIME_MINUTES = "ptt.inactivity.notification.time";
	public final static int DEFAULT_INACTIVITY_NOTIFICATION_TIME_MINUTES = 0;
	public final static String KEY_INACTIVITY_SOS_TIME_MINUTES = "ptt.inactivity.sos.time";
	public final static int DEFAULT_INACTIVITY_SOS_TIME_MINUTES = 0;
	public final static String KEY_INACTIVITY_NOTIFICATION_REPETITION_TIME_MINUTES = "ptt.inactivity.notification.repetition.time";
	public final static int DEFAULT_INACTIVITY_NOTIFICATION_REPETITION_TIME_MINUTES = 0;

	public final static String KEY_HARDKEY_ANSWER_MODE = "ptt.hardkey.answer.mode";
	public final static int DEFAULT_HARDKEY_ANSWER_MODE = 1;
	/**
	 * The key text ends in ".ms" and its default is 3000, while the other hardkey timer,
	 * KEY_HARDKEY_ANSWER_TIME_SECONDS, defaults to 5, so the two timers are not on one scale.
	 */
	public final static String KEY_HARDKEY_DELAY_CALL_TIME_MS_SECONDS = "ptt.hardkey.delay.ms";
	public final static int DEFAULT_HARDKEY_DELAY_CALL_TIME_MS_SECONDS = 3000;
	public final static String KEY_HARDKEY_SLEEP_MODE = "ptt.hardkey.sleep.mode";
	public final static int DEFAULT_HARDKEY_SLEEP_MODE = 1;
	public final static String KEY_HARDKEY_ANSWER_TIME_SECONDS = "ptt.hardkey.answer.time";
	public final static int DEFAULT_HARDKEY_ANSWER_TIME_SECONDS = 5;

	/**
	 * Unlike the inactivity keys, these key strings name their unit as seconds; the defaults give
	 * 60 for the notification, 120 for the SOS, and 0 for the repetition.
	 */
	public final static String KEY_LONEWORKER_NOTIFICATION_TIME_SECONDS = "ptt.loneworker.notification.time.seconds";
	public final static int DEFAULT_LONEWORKER_NOTIFICATION_TIME_SECONDS = 60;
	public final static String KEY_LONEWORKER_SOS_TIME_SECONDS = "ptt.loneworker.sos.time.seconds";
	public final static int DEFAULT_LONEWORKER_SOS_TIME_SECONDS = 120;
	public final static String KEY_LONEWORKER_NOTIFICATION_REPETITION_TIME_SECONDS = "ptt.loneworker.notification.repetition.time.seconds";
	public final static int DEFAULT_LONEWORKER_NOTIFICATION_REPETITION_TIME_SECONDS = 0;

	/**
	 * Written with a literal "user." start rather than through USER_PREFIX, yet it ends up with
	 * the same leading text as the keys built from USER_PREFIX.
	 */
	public final static String KEY_LAST_TIMESTAMP = "user.lastTimestamp";
	public final static String KEY_LAST_ACTIVE_GROUPS = "ptt.grouplist.last.active";

	public final static String KEY_CUSTOMER = "ptt.customer";
	public final static String KEY_NO_TLS = "ptt.notls";
	public final static String KEY_SETTINGS_PASSCODE = "ptt.settings.passcode";

	public final static String KEY_GUI_SHOW_CHAT = "ptt.gui.chat.visibility";
	public final static String KEY_GUI_SHOW_SOS = "ptt.gui.sos.visibility";

	public final static String KEY_FONT = "ptt.font";
	public final static String KEY_LOCALE = "ptt.locale";

	/**
	 * Prepended to several keys below; for example KEY_STATUSID becomes "user.ptt.status". Because
	 * USER_PREFIX plus a literal is a constant expression, those keys remain compile-time
	 * constants. Keys in the same GUI group mix both forms, such as KEY_GUI_SHOW_OFFLINE_USER with
	 * the prefix and KEY_GUI_EXPAND_ACTIVE_GROUP without it.
	 */
	public final static String USER_PREFIX = "user.";

	// The current status
	public final static String KEY_STATUSID = USER_PREFIX + "ptt.status";
	// The version of the status
	public final static String KEY_STATUSVERSION = USER_PREFIX + "ptt.statusversion";

	public final static String KEY_KEEPALIVETIME = "ptt.keepalivetime";

	public final static String KEY_GUI_SHOW_OFFLINE_USER = USER_PREFIX + "ptt.gui.ShowOfflineUser";
	public final static String KEY_GUI_EXPAND_ACTIVE_GROUP = "ptt.gui.clientlist.expandactive";

	public final static String KEY_GUI_SHOW_HISTORY = USER_PREFIX + "ptt.gui.callHistoryPanel.Visible";
	public final static String KEY_GUI_CLEAR_HISTORY = "ptt.gui.callHistoryPanel.Clear";

	public final static String KEY_GUI_SHOW_MAP = USER_PREFIX + "ptt.gui.geoMapPanel.Visible";
	public final static String KEY_GUI_SHOW_CONTACTS = USER_PREFIX + "ptt.gui.geoMapPanel.ShowContacts";

	public final static String KEY_GUI_FOLLOW_SPEAKER = USER_PREFIX + "ptt.gui.geoMapPanel.FollowSpeaker";

	public final static String KEY_GUI_HOTKEY_CTRL = "ptt.gui.hotkey.ctrl";
	public final static String KEY_GUI_HOTKEY_ALT = "ptt.gui.hotkey.alt";
	public final static String KEY_GUI_HOTKEY_SHIFT = "ptt.gui.hotkey.shift";
	public final static String KEY_GUI_HOTKEY_SPACE = "ptt.gui.hotkey.space";
	public final static String KEY_GUI_HOTKEY_EXTENSION = "ptt.gui.hotkey.extension";
	public final static String KEY_GUI_HOTKEY_FUNCTION = "ptt.gui.hotkey.function";

	public final static String KEY_GUI_HOTKEY_PAUSE = "ptt.gui.hotkey.break";
	public final static String KEY_GUI_HOTKEY_MUTE = "ptt.gui.hotkey.mute";

	/**
	 * Unlike the other KEY_ fields, these three hold the int values 0, 1 and 2 rather than key
	 * strings, and no two of them are equal.
	 */
	public final static int KEY_GUI_HOTKEY_FUNCTION_GROUP_CALL = 0;
	public final static int KEY_GUI_HOTKEY_FUNCTION_DISPATCHER_CALL = 1;
	public final static int KEY_GUI_HOTKEY_FUNCTION_DISPATCHER_SESSION = 2;

	/**
	 * All location keys carry USER_PREFIX, so KEY_LBS_LOCAL_METHOD is "user.lbs.method".
	 */
	public final static String KEY_LBS_LOCAL_METHOD = USER_PREFIX + "lbs.method";
	public final static String KEY_LBS_FORCED_METHOD = USER_PREFIX + "lbs.forcedMethod";
	public static final String KEY_LBS_LOCATE_INTERVAL = USER_PREFIX + "lbs.locateInterval";
	/**
	 * The two interval defaults are long (15 and 30), while DEFAULT_LBS_GPS_DELTA below is an int
	 * (50).
	 */
	public static final long DEFAULT_LBS_LOCATE_INTERVAL = 15;
	public static final String KEY_LBS_SEND_INTERVAL = USER_PREFIX + "lbs.sendInterval";
	public static final long DEFAULT_LBS_SEND_INTERVAL = 30;
	public static final String KEY_LBS_GPS_DELTA = USER_PREFIX + "lbs.gpsDelta";
	public static final int DEFAULT_LBS_GPS_DELTA = 50;

	/**
	 * Their defaults are DEFAULT_SOUND_VOLUME, DEFAULT_SFX_VOLUME and DEFAULT_KEY_SOUND_MUTE
	 * further down, whose names do not follow the plain KEY_ to DEFAULT_ swap.
	 */
	public final static String KEY_SOUND_BOOST = "ptt.sound.volume.boost";
	public final static String KEY_SOUND_MUTE = "ptt.sound.volume.mute";
	public final static String KEY_SOUND_VOLUME = "ptt.sound.volume.voice";
	public final static String KEY_SOUND_SFX = "ptt.sound.volume.sfx";

	/**
	 * The boolean defaults for these event-sound keys are the DEFAULT_SOUND_ fields of the same
	 * suffix further down.
	 */
	public final static String KEY_SOUND_SESSION = "ptt.sound.session";
	public final static String KEY_SOUND_SESSION_IN_CALL = "ptt.sound.session.in.call";
	public final static String KEY_SOUND_CONNECT = "ptt.sound.connected";
	public final static String KEY_SOUND_DISCONNECT = "ptt.sound.disconnect";
	public final static String KEY_SOUND_MESSAGE = "ptt.sound.message";
	public final static String KEY_SOUND_INCOMMING_CALL_START = "ptt.sound.incommingcall.start";
	public final static String KEY_SOUND_INCOMMING_CALL_STOP = "ptt.sound.incommingcall.stop";
	public final static String KEY_SOUND_OUTGOING_CALL_START = "ptt.sound.outgoingcall.start";
	public final static String KEY_SOUND_OUTGOING_CALL_STOP = "ptt.sound.outgoingcall.stop";
	public final static String KEY_SOUND_OUTGOING_CALL_FAILED = "ptt.sound.outgoingcall.failed";

	public final static String KEY_SOUND_SAMPLING_RATE = "ptt.sound.sampling.rate";

	/**
	 * Their defaults, 8 and 10, are DEFAULT_SOUND_SPEEX_QUALITY and DEFAULT_SOUND_SPEEX_COMPLEXITY
	 * further down.
	 */
	public final static String KEY_SOUND_SPEEX_QUALITY = "ptt.sound.speex.quality";
	public final static String KEY_SOUND_SPEEX_COMPLEXITY = "ptt.sound.speex.complexity";
	public final static String KEY_SOUND_PLAY_DUPLEX = "ptt.sound.play.duplex";

	/**
	 * Defaults further down: vibration is on for session and message and off for call.
	 */
	public final static String KEY_VIBRATE_SESSION = "ptt.vibrate.session";
	public final static String KEY_VIBRATE_MESSAGE = "ptt.vibrate.message";
	public final static String KEY_VIBRATE_CALL = "ptt.vibrate.call";

	public final static String DEFAULT_CUSTOMER = "public";

	/**
	 * Used together with DEFAULT_PORT when KEY_HOST and KEY_PORT hold no value of their own.
	 */
	public final static String DEFAULT_HOST = "voip.server.example";

	public final static int DEFAULT_PORT = 4374;

	/**
	 * Of the nine event-sound defaults, incoming call start and outgoing call start and stop are
	 * false; the other six are true.
	 */
	public final static boolean DEFAULT_SOUND_SESSION = true;
	public final static boolean DEFAULT_SOUND_CONNECT = true;
	public final static boolean DEFAULT_SOUND_DISCONNECT = true;
	public final static boolean DEFAULT_SOUND_MESSAGE = true;
	public final static boolean DEFAULT_SOUND_INCOMMING_CALL_START = false;
	public final static boolean DEFAULT_SOUND_INCOMMING_CALL_STOP = true;
	public final static boolean DEFAULT_SOUND_OUTGOING_CALL_START = false;
	public final static boolean DEFAULT_SOUND_OUTGOING_CALL_STOP = false;
	public final static boolean DEFAULT_SOUND_OUTGOING_CALL_FAILED = true;

	// Speex quality/performance 
	public final static int DEFAULT_SOUND_SPEEX_QUALITY = 8;
	public final static int DEFAULT_SOUND_SPEEX_COMPLEXITY = 10;
	public final static boolean DEFAULT_SOUND_PLAY_DUPLEX = false;

	public final static boolean DEFAULT_VIBRATE_SESSION = true;
	public final static boolean DEFAULT_VIBRATE_MESSAGE = true;
	public final static boolean DEFAULT_VIBRATE_CALL = false;

	/**
	 * These color keys are unprefixed, so they are not in the "user." namespace used by the map
	 * and history visibility keys.
	 */
	public final static String KEY_GUI_COLOR_BACKGROUND = "ptt.gui.color.background";
	public final static String KEY_GUI_COLOR_TEXT = "ptt.gui.color.text";
	public final static String KEY_GUI_COLOR_ACTIVE_GROUP = "ptt.gui.color.active.group";
	public final static String KEY_GUI_COLOR_INACTIVE_GROUP = "ptt.gui.color.inactive.group";
	public final static String KEY_GUI_COLOR_ACTIVE_SESSION = "ptt.gui.color.active.session";
	public final static String KEY_GUI_COLOR_INACTIVE_SESSION = "ptt.gui.color.inactive.session";
	public final static String KEY_GUI_COLOR_MISSED_SESSION = "ptt.gui.color.missed.session";
	public final static String KEY_GUI_COLOR_ACTIVE_USER = "ptt.gui.color.active.user";
	public final static String KEY_GUI_COLOR_INACTIVE_USER = "ptt.gui.color.inactive.user";

	/**
	 * Each local key is the matching key text with ".local" appended; for example KEY_SOUND_VOLUME
	 * "ptt.sound.volume.voice" becomes "ptt.sound.volume.voice.local".
	 */
	public final static String KEY_SOUND_VOLUME_LOCAL = "ptt.sound.volume.voice.local";
	public final static String KEY_SOUND_SFX_LOCAL = "ptt.sound.volume.sfx.local";
	public final static String KEY_SOUND_BOOST_LOCAL = "ptt.sound.volume.boost.local";
	
	public final static String KEY_SOUND_MIC_BOOST = "ptt.sound.mic.boost";

	// Overall default voice volume
	public final static int DEFAULT_SOUND_VOLUME = 75;
	// Default sound volume
	public final static int DEFAULT_SFX_VOLUME = 3;

	public final static boolean DEFAULT_KEY_SOUND_MUTE = false;

	public final static String DEFAULT_GUI_COLOR_BACKGROUND = "ptt.gui.color.background";
	public final static String DEFAULT_GUI_COLOR_TEXT = "ptt.gui.color.text";
	public final static String DEFAULT_GUI_COLOR_ACTIVE_GROUP = "ptt.gui.color.active.group";
	public final static String DEFAULT_GUI_COLOR_INACTIVE_GROUP = "ptt.gui.color.inactive.group";
	public final static String DEFAULT_GUI_COLOR_ACTIVE_SESSION = "ptt.gui.color.active.session";
	public final static String DEFAULT_GUI_COLOR_INACTIVE_SESSION = "ptt.gui.color.inactive.session";
	public final static String DEFAULT_GUI_COLOR_MISSED_SESSION = "ptt.gui.color.missed.session";
	public final static String DEFAULT_GUI_COLOR_ACTIVE_USER = "ptt.gui.color.active.user";
	public static final String DEFAULT_GUI_COLOR_INACTIVE_USER = "ptt.gui.color.inactive.user";

	/**
	 * These visibility defaults are int 1, not boolean, unlike the sound and vibrate defaults
	 * above.
	 */
	public final static int DEFAULT_GUI_SHOW_CHAT = 1;
	public final static int DEFAULT_GUI_SHOW_SOS = 1;

	public final static String KEY_GUI_COLOR_PLAYED_BACKGROUND = "ptt.gui.color.played.background";
	public final static String KEY_GUI_COLOR_PLAYBACK_ACTIVE = "ptt.gui.color.playback.active";

	/**
	 * The map start position, zoom, brightness and layer keys have no defaults declared here, and
	 * their text starts with "ptt.geo." without USER_PREFIX.
	 */
	public final static String KEY_GEO_START_LAT = "ptt.geo.startlat";
	public final static String KEY_GEO_START_LON = "ptt.geo.startlon";
	public final static String KEY_GEO_START_ZOOM = "ptt.geo.startzoom";
	public final static String KEY_GEO_BRIGHTNESS = "ptt.geo.brightness";
	public final static String KEY_GEO_LAYER = "ptt.geo.layer";

}
