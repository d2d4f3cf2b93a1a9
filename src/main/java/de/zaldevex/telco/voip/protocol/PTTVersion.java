/*
 * Holds a major.minor.build version with an optional revision, parses dotted strings into one and
 * orders versions field by field. Comparison and equality look only at major, minor and build,
 * never at the revision. There are no setters, so values stay as constructed; VERSION_IMPL is a
 * fixed instance and SERVER_VERSION a public static that starts null.
 */
package de.zaldevex.telco.voip.protocol;

import com.elvirix.obfuscated.ClassNames;

import de.zaldevex.telco.util.NoObfuscate;

public class PTTVersion implements NoObfuscate {

	/**
	 * 0 marks "no revision", so a real revision of 0 cannot be told apart from unknown.
	 */
	public final static int REVISION_UNKNOWN = 0;

	public static final PTTVersion VERSION_IMPL = new PTTVersion(7, 2, 1, 721250);

	public static PTTVersion SERVER_VERSION = null;

	private int versionMajor;

	private int versionMinor;

	private int versionBuild;

	private int revision = REVISION_UNKNOWN;

	public PTTVersion(int major, int minor, int build) {
		versionMajor = major;
		versionMinor = minor;
		versionBuild = build;
	}

	public PTTVersion(int major, int minor, int build, int revision) {
		versionMajor = major;
		versionMinor = minor;
		versionBuild = build;
		this.revision = revision;
	}

	/**
	 * Missing parts default to 0: "7" gives 7.0.0 and "7.2" gives 7.2.0; more than three parts
	 * throws IllegalArgumentException and a non-numeric part throws NumberFormatException from
	 * parseInt. The result never carries a revision.
	 */
	public static PTTVersion buildVersion(String version) {
		String[] parts = ClassNames.split(version, ".");
		if ((parts.length > 3) || (parts.length <= 0)) {
			throw new IllegalArgumentException("Version String invalid: " + version);
		}
		int major;
		int minor;
		int build;
		major = Integer.parseInt(parts[0]);
		if (parts.length >= 2) {
			minor = Integer.parseInt(parts[1]);
		} else {
			minor = 0;
		}
		if (parts.length >= 3) {
			build = Integer.parseInt(parts[2]);
		} else {
			build = 0;
		}
		PTTVersion result = new PTTVersion(major, minor, build);
		return result;
	}

	public int getVersionMajor() {
		return versionMajor;
	}

	public int getVersionMinor() {
		return versionMinor;
	}

	public int getVersionBuild() {
		return versionBuild;
	}

	public boolean hasRevision() {
		return revision != REVISION_UNKNOWN;
	}

	/**
	 * Check hasRevision first; any version made by buildVersion throws here.
	 */
	public int getRevision() {
		if (!hasRevision()) {
			throw new IllegalStateException("software revision unknown");
		}
		return revision;
	}

	public String getVersionString() {
		StringBuffer result = new StringBuffer().append(versionMajor).append(".").append(versionMinor).append(".").append(versionBuild);
		return result.toString();
	}

	/**
	 * Appends the revision when known, e.g. VERSION_IMPL gives "7.2.1 r721250" where
	 * getVersionString gives "7.2.1".
	 */
	public String getVersionLine() {
		StringBuffer sb = new StringBuffer();
		sb.append(versionMajor).append(".").append(versionMinor).append(".").append(versionBuild).append("");
		if (hasRevision()) {
			sb.append(" r").append(getRevision());
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return getVersionString();
	}

	/**
	 * A lower field only decides when all higher fields are equal. E.g. 7.3.0 against 7.2.5:
	 * majors equal, 3 is not below 2, and 0 < 5 is rejected because the minors differ, so false.
	 */
	public boolean lowerThan(PTTVersion version) {
		if (versionMajor < version.versionMajor) {
			return true;
		}
		if (versionMinor < version.versionMinor) {
			if (versionMajor == version.versionMajor) {
				return true;
			}
			return false;
		}
		if (versionBuild < version.versionBuild) {
			if (versionMajor != version.versionMajor) {
				return false;
			}
			if (versionMinor != version.versionMinor) {
				return false;
			}
			return true;
		}
		return false;
	}

	public boolean lowerEqualsThan(PTTVersion version) {
		return lowerThan(version) || equals(version);
	}

	/**
	 * Mirror of lowerThan with every comparison reversed.
	 */
	public boolean greaterThan(PTTVersion version) {
		if (versionMajor > version.versionMajor) {
			return true;
		}
		if (versionMinor > version.versionMinor) {
			if (versionMajor == version.versionMajor) {
				return true;
			}
			return false;
		}
		if (versionBuild > version.versionBuild) {
			if (versionMajor != version.versionMajor) {
				return false;
			}
			if (versionMinor != version.versionMinor) {
				return false;
			}
			return true;
		}
		return false;
	}

	public boolean greaterEqualsThan(PTTVersion version) {
		return greaterThan(version) || equals(version);
	}

	/**
	 * The String overloads parse through buildVersion, so malformed input throws instead of
	 * comparing.
	 */
	public boolean greaterThan(String version) {
		return greaterThan(buildVersion(version));
	}

	public boolean lowerThan(String version) {
		return lowerThan(buildVersion(version));
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PTTVersion)) {
			return false;
		}
		PTTVersion v = (PTTVersion)obj;
		if (versionMajor != v.versionMajor) {
			return false;
		}
		if (versionMinor != v.versionMinor) {
			return false;
		}
		if (versionBuild != v.versionBuild) {
			return false;
		}
		return true;
	}

	public boolean greaterEqualsThan(String version) {
		return greaterEqualsThan(buildVersion(version));
	}

	public boolean lowerEqualsThan(String version) {
		return lowerEqualsThan(buildVersion(version));
	}
}
