package de.zaldevex.telco.voip.api.storage;

import de.zaldevex.telco.util.Sort;
import de.zaldevex.telco.util.CompareCallback;

import java.io.IOException;
import java.util.Vector;

/**
 * This represents a storage for {@link StoredObject}s.
 */
public abstract class ObjectStore {
  /**
   * Set before open() and create() run, so a start() that throws part way still leaves the store
   * marked started, and a later start() returns at once.
   */
  private boolean started = false;
  private Vector listeners = new Vector();

  /**
   * Add a new listener.
   * 
   * @param l
   */
  public void addListener(ObjectStoreListener l) {
    listeners.addElement(l);
  }

  /**
   * Remove the listener.
   * 
   * @param l
   */
  public void removeListener(ObjectStoreListener l) {
    listeners.removeElement(l);
  }

  /**
   * Send an event to all object store listeners when a new object is added.
   * 
   * @param o
   */
  public void fireMessageAdded(StoredObject o) {
    // Listeners are called in the order they were added, on the calling thread.
    for (int i = 0; i < listeners.size(); i++) {
      ((ObjectStoreListener) listeners.elementAt(i)).onObjectAdded(o);
    }
  }

  /**
   * Send an event to all object store listeners when a new object is deleted.
   * 
   * @param o
   */
  protected void fireMessageDeleted(StoredObject o) {
    for (int i = 0; i < listeners.size(); i++) {
      ((ObjectStoreListener) listeners.elementAt(i)).onObjectDeleted(o);
    }
  }

  /**
   * Start the store. If the store does not exists, it is created.
   * 
   * @throws IOException
   */
  public final void start() throws IOException {
    if (started) {
      // already started.
      return;
    }
    started = true;
    // Try to open the store. If this fails, assume it has not yet been created.
    if (!open()) {
      create();
    }
    // Try to open the store a second time.
    if (!open()) {
      throw (new IOException("Cannot open store"));
    }
  }

  /** Creates the store first. */
  protected abstract void create() throws IOException;

  /** Open the store. */
  protected abstract boolean open() throws IOException;

  /**
   * Stop the store.
   */
  public final void stop() throws IOException {
    if (!started) {
      return;
    }
    // Cleared before close(), so the store counts as stopped even if close() throws.
    started = false;
    close();
  }

  /** Close the store. */
  protected abstract void close() throws IOException;

  /** Checks if the store has been started, and throws an exception if not. */
  protected void checkStarted() throws IllegalStateException {
    // For subclasses to call before touching storage.
    if (!started) {
      throw (new IllegalStateException("store not started"));
    }
  }

  /** Lists all stored objects. */
  public abstract Vector listAll();

  /**
   * Get a sorted list of all stored objects.
   * 
   * @param ascending
   *          if true, sort ascending, otherwise descending.
   */
  public Vector sortedListAll(final boolean ascending) {
    // The vector from listAll() is sorted in place and returned.
    Vector v = listAll();
    // We need a final variable in order to use it in an inner class
    final int incr = ascending ? +1 : -1;
    Sort.quicksort(v, new CompareCallback() {
      public int compare(Object obj1, Object obj2) {
        // Compare by sign instead of casting diff to int: a diff of 4294967296 ms would cast to 0
        // and wrongly compare equal.
        long diff = ((StoredObject) obj1).getCreatedDate() - ((StoredObject) obj2).getCreatedDate();
        // incr of -1 reverses the order for a descending sort.
        return incr * (diff < 0 ? -1 : (diff > 0 ? 1 : 0));
      }
    });
    return (v);
  }

  /**
   * Gets the stored message object at an index. Since the messages are put in a vector, the keys will be from
   * 0..number-1.
   * 
   * @param i
   */
  public StoredObject getObject(int i) {
    return ((StoredObject) listAll().elementAt(i));
  }

  /**
   * Test, if a message exists at this place.
   * 
   * @param i
   */
  public boolean hasObject(int i) {
    // Indexes past the end give false, and a null element also counts as absent.
    if (i >= listAll().size()) {
      return (false);
    }
    return (listAll().elementAt(i) != null);
  }

  /** Returns the number of messages in the store. */
  public int size() {
    return (listAll().size());
  }

  /** Creates a new messageobject. */
  public abstract StoredObject newObject();

  /** Deletes a message at a certain index. */
  public abstract void deleteObject(int index);

  /** Deletes all messages. */
  public abstract void deleteAll();

}
