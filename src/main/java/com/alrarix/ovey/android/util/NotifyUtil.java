/*
 * Posts a push notification with the given id, title and text, reading the vibrate and sound
 * settings at the moment of posting. On Android O and later it creates a channel for each vibrate
 * and sound combination and builds on it. On older versions the same choices are set on the
 * builder directly. cancelAll removes every notification the app has posted.
 */
package com.alrarix.ovey.android.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.alrarix.ovey.android.OveyApplication;
import com.alrarix.ovey.android.OveyConfiguration;
import com.alrarix.ovey.android.R;

/**
 * The push notification, with the vibrate, sound and ringtone settings of OveyConfiguration.
 */
public class NotifyUtil {

    /**
     * The pattern in milliseconds: no initial delay, vibrate 300, pause 200, vibrate 300.
     */
    private static final long[] VIBRATE_PATTERN = {0, 300, 200, 300};

    public static void notifyOveyPush(PendingIntent pendingIntent, int id, String title, String text) {
        // Uses the application context, so this works from a service with no activity.
        Context context = OveyApplication.getInstance();
        OveyConfiguration config = OveyConfiguration.getInstance();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        boolean vibrate = config.isVibratePush();
        // Sound on without a chosen ringtone (a migrated "" or none yet) plays the default sound.
        Uri sound = !config.isSoundPush() ? null : TextUtils.isEmpty(config.getRingtonePush())
                ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(config.getRingtonePush());

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel's vibration and sound are fixed once it exists, so each setting has its own.
            String channelId = "push." + vibrate + "." + sound;
            // With vibrate on and sound off, the id is "push.true.null"; with sound on, the URI's
            // text takes the place of null.
            NotificationChannel channel = new NotificationChannel(channelId,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(vibrate);
            channel.setVibrationPattern(vibrate ? VIBRATE_PATTERN : null);
            channel.setSound(sound, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            // Creating a channel whose id already exists is allowed, so this runs on every post.
            nm.createNotificationChannel(channel);
            builder = new Notification.Builder(context, channelId);
        } else {
            // Before Android O there are no channels, and a null pattern or sound leaves that
            // effect off.
            builder = new Notification.Builder(context)
                    .setVibrate(vibrate ? VIBRATE_PATTERN : null)
                    .setSound(sound);
        }

        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // Posting with an id already in use replaces that earlier notification.
        nm.notify(id, builder.build());
    }

    public static void cancelAll() {
        NotificationManager nm = (NotificationManager) OveyApplication.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // This clears all of the app's notifications, not only push ones.
        nm.cancelAll();
    }
}
