/*
 * Represents one numbered part of a FileObject as a file in the store's data folder and caches its
 * byte length. The length is read from disk when the part is built and again whenever a stream
 * from getOutputStream is closed, so it lags behind while a write is still open.
 */
package de.zaldevex.telco.voip.j2seapi.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class FileObjectPart {

    /**
     * File size cut down to int; 0 when the file could not be opened.
     */
    private int length;
    private int id;
    private FileObject owner;

    public FileObjectPart(int id, FileObject owner) {
        this.id = id;
        this.owner = owner;
        readLength();
    }

    final void readLength() {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(getFile(), "r");
            length = (int) raf.length();
        } catch (final IOException eignored) {
            // A part whose file does not exist yet, as right after addPart, reads as 0 bytes.
            length = 0;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (final IOException ignored) {
                }
            }
        }
    }

    public OutputStream getOutputStream() throws IOException {
        // refreshes the cached length once the written part is closed
        return new FileOutputStream(getFile()) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    // In finally so the length is refreshed even when closing fails.
                    readLength();
                }
            }
        };
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(getFile());
    }

    public File getFile() {
        // Example: part 3 of object 7 lives at "<dataDir>/7.3", the pattern initParts matches.
        return new File(owner.getStore().getDataDir(), owner.getId() + "." + id);
    }

    public int getId() {
        return id;
    }

    public int getLength() {
        return length;
    }
}
