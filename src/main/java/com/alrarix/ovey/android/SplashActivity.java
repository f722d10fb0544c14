/*
 * Gates app start on a server beacon check, then on stored credentials, and routes the user to the
 * store, the tutorial or validation. checkRunnable fetches the beacon through Retrofit and hands
 * it to BeaconParser; only an executable status leads on to validate. validate picks the legacy or
 * current validation call by whether a panel id is stored, and feeds the response to AuthManager
 * through a Bolts task chain. The field pd is the progress dialog shared by both network steps;
 * each step shows a new one and dismisses it when its callback runs. Failures in either step end
 * in a non-cancelable dialog that can retry, open the support page or close the activity.
 */
package com.alrarix.ovey.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.crashlytics.android.Crashlytics;
import com.alrarix.ovey.android.api.ApiService;
import com.alrarix.ovey.android.api.BeaconApi;
import com.alrarix.ovey.android.api.OveyRestClient;
import com.alrarix.ovey.android.auth.AuthManager;
import com.alrarix.ovey.android.auth.AuthResultState;
import com.alrarix.ovey.android.data.AuthInfo;
import com.alrarix.ovey.android.data.BeaconMessage;
import com.alrarix.ovey.android.data.v1.AuthResponse;
import com.alrarix.ovey.android.util.UIUtil;
import com.localytics.android.Localytics;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SplashActivity extends BaseAuthActivity {
	
	/**
	 * Progress dialog reused by checkRunnable and validate; each show overwrites it, so only the
	 * most recent dialog is dismissed by a callback.
	 */
	ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        Localytics.registerPush("YOUR_LOCALYTICS_PUSH_ID");

        // The beacon check runs on every creation, so a recreated activity repeats the whole
        // start-up sequence.
        checkRunnable();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent() calls see the newest one instead of the
        // one that created the activity.
        setIntent(intent);
    }

    /**
     * Asks the beacon API whether this build may run; the Retrofit callback picks the next step
     * from the status BeaconParser derives for this activity.
     */
    private void checkRunnable() {
        BeaconApi beaconApi = ApiService.getInstance().getBeaconApiService();
        try {
	        // Indeterminate and cancelable by the user; any exception from showing it is swallowed
	        // so the beacon request still goes out.
	        pd = ProgressDialog.show( this, null, getString(R.string.progress_wait_msg), true, true);
        } catch (Exception e) { }
        beaconApi.checkBeacon(new Callback<BeaconMessage>() {
            @Override
            public void success(BeaconMessage beaconMessage, Response response) {
            	try {
            		// If show failed, pd is still null or stale here; the empty catch keeps that
            		// from aborting the status handling.
            		pd.dismiss();
            	} catch (Exception e) { }
                BeaconParser beaconParser = BeaconParser.getInstance();
                beaconParser.setBeaconMessage(beaconMessage);
                // Executable statuses, including any not listed below, continue to validate; the
                // not-executable status stops here without finishing the activity.
                BeaconParser.BeaconStatus status = beaconParser.checkExecutable(SplashActivity.this);
                switch (status) {
                    case BeaconStatusExecutableWithMessages:
                    {
                        BeaconMessage.Message message = beaconParser.getMessageWithType(BeaconMessage.BeaconType.NORMAL);
                        // HTML messages are not displayed; every other message type is shown as a
                        // long toast before validation continues.
                        switch (message.messageType) {
                            case HTML:
                                break;
                            default:
                                Toast.makeText(SplashActivity.this, message.message, Toast.LENGTH_LONG).show();
                                break;
                        }

                        validate();
                    }

                    break;
                    case BeaconStatusNeedUpgrade:
                        // Shows the update notice, opens the store and closes the splash so the
                        // old build goes no further.
                        Toast.makeText(SplashActivity.this, getString(R.string.need_update_msg), Toast.LENGTH_LONG).show();
                        UIUtil.gotoStore(SplashActivity.this);
                        finish();
                        break;
                    case BeaconStatusNotExecutable:
                    {
                        // The system-type message explains why the app cannot run; nothing else
                        // follows, so the user stays on the splash screen.
                        BeaconMessage.Message message = beaconParser.getMessageWithType(BeaconMessage.BeaconType.SYSTEM);
                        switch (message.messageType) {
                            case HTML:
                                break;
                            default:
                                Toast.makeText(SplashActivity.this, message.message, Toast.LENGTH_LONG).show();
                                break;
                        }
                    }

                    break;
                    default:
                        validate();
                        break;
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Logs the network error to Crashlytics before showing the dialog.
                Crashlytics.getInstance().core.logException(error);
                try {
					pd.dismiss();
				} catch (Exception e1) {
				}
                // The dialog cannot be dismissed by back or outside taps, so the user must pick
                // one of its three buttons.
                new AlertDialog.Builder(SplashActivity.this)
                .setMessage(UIUtil.getErrorMessage(error, "서버 정보 수신에 실패하였습니다", null))
                .setPositiveButton("재시도", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retrying re-runs the whole check, including showing a fresh progress
                        // dialog.
                        checkRunnable();
                    }

                })
                .setNeutralButton("문의하기", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the splash before opening the support request page, so backing
                        // out of that page does not return here.
                        finish();
                        startActivity(new Intent(SplashActivity.this, ZendeskWebActivity.class).putExtra("url", "https://support.example/hc/ko/requests/new?ticket_form_id=11875"));
                    }

                })
                .setNegativeButton("닫기", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }

                })
                .setCancelable(false)
                .show();
            }
        });
    }

    /**
     * Chooses the next screen from the stored ticket and panel ids; an empty ticket means no
     * session, so the user goes to the tutorial.
     */
    private void validate() {
        String ticketId = OveyConfiguration.getInstance().getTicketId();
        String panelId = OveyConfiguration.getInstance().getPanelId();

        if (ticketId == null || ticketId.length() == 0) {
            // go to login activity
        	finish();
            startActivity(new Intent(this, TutorialActivity.class));
        } else {
        	// Without a panel id the legacy validation endpoint is used; otherwise the current
        	// one; both branches then run the same chain.
        	if (panelId == null || panelId.length() == 0) {
	            mAuthInfo = new AuthInfo();
	            try {
	            	pd = ProgressDialog.show( this, null, getString(R.string.progress_wait_msg), true, true);
	            } catch (Exception e) { }

	            // onSuccess runs only when the request succeeded and hands the response to
	            // AuthManager; continueWith always runs, dismisses the dialog and reports a fault
	            // from either the request or AuthManager.start.
	            OveyRestClient.getInstance().legacyValidation()
	            .onSuccess(new Continuation<AuthResponse, Object>() {
	                @Override
	                public Object then(Task<AuthResponse> task) throws Exception {
	                    AuthResponse response = task.getResult();
	                    AuthManager authManager = new AuthManager();
	                    authManager.start(response, mAuthInfo, SplashActivity.this);
	                    return null;
	                }
	            }).continueWith(new Continuation<Object, Object>() {
	                @Override
	                public Object then(Task<Object> task) throws Exception {
	                    try {
	        				pd.dismiss();
	        			} catch (Exception e) { }
	                    if (task.isFaulted()) {
	                        processValidationError(task);
	                    }
	                    return null;
	                }
	            });
        	} else {
                mAuthInfo = new AuthInfo();
                try {
                    pd = ProgressDialog.show( this, null, getString(R.string.progress_wait_msg), true, true);
                } catch (Exception e) { }

                OveyRestClient.getInstance().validation()
                        .onSuccess(new Continuation<AuthResponse, Object>() {
                            @Override
                            public Object then(Task<AuthResponse> task) throws Exception {
                                AuthResponse response = task.getResult();
                                AuthManager authManager = new AuthManager();
                                authManager.start(response, mAuthInfo, SplashActivity.this);
                                return null;
                            }
                        }).continueWith(new Continuation<Object, Object>() {
                    @Override
                    public Object then(Task<Object> task) throws Exception {
                        try {
                            pd.dismiss();
                        } catch (Exception e) { }
                        if (task.isFaulted()) {
                            processValidationError(task);
                        }
                        return null;
                    }
                });
            }
        }
    }

    /**
     * Builds the validation-failure dialog: its message comes from the task error, with a string
     * resource as fallback; retry calls validate again.
     */
    private void processValidationError(Task task) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this)
        .setMessage(UIUtil.getErrorMessage(task.getError(), getString(R.string.error_validation_fail), null))
        .setPositiveButton("재시도", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                validate();
            }

        })
        .setNeutralButton("문의하기", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                startActivity(new Intent(SplashActivity.this, ZendeskWebActivity.class).putExtra("url", "https://support.example/hc/ko/requests/new?ticket_form_id=11875"));
            }

        })
        .setNegativeButton("닫기", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }

        })
        .setCancelable(false);
        // Error handling
        if (task.getError() instanceof RetrofitError) {
            RetrofitError err = (RetrofitError) task.getError();
            // For HTTP errors other than 404 and 503 the positive button is replaced by a re-login
            // action that sends the user to the tutorial; other errors keep the retry button.
            if (err.getKind() == RetrofitError.Kind.HTTP && err.getResponse().getStatus() != 404 
            		&& err.getResponse().getStatus() != 503) {
                adb.setPositiveButton("재로그인", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	finish();
                        startActivity(new Intent(SplashActivity.this, TutorialActivity.class));
                    }

                });
            }
        }

        adb.show();
    }

    /**
     * Both verification and migration close the splash, start the tutorial and then hand off to
     * the base class's flow; every other state is left to the base class.
     */
    @Override
    public void authResultReceived(AuthResultState authResultState, AuthInfo authInfo, Error err) {
        switch (authResultState) {
            case STATE_NEED_VERIFICATION:
            	finish();
            	startActivity(new Intent(SplashActivity.this, TutorialActivity.class));
                gotoVerification();
                break;
            case STATE_NEED_MIGRATION:
            	finish();
                startActivity(new Intent(SplashActivity.this, TutorialActivity.class));
                gotoMigration(authInfo);
                break;
            default:
                super.authResultReceived(authResultState, authInfo, err);
                break;
        }
    }

}
