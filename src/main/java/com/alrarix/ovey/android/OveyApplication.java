/*
 * Process-wide setup run once at startup. It publishes the static instance, creates the Otto event
 * bus, loads the saved OveyConfiguration, and starts Google Analytics, Localytics and Crashlytics.
 * Other classes reach the bus and tracker through the static getters and fields.
 */
package com.alrarix.ovey.android;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.localytics.android.Localytics;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import io.fabric.sdk.android.Fabric;

/**
 * Application holding the shared instance, the event bus and the analytics tracker.
 */
public class OveyApplication extends Application {

    private static volatile OveyApplication sharedInstance;
    private static volatile Bus mEventBus;
    public static GoogleAnalytics mAnalytics;
    public static Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();

        sharedInstance = this;

        //Event Bus
        mEventBus = new Bus(ThreadEnforcer.ANY);

        // Loaded before any activity starts, so fragments reading OveyConfiguration see saved
        // values such as the coach-mark state.
        OveyConfiguration.getInstance().loadConfig();

        mAnalytics = GoogleAnalytics.getInstance(this);
        // Hits are batched and sent every 30 seconds.
        mAnalytics.setLocalDispatchPeriod(30);
        mAnalytics.getLogger().setLogLevel(Logger.LogLevel.ERROR);
        mTracker = mAnalytics.newTracker("UA-00000000-0");
        mTracker.enableExceptionReporting(true);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.enableAutoActivityTracking(true);

        //AutoActivityTracking
        mAnalytics.enableAutoActivityReports(this);

        Localytics.integrate(this);

        Fabric.with(this, new Crashlytics());
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static OveyApplication getInstance() {
        return sharedInstance;
    }
    public static Bus getEventBus() {
        return mEventBus;
    }
}
