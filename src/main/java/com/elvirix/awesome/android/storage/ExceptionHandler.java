package com.elvirix.awesome.android.storage;

import android.content.Context;
import android.util.Log;

import de.zaldevex.telco.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

/**
 * Keeps the stack trace of a crash in the app's files folder, so that it is still there after the
 * restart, and hands the crash on to the handler that was set before.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "ExceptionHandler";
    static final String TRACE_FILE = "stacktrace.txt";

    private final File traceFile;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public ExceptionHandler(Context context) {
        traceFile = new File(context.getFilesDir(), TRACE_FILE);
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Logs the stack trace that the last crash left and deletes it.
     */
    public static void register(Context context) {
        File file = new File(context.getFilesDir(), TRACE_FILE);
        if (!file.exists()) {
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            Log.e(TAG, "stack trace of the last crash:\n" + new String(IOUtils.readAll(in), "UTF-8"));
        } catch (IOException e) {
            Log.w(TAG, "could not read " + file, e);
        }
        file.delete();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try (PrintWriter out = new PrintWriter(new FileWriter(traceFile))) {
            out.println("thread " + thread.getName() + ", " + System.currentTimeMillis());
            throwable.printStackTrace(out);
        } catch (IOException e) {
            Log.w(TAG, "could not write " + traceFile, e);
        }
        if (previousHandler != null && previousHandler != this) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
