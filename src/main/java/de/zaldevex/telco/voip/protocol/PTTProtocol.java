/*
 * Collects the fixed values of a push-to-talk client and server link: integer codes that the names
 * group into requests, responses and notifications, server hosts and ports, timing, audio and
 * location defaults, and numbered disconnect reasons. Every member is static, so all callers share
 * one copy of each field. The fields not declared final, such as the retry, keepalive, delay and
 * server version fields, can be changed at run time by any code and the change is seen everywhere.
 * Two helpers read these constants: isPublicCustomer compares a customer name with
 * PUBLIC_CUSTOMER, and getReasonText turns a disconnect reason code into a display message.
 */
package de.zaldevex.telco.voip.protocol;

import de.zaldevex.telco.util.NoObfuscate;

public class PTTProtocol implements NoObfuscate {

	/**
	 * Takes its value from PTTVersion.VERSION_IMPL when this class is initialized, so it refers to
	 * whatever object that field holds at that moment.
	 */
	public static final PTTVersion VERSION_IMPL = PTTVersion.VERSION_IMPL;

	/**
	 * Java inlines static final int constants into the classes that use them at compile time, so
	 * changing any of these codes needs those classes to be recompiled as well.
	 */
	public final static int PTT_LOGIN_REQUEST = 0x0001;
	public final static int PTT_LOGIN_RESPONSE = 0x0002;
	
	
	/**
	 * The listen port 4374 and the debug port 9300 further down are separate values, and each host
	 * constant below is a plain string with no port attached.
	 */
	public static final int PTTSERVER_LISTEN_PORT = 4374;

	public static final String PTTSERVER_LOCAL_HOST = "localhost";

	public static final String PTTSERVER_DEFAULT_HOST = "ptt.brandco.example";

	public static final String PTTSERVER_DEBUG_HOST = "ptt.vendor.example";	

	public static final String PTTSERVER_DEFAULT_APN = "web.vodafone.de";

	public static final int PTTSERVER_DEBUG_PORT = 9300;
	
	public final static String PTT_BRANDNAME_STRING = "brandco";

	/**
	 * Major 7, minor 2 and build 1 are three separate ints, so a dotted form such as 7.2.1 has to
	 * be built by the caller.
	 */
	public final static int PTT_VERSIONMAJOR = 7;
	public final static int PTT_VERSIONMINOR = 2;
	public final static int PTT_VERSIONBUILD = 1;

	public final static int PTT_REVISION = 721250;

	public final static String PTT_VERSIONTYPE = "";

	/**
	 * Not final, so a change made anywhere at run time applies to every reader; 5 * 1000 evaluates
	 * to 5000.
	 */
	public static int PTT_RETRY_DELAY = 5 * 1000;
	public static int PTT_RETRYTIME_FACTOR = 2;

	/**
	 * By the trailing comments these are milliseconds: 1000 ms is 1 second, 100000 ms is 100
	 * seconds and 1500000 ms is 1500 seconds, which is 25 minutes.
	 */
	public static int PTT_KEEPALIVE_INTERVAL_FAST = 1000; // as ms
	public static int PTT_KEEPALIVE_INTERVAL_MODERATE = 100000; // as ms
	public static int PTT_KEEPALIVE_INTERVAL = 1500000; // as ms
	/**
	 * 10 * 1000 evaluates to 10000, and like the fields above it can be reassigned at run time.
	 */
	public static int PTT_MAX_DELAY = 10 * 1000;

	/**
	 * Lower-case message texts that stay the same at run time because they are final.
	 */
	public static final String RESETSTRING = "connection reset by peer";
	public static final String TIMEOUTSTRING = "connection timed out";
	public static final String DISCONNECTEDSTRING = "logged out";
	public static final String PROTOCOLERRORSTRING = "protocol error";

	public static final int PTT_READBUFFERSIZE = 1500;
	public final static String PTT_GREETING_STRING = "TIPv5 PTT";

	/**
	 * No initializer, so each of these reads as 0 until some code assigns it.
	 */
	public static int PTT_SERVERVERSIONMAJOR;
	public static int PTT_SERVERVERSIONMINOR;
	public static int PTT_SERVERVERSIONBUILD;

	public final static String PUBLIC_CUSTOMER = "public";

	/**
	 * True for null and for "public" in any letter case, such as "PUBLIC" or "Public"; any other
	 * name returns false.
	 */
	public static boolean isPublicCustomer(String customer) {
		return customer == null || customer.equalsIgnoreCase(PUBLIC_CUSTOMER);
	}

	public static final int DEFAULT_LBS_LOCATE_INTERVAL = 15;
	public static final int DEFAULT_LBS_SEND_INTERVAL = 30;
	public static final int DEFAULT_LBS_GPS_DELTA = 50;
	public static final int DEFAULT_LBS_FORCED_METHOD = -1;

	public static final int DEFAULT_FRAMES_PER_PACKET = 5;

	public static final int DEFAULT_VOICE_VOLUME = 75;
	public static final int DEFAULT_SFX_VOLUME = 3;
	public static final int DEFAULT_VOICE_BOOST = 0;

	/**
	 * Holds the same value as PUBLIC_CUSTOMER, so isPublicCustomer(DEFAULT_CUSTOMER) returns true.
	 */
	public static final String DEFAULT_CUSTOMER = PUBLIC_CUSTOMER;

	public final static int PTT_KEEPALIVE_REQUEST = 0x0003;
	public final static int PTT_KEEPALIVE_RESPONSE = 0x0004;

	/**
	 * Code 0x0000 is the lowest value in the set, below the login request at 0x0001.
	 */
	public final static int PTT_SERVER_GREETING = 0x0000;
	public final static int PTT_CONFIGURE_PARAMETER = 0x0005;

	public static final int SESSION_KEEPALIVE = 5000;
	public static final int SESSION_KEEPALIVE_TIMEOUT = 5000;

	public final static int PTT_BYE = 0x0006;

	public final static int PTT_TIMESYNC_REQUEST = 0x0007;
	public final static int PTT_TIMESYNC_RESPONSE = 0x0008;
	public final static int PTT_TIMESYNC_ACK = 0x0009;
	public final static int PTT_UPDATE_TIMESTAMP = 0x000A;

	// Call Management
	public final static int PTT_STARTCALL_REQUEST = 0x000B;
	/**
	 * The start-call response is 0x000D rather than 0x000C, and voice data at 0x000E sits between
	 * it and call finished at 0x000F, so codes here do not always follow request plus one.
	 */
	public final static int PTT_STARTCALL_RESPONSE = 0x000D;
	public final static int PTT_CALL_FINISHED = 0x000F;
	public final static int PTT_CALL_INTERRUPTED = 0x0012;
	public final static int PTT_VOICEDATA = 0x000E;

	// picture stuff
	public final static int PTT_SEND_FILE_PER_EMAIL_REQUEST = 0x03E8;
	/**
	 * These codes are 1000 and 1001 in decimal, far above the other codes in this class.
	 */
	public final static int PTT_SEND_FILE_PER_EMAIL_RESPONSE = 0x03E9;

	// Group management
	public final static int PTT_CLIENT_LIST_REQUEST = 0x0014;
	public final static int PTT_CLIENT_LIST_RESPONSE = 0x0015;
	public final static int PTT_GROUP_LIST_REQUEST = 0x0016;
	public final static int PTT_GROUP_LIST_RESPONSE = 0x0017;
	public final static int PTT_USER_CHANGED = 0x0018;
	public final static int PTT_USER_LEFT = 0x0019;
	public final static int PTT_UPDATE_CURRENT_GROUP = 0x001A;
	public final static int PTT_GROUP_CHANGED = 0x001D;
	public final static int PTT_GROUP_SWITCH_REQUEST = 0x001B;
	public final static int PTT_GROUP_SWITCH_RESPONSE = 0x001C;

	// Status
	public final static int PTT_POSITION_UPDATE = 0x0023;
	public final static int PTT_POSITION_UPDATE_RESP = 0x0024;
	public final static int PTT_RMI_REQUEST = 0x0028;
	public final static int PTT_RMI_RESULT = 0x0029;
	public final static int PTT_MAP_REQUEST = 0x0046;
	public final static int PTT_MAP_RESPONSE = 0x0047;

	// Sessions
	public final static int PTT_SESSION_REQUEST = 0x002B;
	public final static int PTT_SESSION_RESPONSE = 0x002C;
	public final static int PTT_SESSION_NOTIFICATION = 0x002D;
	public final static int PTT_SESSION_MODIFY = 0x002E;

	public final static int PTT_SESSION_CREATE = 0x002A;

	// SMS and Status Messages
	public static final int PTT_STATUS_LIST_MESSAGE = 0x0033;
	public static final int PTT_SWITCH_STATUS_REQUEST = 0x0034;
	public static final int PTT_SWITCH_STATUS_MESSAGE = 0x0035;

	// SMS
	public static final int PTT_SUBMIT_MESSAGE_REQUEST = 0x0051;
	/**
	 * Written with three hex digits, but 0x052 has the same value as 0x0052 (82), one above the
	 * request code 0x0051.
	 */
	public static final int PTT_SUBMIT_MESSAGE_RESPONSE = 0x052;
	public static final int PTT_MESSAGE_NOTIFICATION = 0x0053;
	public static final int PTT_DELETE_MESSAGE_REQ = 0x0059;
	public static final int PTT_UPDATE_RECIPIENT_INFO_REQ = 0x0058;

	// Client properties
	public static final int PTT_UPDATE_MY_PROFILE_REQUEST = 0x005A;
	public static final int PTT_UPDATE_MY_PROFILE_RESPONSE = 0x005B;
	public static final int PTT_MY_PROFILE_NOTIFICATION = 0x005C;

	// Groups
	public static final int PTT_SEARCH_GROUP_REQUEST = 0x0066;
	public static final int PTT_SEARCH_GROUP_RESPONSE = 0x0067;
	public static final int PTT_GROUP_REQUEST = 0x0068;
	public static final int PTT_GROUP_RESPONSE = 0x0069;
	public static final int PTT_UPDATE_GROUP_REQUEST = 0x0064;
	public static final int PTT_UPDATE_GROUP_RESPONSE = 0x0065;

	public static final int PTT_MY_GROUP_NOTIFICATION = 0x006C;
	public static final int PTT_UPDATE_MY_GROUP_REQUEST = 0x006A;
	public static final int PTT_UPDATE_MY_GROUP_RESPONSE = 0x006B;

	public static final int PTT_GROUP_MEMBERS_REQUEST = 0x006D;
	public static final int PTT_GROUP_MEMBERS_RESPONSE = 0x006E;
	public static final int PTT_GROUP_REQUEST_NOTIFICATION = 0x0071;

	public static final int PTT_UPDATE_GROUP_MEMBER_REQUEST = 0x006F;
	public static final int PTT_UPDATE_GROUP_MEMBER_RESPONSE = 0x0070;

	public static final int PTT_CHANGE_NOTIFICATION_SUBSCRIPTION = 0x0020;

	// Buddies
	public static final int PTT_SEARCH_USER_REQUEST = 0x0078;
	public static final int PTT_SEARCH_USER_RESPONSE = 0x0079;
	public static final int PTT_USER_REQUEST = 0x007A;
	public static final int PTT_USER_RESPONSE = 0x007B;
	public static final int PTT_UPDATE_BUDDY_REQUEST = 0x007C;
	public static final int PTT_UPDATE_BUDDY_RESPONSE = 0x007D;
	public static final int PTT_BUDDY_NOTIFICATION = 0x007E;
	public static final int PTT_BUDDY_REQUEST_NOTIFICATION = 0x007F;

	public static final int PTT_CLIENT_OPERATIONAL_CONDITIONS_UPDATE = 0x003D;
	public static final int PTT_CLIENT_OPERATIONAL_CONDITIONS_RESPONSE = 0x003E;

	// request list of clients with their positions in a group
	public static final int PTT_CLIENT_POSITION_LIST_REQUEST = 0x0082;
	public static final int PTT_CLIENT_POSITION_LIST_RESPONSE = 0x0083;

	public static final int PTT_AUTO_CONFIG_REQUEST = 0x0010;
	public static final int PTT_AUTO_CONFIG_RESPONSE = 0x0011;

	/**
	 * Declared apart from the other reasons, yet it is still matched by its own case in
	 * getReasonText; the reason values 1 to 16 are all distinct.
	 */
	public static final int PTT_DISCONNECT_REASON_2FACTOR_REQUIRED = 16;

	public static final int PTT_DISCONNECT_REASON_LOGOUT = 2;
	
	/**
	 * This is caused by IOExceptions due to problems like host unknown, connection refused,
	 * socket timeout, ... Same as PTT_DISCONNECT_REASON_UNKNOWN except that it is
	 * more specific.
	 */
	public static final int PTT_DISCONNECT_REASON_NETWORK_ERROR = 3;

	/**
	 * Most probably due to wrong username or password.
	 */
	public static final int PTT_DISCONNECT_REASON_LOGIN_REFUSED = 4;

	/**
	 * The client was disconnected as it tried to log in with another
	 * device while being already logged in.
	 */
	public static final int PTT_DISCONNECT_REASON_ALREADY_LOGGED_IN = 5;

	/**
	 * The server requires an encrypted connection, but the client is configured
	 * to connect without encryption.
	 */
	public static final int PTT_DISCONNECT_REASON_TLS_REQUIRED = 6;

	
	
    /**
	 * The connection was terminated by the server.
     * */
	public static final int PTT_DISCONNECT_REASON_KICKED = 7;

	public static final int PTT_DISCONNECT_REASON_NO_CERTIFICATE = 8;

	public static final int PTT_DISCONNECT_REASON_NOT_ENOUGTH_LICENSES = 9;

	/**
	 * No case in getReasonText matches this value, so reason 1 gets the default text "unknown
	 * reason".
	 */
	public final static int PTT_DISCONNECT_REASON_UNKNOWN = 1;
	public final static int PTT_DISCONNECT_REASON_CANT_CONNECT = 10;
	public final static int PTT_DISCONNECT_REASON_PROTOCOL_ERROR = 11;
	public final static int PTT_DISCONNECT_REASON_HOST_UNKNOWN = 12;
	public final static int PTT_DISCONNECT_REASON_UDP_FAILED = 13;
	public final static int PTT_DISCONNECT_REASON_SERVER_TOO_OLD = 14;
	public final static int PTT_DISCONNECT_REASON_CLIENT_TOO_OLD = 15;


	/**
	 * Not final, so these delays can be changed at run time for all users of the class.
	 */
	public static int DEFAULT_CONNECTION_LOST_DELAY = 20;

	public static int DEFAULT_LOGOUT_DELAY = 600;

	public static final int AUDIO_SAMPLING_RATE_LOW = 8000;
	/**
	 * At 16000 samples per second and 2 bytes per sample, one second of single-channel samples
	 * takes 32000 bytes; at the low rate of 8000 it takes 16000 bytes.
	 */
	public static final int AUDIO_SAMPLING_RATE = 16000;
	public static final int AUDIO_SAMPLE_SIZE_BYTES = 2;
	public static final int COMPRESSED_AUDIO_PACKET_SIZE = 75;
	/**
	 * Not final; the minimum is 500 and the maximum 5 * 1000 = 5000.
	 */
	public static int MIN_RETRYTIME = 500;
	public static int MAX_RETRYTIME = 5 * 1000;
	public static int MAX_VOICE_DELAY = 5 * 1000;

	public static final int PTT_GEO_PRECISION = 1000000;

	/**
	 * 
	 * @param reason int: constant from PTT_DISCONNECT_REASON
	 * @return string message
	 */
	public static String getReasonText(int reason) {
		// Every case and the default assign this variable before the break, so it always holds a
		// value at the return.
		String reasonText;
		// Case labels must be compile-time constants, which these static final ints are. Two
		// reason constants with the same value would make the switch fail to compile, so new
		// reasons need distinct numbers.
		switch (reason) {
		case PTT_DISCONNECT_REASON_LOGOUT:
			reasonText = "Logged out";
			break;
		case PTT_DISCONNECT_REASON_NETWORK_ERROR:
			reasonText = "Network error";
			break;
		case PTT_DISCONNECT_REASON_LOGIN_REFUSED:
			reasonText = "Authentication failed";
			break;
		case PTT_DISCONNECT_REASON_ALREADY_LOGGED_IN:
			reasonText = "You are already logged in with other device";
			break;
		case PTT_DISCONNECT_REASON_TLS_REQUIRED:
			reasonText = "Secure connection required";
			break;
		case PTT_DISCONNECT_REASON_KICKED:
			reasonText = "Connection was kicked";
			break;
		case PTT_DISCONNECT_REASON_NO_CERTIFICATE:
			reasonText = "Server has no valid certificate";
			break;
		case PTT_DISCONNECT_REASON_NOT_ENOUGTH_LICENSES:
			reasonText = "You have no more licenses";
			break;
		case PTT_DISCONNECT_REASON_CANT_CONNECT:
			reasonText = "Failed to connect to server";
			break;
		case PTT_DISCONNECT_REASON_PROTOCOL_ERROR:
			reasonText = "Connection failed due to protocol error";
			break;
		case PTT_DISCONNECT_REASON_HOST_UNKNOWN:
			reasonText = "Host unknown (no route to host, no DNS)";
			break;
		case PTT_DISCONNECT_REASON_UDP_FAILED:
			reasonText = "No UDP socket connection";
			break;
		case PTT_DISCONNECT_REASON_SERVER_TOO_OLD:
			reasonText = "Server version is too old";
			break;
		case PTT_DISCONNECT_REASON_CLIENT_TOO_OLD:
			reasonText = "Client version is too old, please update";
			break;
		case PTT_DISCONNECT_REASON_2FACTOR_REQUIRED:
			reasonText = "2-Factor TAN required";
			break;
		// Reached by PTT_DISCONNECT_REASON_UNKNOWN and by any value with no constant, for example
		// 0 or 99, so the method never returns null.
		default:
			reasonText = "unknown reason";
		}
		return reasonText;
	}

}
