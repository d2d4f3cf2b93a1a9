/*
 * Keeps client properties in a lazily created in-memory Properties table and returns a new
 * InMemoryStore on each newStore call, ignoring the name.
 */
package de.zaldevex.telco.voip.j2seapi;

import de.zaldevex.telco.voip.api.storage.InMemoryStore;
import de.zaldevex.telco.voip.api.storage.ObjectStore;

import java.util.ArrayList;
import java.util.Properties;

public class InMemoryClient extends J2SEClient {
  protected Properties memoryProps;

  /**
   * getProperty, setProperty and resetUserData all call this first, so memoryProps is never null
   * when they use it.
   */
  private void ensureProperties() {
    if (memoryProps == null) {
      memoryProps = new Properties();
    }
  }

  @Override
  public String getProperty(String n) {
    ensureProperties();
    return (memoryProps.getProperty(n));
  }

  @Override
  public ObjectStore newStore(String name) {
    return (new InMemoryStore());
  }

  @Override
  public void setProperty(String n, String v) {
    ensureProperties();
    // Properties is a Hashtable, so a null name or value throws NullPointerException.
    memoryProps.setProperty(n, v);
  }

  /**
   * Resets user-related data by removing all properties starting with "user.".
   */
  @Override
  public void resetUserData() {
    ensureProperties();
    // Copy the keys, since entries are removed while iterating.
    ArrayList keys = new ArrayList(memoryProps.keySet());
    for (Object key : keys) {
      // The prefix includes the dot: "user.name" is removed, while "username" is kept.
      if (key.toString().startsWith("user.")) {
        memoryProps.remove(key);
      }
    }
  }

}
