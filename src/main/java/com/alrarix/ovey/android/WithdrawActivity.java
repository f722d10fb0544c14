/*
 * Confirms account withdrawal with the user's password. onClick sends the find button to the
 * account-finding screen and sends the withdraw button to a password check through OveyRestClient.
 * On success passVerification closes this screen and opens the web view on the withdrawal panel
 * page. On failure UIUtil.processError gets the error, the wrong-password message and the
 * BAD_CREDENTIAL code.
 */
package com.alrarix.ovey.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import bolts.Continuation;
import bolts.Task;

import com.alrarix.ovey.android.api.OveyRestClient;
import com.alrarix.ovey.android.data.AuthResponseCode;
import com.alrarix.ovey.android.util.HttpsCompatUtil;
import com.alrarix.ovey.android.util.UIUtil;

public class WithdrawActivity extends OveyActionBarActivity {
	
	EditText etPassword;
	
	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.setting_account_leave);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.setting_leave);
		
		etPassword = (EditText) findViewById(R.id.editTextPassword); 
		// Links the password field to its indicator image and the withdraw button through UIUtil.
		UIUtil.setPasswordVerification(etPassword, (ImageView) findViewById(R.id.imageViewPassword), findViewById(R.id.buttonWithdraw));
	}

	public void onClick(View v) throws Exception {
		switch (v.getId()) {
		case R.id.buttonFind:
			// Opens account finding with the "tab" extra set to 2.
			startActivity(new Intent(this, FindAccountActivity.class).putExtra("tab", 2));
			break;
		case R.id.buttonWithdraw:
			final ProgressDialog pd = ProgressDialog.show(this, null, getString(R.string.progress_wait_msg), true, true);
			
			OveyRestClient.getInstance().verifyPassword(etPassword.getText().toString())
			.onSuccess(new Continuation<Void, Object>() {
				@Override
				public Object then(Task<Void> task) throws Exception {
					passVerification();
					return null;
				}
			}).continueWith(new Continuation<Object, Object>() {
				
				@Override
				public Object then(Task<Object> task) throws Exception {
					// Runs whether or not the check succeeded, so the dialog always closes, and a
					// fault from the request or from passVerification reaches processError.
					pd.dismiss();
					if(task.isFaulted()) {
						UIUtil.processError(WithdrawActivity.this, task.getError(), getString(R.string.error_password_wrong), AuthResponseCode.BAD_CREDENTIAL);
					}
					return null;
				}
			});
			break;
		default:
			break;
		}
	}
	
	public void passVerification() {
		finish();
		// The web view gets the panel URL built from the url_withdrawal resource and the same
		// title as this screen.
		startActivityForResult(new Intent(this, WebViewActivity.class).putExtra("url", HttpsCompatUtil.getPanelUrl(getString(R.string.url_withdrawal))).putExtra("title", getString(R.string.setting_account_leave)), 0);
		
	}

}
