/*
 * Downloads an APK from a URL on a background thread, then hands the saved file to a
 * device-specific silent installer or to a generic view/install activity. The constructor fixes
 * the target file name and directory and deletes any stale copy. doInBackground either requests
 * storage permission or streams the URL into that file, and onPostExecute closes the shared
 * streams and picks the install path from the device model and API level. The in/out streams and
 * the path/filename fields are shared state between the background step and the main-thread step,
 * so onPostExecute depends on doInBackground having opened both streams.
 */
package com.elvirix.awesome.android.storage;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.LoginActivity;
import com.elvirix.awesome.android.gui.NotifyDialogsActivity;
import com.elvirix.awesome.android.gui.chat.MessageUtils;
import com.lordatia.pd01dmrmodel.InstallApkUtils;

import de.zaldevex.telco.util.IOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class ApkDownloadTask extends AsyncTask<String, Void, File> {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Only a suffix at declaration; the constructor prefixes it with the package name or "ptt".
     */
    String filename = "_update.apk";
    Uri destination;
    /**
     * Opened in doInBackground and closed in onPostExecute, so they stay null when no download
     * ran.
     */
    private InputStream in;
    private OutputStream out;
    /**
     * Holds the application context, which outlives any activity, so startActivity calls below
     * need FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context;
    File file;
    private String path = "";
    private String packageName = "";

    /**
     * Directory choice is layered: app-specific external files dir by default, public Downloads on
     * API 26+ with Google branding, and the T780 model overrides both with a fixed path.
     */
    public ApkDownloadTask(Context context, String packageName) {
        this.context = context.getApplicationContext();
        
        this.packageName = packageName;

        // For example packageName "com.x.app" gives "com.x.app_update.apk", while null or "" gives
        // "ptt_update.apk".
        this.filename = (packageName == null || packageName.equalsIgnoreCase("")) ? "ptt" + this.filename : packageName + this.filename;

        this.path = context.getExternalFilesDir(null).getPath() + "/";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (PTTService.currentBrandingGoogle) {
                this.path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/";
            }
        }

        // T780: download to /sdcard/Download/ instead of the external files dir
        if (android.os.Build.MODEL.equalsIgnoreCase("T780")) {
            Log.d(TAG, "recognized T780 installation path would normally be " + path + ", manual change due to T780 engineers input to /sdcard/Download/");
            this.path = "/sdcard/Download/";
        }

        this.destination = Uri.parse("file://" + this.path + this.filename);

        this.file = new File(this.path + this.filename);

        // Any previous download at the same path is removed here, before the task runs, so a fresh
        // copy is written.
        if (this.file.exists())
            this.file.delete();
    }

    /**
     * Action and extras consumed by the T780 installer branch in onPostExecute: the STATE extra
     * carries the APK path, the PACKAGE extra the package name.
     */
    public static final String ACTION_INSTALLER_INTERFACE_SET = "com.rich.action_INSTALLER_APK_INTERFACE_SET";
    public static final String EXTRA_INSTALLER_INTERFACE_PACKAGE = "com.rich.extra_INSTALLER_INTERFACE_SET_PACKAGE_NAME";
    public static final String EXTRA_INSTALLER_INTERFACE_STATE = "com.rich.extra_INSTALLER_INTERFACE_SET_STATE";
    public static final String ACTION_INSTALLER_APP_UPDATE = "com.telox.action.UPDATE_APP";

    private static final boolean debugLogging = true;

    @Override
    protected File doInBackground(String... url) {
        // Only url[0] is used; further arguments are ignored.
        if (debugLogging) Log.d("Loading file ", url[0]);
        try {
           // Looks for a live activity in the order tab screen, login screen, notification
           // dialogs, since requestPermissions needs an activity.
           Activity currentActivity = ElvirixTabActivity.getInstance();
            if (currentActivity == null) {
                if (LoginActivity.getInstance() != null)
                    currentActivity = LoginActivity.getInstance(); 
                else 
                    currentActivity = NotifyDialogsActivity.getInstance();
            }

            // Permission is requested only on API 23 up to below 30 (or always on T780) and only
            // when an activity exists; in that case no download happens and the method still
            // returns file.
            if (currentActivity != null
                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Build.MODEL.equalsIgnoreCase("T780"))
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                try {
                    Log.e(TAG, "WriteExternalStorage permission not yet granted!");
                    // The request result arrives at the activity asynchronously, so this task does
                    // not retry the download itself.
                    currentActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 284280);
                } catch (Exception e) {
                    Log.e(TAG, "requestPermission failed " + e);

                }
            } else {
                // Streams the whole response into the target file; the streams are left open here
                // and closed in onPostExecute.
                this.in = new URL(url[0]).openStream();
                this.out = new BufferedOutputStream(new FileOutputStream(this.file));
                IOUtils.copy(this.in, this.out);
            }
        } catch (Exception e) {
            // Returning null makes onPostExecute skip every install step.
            Log.e(TAG, "download failed " + e);
            return null;
        }
        return file;
    }


    /**
     * Runs on the main thread after doInBackground.
     */
    @Override
    protected void onPostExecute(File file) {
        // Any exception while closing either stream, including a stream that was never opened,
        // ends the method before the install step.
        try {
            this.in.close();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return;
        }
        try {
            this.out.close();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return;
        }

        // A null result means the download threw.
        if (file == null) return;

        if (android.os.Build.MODEL.equalsIgnoreCase("t196_37m_34g_s_m0")) {
            // Falls back to the running app's own package name when none was given.
            this.packageName = (this.packageName == null || this.packageName.equals("")) ? PTTService.getInstance().getPackageName() : this.packageName;

            Log.d(TAG, "recognized T526, start silent install package " + this.packageName + " path " + this.path + this.filename);
            // This model installs silently through InstallApkUtils using the plain file path
            // rather than a URI.
            InstallApkUtils.installApk(PTTService.getInstance().getApplicationContext(), this.path + this.filename, this.packageName);
        } else if (android.os.Build.MODEL.equalsIgnoreCase("T780")) {
            // The installer on this model is driven by an intent carrying the file path and target
            // package.
            Intent intent = new Intent();
            intent.setAction(ACTION_INSTALLER_INTERFACE_SET);
            intent.putExtra(EXTRA_INSTALLER_INTERFACE_STATE, this.path + this.filename);

            this.packageName = (this.packageName == null || this.packageName.equals("")) ? PTTService.getInstance().getPackageName() : this.packageName;
            intent.putExtra(EXTRA_INSTALLER_INTERFACE_PACKAGE, this.packageName);

            Log.d(TAG, "recognized T780, start silent install package path " + this.path + this.filename + " and package name " + this.packageName);
            Log.d(TAG, "recognized T780, sending intent " + intent.toString());
            PTTService.getInstance().sendIntent(intent, false);

            //todo fix handling of any exception in correct flow
            try {
                if (intent.hasExtra(EXTRA_INSTALLER_INTERFACE_PACKAGE)) Log.d(TAG, "recognized T780, intent has extra package " + intent.getStringExtra(EXTRA_INSTALLER_INTERFACE_PACKAGE));
                if (intent.hasExtra(EXTRA_INSTALLER_INTERFACE_STATE)) Log.d(TAG, "recognized T780, intent has extra path " + intent.getStringExtra(EXTRA_INSTALLER_INTERFACE_STATE));
            } catch (Exception e) {
                Log.e(TAG, "failed to get extras for intent" + e);
            }
        } else if (android.os.Build.MODEL.equalsIgnoreCase("TELO_TE300")) {
            // Both of these models take the APK path in a "path" extra on a model-specific action.
            Intent intent = new Intent("android.intent.action.VIEW.HIDE");
            intent.putExtra("path", this.path + this.filename);
            PTTService.getInstance().sendIntent(intent, false);
        } else if (android.os.Build.MODEL.equalsIgnoreCase("TELOX_MT-100")) {
            Intent intent = new Intent(ACTION_INSTALLER_APP_UPDATE);
            intent.putExtra("path", this.path + this.filename);
            PTTService.getInstance().sendIntent(intent, false);
        } else {            
            Activity currentActivity;
            // Same condition as the public-Downloads choice in the constructor, so this branch
            // handles files in that directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && PTTService.currentBrandingGoogle) {
                currentActivity = ElvirixTabActivity.getInstance() == null ? LoginActivity.getInstance() != null ? LoginActivity.getInstance() : NotifyDialogsActivity.getInstance() : ElvirixTabActivity.getInstance();
                // The FileProvider authority is the app's package name, so it must match the
                // provider declared in the manifest.
                final String AUTHORITY = PTTService.getInstance().getApplicationContext().getPackageName();

                Uri fileuri = FileProvider.getUriForFile(PTTService.getInstance(), AUTHORITY, this.file);
                // Uses the ShareCompat intent when an activity is available, otherwise a bare
                // intent; either way it is reconfigured to ACTION_VIEW on the content URI.
                Intent intent = (currentActivity != null ? ShareCompat.IntentBuilder.from(currentActivity).getIntent() : new Intent())
                        .setAction(Intent.ACTION_VIEW)
                        .setDataAndType(fileuri, "vnd.android.document/directory")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI.
                context.startActivity(intent);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setDataAndType(destination, MessageUtils.getFileType(filename));
                context.startActivity(intent);
            } else {
                // API 24 and up without Google branding: content URI with the MIME type from the
                // file name.
                currentActivity = ElvirixTabActivity.getInstance() == null ? LoginActivity.getInstance() != null ? LoginActivity.getInstance() : NotifyDialogsActivity.getInstance() : ElvirixTabActivity.getInstance();
                final String AUTHORITY = PTTService.getInstance().getApplicationContext().getPackageName();

                Uri fileuri = FileProvider.getUriForFile(PTTService.getInstance(), AUTHORITY, this.file);
                Intent intent = (currentActivity != null ? ShareCompat.IntentBuilder.from(currentActivity).getIntent() : new Intent())
                        .setAction(Intent.ACTION_VIEW)
                        .setDataAndType(fileuri, MessageUtils.getFileType(filename))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            }
            
        }
    }
}
