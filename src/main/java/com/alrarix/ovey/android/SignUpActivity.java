/*
 * Sign-up form built on BaseAuthActivity, with e-mail and password fields that show validation
 * icons. A tap copies the fields into mAuthInfo, calls OveyRestClient.signUp, and hands the
 * response to a new AuthManager. AuthManager reports back through the inherited
 * authResultReceived. A failure in the request or in AuthManager.start dismisses the dialog and
 * goes to UIUtil.processError.
 */
package com.alrarix.ovey.android;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import bolts.Continuation;
import bolts.Task;

import com.alrarix.ovey.android.api.OveyRestClient;
import com.alrarix.ovey.android.auth.AuthManager;
import com.alrarix.ovey.android.data.AuthInfo;
import com.alrarix.ovey.android.data.AuthMethod;
import com.alrarix.ovey.android.data.v1.AuthResponse;
import com.alrarix.ovey.android.util.UIUtil;

/**
 * Sign-up with an e-mail and a password. An AuthInfo handed on under "AuthInfo" (a Google or
 * Facebook sign-in that has no account yet) prefills the e-mail and is signed up with its token.
 */
public class SignUpActivity extends BaseAuthActivity {

    @Override
    public boolean onSupportNavigateUp() {
        // Up acts like back here, so it goes through onBackPressed instead of simply finishing.
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.btn_signup));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The layout must be in place before the findViewById calls below.
        setContentView(R.layout.intro_signup);

        mAccountEditText = (EditText) findViewById(R.id.accountEditText);
        mPasswordEditText = (EditText) findViewById(R.id.passwordEditText);
        mAuthButton = (Button) findViewById(R.id.signUpButton);
        UIUtil.setEmailVerification(mAccountEditText, (ImageView) findViewById(R.id.imageViewAccount), null);
        UIUtil.setPasswordVerification(mPasswordEditText, (ImageView) findViewById(R.id.imageViewPassword), null);

        // A handed-on AuthInfo prefills only the account; the password field stays empty.
        if (mAuthInfo != null) {
            mAccountEditText.setText(mAuthInfo.getAccount());
        }

        mAuthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a handed-on AuthInfo, a fresh one is made for a plain ALRARIX sign-up.
                if (mAuthInfo == null) {
                    mAuthInfo = new AuthInfo();
                    mAuthInfo.setAuthMethod(AuthMethod.ALRARIX);
                }
                // The fields are copied on every tap, so later taps reuse the same mAuthInfo with
                // the current text, and an edited account replaces the prefilled one.
                mAuthInfo.setAccount(mAccountEditText.getText().toString());
                mAuthInfo.setCredential(mPasswordEditText.getText().toString());

                final ProgressDialog pd = ProgressDialog.show(v.getContext(), null, getString(R.string.progress_wait_msg), true, true);
                OveyRestClient.getInstance().signUp(mAuthInfo.getAccount(), mAuthInfo.getCredential(),
                        mAuthInfo.getAccessToken(), mAuthInfo.getAuthMethod(), false)
                        .onSuccess(new Continuation<AuthResponse, Void>() {
                            @Override
                            public Void then(Task<AuthResponse> task) throws Exception {
                                // Each response gets a new AuthManager, with this activity as the
                                // callback that receives the outcome.
                                AuthManager authManager = new AuthManager();
                                authManager.start(task.getResult(), mAuthInfo, SignUpActivity.this);
                                return null;
                            }
                        }).continueWith(new Continuation<Void, Void>() {
                            @Override
                            public Void then(Task<Void> task) throws Exception {
                                // This step runs whether the sign-up or AuthManager.start failed
                                // or not, so the dialog is always dismissed.
                                pd.dismiss();
                                if (task.isFaulted()) {
                                    UIUtil.processError(SignUpActivity.this, task.getError());
                                }
                                return null;
                            }
                        });
            }
        });
    }
}
