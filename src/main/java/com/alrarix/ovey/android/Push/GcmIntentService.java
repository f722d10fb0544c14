package com.alrarix.ovey.android.Push;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Handles a push message that GCMReceiver passed on: shows it in PushPopupActivity, then lets the
 * receiver's wake lock go.
 */
public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String msg = intent.getStringExtra("msg");
        // Broadcasts without a message (such as a failed registration) show nothing.
        if (!TextUtils.isEmpty(msg)) {
            // GCM delivers every data field as a string.
            int type = 0;
            try {
                type = Integer.parseInt(String.valueOf(intent.getExtras().get("type")));
            } catch (NumberFormatException e) {
                // no or unknown type: the popup opens the home tab
            }
            startActivity(new Intent(this, PushPopupActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("msg", msg)
                    .putExtra("type", type));
        }
        GCMReceiver.completeWakefulIntent(intent);
    }
}
