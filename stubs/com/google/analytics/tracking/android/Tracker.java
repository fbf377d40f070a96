/*
 * Stand-in for the analytics library's tracker (see EasyTracker): writes each
 * page view and event to the Android log instead of sending it.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
    public void trackView(String page) {
        Log.i(EasyTracker.TAG, "view " + page);
    }

    public void trackEvent(String category, String action, String label, Long value) {
        Log.i(EasyTracker.TAG, "event " + category + " | " + action + " | " + label + " | " + value);
    }
}
