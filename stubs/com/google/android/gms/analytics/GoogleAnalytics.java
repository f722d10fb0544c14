/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics), which needs
 * the Google Play services app and cannot be had here. It sends nothing; it only records the
 * settings the app makes.
 */
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private final Logger mLogger = new Logger();
    private int mLocalDispatchPeriod;
    private boolean mAutoActivityReports;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        mLocalDispatchPeriod = seconds;
    }

    public Logger getLogger() {
        return mLogger;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public void enableAutoActivityReports(Application application) {
        mAutoActivityReports = true;
    }
}
