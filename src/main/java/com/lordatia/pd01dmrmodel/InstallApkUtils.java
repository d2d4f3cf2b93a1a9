package com.lordatia.pd01dmrmodel;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Installs apk files silently through the pm command.
 */

public class InstallApkUtils {
    private static final String TAG = "InstallApkUtils";

    /**
     * Returns as soon as the checks pass. The install runs on its own thread and its result is
     * discarded.
     */
    public static void installApk(final Context context, final String apkPath, final String pkgName) {
        if (apkPath == null || context == null) {
            Log.w(TAG, "param err! cxt:" + context + ", apk:" + apkPath);
            return;
        }
        File apk = new File(apkPath);
        if (!apk.exists()) {
            Log.w(TAG, "file not exist! path:" + apkPath);
            return;
        } else {
            Log.w(TAG, "now is going to install!");
        }
        new Thread() {

            @Override
            public void run() {
                try {
                    // The install starts 1500 ms later. An interrupt only cuts the delay short;
                    // the install still runs.
                    sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                silentInstall(apkPath, pkgName);
            }
        }.start();
    }

    /*静默安装*/
    private static boolean silentInstall(String packagePath, String packageName) {
        Log.d(TAG, "silentInstall path " + packagePath + " packageName " + packageName);
        // arguments are passed separately so that path and package name cannot add further options
        String[] command = {"pm", "install", "-r", "-d", "-i", packageName, "--user", "0", packagePath};
        return execWithSID(command);
    }

    private static boolean execWithSID(String[] command) {
        boolean isOk = true;
        try {
            // An IOException means the process could not be started, and this is reported as
            // false.
            Process process = Runtime.getRuntime().exec(command);
            try {
                isOk = waitForProcess(process);
            } finally {
                process.destroy();
            }
        } catch (IOException e) {
            e.printStackTrace();
            isOk = false;
        }
        return isOk;
    }

    /*等待子进程的执行结果，成功返回true，否则返回false*/
    private static boolean waitForProcess(Process process) {
        boolean isOk = false;
        try {
            // Blocks until pm exits. Only exit code 0 counts as success; an interrupt while
            // waiting counts as failure.
            if (process.waitFor() == 0) {
                isOk = true;
            } else {
                isOk = false;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            isOk = false;
        }
        return isOk;
    }
}
