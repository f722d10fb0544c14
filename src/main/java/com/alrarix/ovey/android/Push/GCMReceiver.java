/*
 * Handles incoming push broadcasts in two ways. An intent carrying a non-empty registration_id
 * extra is stored and sent to the server through the shared PushRegistrationManager; any other
 * intent is redirected to GcmIntentService, started as a wakeful service so the device stays awake
 * while it launches.
 */
package com.alrarix.ovey.android.Push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

public class GCMReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String registrationId = intent.getStringExtra("registration_id");
        // A null or empty extra falls through to the service branch.
        if (!TextUtils.isEmpty(registrationId)) {
            PushRegistrationManager pushManager = PushRegistrationManager.getInstance();
            pushManager.storeRegisteredId(registrationId);
            pushManager.sendRegisteredIdToServer();
            setResultCode(Activity.RESULT_OK);
        } else {
            // Explicitly specify that GcmIntentService will handle the intent.
            ComponentName comp = new ComponentName(context.getPackageName(),
                    GcmIntentService.class.getName());
            // Start the service, keeping the device awake while it is launching.
            startWakefulService(context, (intent.setComponent(comp)));
            setResultCode(Activity.RESULT_OK);
        }
    }

}
