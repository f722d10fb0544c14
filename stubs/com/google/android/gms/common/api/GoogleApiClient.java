/*
 * Stand-in for Google Play services' API client (com.google.android.gms.common.api.GoogleApiClient),
 * which cannot be had here. connect succeeds when a default Google account has been chosen in the
 * stand-in account chooser (AccountPickerActivity) and is still in AccountManager; otherwise it
 * fails with a result whose resolution opens that chooser. As with the real client, the outcome
 * is delivered later, posted to the main looper.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.AccountPickerActivity;
import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        /**
         * This stub never calls it; the real client does when its service connection is lost.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context mContext;
        private final ConnectionCallbacks mCallbacks;
        private final OnConnectionFailedListener mFailedListener;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            mContext = context.getApplicationContext();
            mCallbacks = callbacks;
            mFailedListener = failedListener;
        }

        /**
         * Both arguments are ignored, so every client connects alike; the real builder records the
         * API and its options and connects to that API.
         */
        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        /**
         * The scope is dropped, unlike the real builder, which requests it when connecting.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, mCallbacks, mFailedListener);
        }
    }

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private final Context mContext;
    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mFailedListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mState = STATE_DISCONNECTED;

    private final Runnable mConnectTask = new Runnable() {
        @Override
        public void run() {
            if (AccountPickerActivity.getDefaultAccount(mContext) != null) {
                mState = STATE_CONNECTED;
                mCallbacks.onConnected(null);
            } else {
                mState = STATE_DISCONNECTED;
                mFailedListener.onConnectionFailed(new ConnectionResult(new Intent(mContext, AccountPickerActivity.class)));
            }
        }
    };

    private GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        mContext = context;
        mCallbacks = callbacks;
        mFailedListener = failedListener;
    }

    public Context getContext() {
        return mContext;
    }

    public void connect() {
        if (mState == STATE_DISCONNECTED) {
            mState = STATE_CONNECTING;
            mHandler.post(mConnectTask);
        }
    }

    public void disconnect() {
        mHandler.removeCallbacks(mConnectTask);
        mState = STATE_DISCONNECTED;
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public boolean isConnected() {
        return mState == STATE_CONNECTED;
    }

    public boolean isConnecting() {
        return mState == STATE_CONNECTING;
    }
}
