package com.elvirix.obfuscated;

/**
 * Encapsulates some cross-platform os queries.
 *
 */
public class OsUtils
{
	/**
	 * Lowercased once at class load, so every check below matches lowercase fragments.
	 */
	private final static String OS_NAME = System.getProperty("os.name").toLowerCase();

	public static boolean isWindows()
	{
		return isWindows9x() || isWindowsNt() || isWindowsVista() || isWindows7() || isWindows8();
	}

	public static boolean isWindows9x()
	{
		return OS_NAME.indexOf("windows 9") > -1;
	}

	public static boolean isWindowsNt()
	{
		return OS_NAME.indexOf("nt") > -1
				|| OS_NAME.indexOf("windows 2000") > -1
				|| OS_NAME.indexOf("windows xp") > -1;
	}

	public static boolean isWindowsVista()
	{
		return OS_NAME.indexOf("vista") > -1;
	}

	public static boolean isWindows7()
	{
		return OS_NAME.indexOf("windows 7") > -1;
	}

	public static boolean isWindows8()
	{
		return OS_NAME.indexOf("windows 8") > -1;
	}

	public static boolean isUnixLike()
	{
		return OS_NAME.indexOf("unix") > -1
				||  OS_NAME.indexOf("linux") > -1;
	}

	/**
	 * This method will get the value of any key/value pair from the registry
	 *
	 * @param strRegistry registry path
	 * @param strKey (key)
	 * @return value associate with the key
	 */
	public static String getValue(String strRegistry,String strKey)
	{
		String result = null;
		Process process;

		// Returns null on other systems, when no value is found, or when the query or parsing
		// fails.
		if (isWindows()) {
			try {
				process = Runtime.getRuntime().exec("reg query \"" + strRegistry + "\" /v " + strKey);
				StreamCollector stdoutStreamReader =
				new StreamCollector(process.getInputStream());
				stdoutStreamReader.start();
				// Output is drained on its own thread while waiting, so a full pipe cannot block
				// the process.
				process.waitFor();
				stdoutStreamReader.join();

				String output = stdoutStreamReader.getOutput();

				int intStart = output.indexOf("REG_DWORD");
				if (intStart != -1) { // Compute the DWORD data
					// 9 is the length of "REG_DWORD". The data is hex after a two-character
					// prefix, so 0x10 becomes "16".
					intStart = intStart + 9;
					result = output.substring(intStart).trim();
					result = Integer.toString(Integer.parseInt(result.substring(2), 16));
				}
				// Checked second, so a REG_SZ match replaces a DWORD result.
				intStart = output.indexOf("REG_SZ");
				if (intStart != -1) { // Compute the SZ data
					intStart = intStart + 6;
					result = output.substring(intStart).trim();
				}
			} catch (Exception e) {
				/* ignore */
			}
		}

		return result;
	}
}
