/*
 * Keeps a collection of FileObjects on disk in two folders, one with a header file per object and
 * one with their part files. A store is either made empty with create or loaded with open, which
 * rebuilds the in-memory list and the next free id from the header file names; listing, adding and
 * deleting objects then work on that list. close writes back the header of each object marked
 * dirty, and listStores finds store names by their ".obj" folders.
 */
package de.zaldevex.telco.voip.j2seapi.storage;

import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.api.storage.StoredObject;
import de.zaldevex.telco.voip.j2seapi.J2SEClientProperties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileObjectStore extends ObjectStore {

    private static final Log log = LogFactory.getLog(FileObjectStore.class);
    /**
     * Live objects; newObject appends, and FileObject.deleteObject removes through
     * deleteObject(FileObject).
     */
    protected ArrayList<FileObject> objects = new ArrayList<FileObject>();
    /**
     * Next id to hand out, one past the highest id found by open.
     */
    protected int nextId = 0;
    protected File dir;
    protected File dataDir;

    public FileObjectStore(final String appName, final String name) {

        if (name == null) throw new IllegalArgumentException();

        String configDirectory = J2SEClientProperties.getConfigDirectory(appName);
        // Without a config directory both folders stay null, and open then returns false.
        if (configDirectory == null) return;

        dir = new File(configDirectory + "/" + name + ".obj");
        dataDir = new File(configDirectory + "/" + name + ".data");

    }

    /**
     * A store in the given folders, for platforms whose files lie elsewhere (Android).
     */
    protected FileObjectStore(final File dir, final File dataDir) {
        this.dir = dir;
        this.dataDir = dataDir;
    }

    public File getDir() {
        return dir;
    }

    public File getDataDir() {
        return dataDir;
    }

    @Override
    public boolean open() throws IOException {
        if (dir == null) return false;
        if (!dir.exists()) return false;
        if (!dir.isDirectory()) return false;
        if (!dataDir.exists()) return false;
        if (!dataDir.isDirectory()) return false;

        Map<Integer, FileObject> tmp = new HashMap<Integer, FileObject>();
        int maxNum = 0;

        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            boolean fileIsInvalid = true;
            File file = files[i];
            String name = file.getName();

            try {
                int num = Integer.parseInt(name);
                // Keeps maxNum one past the highest id seen so far: names "3" then "1" give 4, and
                // 4 is kept because 1 < 4.
                maxNum = num < maxNum ? maxNum : num + 1;
                FileObject fo = new FileObject(this, num);
                // An IOException here comes only from a missing class; other unreadable headers
                // are logged inside loadObject and still kept, while names that aren't integers
                // are deleted below.
                fo.loadObject();
                tmp.put(num, fo);

                fileIsInvalid = false;

            } catch (final IOException e) {
                log.warn("open", e);
            } catch (final NumberFormatException e) {
                log.warn("open", e);
            }

            if (fileIsInvalid) {
                // Only the header file is removed; part files with that id in the data folder are
                // left in place.
                file.delete();
            }
        }
        objects.clear();
        // Objects arrive in HashMap order, which also sets the indexes used by deleteObject(int).
        objects.addAll(tmp.values());
        nextId = maxNum;
        return true;
    }

    @Override
    public void create() throws IOException {
        // Refuses to reuse either folder, so create never writes over an existing store.
        if (dir.exists() || dataDir.exists()) {
            throw new IOException("already exists");
        }
        dir.mkdirs();
        dataDir.mkdirs();
    }

    @Override
    public void close() throws IOException {
        for (FileObject object : objects) {
            object.saveObject();
        }
    }

    @Override
    public Vector listAll() {
        checkStarted();

        Vector result = new Vector();
        for (FileObject fo : objects) {
            result.addElement(fo);
        }
        return result;
    }

    @Override
    public StoredObject newObject() {
        checkStarted();

        // No file is written here; the header reaches disk only after setDirty and a save.
        FileObject file = new FileObject(this, nextId++);
        objects.add(file);
        return file;
    }

    public void deleteObject(FileObject o) {
        checkStarted();
        objects.remove(o);
    }

    @Override
    public void deleteAll() {
        checkStarted();
        log.debug("delete " + objects.size() + " objects");
        // Works on a copy because each FileObject.deleteObject removes itself from objects during
        // the loop; failures are dropped and the loop continues.
        ArrayList<FileObject> temp = new ArrayList<FileObject>(objects);
        for (FileObject file : temp) {
            try {
                file.deleteObject();
            } catch (IOException e) {
            }
        }
    }

    public static String[] listStores(String appName) throws IOException {
        String configDirectory = J2SEClientProperties.getConfigDirectory(appName);
        List<String> result = new ArrayList<String>();
        if (configDirectory != null) {
            File dir = new File(configDirectory);
            File[] files = dir.listFiles();
            if (files == null) throw new IOException("No access rights for working directory.");
            for (File file : files) {
                if (file.getName().endsWith(".obj")) {
                    // Strips the four-character ".obj" suffix: "calls.obj" yields "calls".
                    result.add(file.getName().substring(0, file.getName().length() - 4));
                }
            }
        }
        return result.toArray(new String[result.size()]);
    }

    @Override
    public void deleteObject(final int index) {
        checkStarted();
        try {
            // The index refers to the current order of objects, which shifts after each deletion.
            objects.get(index).deleteObject();
        } catch (IOException e) {
            log.warn("deleteObject", e);
        }
    }
}
