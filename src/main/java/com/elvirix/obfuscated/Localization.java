package com.elvirix.obfuscated;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the client in the chosen language, from the properties files messages*.properties on
 * the class path.
 */
public class Localization {
  private static String locale = Locale.getDefault().getLanguage();
  private static ResourceBundle bundle = null;

  public static synchronized String getLocale() {
    return locale;
  }

  public static synchronized void setLocale(String language) {
    locale = language.toLowerCase();
    bundle = null;
  }

  /**
   * @return the text for the key, or the key itself if there is none
   */
  public static synchronized String getString(String key) {
    try {
      if (bundle == null) {
        bundle = ResourceBundle.getBundle("messages", new Locale(locale));
      }
      return bundle.getString(key);
    } catch (MissingResourceException x) {
      return key;
    }
  }
}
