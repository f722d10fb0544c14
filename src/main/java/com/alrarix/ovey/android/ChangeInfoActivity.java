/*
 * Lets a signed-in user change account details behind a password check. The screen starts with the
 * setting_changeinfo1 layout, which holds only a password field. A successful verifyPassword call
 * runs passVerification, which swaps in setting_changeinfo2 and fills it from the
 * OveyConfiguration panel. From then on, onClick handles the cellphone and password change
 * buttons, and onResume refreshes the cellphone field. Each server call shows a cancelable wait
 * dialog that a continueWith step dismisses whether the call succeeded or failed.
 */
package com.alrarix.ovey.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.alrarix.ovey.android.api.OveyRestClient;
import com.alrarix.ovey.android.data.AuthResponseCode;
import com.alrarix.ovey.android.util.UIUtil;

import java.text.SimpleDateFormat;

public class ChangeInfoActivity extends OveyActionBarActivity {
	/**
	 * etCP and etPW stay null until passVerification binds them to views of the second layout.
	 */
	EditText etPassword, etCP, etPW;
	
	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setTitle(R.string.setting_account_modifyinfo);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.setting_changeinfo1);
		
		etPassword = (EditText) findViewById(R.id.editTextPassword);
		
		// The change button is tied to the password field and its status icon through
		// UIUtil.setPasswordVerification.
		UIUtil.setPasswordVerification(etPassword, (ImageView) findViewById(R.id.imageViewPassword), findViewById(R.id.buttonChange));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This is only true after the password was verified, so the panel's current number is
		// shown again when returning here, for example from VerificationActivity.
		if (etCP != null) {
			etCP.setText(OveyConfiguration.getInstance().getPanel().getCellphone());
		}
	}

	/**
	 * Dispatches by view id; an id not listed does nothing.
	 */
	public void onClick(View v) throws Exception {
		switch (v.getId()) {
		case R.id.buttonFind:
			startActivity(new Intent(this, FindAccountActivity.class).putExtra("tab", 2));
			break;
		case R.id.buttonChange:
			final ProgressDialog pd = ProgressDialog.show(this, null, getString(R.string.progress_wait_msg), true, true);
			// onSuccess runs only when verification succeeds; a fault skips it and goes straight
			// to the continueWith below.
			OveyRestClient.getInstance().verifyPassword(etPassword.getText().toString()).onSuccess(new Continuation<Void, Object>() {
				@Override
				public Object then(Task<Void> task) throws Exception {
					passVerification();
					return null;
				}
			}).continueWith(new Continuation<Object, Object>() {
				@Override
				public Object then(Task<Object> task) throws Exception {
					pd.dismiss();
					if (task.isFaulted()) {
						// A fault is reported through processError with the wrong-password message
						// bound to AuthResponseCode.BAD_CREDENTIAL.
						UIUtil.processError(ChangeInfoActivity.this, task.getError(), getString(R.string.error_password_wrong), AuthResponseCode.BAD_CREDENTIAL);
					}
					return null;
				}
			});
			break;
		case R.id.buttonChangeCP:
			new AlertDialog.Builder(this)
			.setMessage(R.string.alert_change_cellphone)
			.setNegativeButton("취소", null)
			.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The number typed in etCP is passed as the "cp" extra, and only after the
					// user confirms the alert.
					startActivity(new Intent(ChangeInfoActivity.this, VerificationActivity.class).putExtra("cp", etCP.getText().toString()));
				}
			}).show();
			break;
		case R.id.buttonChangePW:
			// Looks the field up again in the current layout before reading the new password from
			// it.
			etPW = (EditText) findViewById(R.id.editTextPW);
			final ProgressDialog pd2 = ProgressDialog.show(this, null, getString(R.string.progress_wait_msg), true, true);
			OveyRestClient.getInstance().modifyPassword(etPW.getText().toString()).onSuccess(new Continuation<Void, Object>() {
				@Override
				public Object then(Task<Void> task) throws Exception {
					AlertDialog.Builder ad = new AlertDialog.Builder(ChangeInfoActivity.this);
					ad.setMessage(getString(R.string.msg_password_changed));
					ad.setPositiveButton("확인", null);
					ad.show();
					return null;
				}
			}).continueWith(new Continuation<Object, Object>() {
				@Override
				public Object then(Task<Object> task) throws Exception {
					pd2.dismiss();
					if (task.isFaulted()) {
						// Unlike the verification step, errors here use processError with no
						// custom message or response code.
						UIUtil.processError(ChangeInfoActivity.this, task.getError());
					}
					return null;
				}
			});
			break;
		}
	}
	
	public void passVerification() {
		// Replaces the whole content view, so views from the first layout, including etPassword,
		// are no longer shown.
		setContentView(R.layout.setting_changeinfo2);
		
		TextView tvEmail = (TextView) findViewById(R.id.textViewEmail);
		TextView tvName = (TextView) findViewById(R.id.textViewName);
		TextView tvJoinAt = (TextView) findViewById(R.id.textViewJoinAt);
		etCP = (EditText) findViewById(R.id.editTextCP);
		etPW = (EditText) findViewById(R.id.editTextPW);
		ImageView ivCP = (ImageView) findViewById(R.id.imageViewCP);
		ImageView ivPW = (ImageView) findViewById(R.id.imageViewPW);
		
		UIUtil.setCellphoneVerification(etCP, ivCP, findViewById(R.id.buttonChangeCP));
		UIUtil.setPasswordVerification(etPW, ivPW, findViewById(R.id.buttonChangePW));
		
		OveyConfiguration conf = OveyConfiguration.getInstance();
		tvEmail.setText(conf.getPanel().getEmail());
		// The name is left empty when the panel has no profile info.
		if (conf.getPanel().getProfileInfo() != null) {
			tvName.setText(conf.getPanel().getProfileInfo().getName());
		}
		// The pattern gives a four-digit year and a two-digit month and day, each followed by its
		// Korean unit word, ending with the word for sign-up.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy년 MM월 dd일 가입");
		tvJoinAt.setText(sdf.format(conf.getPanel().getSignUpAt()));
		
		etCP.setText(conf.getPanel().getCellphone());
	}
	
}
