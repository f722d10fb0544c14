/*
 * Stand-in for the Facebook SDK session (com.facebook.Session); the served SDK cannot sign anyone
 * in here. The Facebook account is an AccountManager account of type "com.facebook.auth.login"
 * (ACCOUNT_TYPE), picked in AccountLoginActivity. Each sign-in opens the session with a fresh
 * random access token ("facebook-" + UUID). The session lives in memory only; status callbacks
 * are posted to the main looper.
 */
package com.facebook;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {
    public static final String ACCOUNT_TYPE = "com.facebook.auth.login";

    /** Request code of the login activity; UiLifecycleHelper.onActivityResult looks for it. */
    static final int LOGIN_REQUEST_CODE = 0xFB;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session sActiveSession;

    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
    private List<String> mPermissions = new ArrayList<String>();
    private SessionState mState = SessionState.CREATED;
    private String mAccountName;
    private String mAccessToken;

    private Session() {
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    /**
     * Returns the active session, replacing a missing or closed one with a new session.
     */
    static Session getOrCreateActiveSession() {
        if (sActiveSession == null || sActiveSession.mState.isClosed()) {
            sActiveSession = new Session();
        }
        return sActiveSession;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, StatusCallback callback) {
        Session session = getOrCreateActiveSession();
        session.addCallback(callback);
        if (allowLoginUI && !session.isOpened()) {
            session.mPermissions = new ArrayList<String>(permissions);
            session.mState = SessionState.OPENING;
            activity.startActivityForResult(new Intent(activity, AccountLoginActivity.class), LOGIN_REQUEST_CODE);
        }
        return session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        // Nothing is saved: the stand-in session lives in memory for the life of the process.
    }

    public final boolean isOpened() {
        return mState.isOpened();
    }

    public final String getAccessToken() {
        return mAccessToken;
    }

    public final void closeAndClearTokenInformation() {
        mAccessToken = null;
        mAccountName = null;
        changeState(SessionState.CLOSED, null);
    }

    String getAccountName() {
        return mAccountName;
    }

    boolean hasPermission(String permission) {
        return mPermissions.contains(permission);
    }

    void addCallback(StatusCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    void removeCallback(StatusCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Takes the login activity's result: an account name with RESULT_OK opens the session.
     */
    void onLoginResult(int resultCode, Intent data) {
        if (mState != SessionState.OPENING) {
            return;
        }
        String accountName = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (resultCode == Activity.RESULT_OK && accountName != null) {
            mAccountName = accountName;
            mAccessToken = "facebook-" + UUID.randomUUID();
            changeState(SessionState.OPENED, null);
        } else {
            changeState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Login was cancelled"));
        }
    }

    private void changeState(final SessionState state, final Exception exception) {
        mState = state;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
                    callback.call(Session.this, state, exception);
                }
            }
        });
    }
}
