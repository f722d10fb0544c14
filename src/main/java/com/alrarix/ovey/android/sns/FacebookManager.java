/*
 * Signs the user in with Facebook through the SDK's Session and posts the result as an AuthInfo on
 * the application event bus. The host activity must forward its lifecycle calls, which drive the
 * UiLifecycleHelper created in the constructor. login sets a flag, then either requests the
 * current user at once or opens a session. The session callback requests the user only while the
 * activity is resumed and a login is pending. The user request's callback then posts the email and
 * the active session's token.
 */
package com.alrarix.ovey.android.sns;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.alrarix.ovey.android.OveyApplication;
import com.alrarix.ovey.android.data.AuthInfo;
import com.alrarix.ovey.android.data.AuthMethod;

import java.util.Arrays;

public class FacebookManager {
	
	private Activity mActivity;
	private boolean mIsLoginClicked;
	private UiLifecycleHelper mUiHelper;
	private Boolean mIsResumed;
	
	private Session.StatusCallback mSessionStatusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	
	private Request.GraphUserCallback mGraphUserCallback = new Request.GraphUserCallback() {
		@Override
		public void onCompleted(GraphUser user, Response response) {
			// A failed request has no user, and nothing is posted.
			if (user == null) {
				return;
			}
			// The id is the user's email property and the token comes from the active session. The
			// second AuthInfo value is an empty string.
			final String id = (String) user.getProperty("email");
			final String token = Session.getActiveSession().getAccessToken();
			OveyApplication.getEventBus().post(new AuthInfo(id, "", token, AuthMethod.FACEBOOK));
		}
	};
	
	public FacebookManager(Activity activity, Bundle savedInstanceState) {
		mActivity = activity;
		
		mUiHelper = new UiLifecycleHelper(activity, mSessionStatusCallback);
		mUiHelper.onCreate(savedInstanceState);
	}
	
	public void login() {
		authWithFacebook();
	}
	
	/**
	 * Static, so it can run without a manager instance. It closes the active session and clears
	 * its cached token, and does nothing when no session is active.
	 */
	public static void logout() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
	}
	
	public void onResume() {
		mUiHelper.onResume();
		mIsResumed = true;
	}
	
	public void onPause() {
		mUiHelper.onPause();
		mIsResumed = false;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mUiHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onDestroy() {
		mUiHelper.onDestroy();
	}
	
	/**
	 * Stores the active session in the bundle, so it can be restored on recreation.
	 */
	public void onSaveInstanceState(Bundle outState) {
	    mUiHelper.onSaveInstanceState(outState);
	    
	    Session session = Session.getActiveSession();
	    Session.saveSession(session, outState);
	}
	
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		// The flag is cleared before acting, so each login click leads to at most one user request
		// from this callback. Changes while paused or without a click are ignored, and a closed
		// state does nothing.
		if (mIsResumed && mIsLoginClicked) {
			mIsLoginClicked = false;
			if (state.isOpened()) {
				Request.newMeRequest(session, mGraphUserCallback).executeAsync();
			}
			else if (state.isClosed()) {
				
			}
		}
	}
	
	private void authWithFacebook() {
		mIsLoginClicked = true;
		Session session = Session.getActiveSession();
		// An already open session goes straight to the user request. Otherwise a session is opened
		// with public_profile and email permissions, allowing login UI, and its state changes
		// arrive in onSessionStateChange.
		if (session.isOpened()) {
			Request.newMeRequest(session, mGraphUserCallback).executeAsync();
		}
		else {
			Session.openActiveSession(mActivity, true, Arrays.asList("public_profile", "email"), mSessionStatusCallback); 
		}
	}
}
