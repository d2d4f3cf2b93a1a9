package de.zaldevex.telco.voip.api.storage;

/**
 * Notified by an {@link ObjectStore} when objects are added or deleted.
 */
public interface ObjectStoreListener {
  public void onObjectAdded(StoredObject o);

  public void onObjectDeleted(StoredObject o);
}
