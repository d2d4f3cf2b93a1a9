package com.elvirix.awesome.android.storage;

import android.content.Context;

import de.zaldevex.telco.voip.j2seapi.storage.FileObjectStore;

import java.io.File;

/**
 * The file store of the Java client, kept in the app's private files folder: "name.obj" holds one
 * metadata file per object and "name.data" the part files.
 */
public class AndroidFileObjectStore extends FileObjectStore {

    public AndroidFileObjectStore(String name, Context context) {
        super(new File(context.getFilesDir(), name + ".obj"), new File(context.getFilesDir(), name + ".data"));
    }
}
