/*
 * Stand-in for the Crashlytics crash-reporting kit (com.crashlytics.android.Crashlytics), which
 * cannot be had here. Exceptions handed to it are written to the Android log instead of being
 * sent to a crash-reporting service.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public final Core core = new Core();

    /**
     * Returns the instance started through Fabric.with, or null before that.
     */
    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    public static class Core {
        public void logException(Throwable throwable) {
            Log.e(TAG, "Non-fatal exception", throwable);
        }
    }
}
