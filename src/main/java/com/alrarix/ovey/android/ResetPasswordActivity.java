/*
 * Lets the user enter a new password in a window sized to most of the screen width.
 * UIUtil.setPasswordVerification ties the password field to its status image and the reset button.
 * A click sends the password through OveyRestClient.modifyPassword while a progress dialog shows.
 * On success, an alert leads to enterMain, and errors go to UIUtil.processError.
 */
package com.alrarix.ovey.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import bolts.Continuation;
import bolts.Task;

import com.alrarix.ovey.android.api.OveyRestClient;
import com.alrarix.ovey.android.util.UIUtil;

public class ResetPasswordActivity extends BaseAuthActivity {

	private EditText etPassword;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_reset_password);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        // The window is set to 90% of the display width, so a 1080-pixel display gives 972.
        int width = (int)(disp.getWidth()*0.9);
        getWindow().getAttributes().width = width;

        etPassword = (EditText) findViewById(R.id.editTextPassword);
        UIUtil.setPasswordVerification(
                etPassword,
                (ImageView) findViewById(R.id.imageViewPassword),
                findViewById(R.id.buttonResetPassword)
        );

		findViewById(R.id.buttonResetPassword).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This progress dialog is indeterminate and can be cancelled, but cancelling it
				// does not stop the request.
				final ProgressDialog pd = ProgressDialog.show(v.getContext(), null, getString(R.string.progress_wait_msg), true, true);
				OveyRestClient.getInstance().modifyPassword(etPassword.getText().toString())
                        .onSuccess(new Continuation<Void, Void>() {
                            @Override
                            public Void then(Task<Void> task) throws Exception {
                                AlertDialog.Builder ad = new AlertDialog.Builder(ResetPasswordActivity.this);
                                ad.setMessage(getString(R.string.msg_password_changed));
                                ad.setPositiveButton("확인", new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int which) {
                                        ResetPasswordActivity.this.enterMain();
                                    }
                                });
                                // Because the alert cannot be cancelled, the user reaches the main
                                // screen only by pressing its button.
                                ad.setCancelable(false);
                                ad.show();
                                return null;
                            }
                        })
                        .continueWith(new Continuation<Void, Void>() {
                            @Override
                            public Void then(Task<Void> task) throws Exception {
                                pd.dismiss();
                                if (task.isFaulted()) {
                                    UIUtil.processError(ResetPasswordActivity.this, task.getError());
                                }
                                return null;
                            }
                        });
			}
		});

    }
}
