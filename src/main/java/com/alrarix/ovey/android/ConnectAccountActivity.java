/*
 * Shows the service terms and privacy terms in a web view and signs the user up once they agree.
 * The agree button calls signUp with the credentials held in mAuthInfo and hands the server
 * response to an AuthManager. authResultReceived then turns the reported state into entering the
 * main screen, moving to verification, or showing an error. The two tab buttons swap which terms
 * page is loaded and which tab looks selected.
 */
package com.alrarix.ovey.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.alrarix.ovey.android.api.OveyRestClient;
import com.alrarix.ovey.android.auth.AuthManager;
import com.alrarix.ovey.android.auth.AuthResultState;
import com.alrarix.ovey.android.data.AuthInfo;
import com.alrarix.ovey.android.data.v1.AuthResponse;
import com.alrarix.ovey.android.util.HttpsCompatUtil;
import com.alrarix.ovey.android.util.UIUtil;
import com.alrarix.ovey.android.webview.GlobalWebView;
import com.alrarix.ovey.android.webview.GlobalWebViewClient;

public class ConnectAccountActivity extends BaseAuthActivity implements View.OnClickListener {

	private TextView mServiceButton;
	private TextView mPrivacyButton;
	private TextView mConnectButton;
	private GlobalWebView mTermsWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro_connect_account);
		
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		// Size the window to 90% of the screen
		int width = (int) (display.getWidth() * 0.9);
		// For example, a 1080 by 1920 display gives a 972 by 1728 window, because the casts to int
		// drop the fractions.
		int height = (int) (display.getHeight() * 0.9);
		
		 getWindow().getAttributes().width = width;
		 getWindow().getAttributes().height = height;

		mTermsWebView = (GlobalWebView) findViewById(R.id.webViewTerms);
		mTermsWebView.setWebViewClient(new GlobalWebViewClient());
		mServiceButton = (TextView) findViewById(R.id.buttonService);
		mPrivacyButton = (TextView) findViewById(R.id.buttonPrivacy);
		mConnectButton = (TextView) findViewById(R.id.buttonAgree);
		mConnectButton.setOnClickListener(mConnectClickListener);

		// The service terms open first, matching the service tab that is marked selected just
		// below.
		mTermsWebView.loadUrl(HttpsCompatUtil.getPanelUrl(getString(R.string.url_service_terms)));

		mServiceButton.setTextColor(Color.WHITE);
		mServiceButton.setSelected(true);
	}

	private View.OnClickListener mConnectClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// The dialog is indeterminate and cancelable, so the user can close it with back while
			// the request keeps running.
			final ProgressDialog pd = ProgressDialog.show(v.getContext(), null,
					getString(R.string.progress_wait_msg), true, true);
			
			// mAuthInfo is inherited from BaseAuthActivity; its account, credential, access token
			// and auth method are sent as they are.
			OveyRestClient.getInstance().signUp(mAuthInfo.getAccount(), mAuthInfo.getCredential(),
					mAuthInfo.getAccessToken(), mAuthInfo.getAuthMethod(), true)
					.onSuccess(new Continuation<AuthResponse, Void>() {
						@Override
						public Void then(Task<AuthResponse> task)
								throws Exception {
							AuthResponse authResponse = task.getResult();
							// A new AuthManager is created for each agree click and is given the
							// response, mAuthInfo and this activity.
							AuthManager authManager = new AuthManager();
							authManager.start(authResponse, mAuthInfo, ConnectAccountActivity.this);
							return null;
						}
					}).continueWith(new Continuation<Void, Void>() {
						@Override
						public Void then(Task<Void> task) throws Exception {
							// This runs after success or fault, so the dialog is always dismissed;
							// errors from signUp or from AuthManager.start both arrive here as a
							// faulted task.
							pd.dismiss();
							if (task.isFaulted()) {
								UIUtil.processError(ConnectAccountActivity.this, task.getError());
							}
							return null;
						}
					});

		}

	};

	@Override
	public void authResultReceived(AuthResultState authResultState, AuthInfo authInfo, Error error) {
		switch (authResultState) {
			case STATE_SIGN_UP_COMPLETE:
				enterMain();
				break;
			case STATE_NEED_VERIFICATION:
				// The screen is finished before gotoVerification is called.
				this.finish();
				gotoVerification();
				break;
			case STATE_SHOW_ERROR:
				// error is only dereferenced in this state; any other state falls through to
				// default and is ignored.
				showError(null, error.getLocalizedMessage());
			default:
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.buttonService:
				mTermsWebView.loadUrl(HttpsCompatUtil.getPanelUrl(getString(R.string.url_service_terms)));
				mServiceButton.setTextColor(Color.WHITE);
				mServiceButton.setSelected(true);
				// The unselected tab gets gray text while the selected one is white, and
				// setSelected mirrors the same choice.
				mPrivacyButton.setTextColor(Color.parseColor("#999999"));
				mPrivacyButton.setSelected(false);
				break;

			case R.id.buttonPrivacy:
				mTermsWebView.loadUrl(HttpsCompatUtil.getPanelUrl(getString(R.string.url_privacy_terms)));
				mServiceButton.setTextColor(Color.parseColor("#999999"));
				mServiceButton.setSelected(false);
				mPrivacyButton.setTextColor(Color.WHITE);
				mPrivacyButton.setSelected(true);
				break;

			default:
				break;
		}

	}
}
