/*
 * Obtains a push registration id in the background, keeps it in OveyConfiguration, then has the
 * REST client renew with the server. Failed registrations are retried through mRetryHandler with a
 * doubling delay, while failed or premature server sends are retried through mRetrySendRegId every
 * 5 seconds. Both handlers drop any pending message before posting, so each keeps at most one
 * queued retry. Sending needs a stored ticket id and panel id; until both exist, the send keeps
 * rescheduling itself.
 */
package com.alrarix.ovey.android.Push;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import bolts.Continuation;
import bolts.Task;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.alrarix.ovey.android.OveyApplication;
import com.alrarix.ovey.android.OveyConfiguration;
import com.alrarix.ovey.android.api.OveyRestClient;

import java.util.concurrent.TimeUnit;

public class PushRegistrationManager {

    private Context mContext;

    private static volatile PushRegistrationManager sharedInstance;

    /**
     * Double-checked locking on the volatile field builds one instance and binds it to the
     * application context before it is returned.
     */
    public static PushRegistrationManager getInstance() {
        if (sharedInstance == null) {
            synchronized (PushRegistrationManager.class) {
                if (sharedInstance == null) {
                    sharedInstance = new PushRegistrationManager();
                    sharedInstance.initContext(OveyApplication.getInstance());
                }
            }
        }
        return sharedInstance;
    }

    public void initContext(Context context) {
        mContext = context;
    }

    private Handler mRetryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            registerGCM();
        }
    };

    private Handler mRetrySendRegId = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sendRegisteredIdToServer();
        }
    };

    /**
     * Seconds before the next registration retry; doubled after each failure and reset to 5 after
     * a successful registration.
     */
    private int mBackOffTime = 5;

    public void registerGCM() {
        new AsyncTask<Void, Integer, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String error = "";
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
                    String regId = gcm.register("YOUR_GCM_SENDER_ID");
                    gcm.close();
                    // An empty id counts as a failure and schedules a retry, the same as an
                    // exception.
                    if (TextUtils.isEmpty(regId)) {
                        // Registration Error
                        handleRegistrationError(null);
                    } else {
                        // Success
                        storeRegisteredId(regId);
                        sendRegisteredIdToServer();
                        mBackOffTime = 5;
                    }
                } catch (Exception e) {
                    error = e.getMessage();
                    handleRegistrationError(error);
                }

                return error;
            }

        }.execute((Void) null);
    }

    public void storeRegisteredId(String regId) {
        OveyConfiguration oveyConfiguration = OveyConfiguration.getInstance();
        String deviceToken = oveyConfiguration.getDeviceToken();
        // Writes and saves only when the id differs from the stored token, so a repeated delivery
        // of the same id causes no save; both shown callers pass a non-empty id.
        if (!regId.equals(deviceToken) && !TextUtils.isEmpty(regId)) {
            oveyConfiguration.setDeviceToken(regId);
            oveyConfiguration.savePushToken();
        }
    }

    public void sendRegisteredIdToServer() {
        try {
            String ticket = OveyConfiguration.getInstance().getTicketId();
            String panelId = OveyConfiguration.getInstance().getPanelId();
            if (!TextUtils.isEmpty(ticket) && !TextUtils.isEmpty(panelId)) {
                // onSuccess runs only when renew succeeds and cancels a queued send retry;
                // continueWith runs in every case, and a faulted renew skips onSuccess and reaches
                // it still faulted, which schedules a new retry.
                OveyRestClient.getInstance().renew().onSuccess(new Continuation<Void, Void>() {

                    @Override
                    public Void then(Task<Void> task) throws Exception {
                        mRetrySendRegId.removeMessages(0);
                        return null;
                    }
                })

                        .continueWith(new Continuation<Void, Void>() {

                            @Override
                            public Void then(Task<Void> task) throws Exception {
                                if (task.isFaulted()) {
                                    retrySendRegistrationId();
                                }
                                return null;
                            }
                        });
            } else {
                retrySendRegistrationId();
            }
        } catch (Exception e) {
            // A synchronous failure while reading configuration or starting renew is retried the
            // same way.
            retrySendRegistrationId();
        }
    }

    public void handleRegistrationError(String error) {
        retryRegisterGCM();
    }

    private void retryRegisterGCM() {
        mRetryHandler.removeMessages(0);
        mRetryHandler.sendEmptyMessageDelayed(0, TimeUnit.SECONDS.toMillis(mBackOffTime));
        // Starting from 5, successive retries wait 5 s, then 10 s, 20 s, 40 s and so on until a
        // registration succeeds.
        mBackOffTime = mBackOffTime + mBackOffTime;
    }

    private void retrySendRegistrationId() {
        mRetrySendRegId.removeMessages(0);
        mRetrySendRegId.sendEmptyMessageDelayed(0, TimeUnit.SECONDS.toMillis(5));
    }
}
