/*
 * Lets a user sign in with an account id and password through the legacy login request. onCreate
 * binds the two input fields, their icon checks and the buttons. The login click fills the
 * inherited mAuthInfo with method ALRARIX and the typed values, shows a progress dialog and calls
 * OveyRestClient.loginLegacy. A successful AuthResponse goes to a new AuthManager together with
 * mAuthInfo and this activity, and a final continuation closes the dialog and passes any failure
 * to UIUtil.processError. showError replaces the bad-credential code with a fixed message before
 * delegating.
 */
package com.alrarix.ovey.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import bolts.Continuation;
import bolts.Task;

import com.alrarix.ovey.android.api.OveyRestClient;
import com.alrarix.ovey.android.auth.AuthManager;
import com.alrarix.ovey.android.data.AuthInfo;
import com.alrarix.ovey.android.data.AuthMethod;
import com.alrarix.ovey.android.data.AuthResponseCode;
import com.alrarix.ovey.android.data.v1.AuthResponse;
import com.alrarix.ovey.android.util.UIUtil;

public class LegacyLoginActivity extends BaseAuthActivity 
{
	@Override
	public boolean onSupportNavigateUp() 
	{
		finish();
		return super.onSupportNavigateUp();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro_legacy_login);
		
		setTitle(getString(R.string.title_legacy_login));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mAccountEditText = (EditText) findViewById(R.id.idEditText);
		mPasswordEditText = (EditText) findViewById(R.id.passwordEditText);
		Button legacyLoginButton = (Button) findViewById(R.id.legacyLoginButton);
		legacyLoginButton.setOnClickListener(mLegacyLoginClickListener);
				
		// The id field is checked with the value 4 and the password field with 6, each toggling
		// its own ImageView between an on and an off icon.
		UIUtil.setLengthVerification(mAccountEditText, (ImageView) findViewById(R.id.imageViewId), null, R.drawable.id_icon_on, R.drawable.id_icon_off, 4);
		UIUtil.setLengthVerification(mPasswordEditText, (ImageView) findViewById(R.id.imageViewPassword), null, R.drawable.password_icon_on, R.drawable.password_icon_off, 6);
		
		findViewById(R.id.textViewFind).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LegacyLoginActivity.this, FindAccountActivity.class));
			}
		});
		
	}
	
	private OnClickListener mLegacyLoginClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			//Set AuthInfo
			mAuthInfo = new AuthInfo();
			mAuthInfo.setAuthMethod(AuthMethod.ALRARIX);
			mAuthInfo.setAccount(mAccountEditText.getText().toString());
			mAuthInfo.setCredential(mPasswordEditText.getText().toString());
			
			// The dialog is cancelable, but cancelling it only hides it; the request keeps running
			// and its continuations still fire.
			final ProgressDialog pd = ProgressDialog.show(v.getContext(), null, getString(R.string.progress_wait_msg), true, true);
			// Reads the text fields again rather than mAuthInfo; at this moment they hold the same
			// strings.
			OveyRestClient.getInstance().loginLegacy(mAccountEditText.getText().toString(), mPasswordEditText.getText().toString())
			.onSuccess(new Continuation<AuthResponse, Object>() {
				@Override
				public Object then(Task<AuthResponse> task) throws Exception {
					AuthResponse authResponse = task.getResult();
					AuthManager authManager = new AuthManager();
					authManager.start(authResponse, mAuthInfo, LegacyLoginActivity.this);						
					return null;
				}
			})
			.continueWith(new Continuation<Object, Object>() {
				@Override
				public Object then(Task<Object> task) throws Exception {
					pd.dismiss();						
					// onSuccess is skipped when loginLegacy fails, so a fault from the request or
					// from AuthManager.start reaches this check, while the dialog is dismissed in
					// both cases.
					if(task.isFaulted())
					{
						UIUtil.processError(LegacyLoginActivity.this, task.getError());
					}

					return null;
				}
			});
		}
	};
	
	@Override
	public void showError(String errorTitle, String errorDescription)
	{
		// Expects a non-null description; the match ignores case, so any casing of the
		// BAD_CREDENTIAL code gets the fixed message and every other description passes through
		// unchanged.
		errorDescription = errorDescription.equalsIgnoreCase(AuthResponseCode.BAD_CREDENTIAL.toString()) ? "아이디 또는 비밀번호가 일치하지 않습니다." : errorDescription;
		super.showError(errorTitle, errorDescription);
	}
}
