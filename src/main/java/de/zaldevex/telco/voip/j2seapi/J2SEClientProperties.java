package de.zaldevex.telco.voip.j2seapi;

import com.elvirix.obfuscated.LocaleSupport;
import com.elvirix.obfuscated.Localization;
import com.elvirix.obfuscated.OsUtils;

import de.zaldevex.telco.voip.api.PTTPropertyConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds all (startup) properties of the client. There are 2 different sets
 * <ul>
 * <li>persistent user defined properties eg. authentication credentials</li>
 * <li>transient properties eg. cli params
 * </ul>
 * Persistent user properties are stored in a local properties file named
 * <code><pre>.ptt&lt;profil&gt;/pttuser.properties</pre></code> (where <pre>&lt;profile&gt;</pre> corresponds to the clients profile name)
 * in the working directory, or in the user's home directory if it can't be created there.
 * <p>
 * Storage of transient properties is very similar to {@link java.util.Properties} The classes intention
 * is to <strong>expose</strong> properties to others using a simple interface
 */
public class J2SEClientProperties implements PTTPropertyConstants {
	private static final Log logger = LogFactory.getLog(J2SEClientProperties.class);
	public static final String CLIENT_PROPERTIES_FILENAME = "pttclient.properties";
	/**
	 * The name of the logging properties file. 
	 * This may have a path relative to the working directory.
	 */
	public static String LOG4J_PROPERTIES_FILENAME = "log4j.properties";
	public static String USER_PROPERTIES_FILENAME = "pttuser.properties";
	public static String DESIGN_PROPERTIES_FILENAME = "design.properties";
	
        
        public static final String KEY_PRINTVERSION = "ptt.printversion"; 
    
    public static final String KEY_AUTOSTART = "ptt.autostart";
    public static final String KEY_CLI = "ptt.cli";
	
	
	/**
	 * Cached storedProperties
	 */
	private Properties storedProperties = new Properties();

	/**
	 * Working storedProperties that overrides other storedProperties
	 */
	private Properties transientProperties = new Properties();
	
	private Properties designProps = new Properties();

	/**
	 * Flag if any properties have been read yet
	 */
	private boolean propertiesLoaded = false;

	/**
	 * Directory to look for properties files
	 */
	private String configDirectory;

    /**
     * Creates the properties for the given profile; they are loaded on first access.
     * @param profile
     * @throws FileNotFoundException if the config directory does not exist
     */
	public J2SEClientProperties(String profile) throws FileNotFoundException{
		super();

		if (profile == null) {
			throw new IllegalArgumentException();
		}
		// getConfigDirectory may create the directory as a side effect. No property file is read
		// until checkLoad runs.
		configDirectory = getConfigDirectory(profile);
		
		if(!new File(configDirectory).exists()) {
			throw new FileNotFoundException();
		}
		
	}
	
	/**
	 * get the directory that holds the 
	 * user properties file for each profile
	 * @param profile
	 * @return
	 */
	public static String getConfigDirectory(String profile) {
		// With profile "work" this is ".ptt" + "work" + separator, so ".pttwork/" on Unix,
		// relative to the working directory.
		String configDirectory = ".ptt"+profile+File.separator;  
		try{
			File configDir = new File(configDirectory);
			if(!configDir.exists()) {
				boolean success = configDir.mkdirs();
				// The home-directory fallback is only built as a path and is not created here, so
				// the constructor's existence check can still fail.
				if(!success) 
					configDirectory = System.getProperty("user.home")+File.separator+configDirectory;
			}
			return configDirectory;
		} catch(SecurityException e){
			configDirectory = System.getProperty("user.home")+File.separator+configDirectory;
			return configDirectory;
		} catch(Exception e){
			return null;
		}
		
	}
	
	/**
	 * Load the client, design and user properties and determine the locale
	 */
	private void load() {

		File d = null;
		// Load first the default properties next to the jar
		
		String jarPath = LocaleSupport.getJarPath();
		logger.info("jarpath " + jarPath);
       
        String path = "";       
        
        // Keeps everything before the last "/" of the jar path. "/opt/ptt%20client/ptt.jar"
        // becomes "/opt/ptt client" after the %20 replacement below.
        if (jarPath != null && jarPath.lastIndexOf("/") > -1){
        	path = jarPath.substring(0, jarPath.lastIndexOf("/"));
        } else {
    		logger.info("no access to local design file at .jar location " );	        	
        }
        
		d = new File(path.replaceAll("%20", " "));
		logger.info("File path " + d);
				
		try {
			// Client defaults go into storedProperties before the user file is read into the same
			// object, so user values win for keys present in both.
			try (FileInputStream in = new FileInputStream(new File(d + "/" + CLIENT_PROPERTIES_FILENAME))) {
				storedProperties.load(in);
			}
		} catch (Exception e) {
			logger.info("Failed to load properties "+e);
		}   
		
		try {
			// Design properties come from the class path, not from the jar directory.
			designProps.load(  J2SEClientProperties.class.getClassLoader().getResourceAsStream(DESIGN_PROPERTIES_FILENAME) );
		} catch (Exception e) {
			logger.info("Failed to load properties "+e);
		}	
		
		
		// Load storedProperties
		try {
			logger.info("load " + configDirectory + USER_PROPERTIES_FILENAME);
			new File(configDirectory).mkdirs();
			String propPath = configDirectory + USER_PROPERTIES_FILENAME;
			File config = new File(propPath);
			if (config.exists()) {
				try (FileInputStream in = new FileInputStream(config)) {
					storedProperties.load(in);
				}
				
			}
			
		} catch (Exception e) {
			logger.warn("load properties", e);
		}

		// save the default property
		// On Windows try language from windows registry for native installs with pre-set language
		String language = storedProperties.getProperty("ptt.locale");
        if(language == null && !OsUtils.isUnixLike()) {
        	String registryLCID = OsUtils.getValue("HKCU\\Software\\"+getVendorName(), "Language");
        	if((registryLCID != null) && !registryLCID.isEmpty()) {
        		language = LocaleSupport.localeFromLcid(Integer.valueOf(registryLCID));
        	}
        	else {
        		language = LocaleSupport.localeFromLcid(Integer.valueOf(1033)); // USE EN
        	}
        }
		if (language == null) {
			language = System.getProperty("user.language");
		}
		if (language == null) {
			language = "EN";
		}
		// Writing the result into storedProperties makes the next store() persist it.
		storedProperties.setProperty("ptt.locale", language);
		
		Localization.setLocale(language);
	}
	
	private String getVendorName() {
		return LocaleSupport.getBrandingValue("PTT_CLIENT_GUI_VENDOR");
	}

	public void checkLoad() {
		// The flag is set only after load returns, so an exception in load leaves it false and the
		// next access loads again.
		if (!propertiesLoaded) {
			load();
			propertiesLoaded = true;
		}

	}

	/**
	 * Set a property. If persistable it is added to all property sets and stored
	 * @param name
	 * @param value
	 * @param persistable If false then keep the property in memory only
	 */
	public void setValue(String name, String value, boolean persistable) {
		checkLoad();
		// Persistable values go into all three sets so getValue returns them whichever set held
		// the key before; null removes the key from all three.
		if(persistable) {
			if (value != null) {
				storedProperties.setProperty(name, value);
				transientProperties.setProperty(name, value);
				designProps.setProperty(name, value);
			} else {
				storedProperties.remove(name);
				transientProperties.remove(name);
				designProps.remove(name);
			}
			store();
		} else {
			// Transient values are checked first by getValue, so they override for this run only
			// and are never written to the file.
			if (value != null) {
				transientProperties.setProperty(name, value);
			} else {
				transientProperties.remove(name);
			}
		}
	}

	/**
	 * Get value if exists or the default
	 * @param name
	 * @param i
	 * @return
	 */
	public String getValue(String name, String i) {
		checkLoad();
		// Lookup order is transient, then stored (client defaults plus user file), then design.
		// The default is returned only when all three miss.
		String value = transientProperties.getProperty(name);
		if (value == null) {
			value = storedProperties.getProperty(name);
		}
		if (value == null) {
			value = designProps.getProperty(name);
		}

		return value != null ? value : i;
	}

	/**
	 * Gets the value of the property. Return null if it does not exist
	 * 
	 * @param name
	 * @return
	 */
	public String getValue(String name) {
		return getValue(name, null);
	}

	/**
	 * Store the storedProperties to the user properties file.
	 * Transient properties are not written.
	 */
	public void store() {
		checkLoad();
		try {
			// Writes storedProperties only and replaces the whole file. Exceptions are discarded,
			// so callers cannot tell whether the file was written.
			try (OutputStream out = new FileOutputStream(configDirectory + USER_PROPERTIES_FILENAME)) {
				storedProperties.store(out, null);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Get the boolean value of the value.
	 * <ul>
	 * <li>One of y|on|yes|true|1=true</li>
	 * <li>All others are false</li>
	 * </ul>
	 * @param name
	 * @return
	 */
	public boolean getBoolean(String name) {
		String boolValue = getValue(name);
		if (boolValue == null) {
			return false;
		}
		return stringIsTrue(boolValue.toLowerCase());
	}

	/**
	 * Gets the boolean value of the parameter but returns the default value if not set using
	 * {@link #isSet(String)}
	 * @param name
	 * @param defaultValue
	 * @return
	 */
	public boolean getBoolean(String name, boolean defaultValue) {
		// A value that is set but not recognised, such as "maybe", yields false rather than the
		// default.
		checkLoad();
		if (isSet(name)) {
			return getBoolean(name);
		}
		return defaultValue;

	}

	public static boolean stringIsTrue(String boolValue) {
		if (boolValue == null) {
			return false;
		}
		
		// Matching ignores case: "TRUE" and "Yes" are true, while "2", "" and "off" are false.
		boolValue = boolValue.toLowerCase();
		return (boolValue.equals("y") || boolValue.equals("on") || boolValue.equals("true") || boolValue.equals("1") || boolValue
				.equals("yes"));
	}

	/**
	 * Get the integer value of a property value or null if the property does not exist
	 * @param name
	 * @return
	 */
	public Integer getInteger(String name) {
		String i = getValue(name);
		if (i == null) {
			return null;
		}
		try {
			// An unparsable value such as "8k" returns null, the same as a missing key.
			return new Integer(i);
		} catch (NumberFormatException e) {
			return null;
		}
	}


	/**
	 * Get the integer value of a property value or some idefault value if the property does not exist
	 * 
	 * @param name
	 * @param idefault
	 * @return
	 */
	public int getInteger(String name, int idefault) {
		String i = getValue(name);
		if (i == null) {
			return idefault;
		}
		try {
			// Integer.parseInt does not trim, so " 8" falls back to idefault.
			return Integer.parseInt(i);
		} catch (NumberFormatException e) {
			return idefault;
		}
	}

	/**
	 * Get the Double value of a property value, or null if the proeprty does not exist
	 * 
	 * @param name
	 * @return
	 */
	public Double getDouble(String name) {
		String i = getValue(name);
		if (i == null) {
			return null;
		}
		try {
			// Double parsing accepts surrounding whitespace, so " 2.5" gives 2.5, unlike the
			// integer getters.
			return new Double(i);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Returns true is the value is set
	 * 
	 * @param name
	 * @return
	 */
	public boolean isSet(String name) {
		return getValue(name) != null;
	}

	/**
	 * Gets a group of storedProperties as a subset of the main set of the storedProperties. The key is changed when the properties are
	 * returned, eg:
	 * 
	 * <pre>
	 * If the propertie have keys:
	 *    ptt.sound.player.name
	 *    ptt.sound.player.device
	 *    ptt.sound.playerXXX
	 * Then
	 *    getPropertiesGroup("ptt.sound.player", "-A") 
	 * returns 
	 *    -A.name
	 *    -A.device
	 * All others (like ptt.sound.playerXXX in this example) are NOT returned
	 * </pre>
	 * 
	 * @param prefix
	 * @param newPrefix
	 * @return
	 */
	public Properties getPropertiesGroup(String prefix, String newPrefix) {
		// Appending the dot keeps keys like ptt.sound.playerXXX out of the group. The sets are
		// copied in the order stored, transient, design, so for a key present in several sets the
		// value from the later set is kept, except that a design value never replaces a transient one.
		prefix += ".";
		Properties groupProps = new Properties();
		for (Map.Entry<Object, Object> entry : storedProperties.entrySet()) {
			String key = (String) entry.getKey();
			if (key.startsWith(prefix)) {
				groupProps.setProperty(newPrefix + "." + key.substring(prefix.length()), (String) entry.getValue());
			}
		}
		for (Map.Entry<Object, Object> entry : transientProperties.entrySet()) {
			String key = (String) entry.getKey();
			if (key.startsWith(prefix)) {
				groupProps.setProperty(newPrefix + "." + key.substring(prefix.length()), (String) entry.getValue());
			}
		}
		for (Map.Entry<Object, Object> entry : designProps.entrySet()) {
			String key = (String) entry.getKey();
			if (key.startsWith(prefix) && !transientProperties.containsKey(key)) {
				groupProps.setProperty(newPrefix + "." + key.substring(prefix.length()), (String) entry.getValue());
			}
		}

		return groupProps;

	}

	
	/**
	 * Performs a check on whether the client credentials are set so
	 * that a connection to the server may be established.
	 * 
	 * @return
	 */
	public boolean credentialsSet() {
		// Each credential may come from any property set, and an empty string counts as set.
		return getValue("ptt.user") != null && getValue("ptt.customer") != null && getValue("ptt.password") != null;
	}

	/**
	 * Erases all user-related keys from every property set
	 */
	public void resetUserData() {
		// Keys are copied first so that removing entries does not disturb the iteration. Nothing
		// is stored here, so the user file keeps the removed keys until the next store().
		for(Object key : new ArrayList<>(storedProperties.keySet())) {
			if (key.toString().startsWith("user.")) {
				storedProperties.remove(key);
			}
		}
		for(Object key : new ArrayList<>(transientProperties.keySet())) {
			if (key.toString().startsWith("user.")) {
				transientProperties.remove(key);
			}
		}
		for(Object key : new ArrayList<>(designProps.keySet())) {
			if (key.toString().startsWith("user.")) {
				designProps.remove(key);
			}
		}		
	}

	
}
