/*
 * Checks, under Robolectric, the rules behind push and settings handling. It covers how a push
 * message is split into notification title and text and which tab its content intent opens, and
 * how failed GCM registrations are rescheduled on the main looper with growing delays. It also
 * covers how a token upload keeps retrying until a panel ID exists, and how stored preferences are
 * migrated once per version. Each test starts a StubServer and zeroes the static counters of the
 * GoogleCloudMessaging shadow. Time moves only through the main looper's shadow, so every asserted
 * delay is read from the next scheduled task rather than measured.
 */
package com.alrarix.ovey.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.alrarix.ovey.android.Push.PushPopupActivity;
import com.alrarix.ovey.android.Push.PushRegistrationManager;
import com.alrarix.ovey.android.api.OveyRestClient;
import com.alrarix.ovey.android.data.AuthMethod;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.securepreferences.SecurePreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the push and settings jobs: message split and tab, retries, settings migration. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushRulesTest.UnreachableGcm.class)
public class PushRulesTest {

    /** GCM while the device cannot reach it: register fails as often as asked, then succeeds. */
    @Implements(GoogleCloudMessaging.class)
    public static class UnreachableGcm {
        /**
         * calls counts every register attempt and also names the returned ID. failures is the
         * number of attempts still to fail. Both are static because Robolectric creates the shadow
         * instances itself, so tests can steer them only through these fields.
         */
        static final AtomicInteger calls = new AtomicInteger(), failures = new AtomicInteger();

        @Implementation
        protected String register(String... senderIds) throws IOException {
            // The call number is taken before the failure check, so a failed attempt still uses up
            // a number. With failures at 3, the fourth call returns "gcm-id-4".
            int call = calls.incrementAndGet();
            // getAndDecrement tests the old value, so failures set to 3 makes exactly three calls
            // throw. After that the counter keeps going below zero, which still reads as no
            // failure.
            if (failures.getAndDecrement() > 0) {
                throw new IOException("SERVICE_NOT_AVAILABLE");
            }
            return "gcm-id-" + call;
        }
    }

    private StubServer server;

    @Before
    public void setUp() {
        // The shadow's counters are reset after the server starts because they are static and
        // would otherwise carry counts over from an earlier test.
        server = TestSupport.startServer();
        UnreachableGcm.calls.set(0);
        UnreachableGcm.failures.set(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void popupSplitsTitleAndTextAndPicksTheTab() {
        String app = RuntimeEnvironment.getApplication().getString(R.string.app_name);
        // Each row's type also serves as the notification ID looked up below, so every row uses a
        // distinct type and cannot read an earlier row's notification. Going by the rows, type 1
        // expects tab 2, type 3 expects tab 1, and the other types expect tab 0.
        Object[][] cases = {
                // message, type, notification title, text, tab
                {"새 설문 도착 (지금 참여하세요)", 1, "새 설문 도착", "지금 참여하세요", 2},
                {"적립금이 지급되었습니다", 3, app, "적립금이 지급되었습니다", 1},
                {"공지 (새 소식이 있습니다)", 7, "공지", "새 소식이 있습니다", 0},
                // a "(" first or last is no title and text
                {"(광고) 새 소식", 4, app, "(광고) 새 소식", 0},
                {"새 소식 (", 5, app, "새 소식 (", 0},
        };
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (Object[] c : cases) {
            // Building and setting up the popup with just these two extras is expected to post its
            // notification, with no broadcast or service in between.
            Robolectric.buildActivity(PushPopupActivity.class, new Intent()
                    .putExtra("msg", (String) c[0]).putExtra("type", (Integer) c[1])).setup();
            Notification n = shadowOf(nm).getNotification((Integer) c[1]);
            String msg = (String) c[0];
            // The message is passed as the assertion text, so a failure names the row that broke.
            assertEquals(msg, c[2], n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(msg, c[3], n.extras.getString(Notification.EXTRA_TEXT));
            // The tab is read from the intent saved inside the PendingIntent. The default of -1
            // makes a missing extra fail against every row, since no expected tab is negative.
            assertEquals(msg, c[4], shadowOf(n.contentIntent).getSavedIntent().getIntExtra("tab", -1));
        }
    }

    /** Waits for the given number of register calls and returns the delay of the next main-looper task. */
    private static long nextTaskAfterCalls(final int calls) {
        // A one-element array lets the anonymous Callable hand its last computed delay back to the
        // enclosing method.
        final long[] delay = new long[1];
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
                // The delay is the scheduled time minus the current uptime, both on the looper's
                // clock, so it is the wait still left. It equals the posted delay only because no
                // time passes between the posting and this read.
                delay[0] = next.toMillis() - SystemClock.uptimeMillis();
                // When nothing is scheduled, the next task time is zero (the last test relies on
                // this), so the delay is negative and the wait goes on. Together with the call
                // count, this waits until that exact attempt has failed and scheduled its
                // follow-up.
                return UnreachableGcm.calls.get() == calls && delay[0] > 0;
            }
        });
        return delay[0];
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due on the way, so
        // retry timers fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void registrationRetriesBackOff5_10_20AndAfterASuccessStartAgainAt5() {
        // Three failures and then success; the retries are expected after 5000, 10000 and 20000
        // ms, doubling each time.
        UnreachableGcm.failures.set(3);
        PushRegistrationManager.getInstance().registerGCM();
        assertEquals(5000, nextTaskAfterCalls(1));
        // Idling 4999 ms leaves the retry one millisecond short, so the count stays at 1. The next
        // millisecond fires it, which pins the delay at exactly 5000.
        idleFor(4999);
        assertEquals(1, UnreachableGcm.calls.get());
        idleFor(1);
        assertEquals(10000, nextTaskAfterCalls(2));
        idleFor(10000);
        assertEquals(20000, nextTaskAfterCalls(3));
        idleFor(20000);
        nextTaskAfterCalls(4); // succeeds; the upload then waits for a login
        // The fourth attempt's ID is stored as the device token even though no login exists yet to
        // upload it.
        assertEquals("gcm-id-4", OveyConfiguration.getInstance().getDeviceToken());

        // A fresh registerGCM with one failure checks that the backoff restarts. If it continued
        // from the last delay, the first retry would come after 40000 ms, not 5000.
        UnreachableGcm.failures.set(1);
        PushRegistrationManager.getInstance().registerGCM();
        nextTaskAfterCalls(5);
        // Idling 5000 ms makes call 6 only if the retry was scheduled at 5 seconds. Otherwise the
        // wait below never sees six calls.
        idleFor(5000);
        nextTaskAfterCalls(6);
        assertEquals("gcm-id-6", OveyConfiguration.getInstance().getDeviceToken());
    }

    @Test
    public void tokenUploadWaitsForAPanelIdRetryingEveryFiveSeconds() {
        TestSupport.startApp(TutorialActivity.class); // the beacon gives the server's address
        OveyRestClient.getInstance().login(SettingsPushTest.EMAIL, SettingsPushTest.PASSWORD, null, AuthMethod.ALRARIX);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !OveyConfiguration.getInstance().getPanelId().isEmpty();
            }
        });
        OveyConfiguration.getInstance().setPanelId(""); // a ticket-only state, as before a legacy validation

        // The registration broadcast hands the app a token directly, bypassing the GCM shadow. So
        // calls stays at 0, and nextTaskAfterCalls(0) just waits for the upload's scheduled retry.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .setPackage(SettingsPushTest.PKG).putExtra("registration_id", "gcm-early-id"), null);
        assertEquals(5000, nextTaskAfterCalls(0));
        idleFor(5000);
        // After one 5-second idle, the upload has retried, found no panel ID and rescheduled. The
        // interval stays at 5000 ms instead of growing like the registration backoff.
        assertEquals(5000, nextTaskAfterCalls(0));
        // No upload may reach the server while the panel ID is empty.
        assertNull(server.deviceToken(SettingsPushTest.PANEL));

        OveyConfiguration.getInstance().setPanelId(SettingsPushTest.PANEL);
        // With the panel ID now set, the next 5-second retry is expected to upload the early
        // token.
        idleFor(5000);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "gcm-early-id".equals(server.deviceToken(SettingsPushTest.PANEL));
            }
        });
        // the renew answer clears the retry: nothing stays scheduled
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Duration.ZERO.equals(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
            }
        });
    }

    /** The first start after the upgrade: these old keys are stored, the version migrated to is not. */
    private static OveyConfiguration startAfterUpgrade(SharedPreferences.Editor oldKeys) {
        // The old keys are committed before the version marker is removed, so the restart sees
        // both the keys to migrate and no record of a finished migration.
        oldKeys.commit();
        // Removing the stored version code from the secure store makes the next load treat this
        // start as the first one after an upgrade.
        new SecurePreferences(RuntimeEnvironment.getApplication()).edit().remove("last.version.code").commit();
        return restart();
    }

    /** The settings as a new process loads them. */
    private static OveyConfiguration restart() {
        try {
            // The static singleton is cleared through reflection with setAccessible, so
            // getInstance builds a new instance that reads storage again, as a new process would.
            Field instance = OveyConfiguration.class.getDeclaredField("sharedInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // If the field cannot be found or set, the test fails with an assertion instead of
            // silently keeping the old instance.
            throw new AssertionError(e);
        }
        return OveyConfiguration.getInstance();
    }

    private static SharedPreferences.Editor oldPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    @Test
    public void migrationKeepsTheRingtoneAndFallsBackToTheSecureStore() {
        String ringtone = "content://media/internal/audio/media/12";
        // Only the ringtone key is stored. The migrated settings are expected to have sound and
        // vibration both on, with the ringtone carried over unchanged.
        OveyConfiguration configuration = startAfterUpgrade(oldPreferences().putString("push_sound", ringtone));
        assertTrue(configuration.isSoundPush() && configuration.isVibratePush());
        assertEquals(ringtone, configuration.getRingtonePush());

        // an earlier version kept the token and ticket in the secure store under the old keys
        configuration = startAfterUpgrade(new SecurePreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("devicetoken", "GCM:secure-token").putString("ticket", "secure-ticket"));
        // The secure store holds the token with a "GCM:" prefix; the migrated token is expected
        // without it.
        assertEquals("secure-token", configuration.getDeviceToken());
        assertEquals("secure-ticket", configuration.getTicketId());

        // The ticket is saved after migration. A plain restart with the version already recorded
        // must return the saved ticket, not the old secure-store value.
        configuration.setTicketId("saved-ticket");
        configuration.saveTicketId();
        assertEquals("saved-ticket", restart().getTicketId());
    }

    @Test
    public void migrationRunsOnlyOncePerVersion() {
        // The first start migrates "old-ticket" and records the version.
        startAfterUpgrade(oldPreferences().putString("ticket", "old-ticket"));
        oldPreferences().putString("ticket", "later-ticket").putBoolean("push_vibrate", false).commit();
        // Old keys changed after migration must be ignored by this restart. So the ticket stays
        // "old-ticket" and vibration stays on, despite push_vibrate being false.
        OveyConfiguration configuration = restart();
        assertEquals("old-ticket", configuration.getTicketId());
        assertTrue(configuration.isVibratePush());
    }
}
