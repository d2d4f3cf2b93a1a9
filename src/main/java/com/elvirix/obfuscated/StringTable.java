package com.elvirix.obfuscated;

/**
 * The client's own string table. It holds no entries: its texts are not part of this source, and
 * callers keep their own text when an entry is missing.
 */
public class StringTable {
  public static final String[] ENTRIES = {};
}
