/*
 * Stand-in for the analytics library's EasyTracker, which no registry serves:
 * the service can't be reached here, so each hit is written to the Android log
 * under the tag TAG instead of being sent.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.util.Log;

public class EasyTracker {
    public static final String TAG = "EasyTracker";
    private static final EasyTracker instance = new EasyTracker();
    private static final Tracker tracker = new Tracker();

    public static EasyTracker getInstance() {
        return instance;
    }

    public static Tracker getTracker() {
        return tracker;
    }

    public void activityStart(Activity activity) {
        Log.i(TAG, "session start " + activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
        Log.i(TAG, "session stop " + activity.getClass().getName());
    }
}
