/*
 * Signs the user in with Google+ through a GoogleApiClient and posts the account name and an OAuth
 * access token as an AuthInfo on the application event bus. The host activity must call onStart
 * and onStop, and forward onActivityResult for request code 1. login goes through authWithGoogle.
 * When the client is disconnected, it checks Play services and resolves sign-in, starting the
 * resolution UI when a connection failure offers one. On a connected client, it fetches the token
 * on a background thread and posts from the UI thread. mIsLoginClicked carries a pending login
 * across connection callbacks, and mIntentInProgress keeps a second resolution from starting while
 * one is running.
 */
package com.alrarix.ovey.android.sns;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import bolts.Continuation;
import bolts.Task;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;
import com.alrarix.ovey.android.OveyApplication;
import com.alrarix.ovey.android.data.AuthInfo;
import com.alrarix.ovey.android.data.AuthMethod;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GooglePlusManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private final static Logger log = LoggerFactory.getLogger(GooglePlusManager.class);
	
	private Activity mActivity;
	private GoogleApiClient mGoogleApiClient;
	private boolean mIntentInProgress = false;
	private boolean mIsLoginClicked = false;
	/**
	 * Holds the last connection failure that had a resolution. It is never cleared, so
	 * resolveSignInError may reuse it after later connections.
	 */
	private ConnectionResult mConnectionResult;
	
	private ResultCallback<Status> mResultCallback = new ResultCallback<Status>() {
		@Override
        public void onResult(Status results) {
        }
	};
	
	public GooglePlusManager(Activity activity) {
		mActivity = activity;
		
		mGoogleApiClient = new GoogleApiClient.Builder(activity, this, this)
			.addApi(Plus.API, Plus.PlusOptions.builder().build()).addScope(Plus.SCOPE_PLUS_LOGIN)
			.build();
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Failures without a resolution are ignored. A failure with one is stored, and its
		// resolution is started only when a login is pending and no resolution is already running.
		if (connectionResult.hasResolution()) {
			mConnectionResult = connectionResult;

			if (!mIntentInProgress && mIsLoginClicked) {
				resolveSignInError();
			}
		}
	}
	
	@Override
	public void onConnected(Bundle bundle) {
		// A connection fetches a token only when a login is pending, so the plain connect from
		// onStart posts nothing.
		if (mIsLoginClicked) {
			authWithGoogle();
			mIsLoginClicked = false;
		}
	}
	
	@Override
	public void onConnectionSuspended(int cause) {
		// Reconnects at once after a suspension, and any pending login flag stays set.
		connect();
	}
	
	public void login() {
		authWithGoogle();
	}
	
	public void logout() {
		// A client that is not connected is left unchanged. Otherwise the default account is
		// cleared before disconnecting and reconnecting.
		if (mGoogleApiClient.isConnected()) {
			Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
			disconnect();
			mGoogleApiClient.reconnect();
		}
	}
	
	public void onStart() {
		connect();
	}
	
	public void onStop() {
		disconnect();
	}
	
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// Request code 1 matches startResolutionForResult in resolveSignInError. A successful
		// result reconnects with the login flag set, so onConnected goes on to fetch the token.
		// Any other result only clears mIntentInProgress.
		if (requestCode == 1) {
			mIntentInProgress = false;
			if (responseCode == Activity.RESULT_OK) {
				mIsLoginClicked = true;
				connect();
    		}
		}
	}
	
	private void resolveSignInError() {
		if (mConnectionResult == null) {
			// No failure with a resolution has arrived yet: connect with the login flag set, so
			// the next result is resolved or fetches the token.
			mIsLoginClicked = true;
			connect();
		}
		else if (mConnectionResult.hasResolution()) {
			try {
				mIntentInProgress = true;
				// The in-progress flag is set before starting, so onConnectionFailed won't start a
				// second resolution. If the intent can't be sent, the flag is reset and a new
				// connect is tried with the login still pending.
				mConnectionResult.startResolutionForResult(mActivity, 1);
			} catch (IntentSender.SendIntentException e) {
				mIntentInProgress = false;
				mIsLoginClicked = true;
				connect();
			}
		}
	}
	
	private Task<String> getTokenAsync() { 
		// Runs on a background thread because GoogleAuthUtil.getToken blocks. Any failure is
		// logged and an empty string is returned, so the posted token is empty rather than the
		// task failing.
		return Task.callInBackground(new Callable<String>() {
			public String call() throws Exception {
				final String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
				final Context context = OveyApplication.getInstance();
				String accessToken = "";
				try {
					accessToken = GoogleAuthUtil.getToken(context, accountName, "oauth2:https://www.googleapis.com/auth/plus.login");
					// The second call, which names the account with type com.google, overwrites
					// the first call's token. If it throws after the first call succeeded, the
					// first token is kept.
					accessToken = GoogleAuthUtil.getToken(context, new Account(accountName, "com.google"), "oauth2:https://www.googleapis.com/auth/plus.login");
				}
				catch (Exception ex) {
					log.error("Google+ Get AccessToken error: {}", ex.getLocalizedMessage());
				}
				return accessToken;
			}
		});
	}
	
	private void connect() {
		mGoogleApiClient.connect();
	}
	
	private void disconnect() {
		if (mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}
	
	private void authWithGoogle() {
		// While the client is still connecting, the login flag waits for its result. When it is
		// not connected, Play services availability is checked before resolving.
		if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
			GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
			int result = apiAvailability.isGooglePlayServicesAvailable(mActivity);
			if (result != ConnectionResult.SUCCESS) {
				apiAvailability.showErrorNotification(mActivity, result);
			}
			else {
				resolveSignInError();
			}
		}
		else if (mGoogleApiClient.isConnected()) {
			getTokenAsync().continueWith(new Continuation<String, Void>() {
				// Runs on the UI thread through Task.UI_THREAD_EXECUTOR. The id is the account
				// name and the second AuthInfo value is null.
				public Void then(Task<String> task) throws Exception {
					final String id = Plus.AccountApi.getAccountName(mGoogleApiClient);
					
					OveyApplication.getEventBus().post(new AuthInfo(id, null, task.getResult(), AuthMethod.GOOGLE_PLUS));
					return null;
				}
			}, Task.UI_THREAD_EXECUTOR);
		}
		else {
			mIsLoginClicked = true;
		}
	}
}
