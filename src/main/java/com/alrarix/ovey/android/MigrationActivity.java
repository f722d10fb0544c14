/*
 * Moves an existing account to a new sign-in method, either by email or through the Google or
 * Facebook buttons inherited from BaseAuthActivity. The email path starts in the migration click
 * listener. The social path starts when a prepared AuthInfo arrives through the Otto @Subscribe
 * method afterAuthPrepared. Both call the migration REST request, then hand the response to
 * AuthManager.start, which reports back through authResultReceived. A completion dialog then sends
 * the user to verification or to the main screen.
 */
package com.alrarix.ovey.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import bolts.Continuation;
import bolts.Task;

import com.alrarix.ovey.android.api.OveyRestClient;
import com.alrarix.ovey.android.auth.AuthManager;
import com.alrarix.ovey.android.auth.AuthResultState;
import com.alrarix.ovey.android.data.AuthInfo;
import com.alrarix.ovey.android.data.AuthMethod;
import com.alrarix.ovey.android.data.v1.AuthResponse;
import com.alrarix.ovey.android.util.UIUtil;
import com.squareup.otto.Subscribe;

public class MigrationActivity extends BaseAuthActivity {

	/**
	 * Set in authResultReceived before migrationComplete runs, so the dialog's OK button can
	 * choose the next screen.
	 */
	AuthResultState mAuthResultState;

	private View.OnClickListener mMigrationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The progress dialog is cancelable by the user (last argument true).
			final ProgressDialog pd = ProgressDialog.show(MigrationActivity.this, null, getString(R.string.progress_wait_msg), true, true);

			// onSuccess runs only when the request succeeds; a failure skips it and carries its
			// error into continueWith. That step always runs, so the progress dialog is dismissed
			// on both outcomes.
			OveyRestClient.getInstance().migration(mAccountEditText.getText().toString(), AuthMethod.ALRARIX, null).onSuccess(new Continuation<AuthResponse, Void>() {
				@Override
				public Void then(Task<AuthResponse> task) throws Exception {
					AuthResponse authResponse = task.getResult();
					AuthManager authManager = new AuthManager();
					authManager.start(authResponse, new AuthInfo(mAccountEditText.getText().toString(), null, null, AuthMethod.ALRARIX), MigrationActivity.this);
					return null;
				}
			}).continueWith(new Continuation<Void, Object>() {
				@Override
				public Object then(Task<Void> task) throws Exception {
					pd.dismiss();
					if (task.isFaulted())
						UIUtil.processError(MigrationActivity.this, task.getError());
					return null;
				}
			});

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.intro_migration);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// The dialog-style window takes 90% of the screen width, for example 972 pixels on a
		// 1080-pixel-wide display.
		int width = (int) (display.getWidth() * 0.9);

		getWindow().getAttributes().width = width;

		findViewById(R.id.buttonUseOldEmail).setOnClickListener(mMigrationClickListener);
		findViewById(R.id.buttonGoogle).setOnClickListener(mGoogleClickListener);
		findViewById(R.id.buttonFacebook).setOnClickListener(mFacebookClickListener);

		mAccountEditText =  (EditText)findViewById(R.id.editTextOldEmail);
		
		UIUtil.setEmailVerification(mAccountEditText, (ImageView) findViewById(R.id.imageViewEmail), findViewById(R.id.buttonUseOldEmail));

		// Prefills the field with the stored panel's email when a panel exists.
		if (OveyConfiguration.getInstance().getPanel() != null)
			mAccountEditText.setText(OveyConfiguration.getInstance().getPanel().getEmail());

		findViewById(R.id.imageViewClear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAccountEditText.setText("");
			}
		});
	}

	@Subscribe
	public void afterAuthPrepared(final AuthInfo authInfo) {
		// Events without an account or access token are ignored, so no request is made for an
		// incomplete sign-in.
		if (authInfo != null && !TextUtils.isEmpty(authInfo.getAccount()) && !TextUtils.isEmpty(authInfo.getAccessToken())) {
			mAccountEditText.setText(authInfo.getAccount());

			final ProgressDialog pd = ProgressDialog.show(this, null, getString(R.string.progress_wait_msg), true, true);

			OveyRestClient.getInstance().migration(authInfo.getAccount(), authInfo.getAuthMethod(), authInfo.getAccessToken()).onSuccess(new Continuation<AuthResponse, Void>() {
				@Override
				public Void then(Task<AuthResponse> task) throws Exception {
					AuthResponse authResponse = task.getResult();
					AuthManager authManager = new AuthManager();
					authManager.start(authResponse, authInfo, MigrationActivity.this);
					return null;
				}
			}).continueWith(new Continuation<Void, Void>() {
				@Override
				public Void then(Task<Void> task) throws Exception {
					pd.dismiss();
					if (task.isFaulted()) {
						// The failure message names Google for GOOGLE_PLUS and Facebook for any
						// other method.
						String message = (authInfo.getAuthMethod() == AuthMethod.GOOGLE_PLUS ? "구글" : "페이스북") + " 계정으로 로그인에 실패하였습니다.";
						UIUtil.processError(MigrationActivity.this, task.getError(), message);
					}
					return null;
				}
			});
		}
	}

	@Override
	public void migrationComplete(final AuthInfo authInfo) {
		// The default message tells the user to log in with the migrated email account. For
		// Facebook or Google it instead offers that provider's login or the email with the old
		// password.
		String message = "회원전환에 감사드립니다.\n앞으로 전환하신 " + mAccountEditText.getText().toString() + " 계정으로 오베이에 로그인해주세요.";
		switch (authInfo.getAuthMethod()) {
		case FACEBOOK:
		case GOOGLE_PLUS:
			message = "회원전환에 감사드립니다.\n앞으로 '" + (authInfo.getAuthMethod() == AuthMethod.GOOGLE_PLUS ? "구글" : "페이스북") + " 계정으로 로그인' 또는 "
					+ mAccountEditText.getText().toString() + " 주소와 기존 비밀번호로 로그인해주세요.";
			break;
		default:
			break;
		}

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mAuthResultState == AuthResultState.STATE_NEED_VERIFICATION) {
					finish();
					startActivity(new Intent(MigrationActivity.this, VerificationActivity.class));
				} else
					enterMain();
			}
		});
		// Not cancelable, so the user must press OK to move on.
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	@Override
	public void authResultReceived(AuthResultState authResultState, AuthInfo authInfo, Error error) {
		// Only the verification-needed and migration-complete states end in the completion dialog;
		// all other states are left to the base class.
		switch (authResultState) {
		case STATE_NEED_VERIFICATION:
		case STATE_MIGRATON_COMPLETE:
			mAuthResultState = authResultState;
			migrationComplete(authInfo);
			break;
		default:
			super.authResultReceived(authResultState, authInfo, error);
		}
	}
}
