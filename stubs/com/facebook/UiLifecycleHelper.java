/*
 * Stand-in for the Facebook SDK's activity helper (com.facebook.UiLifecycleHelper); the served SDK
 * cannot sign anyone in here. It keeps an active Session with its callback attached and passes
 * the stand-in login activity's result to it.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
    private final Session.StatusCallback mCallback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        mCallback = callback;
        attachCallback();
    }

    public void onCreate(Bundle savedInstanceState) {
        attachCallback();
    }

    public void onResume() {
        // The active session may have been replaced (after a close) while this activity was away.
        attachCallback();
    }

    public void onPause() {
        // The callback stays attached; a result delivered before onResume still reaches it.
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        if (requestCode == Session.LOGIN_REQUEST_CODE && session != null) {
            session.onLoginResult(resultCode, data);
        }
    }

    public void onDestroy() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(mCallback);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved: the stand-in session lives in memory.
    }

    private void attachCallback() {
        Session.getOrCreateActiveSession().addCallback(mCallback);
    }
}
