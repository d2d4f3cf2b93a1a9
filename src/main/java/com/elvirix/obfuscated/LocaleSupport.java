package com.elvirix.obfuscated;

import java.io.InputStream;
import java.util.Properties;

/**
 * Where the client runs from, Windows language ids, and branding values.
 */
public class LocaleSupport {
  /**
   * @return the path of the jar (or class folder) this class was loaded from, or null
   */
  public static String getJarPath() {
    try {
      return LocaleSupport.class.getProtectionDomain().getCodeSource().getLocation().getPath();
    } catch (RuntimeException x) {
      return null;
    }
  }

  /**
   * @param lcid a Windows language id, e.g. 1033 for English (United States)
   * @return the language code, English for unknown ids
   */
  public static String localeFromLcid(int lcid) {
    switch (lcid & 0x3ff) {
    case 0x07:
      return "de";
    case 0x0a:
      return "es";
    case 0x0c:
      return "fr";
    case 0x10:
      return "it";
    default:
      return "en";
    }
  }

  /**
   * @return the value of the key in design.properties on the class path, or null
   */
  public static String getBrandingValue(String key) {
    Properties design = new Properties();
    try {
      InputStream in = LocaleSupport.class.getClassLoader().getResourceAsStream("design.properties");
      if (in != null) {
        design.load(in);
        in.close();
      }
    } catch (Exception x) {
      return null;
    }
    return design.getProperty(key);
  }
}
