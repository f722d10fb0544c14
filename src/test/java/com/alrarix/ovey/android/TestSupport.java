package com.alrarix.ovey.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.alrarix.ovey.android.Push.PushRegistrationManager;
import com.alrarix.ovey.android.api.ApiService;
import com.alrarix.ovey.android.api.OveyRestClient;
import com.alrarix.ovey.android.extlink.ExtLinkController;
import com.alrarix.ovey.android.sns.FacebookManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the server replacement started in-process, the app's singletons reset (Robolectric
 * keeps static state between tests), waiting for the network, and following started screens.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** A fresh server on a free port that every URL of the app points at; call from @Before. */
    public static StubServer startServer() {
        StubServer server = StubServer.start(0);
        System.setProperty("ovey.server", server.getUrl());
        for (Class<?> type : new Class<?>[]{ApiService.class, OveyRestClient.class, OveyConfiguration.class,
                BeaconParser.class, PushRegistrationManager.class, ExtLinkController.class}) {
            setStatic(type, "sharedInstance", null);
        }
        LoginActivity.activity = null;
        TutorialActivity.activity = null;
        FacebookManager.logout();
        return server;
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (network answers arrive on it). */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not reached");
    }

    /** Runs the main looper on for a while (gauge animation, one-second tickers). */
    public static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The next message dialog that shows (progress dialogs aside). */
    public static AlertDialog dialog() {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Waits for a toast with the given text. */
    public static void toast(final String text) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Waits for the next screen that was started and creates it as Android would. */
    public static <T extends Activity> T next(final Activity from, Class<T> expected) {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(from).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** Starts the app from its launcher and follows it to the given screen. */
    public static <T extends Activity> T startApp(Class<T> expected) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(splash);
        return next(splash, expected);
    }

    /** Logs the given account in through the login screen's own code, as a user would. */
    public static MainActivity login(String account, String password) {
        TutorialActivity tutorial = startApp(TutorialActivity.class);
        tutorial.findViewById(R.id.buttonLogin).performClick();
        LoginActivity login = next(tutorial, LoginActivity.class);
        login.mAccountEditText.setText(account);
        login.mPasswordEditText.setText(password);
        login.mAuthButton.performClick();
        return next(login, MainActivity.class);
    }
}
