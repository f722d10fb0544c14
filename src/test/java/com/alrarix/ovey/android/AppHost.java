package com.alrarix.ovey.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the host's part of a local run under Robolectric (see README). It starts the
 * launcher activity as Android does, runs the main looper, creates each screen the app starts and
 * prints it, for ovey.host.seconds seconds (default 30). Surefire leaves it out of `mvn -B test`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        long end = System.currentTimeMillis() + 1000 * Long.getLong("ovey.host.seconds", 30);
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        System.out.println("screen: SplashActivity");
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                Robolectric.buildActivity(screen, next).setup();
                System.out.println("screen: " + screen.getSimpleName());
            } else if (next != null) {
                System.out.println("intent: " + next.getAction() + " " + next.getDataString());
            }
            Thread.sleep(50);
        }
    }
}
