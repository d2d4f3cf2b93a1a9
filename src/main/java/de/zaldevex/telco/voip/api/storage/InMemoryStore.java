package de.zaldevex.telco.voip.api.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.TreeMap;
import java.util.Vector;

/**
 * An {@link ObjectStore} that keeps its objects in memory only; they are lost with the store.
 */
public class InMemoryStore extends ObjectStore {
  private final Vector objects = new Vector();

  protected void create() throws IOException {
  }

  protected boolean open() throws IOException {
    return true;
  }

  protected void close() throws IOException {
  }

  public Vector listAll() {
    checkStarted();
    return new Vector(objects);
  }

  public StoredObject newObject() {
    checkStarted();
    InMemoryObject o = new InMemoryObject();
    objects.addElement(o);
    return o;
  }

  public void deleteObject(int index) {
    checkStarted();
    StoredObject o = (StoredObject) objects.elementAt(index);
    objects.removeElementAt(index);
    fireMessageDeleted(o);
  }

  public void deleteAll() {
    checkStarted();
    while (!objects.isEmpty()) {
      deleteObject(objects.size() - 1);
    }
  }

  /**
   * An object whose parts are byte arrays.
   */
  class InMemoryObject extends StoredObject {
    private final TreeMap<Integer, ByteArrayOutputStream> parts = new TreeMap<Integer, ByteArrayOutputStream>();

    public void setDirty() {
    }

    public void saveObject() throws IOException {
    }

    public synchronized InputStream getPart(int n) throws IOException {
      ByteArrayOutputStream part = parts.get(n);
      return part == null ? null : new ByteArrayInputStream(part.toByteArray());
    }

    protected Serializable deSerialize(InputStream in) throws IOException, ClassNotFoundException {
      return (Serializable) new ObjectInputStream(in).readObject();
    }

    protected void serialize(Object o, OutputStream out) throws IOException {
      new ObjectOutputStream(out).writeObject(o);
    }

    public synchronized int getPartLength(int n) {
      ByteArrayOutputStream part = parts.get(n);
      return part == null ? -1 : part.size();
    }

    public synchronized int[] listParts() {
      int[] result = new int[parts.size()];
      int i = 0;
      for (Integer n : parts.keySet())
        result[i++] = n;
      return result;
    }

    public synchronized void deletePart(int n) throws IOException {
      parts.remove(n);
    }

    public synchronized OutputStream addPart(int n) throws IOException {
      ByteArrayOutputStream part = new ByteArrayOutputStream();
      parts.put(n, part);
      return part;
    }

    public void deleteObject() throws IOException {
      int index = objects.indexOf(this);
      if (index >= 0)
        InMemoryStore.this.deleteObject(index);
    }
  }
}
