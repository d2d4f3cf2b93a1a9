/*
 * Persists one stored object as a header file named by its numeric id in the store's object
 * folder, plus part files named "<id>.<partId>" in the store's data folder. The part map is filled
 * lazily by initParts from a listing of the data folder, and the part methods call it first, so
 * parts written in an earlier session are found. The header holds the creation time and the
 * parameter table and is written by saveObject only after setDirty, while deleteObject removes the
 * files and then unregisters the object from its store.
 */
package de.zaldevex.telco.voip.j2seapi.storage;

import de.zaldevex.telco.voip.api.storage.StoredObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileObject extends StoredObject {

    private static final Log log = LogFactory.getLog(FileObject.class);
    /**
     * Keyed by part id; stays null until initParts runs and is never rebuilt after that.
     */
    private Map<Integer, FileObjectPart> parts = null;
    /**
     * Set only by setDirty and cleared only by deleteObject, so once set every later saveObject
     * call writes the header again.
     */
    private boolean dirty = false;
    private FileObjectStore store;
    private int id;

    public FileObject(FileObjectStore store, int id) {
        this.store = store;
        this.id = id;
    }

    @Override
    public OutputStream addPart(final int id) throws IOException {
        initParts();
        // Replaces any cached part with the same id; the returned stream opens its file without
        // appending, so earlier bytes of that part are discarded.
        parts.put(id, new FileObjectPart(id, this));
        return parts.get(id).getOutputStream();
    }

    @Override
    public void deletePart(int id) throws IOException {
        initParts();
        FileObjectPart part = parts.get(id);
        if (part == null) return;

        // A part whose file is already gone stays in the map and still appears in listParts.
        if (!part.getFile().exists()) return;

        part.getFile().delete();
        parts.remove(id);
    }

    @Override
    public void deleteObject() throws IOException {
        initParts();
        File file = getFile();
        if (file.exists()) {
            file.delete();
        }
        for (FileObjectPart part : parts.values()) {
            File partFile = part.getFile();
            if (partFile.exists()) {
                partFile.delete();
            }
        }
        // The store is told only after the files are removed; it drops this object from its
        // in-memory list.
        store.deleteObject(this);
        dirty = false;
    }

    @Override
    public InputStream getPart(int id) throws IOException {
        try {
            initParts();
            FileObjectPart part = parts.get(id);
            if (part == null) return null;

            return part.getInputStream();

        } catch (final FileNotFoundException e) {
            return null;
        }

    }

    @Override
    public int getPartLength(int id) {
        initParts();
        FileObjectPart part = parts.get(id);
        // -1 tells an unknown id apart from an existing empty part, which reports 0.
        if (part == null) return -1;

        return part.getLength();
    }

    @SuppressWarnings("unchecked")
    public void loadObject() throws IOException {
        ObjectInput in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(getFile()));
            // The read order, a long and then the table, must match the write order in saveObject.
            createdDate = in.readLong();
            params = (Hashtable) in.readObject();
        } catch (final ClassNotFoundException e) {
            throw new IOException(e.getClass().getSimpleName());
        } catch (final Exception e) {
            log.error("failed to load object " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (final Exception e) {
                    log.error("failed to load object " + e);
                }
            }
        }
    }

    public void initParts() {
        if (parts == null) {
            parts = new TreeMap<Integer, FileObjectPart>();
            String[] files = store.getDataDir().list();
            // list returns null when the data folder is missing or unreadable; the empty map is
            // kept, so later calls don't retry.
            if (files == null) {
                log.error("corrupted store directory: " + store.getDataDir());
                return;
            } else {
                // The trailing dot keeps object 7 from claiming files of object 70: "7.3" becomes
                // part 3, "70.1" is skipped, and "7.x" is logged and skipped.
                String prefix = id + ".";
                for (String name : files) {
                    if (name.startsWith(prefix)) {
                        try {
                            // This local id is the part id and shadows the object's id field
                            // inside the loop.
                            int id = Integer.parseInt(name.substring(prefix.length()));
                            parts.put(id, new FileObjectPart(id, this));
                        } catch (final NumberFormatException e) {
                            log.warn("init parts ", e);
                        }
                    }
                }
            }
        }

    }

    @Override
    public void saveObject() throws IOException {
        // An object never marked dirty, such as one only read since open, leaves its header file
        // untouched.
        if (!dirty) return;

        ObjectOutput out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(getFile()));
            out.writeLong(createdDate);
            out.writeObject(params);
            // Closing inside the try lets a failing close propagate; clearing out keeps the
            // finally block from closing a second time.
            out.close();
            out = null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (final Exception ignored) {
                }
            }
        }
    }

    @Override
    public int[] listParts() {
        initParts();

        int[] result = new int[parts.size()];
        int i = 0;
        // TreeMap keys come out in ascending order, so the returned ids are sorted.
        for (Integer integer : parts.keySet()) result[i++] = integer;

        return result;
    }

    @Override
    public void setDirty() {
        dirty = true;
    }

    public File getFile() {
        // The header file name is just the decimal id, which FileObjectStore.open parses back.
        return new File(store.getDir(), id + "");
    }

    public FileObjectStore getStore() {
        return store;
    }

    public int getId() {
        return id;
    }

    @Override
    public void serialize(final Object o, final OutputStream outputStream) throws IOException {
        // Neither this method nor deSerialize closes the given stream; the caller keeps ownership
        // of it.
        new ObjectOutputStream(outputStream).writeObject(o);

    }

    @Override
    public Serializable deSerialize(final InputStream inputStream) throws IOException, ClassNotFoundException {
        return (Serializable) new ObjectInputStream(inputStream).readObject();
    }


}
