package com.elvirix.awesome.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app's Application: follows the activities so that PTTService knows which window the user
 * saw last and whether the app is in front.
 */
public class PTTApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /** The top-level activity resumed last; null once it is destroyed or the service ends. */
    private Activity lastActivity = null;
    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
    }

    public Activity getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(Activity activity) {
        lastActivity = activity;
    }

    /**
     * @return true while at least one activity of the app is started (visible)
     */
    public AtomicBoolean determineForegroundStatus() {
        return new AtomicBoolean(startedActivities > 0);
    }

    /** Tab contents are child activities: their window is the one of the top-level activity. */
    private static Activity topLevel(Activity activity) {
        while (activity.getParent() != null) {
            activity = activity.getParent();
        }
        return activity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        lastActivity = topLevel(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (lastActivity == activity) {
            lastActivity = null;
        }
    }
}
