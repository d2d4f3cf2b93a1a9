package com.elvirix.obfuscated;

/**
 * Text helpers of the client API.
 */
public class TextUtil {
  /**
   * @return true for y, on, yes, true and 1, in any case; false for everything else and null
   */
  public static boolean isTrue(String value) {
    if (value == null) {
      return false;
    }
    value = value.trim().toLowerCase();
    return value.equals("y") || value.equals("on") || value.equals("yes") || value.equals("true") || value.equals("1");
  }
}
