/*
 * Stand-in for the Localytics analytics and push SDK (com.localytics.android.Localytics), which
 * cannot be had here. It sends nothing; it only logs what the app asks of it.
 */
package com.localytics.android;

import android.app.Application;
import android.util.Log;

public final class Localytics {
    private static final String TAG = "Localytics";

    private Localytics() {
    }

    public static void integrate(Application application) {
        Log.i(TAG, "Integrated with " + application.getPackageName());
    }

    public static void registerPush(String senderId) {
        Log.i(TAG, "Push registration requested for sender " + senderId);
    }
}
