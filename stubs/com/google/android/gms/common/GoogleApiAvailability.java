/*
 * Stand-in for Google Play services' availability check
 * (com.google.android.gms.common.GoogleApiAvailability), which cannot be had here. The stand-ins
 * need no Play services app, so they are always available.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.Log;

public class GoogleApiAvailability {
    private static final String TAG = "GoogleApiAvailability";

    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public void showErrorNotification(Context context, int errorCode) {
        Log.w(TAG, "Google Play services error " + errorCode);
    }
}
