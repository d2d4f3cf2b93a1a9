package de.zaldevex.telco.voip.api.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class represents any object that is to be stored in an ObjectStore. It holds a set of parameters (key/value
 * pairs) and a set of message parts.
 */
public abstract class StoredObject {
  protected Hashtable params = new Hashtable();
  /**
   * Set once at construction, in milliseconds. sortedListAll orders objects by it.
   */
  protected long createdDate = System.currentTimeMillis();
  /** Key to store the version of the object in the store. */
  public static final String STORE_KEY_VERSION = "version";

  /**
   * Mark this object as being dirty (modified).
   */
  public abstract void setDirty();

  /**
   * Save the object.
   */
  public abstract void saveObject() throws IOException;

  /**
   * Get the date the object was created.
   * 
   * @return Long will be time in millis since the epoch.
   */
  public long getCreatedDate() {
    return (createdDate);
  }

  /**
   * setDirty() is called from here, before subclass field initializers run, so an override sees
   * those fields at their default values.
   */
  public StoredObject() {
    setDirty();
  }

  /** Get the names of all params. */
  public synchronized String[] getParamNames() {
    // Names come in Hashtable enumeration order, not insertion order. Keys must be Strings or the
    // cast below fails.
    String[] names = new String[params.size()];
    Enumeration keys = params.keys();
    int i = 0;
    while (keys.hasMoreElements()) {
      names[i++] = (String) keys.nextElement();
    }
    return (names);
  }

  /**
   * Does it have this parameter?
   * 
   * @param n
   */
  public boolean hasParam(String n) {
    return (params.containsKey(n));
  }

  /**
   * Gets a text value based on some key.
   * 
   * @param n
   */
  public String getTextValue(String n) {
    return ((String) params.get(n));
  }

  /**
   * Sets a text value for a some key. A null value removes the key.
   * 
   * @param n
   * @param v
   */
  public void setTextValue(String n, String v) {
    // A null value removes the key. The object is marked dirty only if the key was there.
    if (v == null) {
      if (params.containsKey(n)) {
        params.remove(n);
        setDirty();
      }
    } else {
      // Storing an equal value does not mark the object dirty. equals(null) is false, so a new key
      // is always stored.
      if (!(v.equals(params.get(n)))) {
        params.put(n, v);
        setDirty();
      }
    }
  }

  /**
   * Retrieves a integer from a parameter key. The value is converted using {@link Integer#parseInt(String)}.
   * 
   * @param n
   * @param defaultInt
   *          Value to be returned, if the parameter does not exist or cannot be parsed.
   */
  public int getIntValue(String n, int defaultInt) {
    String ints = getTextValue(n);
    // A missing key and unparsable text both give the default, e.g. "12a" or "3000000000", which
    // is beyond int range.
    if (ints == null) {
      return (defaultInt);
    }
    try {
      return (Integer.parseInt(ints));
    } catch (NumberFormatException e) {
      return (defaultInt);
    }
  }

  /**
   * Sets a integer value.
   * 
   * @param n
   * @param i
   */
  public void setIntValue(String n, int i) {
    // Stored as decimal text, e.g. -5 becomes "-5", which getIntValue parses back.
    setTextValue(n, "" + i);
  }

  /**
   * Retrieves a long value from a parameter key. The value is converted using {@link Long#parseLong(String)}.
   * 
   * @param n
   * @param def
   *          Value to be returned, if the parameter does not exist or cannot be parsed.
   * @return A long value, based on a key.
   */
  public long getLongValue(String n, long def) {
    String ints = getTextValue(n);
    if (ints == null) {
      return (def);
    }
    try {
      return (Long.parseLong(ints));
    } catch (NumberFormatException e) {
      return (def);
    }
  }

  /**
   * Sets a long value.
   * 
   * @param n
   * @param i
   */
  public void setLongValue(String n, long i) {
    setTextValue(n, "" + i);
  }

  /**
   * Retrieves a {@link java.util.Date} from a parameter key.
   * 
   * @param n
   */
  public Date getDateValue(String n) {
    String ints = getTextValue(n);
    if (ints == null) {
      return (null);
    }
    try {
      // Stored value is seconds. The multiply is done in long, e.g. "1234" becomes 1234000 ms.
      return (new Date(1000 * Long.parseLong(ints)));
    } catch (NumberFormatException e) {
      return (null);
    }
  }

  /**
   * Sets a date value. The date is stored as the number of seconds since the epoch (which is second resolution).
   * 
   * @param n
   * @param d
   */
  public void setDateValue(String n, Date d) {
    if (d == null) {
      setTextValue(n, null);
    } else {
      // Integer division drops the milliseconds: 1234567 ms is stored as 1234 and read back as
      // 1234000.
      setLongValue(n, d.getTime() / 1000);
    }
  }

  /**
   * Serializes an object, and sets this as a message part.
   * 
   * @param n
   * @param ser
   *          Object must be of a class that implements {@link java.io.Serializable}.
   */
  public void addPartSerializeable(int n, Serializable ser) throws IOException {
    // This method closes the stream from addPart(). Flushing first writes out any buffered bytes.
    OutputStream out = addPart(n);
    try {
      serialize(ser, out);
      out.flush();
    } finally {
      out.close();
    }
  }

  /**
   * Deserializes a messagepart. It is assumed that the message part is serialized.
   * 
   * @param n
   */
  public Serializable getPartSerializeable(int n) throws IOException, ClassNotFoundException {
    // The stream is closed here after reading, as getPart() requires.
    InputStream istr = getPart(n);
    Serializable ret;
    try {
      ret = deSerialize(istr);
    } finally {
      istr.close();
    }
    return (ret);
  }

  /**
   * Gets a InputStream connected to a message part. The returned InputStream must be closed after using it.
   * 
   * @param n
   *          the number of the messagepart (see {@link #listParts}).
   * @throws IOException
   *           if the message part cannot be accessed.
   */
  public abstract InputStream getPart(int n) throws IOException;

  /**
   * deSerialize the object from the input stream. This method is implemented in the concrete classes.
   * 
   * @param io
   */
  protected abstract Serializable deSerialize(InputStream io) throws IOException, ClassNotFoundException;

  /**
   * serialize the object to the output stream. This method is implemented in the concrete classes.
   * 
   * @param n
   * @param o
   */
  protected abstract void serialize(Object n, java.io.OutputStream o) throws IOException;

  /**
   * Length of a message part.
   * 
   * @param n
   *          the part number
   * @return the length in bytes
   */
  public abstract int getPartLength(int n);

  /**
   * Provides a lit of all message parts associated with this message.
   * 
   * @return the list of parts in the message, an empty array if the message has no parts.
   */
  public abstract int[] listParts();

  /**
   * Deletes a message part from the object.
   * 
   * @param n
   * @throws IOException
   */
  public abstract void deletePart(int n) throws IOException;

  /**
   * Returns an {@link java.io.OutputStream} to append data to the object. Data must not be sent after the
   * {@link java.io.OutputStream} has already been closed.
   * 
   * @return An {@link java.io.OutputStream} that enables output to be written to the object.
   */
  public abstract OutputStream addPart(int n) throws IOException;

  /**
   * Delete the object.
   */
  public abstract void deleteObject() throws IOException;

}
