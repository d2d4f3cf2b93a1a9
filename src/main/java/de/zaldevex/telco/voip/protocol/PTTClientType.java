package de.zaldevex.telco.voip.protocol;

/**
 * Client type (brand) sent in the login request. The name is the constant's name without
 * "BRAND_", in lower case. Id 10 is the trim brand, which the app gives its own menu.
 */
public class PTTClientType {

	public static final PTTClientType UNKNOWN_CLIENT = new PTTClientType(0, "unknown");
	public static final PTTClientType BRAND_NONE = new PTTClientType(1, "none");
	public static final PTTClientType BRAND_EASYTALK = new PTTClientType(2, "easytalk");
	public static final PTTClientType BRAND_EASYTALK_CELLCOM = new PTTClientType(3, "easytalk_cellcom");
	public static final PTTClientType BRAND_EASYTALK_MAGAL_OVERVIEW = new PTTClientType(4, "easytalk_magal_overview");
	public static final PTTClientType BRAND_EASYTALK_TAXI = new PTTClientType(5, "easytalk_taxi");
	public static final PTTClientType BRAND_EASYTALK_UH = new PTTClientType(6, "easytalk_uh");
	public static final PTTClientType BRAND_EASYTALK_YT = new PTTClientType(7, "easytalk_yt");
	public static final PTTClientType BRAND_EASYTALK_YT_GOOGLE = new PTTClientType(8, "easytalk_yt_google");
	public static final PTTClientType BRAND_EASYTALK_YT_GOOGLE_WATCH = new PTTClientType(9, "easytalk_yt_google_watch");
	public static final PTTClientType BRAND_TRIM = new PTTClientType(10, "trim");
	public static final PTTClientType BRAND_GO_TS_OVERVIEW = new PTTClientType(11, "go_ts_overview");
	public static final PTTClientType BRAND_SWISSPHONE_GOOGLE = new PTTClientType(12, "swissphone_google");
	public static final PTTClientType BRAND_TALKIP_GOOGLE = new PTTClientType(13, "talkip_google");
	public static final PTTClientType BRAND_TALKIP_GOOGLE_WATCH = new PTTClientType(14, "talkip_google_watch");
	public static final PTTClientType BRAND_TALKIP_GUI = new PTTClientType(15, "talkip_gui");
	public static final PTTClientType BRAND_TALKIP_JORDAN = new PTTClientType(16, "talkip_jordan");
	public static final PTTClientType BRAND_TALKIP_JORDAN2 = new PTTClientType(17, "talkip_jordan2");
	public static final PTTClientType BRAND_TALKIP_JORDAN_LORDATIA = new PTTClientType(18, "talkip_jordan_lordatia");
	public static final PTTClientType BRAND_TEAMCOM = new PTTClientType(19, "teamcom");
	public static final PTTClientType BRAND_TEAMCOM2 = new PTTClientType(20, "teamcom2");
	public static final PTTClientType BRAND_TEAMCOM_LAN = new PTTClientType(21, "teamcom_lan");
	public static final PTTClientType BRAND_TRIM_LAN = new PTTClientType(22, "trim_lan");

	private static final PTTClientType[] ALL = {
			UNKNOWN_CLIENT, BRAND_NONE, BRAND_EASYTALK, BRAND_EASYTALK_CELLCOM,
			BRAND_EASYTALK_MAGAL_OVERVIEW, BRAND_EASYTALK_TAXI, BRAND_EASYTALK_UH,
			BRAND_EASYTALK_YT, BRAND_EASYTALK_YT_GOOGLE, BRAND_EASYTALK_YT_GOOGLE_WATCH,
			BRAND_TRIM, BRAND_GO_TS_OVERVIEW, BRAND_SWISSPHONE_GOOGLE, BRAND_TALKIP_GOOGLE,
			BRAND_TALKIP_GOOGLE_WATCH, BRAND_TALKIP_GUI, BRAND_TALKIP_JORDAN,
			BRAND_TALKIP_JORDAN2, BRAND_TALKIP_JORDAN_LORDATIA, BRAND_TEAMCOM, BRAND_TEAMCOM2,
			BRAND_TEAMCOM_LAN, BRAND_TRIM_LAN };

	private final int id;
	private final String name;

	private PTTClientType(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	/**
	 * An unknown id gives UNKNOWN_CLIENT.
	 */
	public static PTTClientType findById(int id) {
		for (PTTClientType t : ALL) {
			if (t.id == id) {
				return t;
			}
		}
		return UNKNOWN_CLIENT;
	}

	/**
	 * Case-insensitive; an unknown name gives UNKNOWN_CLIENT.
	 */
	public static PTTClientType findByName(String name) {
		for (PTTClientType t : ALL) {
			if (t.name.equalsIgnoreCase(name)) {
				return t;
			}
		}
		return UNKNOWN_CLIENT;
	}

	/**
	 * Brands for a company's own server in its network (the "_lan" brands): no registration of
	 * new accounts, and the IMSI login is always offered.
	 */
	public boolean isEnterpriseBrand() {
		return name.endsWith("_lan");
	}

	@Override
	public String toString() {
		return name;
	}
}
