/*
 * Starts a fresh push registration each time its broadcast arrives, after logging the receipt; the
 * manager then handles storage, server sending and retries.
 */
package com.alrarix.ovey.android.Push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UpdateReceiver extends BroadcastReceiver {

    public UpdateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(this.toString(), "onReceive");

        PushRegistrationManager.getInstance().registerGCM();
    }

}
