/*
 * Stand-in for the Facebook SDK app-events logger (com.facebook.AppEventsLogger); nothing can be
 * sent to Facebook here, so the app activation is only logged.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    public static void activateApp(Context context) {
        Log.i(TAG, "App activated: " + context.getPackageName());
    }
}
