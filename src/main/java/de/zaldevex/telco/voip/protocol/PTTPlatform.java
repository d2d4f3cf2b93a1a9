package de.zaldevex.telco.voip.protocol;

/**
 * Platform a client runs on, sent in the login request.
 */
public class PTTPlatform {

	public static final PTTPlatform PLATTFORM_UNKNOWN = new PTTPlatform(0, "unknown");
	public static final PTTPlatform PLATTFORM_GENERIC_J2SE_API = new PTTPlatform(1, "j2se");
	public static final PTTPlatform PLATTFORM_ANDROID = new PTTPlatform(2, "android");
	public static final PTTPlatform PLATTFORM_BLACKBERRY_10_PORT = new PTTPlatform(3, "blackberry10");

	private static final PTTPlatform[] ALL = { PLATTFORM_UNKNOWN, PLATTFORM_GENERIC_J2SE_API,
			PLATTFORM_ANDROID, PLATTFORM_BLACKBERRY_10_PORT };

	private final int id;
	private final String name;

	private PTTPlatform(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	/**
	 * An unknown id gives PLATTFORM_UNKNOWN.
	 */
	public static PTTPlatform findById(int id) {
		for (PTTPlatform p : ALL) {
			if (p.id == id) {
				return p;
			}
		}
		return PLATTFORM_UNKNOWN;
	}

	@Override
	public String toString() {
		return name;
	}
}
