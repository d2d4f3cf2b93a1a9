/*
 * Keeps two 17-slot tables, ARGB colors and GIF resource paths under /status_icons/, indexed by
 * the ICONID constants, several of which are aliases sharing a slot. init() fills both lazily on
 * the first lookup, and ids outside the tables fall back to the unknown color or the placeholder
 * path. The color for id 1 depends on whether design.properties on the classpath defines
 * ptt.gui.color.status.online.
 */
package de.zaldevex.telco.voip.protocol;

import de.zaldevex.telco.util.NoObfuscate;

import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

public class PTTStatusColors implements NoObfuscate {

	public static final int ICONID_NONE = 0;
	public static final int ICONID_GREEN = 1;
	public static final int ICONID_TURQUOISE = 2;
	/**
	 * Shares slot 2 with ICONID_TURQUOISE; each alias below returns the same color and icon as the
	 * color id it equals.
	 */
	public static final int ICONID_IN_OTHER_GROUP = 2;
	public static final int ICONID_BLUE1 = 3;
	public static final int ICONID_UNKNOWN = 3;
	public static final int ICONID_BLUE2 = 4;
	public static final int ICONID_GREY1 = 5;
	public static final int ICONID_DISCONNECTED = 5;
	public static final int ICONID_GREY2 = 6;
	public static final int ICONID_GREY3 = 7;
	public static final int ICONID_UNAVAILABLE = 7;
	public static final int ICONID_MAGENTA = 8;
	public static final int ICONID_BUSY = 8;
	public static final int ICONID_ORANGE1 = 9;
	public static final int ICONID_ORANGE2 = 10;
	public static final int ICONID_PINK = 11;
	public static final int ICONID_RED1 = 12;
	public static final int ICONID_RED2 = 13;
	public static final int ICONID_SOS = 13;
	public static final int ICONID_VIOLET = 14;
	public static final int ICONID_YELLOW = 15;
	public static final int ICONID_YELLOWGREEN = 16;
	/**
	 * Table size; it must stay one above the highest id, 16, or init cannot address the last slot.
	 */
	private static final int ICON_COUNT = 17;
	public static final int ICONID_ONLINE = 1;
	public static final int ICONID_OFFLINE = 0;
	private static final String RESOURCE_DIRECTORY = "status_icons";

	/**
	 * Both stay null until init runs; a null argbColors is what tells init the tables are still
	 * unfilled.
	 */
	private static Vector argbColors;
	private static Vector resourceStrings;
	/**
	 * Loaded once by init; only the presence of one key is consulted.
	 */
	private static Properties designProps = new Properties();

	/**
	 * Ids outside 0..16 fall back to the unknown color, e.g. 17 gives 0xFFFFFFFF, the same white
	 * as slot 0, while ICONID_BUSY (8) gives 0xFFD90093.
	 */
	public static int getARGBColor(int iconId) {
		init();
		if ((iconId < 0) || (iconId >= getCount())) {
			return getARGBColorUnknown();
		}
		return ((Integer)argbColors.elementAt(iconId)).intValue();
	}

	/**
	 * Same value as slot 5, returned without touching the tables.
	 */
	public static int getARGBColorDisconnected() {
		return 0xFFDEDEDE;
	}

	public static int getARGBColorUnknown() {
		return 0xFFFFFFFF;
	}

	/**
	 * Always 17 once init has run, since setSize fixes both tables at ICON_COUNT.
	 */
	public static int getCount() {
		init();
		return argbColors.size();
	}

	/**
	 * Out-of-range ids give the placeholder path; ICONID_SOS (13) gives "/status_icons/red2.gif".
	 */
	public static String getResourceString(int iconId) {
		init();
		if ((iconId < 0) || (iconId >= getCount())) {
			return getResourceStringUnknown();
		}
		return (String)resourceStrings.elementAt(iconId);
	}

	public static String getResourceStringDisconnected() {
		return getDirectoryPrefix() + "grey1.gif";
	}

	/**
	 * Gives the red1.gif path of slot 12, whereas getResourceString(ICONID_OFFLINE) reads slot 0
	 * and gives the placeholder.
	 */
	public static String getResourceStringOffline() {
		return getDirectoryPrefix() + "red1.gif";
	}

	public static String getResourceStringUnknown() {
		return getDirectoryPrefix() + "placeholder.gif";
	}

	private static String getDirectoryPrefix() {
		return "/" + RESOURCE_DIRECTORY + "/";
	}

	/**
	 * Synchronized on the class so concurrent first calls fill the tables only once; every lookup
	 * that reads a table calls it first.
	 */
	private static synchronized void init() {
		if (argbColors == null) {
			// setSize is needed because Vector.setElementAt only replaces existing slots and
			// throws for an index at or past the size.
			argbColors = new Vector(ICON_COUNT);
			argbColors.setSize(ICON_COUNT);
			resourceStrings = new Vector(ICON_COUNT);
			resourceStrings.setSize(ICON_COUNT);
			// fill tables:
			Integer greenColor = new Integer(0xFF00FF00);
			// If design.properties is absent, getResourceAsStream yields null and load throws,
			// which the catch swallows, so the default green stays; the key being present with any
			// value switches slot 1 to 0xFF00A774.
			try (InputStream propsStream = PTTStatusColors.class.getClassLoader().getResourceAsStream("design.properties")) {
				designProps.load(propsStream);
				String login = designProps.getProperty("ptt.gui.color.status.online");
				if (login != null) {
					greenColor = new Integer(0xFF00A774);
				}
			} catch (Exception ex) {
				;
			}
			// argb colors:
			// ICONID_NONE
			argbColors.setElementAt(new Integer(0xFFFFFFFF), 0);
			// ICONID_GREEN
			argbColors.setElementAt(new Integer(greenColor.intValue()), 1);
			// ICONID_TURQUOISE
			argbColors.setElementAt(new Integer(0xFF00FFFF), 2);
			// ICONID_BLUE1
			argbColors.setElementAt(new Integer(0xFF00AAF0), 3);
			// ICONID_BLUE2
			argbColors.setElementAt(new Integer(0xFF9090FF), 4);
			// ICONID_GREY1
			argbColors.setElementAt(new Integer(0xFFDEDEDE), 5);
			// ICONID_GREY2
			argbColors.setElementAt(new Integer(0xFFB8B8B8), 6);
			// ICONID_GREY3
			argbColors.setElementAt(new Integer(0xFF808080), 7);
			// ICONID_MAGENTA
			argbColors.setElementAt(new Integer(0xFFD90093), 8);
			// ICONID_ORANGE1
			argbColors.setElementAt(new Integer(0xFFD99300), 9);
			// ICONID_ORANGE2
			argbColors.setElementAt(new Integer(0xFFD94600), 10);
			// ICONID_PINK
			argbColors.setElementAt(new Integer(0xFFD900D9), 11);
			// ICONID_RED1
			argbColors.setElementAt(new Integer(0xFFF00000), 12);
			// ICONID_RED2
			argbColors.setElementAt(new Integer(0xFFFF6C6C), 13);
			// ICONID_VIOLET
			argbColors.setElementAt(new Integer(0xFFCE6CFF), 14);
			// ICONID_YELLOW
			argbColors.setElementAt(new Integer(0xFFFFFF00), 15);
			// ICONID_YELLOWGREEN
			argbColors.setElementAt(new Integer(0xFFAAF000), 16);
			// icon names:
			// ICONID_NONE
			resourceStrings.setElementAt(getResourceStringUnknown(), ICONID_NONE);
			// ICONID_GREEN
			resourceStrings.setElementAt(getDirectoryPrefix() + "green.gif", ICONID_GREEN);
			// ICONID_TURQUOISE
			resourceStrings.setElementAt(getDirectoryPrefix() + "turquoise.gif", ICONID_TURQUOISE);
			// ICONID_BLUE1
			resourceStrings.setElementAt(getDirectoryPrefix() + "blue1.gif", ICONID_BLUE1);
			// ICONID_BLUE2
			resourceStrings.setElementAt(getDirectoryPrefix() + "blue2.gif", ICONID_BLUE2);
			// ICONID_GREY1
			resourceStrings.setElementAt(getDirectoryPrefix() + "grey1.gif", ICONID_GREY1);
			// ICONID_GREY2
			resourceStrings.setElementAt(getDirectoryPrefix() + "grey2.gif", ICONID_GREY2);
			// ICONID_GREY3
			resourceStrings.setElementAt(getDirectoryPrefix() + "grey3.gif", ICONID_GREY3);
			// ICONID_MAGENTA
			resourceStrings.setElementAt(getDirectoryPrefix() + "magenta.gif", ICONID_MAGENTA);
			// ICONID_ORANGE1
			resourceStrings.setElementAt(getDirectoryPrefix() + "orange1.gif", ICONID_ORANGE1);
			// ICONID_ORANGE2
			resourceStrings.setElementAt(getDirectoryPrefix() + "orange2.gif", ICONID_ORANGE2);
			// ICONID_PINK
			resourceStrings.setElementAt(getDirectoryPrefix() + "pink.gif", ICONID_PINK);
			// ICONID_RED1
			resourceStrings.setElementAt(getDirectoryPrefix() + "red1.gif", ICONID_RED1);
			// ICONID_RED2
			resourceStrings.setElementAt(getDirectoryPrefix() + "red2.gif", ICONID_RED2);
			// ICONID_VIOLET
			resourceStrings.setElementAt(getDirectoryPrefix() + "violet.gif", ICONID_VIOLET);
			// ICONID_YELLOW
			resourceStrings.setElementAt(getDirectoryPrefix() + "yellow.gif", ICONID_YELLOW);
			// ICONID_YELLOWGREEN
			resourceStrings.setElementAt(getDirectoryPrefix() + "yellowgreen.gif", ICONID_YELLOWGREEN);
		}
	}
}
