/*
 * Shared base for the sign-in screens. Subclasses bind the protected fields and attach the two
 * click listeners, while this class forwards lifecycle callbacks, saved state and activity results
 * to the Google and Facebook managers. Each outcome arrives in authResultReceived as an
 * AuthResultState and becomes navigation: the main screen, verification, migration,
 * connect-account, reset password, an error dialog, or the e-mail login and sign-up screens, which
 * replace this one. mAuthInfo travels on to the follow-up screens under the same "AuthInfo" key.
 */
package com.alrarix.ovey.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alrarix.ovey.android.auth.AuthResultState;
import com.alrarix.ovey.android.auth.AuthUICallback;
import com.alrarix.ovey.android.data.AuthInfo;
import com.alrarix.ovey.android.sns.FacebookManager;
import com.alrarix.ovey.android.sns.GooglePlusManager;

/**
 * Base of the sign-in screens. It takes the AuthInfo handed on under "AuthInfo", drives the Google
 * and Facebook sign-ins, receives their AuthInfo on the event bus while resumed, and turns each
 * AuthManager result into the next screen.
 */
public class BaseAuthActivity extends OveyActionBarActivity implements AuthUICallback {

    /**
     * Null when the screen was opened without an "AuthInfo" extra, so subclasses must check before
     * using it.
     */
    protected AuthInfo mAuthInfo;
    /**
     * These three views are not bound here; each subclass assigns them after setting its layout.
     */
    protected EditText mAccountEditText;
    protected EditText mPasswordEditText;
    protected Button mAuthButton;

    private GooglePlusManager mGooglePlusManager;
    private FacebookManager mFacebookManager;

    /**
     * The managers are created in onCreate, so these listeners work only once onCreate has run.
     */
    protected View.OnClickListener mGoogleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mGooglePlusManager.login();
        }
    };

    protected View.OnClickListener mFacebookClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mFacebookManager.login();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAuthInfo = (AuthInfo) getIntent().getSerializableExtra("AuthInfo");
        mGooglePlusManager = new GooglePlusManager(this);
        // The Facebook manager gets the saved state so it can restore what onSaveInstanceState
        // stored through it.
        mFacebookManager = new FacebookManager(this, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The Google manager follows start and stop, while the Facebook manager follows resume,
        // pause and destroy.
        mGooglePlusManager.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFacebookManager.onResume();
        // Only the screen in front receives the AuthInfo of a sign-in.
        OveyApplication.getEventBus().register(this);
    }

    @Override
    protected void onPause() {
        // Unregistering before super.onPause mirrors the registration after super.onResume, so no
        // sign-in result arrives while the screen is paused.
        OveyApplication.getEventBus().unregister(this);
        mFacebookManager.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mGooglePlusManager.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mFacebookManager.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mFacebookManager.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both managers get every result; requestCode is not filtered here.
        mGooglePlusManager.onActivityResult(requestCode, resultCode, data);
        mFacebookManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void authResultReceived(AuthResultState state, AuthInfo info, Error error) {
        // A state that no case matches does nothing.
        switch (state) {
            case STATE_LOGIN_COMPLETE:
            case STATE_SIGN_UP_COMPLETE:
                enterMain();
                break;
            case STATE_MIGRATON_COMPLETE:
                migrationComplete(info);
                break;
            // This starts the verification screen without finishing this one, so back returns
            // here.
            case STATE_NEED_VERIFICATION:
                gotoVerification();
                break;
            case STATE_NEED_MIGRATION:
                gotoMigration(info);
                break;
            case STATE_RESET_PASSWORD:
                startActivity(new Intent(this, ResetPasswordActivity.class));
                break;
            case STATE_CONNECT_ACCOUNT:
                authByConnectAccount(info);
                break;
            case STATE_CHOOSE_OTHER_METHOD:
                chooseALRARIXLoginMethod(info);
                break;
            case STATE_GOTO_LOGIN_WITH_EMAIL:
                gotoLoginUI(info);
                break;
            case STATE_GOTO_SIGN_UP_WITH_EMAIL:
                gotoSignUpUI(info);
                break;
            case STATE_SHOW_ERROR:
                // error is dereferenced, so any caller that sends STATE_SHOW_ERROR must pass a
                // non-null error.
                showError(getString(R.string.error_title), error.getLocalizedMessage());
                break;
        }
    }

    /**
     * Opens the main screen at the tab this screen was asked for, if any, and closes this one.
     */
    public void enterMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // "tab" is passed on only when present, so the default of 0 is never used.
        if (getIntent().hasExtra("tab")) {
            intent.putExtra("tab", getIntent().getIntExtra("tab", 0));
        }
        startActivity(intent);
        // Finishing keeps back on the main screen from returning to sign-in.
        finish();
    }

    public void gotoVerification() {
        startActivity(new Intent(this, VerificationActivity.class));
    }

    public void gotoMigration(AuthInfo authInfo) {
        startActivity(new Intent(this, MigrationActivity.class).putExtra("AuthInfo", authInfo));
    }

    /**
     * authInfo is ignored; a finished migration ends like a login.
     */
    public void migrationComplete(AuthInfo authInfo) {
        enterMain();
    }

    public void authByConnectAccount(AuthInfo authInfo) {
        startActivity(new Intent(this, ConnectAccountActivity.class).putExtra("AuthInfo", authInfo));
    }

    public void chooseALRARIXLoginMethod(AuthInfo authInfo) {
        showError(null, getString(R.string.msg_choose_other_method));
    }

    /**
     * Finishing here lets the login screen take this one's place on the back stack.
     */
    public void gotoLoginUI(AuthInfo authInfo) {
        startActivity(new Intent(this, LoginActivity.class).putExtra("AuthInfo", authInfo));
        finish();
    }

    public void gotoSignUpUI(AuthInfo authInfo) {
        startActivity(new Intent(this, SignUpActivity.class).putExtra("AuthInfo", authInfo));
        finish();
    }

    public void showError(String errorTitle, String errorDescription) {
        // A null title gives a dialog without a title bar, and the button's null listener just
        // dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(errorTitle)
                .setMessage(errorDescription)
                .setPositiveButton("확인", null)
                .show();
    }
}
