/*
 * Main login screen: a typed email or phone number with password, social sign-in buttons, and
 * links to the find-account and legacy login screens. Every login path fills mAuthInfo, shows a
 * progress dialog, calls one OveyRestClient method and hands the AuthResponse to a new AuthManager
 * with this activity, then dismisses the dialog and routes failures to UIUtil.processError.
 * afterAuthPrepared is an Otto subscriber that logs in with an AuthInfo already carrying an access
 * token. gotoLoginUI, gotoSignUpUI and chooseALRARIXLoginMethod override base-class hooks that
 * decide the next screen. A static field exposes the live instance until it is destroyed.
 */
package com.alrarix.ovey.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.alrarix.ovey.android.api.OveyRestClient;
import com.alrarix.ovey.android.auth.AuthManager;
import com.alrarix.ovey.android.data.AuthInfo;
import com.alrarix.ovey.android.data.AuthMethod;
import com.alrarix.ovey.android.data.v1.AuthResponse;
import com.alrarix.ovey.android.util.UIUtil;
import com.squareup.otto.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginActivity extends BaseAuthActivity 
{
	private static final Logger log = LoggerFactory.getLogger(LoginActivity.class);
	
	@Override
	public boolean onSupportNavigateUp() 
	{
		// Up behaves exactly like back; returning true marks the event handled.
		onBackPressed();
		return true;
	}
	
	/**
	 * Holds the most recently created instance; onDestroy clears it only while it still points at
	 * the instance being destroyed, so an older screen going away cannot clear a newer one.
	 */
	public static Activity activity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Assigned before super.onCreate so anything run during the base setup already sees this
		// instance.
		activity = this;
		super.onCreate(savedInstanceState);
		
		//Set Actionbar
		setTitle(getString(R.string.btn_login));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.intro_login);
		
		mAccountEditText = (EditText) findViewById(R.id.accountEditText);
		mPasswordEditText = (EditText) findViewById(R.id.passwordEditText);
		mAuthButton = (Button) findViewById(R.id.loginButton);
		UIUtil.setEmailCellphoneVerification(mAccountEditText, (ImageView) findViewById(R.id.imageViewAccount), null);
		UIUtil.setPasswordVerification(mPasswordEditText, (ImageView) findViewById(R.id.imageViewPassword), null);
		
		//휴대폰번호 자동입력
		if(mAuthInfo != null)
		{
			// When mAuthInfo is already set at this point its account prefills the field and the
			// device number is not read.
			mAccountEditText.setText(mAuthInfo.getAccount());
		}
		else // 휴대폰번호가 있을 경우
		{
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);			
			// getLine1Number may return null, in which case the field stays empty.
			if(tm.getLine1Number() != null)
			{
				// Rewrites the country prefix to a domestic leading zero, e.g. "+821012345678"
				// becomes "01012345678".
				mAccountEditText.setText(tm.getLine1Number().replace("+82", "0"));
			}
		}
		
		//Google
		View plusSignInButton = findViewById(R.id.googleButton);		
		plusSignInButton.setOnClickListener(mGoogleClickListener);
		
		//Facebook
		View facebookSignInButton = findViewById(R.id.facebookButton);
		facebookSignInButton.setOnClickListener(mFacebookClickListener);
		
		//Login button
		mAuthButton.setOnClickListener(mLoginClickListener);
		
		//Find Account
		TextView findAccountButton = (TextView) findViewById(R.id.findAccountButton);
		findAccountButton.setOnClickListener(mFindAccountClickListener);
		
		//Legacy Button
		Button legacyLoginButton = (Button) findViewById(R.id.legacyLoginButton);
		legacyLoginButton.setOnClickListener(mLegacyLoginClickListener);
	}
	
	private OnClickListener mLoginClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			//Set AuthInfo
			if(mAuthInfo == null)
			{
				// Only created when absent; an existing AuthInfo keeps its method and access
				// token, which the email path then sends with the new account and password.
				mAuthInfo = new AuthInfo();
				mAuthInfo.setAuthMethod(AuthMethod.ALRARIX);				
			}
			
			mAuthInfo.setAccount(mAccountEditText.getText().toString());
			mAuthInfo.setCredential(mPasswordEditText.getText().toString());
			
			final ProgressDialog pd = ProgressDialog.show(v.getContext(), null, getString(R.string.progress_wait_msg), true, true);			
			
			//이메일인 경우
			if(mAuthInfo.getAccount().matches(getString(R.string.email_pattern)))
			{	
				OveyRestClient.getInstance().login(
						mAuthInfo.getAccount(), 
						mAuthInfo.getCredential(),
						mAuthInfo.getAccessToken(),
						mAuthInfo.getAuthMethod())
				.onSuccess(new Continuation<AuthResponse, Void>() {
					@Override
					public Void then(Task<AuthResponse> task) throws Exception {
						final AuthResponse authResponse = task.getResult();
						AuthManager authManager = new AuthManager();
						authManager.start(authResponse, mAuthInfo, LoginActivity.this);						
						return null;
					}
					
				})
				.continueWith(new Continuation<Void, Void>() {
					@Override
					public Void then(Task<Void> task) throws Exception {
						pd.dismiss();						
						// onSuccess is skipped on a failed request, so a fault from login or from
						// AuthManager.start is reported here after the dialog closes.
						if(task.isFaulted())
						{
							UIUtil.processError(LoginActivity.this, task.getError());
						}

						return null;
					}
				});		
			}
			else // 전화번호인 경우
			{
				// Sends only account and password; the access token and method stored in mAuthInfo
				// are not used on this path.
				OveyRestClient.getInstance().loginCellPhone(mAuthInfo.getAccount(), mAuthInfo.getCredential())
				.onSuccess(new Continuation<AuthResponse, Void>() {
					@Override
					public Void then(Task<AuthResponse> task) throws Exception {
						final AuthResponse authResponse = task.getResult();
						AuthManager authManager = new AuthManager();
						authManager.start(authResponse, mAuthInfo, LoginActivity.this);						
						return null;
					}
				})
				.continueWith(new Continuation<Void, Void>() {
					@Override
					public Void then(Task<Void> task) throws Exception {
						pd.dismiss();						
						if(task.isFaulted())
						{
							UIUtil.processError(LoginActivity.this, task.getError());
						}

						return null;
					}
				});		
				
			}
			
			
		}
	};
	
	private OnClickListener mFindAccountClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(LoginActivity.this, FindAccountActivity.class);
			startActivity(intent);
		}
	};
	
	private OnClickListener mLegacyLoginClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(LoginActivity.this, LegacyLoginActivity.class);
			startActivity(intent);
		}
	};
	
	@Subscribe
	public void afterAuthPrepared(AuthInfo authInfo)
	{		
		// Events with a null AuthInfo or an empty account or access token are ignored without any
		// dialog or message.
		if(authInfo != null && !TextUtils.isEmpty(authInfo.getAccount()) && !TextUtils.isEmpty(authInfo.getAccessToken()))
		{	
			// Stored before the request so the base-class hooks called later through AuthManager
			// work on this AuthInfo.
			mAuthInfo = authInfo;
			final ProgressDialog pd = ProgressDialog.show(this, null, getString(R.string.progress_wait_msg), true, true);
			OveyRestClient.getInstance().login(
					authInfo.getAccount(), 
					authInfo.getCredential(), 
					authInfo.getAccessToken(), 
					authInfo.getAuthMethod())
			.onSuccess(new Continuation<AuthResponse, Void>() {
				@Override
				public Void then(Task<AuthResponse> task) throws Exception {
					final AuthResponse authResponse = task.getResult();
					AuthManager authManager = new AuthManager();
					authManager.start(authResponse, mAuthInfo, LoginActivity.this);							
					return null;
				}
			})
			.continueWith(new Continuation<Void, Void>() {
				@Override
				public Void then(Task<Void> task) throws Exception {
					pd.dismiss();
					if(task.isFaulted())
					{
						UIUtil.processError(LoginActivity.this, task.getError());
					}

					return null;
				}
			});
		}
	}
	
	@Override
	public void gotoLoginUI(AuthInfo authInfo)
	{
		// Keeping authInfo means the next login press reuses it, overwriting only account and
		// credential from the fields.
		this.mAuthInfo = authInfo;
		
		this.mAccountEditText.setText(authInfo.getAccount());
		// Clears any previous password so the user types the one for this account.
		this.mPasswordEditText.setText("");
		// GOOGLE_PLUS picks the first label; every other method, ALRARIX included, gets the
		// second.
		String authMethodName = authInfo.getAuthMethod() == AuthMethod.GOOGLE_PLUS ? "구글" : "페이스북"; 
		String message = String.format(getString(R.string.msg_ggfb_first_login), authMethodName);
		new AlertDialog.Builder(this).setMessage(message)
		.setPositiveButton("확인", null)
		.show();
	}
	
	@Override
	public void gotoSignUpUI(final AuthInfo authInfo)
	{
		String authMethodName = authInfo.getAuthMethod() == AuthMethod.GOOGLE_PLUS ? "구글" : "페이스북";
		String message = String.format(getString(R.string.msg_ggfb_signup), authMethodName);			
	
		// With setCancelable(false) back presses and outside touches do not dismiss the dialog;
		// both the OK button and the cancel listener pass authInfo to SignUpActivity and finish
		// this screen so it leaves the back stack.
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(LoginActivity.this, SignUpActivity.class)
				.putExtra("AuthInfo", authInfo);
				LoginActivity.this.startActivity(intent);
				LoginActivity.this.finish();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Intent intent = new Intent(LoginActivity.this, SignUpActivity.class)
				.putExtra("AuthInfo", authInfo);
				LoginActivity.this.startActivity(intent);
				LoginActivity.this.finish();				
			}
		})
		.setCancelable(false)
		.show();
	}
		
	@Override
	public void chooseALRARIXLoginMethod(AuthInfo authInfo)
	{
		// Only ALRARIX continues to connect the account. Any other method keeps authInfo, prefills
		// the account and asks for a login with the existing account.
		switch(authInfo.getAuthMethod())
		{
			case ALRARIX:
				// Calls the inherited authByConnectAccount with the incoming authInfo; mAuthInfo
				// and the fields are left untouched on this branch.
				authByConnectAccount(authInfo);                                                        	
				break;
				
			default:
				mAuthInfo = authInfo;
				mAccountEditText.setText(authInfo.getAccount());
				showError("오픈서베이에 가입되어있습니다.", "오픈서베이 계정으로 로그인 해주시기 바랍니다.");				
				break;
		}
	}

	@Override
	protected void onDestroy()
	{
		// The static field lets go of this screen once it is gone.
		if(activity == this)
			activity = null;
		super.onDestroy();
	}

}
