/*
 * Drives the launcher screen under Robolectric against a StubServer. Each test starts a fresh
 * server and sets the beacon JSON it serves before SplashActivity is built. The tests read the
 * outcome from toasts, dialogs and the next started activity, and use TestSupport helpers to wait
 * where the result arrives later. The last test reruns application start-up by hand to check how
 * stored preference keys are carried over.
 */
package com.alrarix.ovey.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;
import com.securepreferences.SecurePreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubserver.StubServer;

import static com.alrarix.ovey.android.TestSupport.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 beacon check, J2 auto login and J29 start-up settings, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * A new server for each test: setUp starts it and tearDown stops it, so beacon settings do not
     * pass from one test to another.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Beacon template. The first %s is the body of the messages array and the second is
     * min_version; for example, "" gives an empty message list. The URL fields point the panel,
     * survey and shop pages at example hosts.
     */
    private static final String BEACON = "{\"messages\":[%s],\"min_version\":\"%s\",\"url_legacy\":\"https://www.surveyapp.example/survey/\","
            + "\"url_panel\":\"https://panel.surveyapp.example/\",\"url_shop\":\"https://shop.surveyapp.example/shop/\"}";

    @Test
    public void launcherShowsSplashLayout() {
        // Expects the splash layout's root to hold the app name in a TextView at child index 1, so
        // reordering that layout's children breaks this check.
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        assertEquals(activity.getString(R.string.app_name), ((TextView) root.getChildAt(1)).getText().toString());
    }

    @Test
    public void loggedOutStartGoesToTutorial() {
        TestSupport.startApp(TutorialActivity.class);
    }

    @Test
    public void normalMessageIsShownAndStartGoesOn() {
        // A NORMAL message does not stop the start: its text becomes the latest toast and the app
        // still reaches the tutorial.
        server.setBeacon(String.format(BEACON, "{\"type\":\"NORMAL\",\"message_type\":\"TEXT\",\"message\":\"점검 안내\"}", "1.0.0"));
        TestSupport.startApp(TutorialActivity.class);
        assertEquals("점검 안내", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void systemMessageBlocksTheStart() {
        // With a SYSTEM message the test waits until its toast appears, then checks that the
        // splash started no activity at all.
        server.setBeacon(String.format(BEACON, "{\"type\":\"SYSTEM\",\"message_type\":\"TEXT\",\"message\":\"서비스 중단\"}", "1.0.0"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "서비스 중단".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void olderAppIsSentToTheStore() {
        // A min_version of 2.1.0 is above the app's own version. The splash must then show the
        // update text, finish, and start a VIEW intent whose data ends with this package's id, as
        // gotoStore builds it.
        server.setBeacon(String.format(BEACON, "", "2.1.0"));
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return splash.isFinishing();
            }
        });
        assertEquals(splash.getString(R.string.need_update_msg), ShadowToast.getTextOfLatestToast());
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=com.alrarix.ovey.android"));
    }

    @Test
    public void beaconFailureOffersRetryContactAndClose() {
        // Beacon text that is not JSON must bring up the failure dialog with the text checked
        // below.
        server.setBeacon("not json");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = dialog();
        assertEquals("서버 정보 수신에 실패하였습니다", shadowOf(dialog).getMessage().toString());

        // The broken beacon is replaced before the retry, so the new attempt started by the
        // positive button must lead on to the tutorial.
        server.setBeacon(null);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.next(splash, TutorialActivity.class);

        server.setBeacon("not json");
        // A second splash on a broken beacon checks the neutral button, which must start the web
        // screen named below instead of retrying.
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestSupport.next(splash, ZendeskWebActivity.class);
    }

    @Test
    public void storedTicketAndPanelLogInByValidation() {
        // login leaves a stored ticket and panel id. Its screen is finished, and a fresh start
        // must reach MainActivity without asking for credentials.
        TestSupport.login("panel.user@example.com", "ovey1234").finish();
        TestSupport.startApp(MainActivity.class);
    }

    @Test
    public void ticketWithoutPanelIdLogsInByLegacyValidation() {
        TestSupport.login("panel.user@example.com", "ovey1234").finish();
        // Blanking and saving the panel id sends start-up down the legacy validation path, which
        // must fill the panel id back in as P1001.
        OveyConfiguration.getInstance().setPanelId("");
        OveyConfiguration.getInstance().saveConfig();
        TestSupport.startApp(MainActivity.class);
        assertEquals("P1001", OveyConfiguration.getInstance().getPanelId());
    }

    @Test
    public void refusedTicketOffersReLogin() {
        // A ticket the stub server is expected to refuse, with a panel id present.
        OveyConfiguration.getInstance().setTicketId("expired");
        OveyConfiguration.getInstance().setPanelId("P1001");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = dialog();
        // The refusal dialog's positive button must carry the text checked here and lead back to
        // the tutorial.
        assertEquals("재로그인", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.next(splash, TutorialActivity.class);
    }

    @Test
    public void startMigratesTheOldPreferenceKeys() {
        // as on the first start after the upgrade: only the old keys are stored
        SharedPreferences old = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Only old-style keys in the default preferences: a token with a GCM: prefix, a ticket,
        // vibration off and an empty sound.
        old.edit().clear().putString("devicetoken", "GCM:old-token").putString("ticket", "old-ticket")
                .putBoolean("push_vibrate", false).putString("push_sound", "").commit();
        TestSupport.startServer().stop();
        ((OveyApplication) RuntimeEnvironment.getApplication()).onCreate();

        OveyConfiguration configuration = OveyConfiguration.getInstance();
        // The GCM: prefix is dropped, the values reach the configuration, the empty sound reads as
        // sound off, and the old keys are removed afterwards.
        assertEquals("old-token", configuration.getDeviceToken());
        assertEquals("old-ticket", configuration.getTicketId());
        assertTrue(!configuration.isVibratePush() && !configuration.isSoundPush());
        assertTrue(!old.contains("devicetoken") && !old.contains("ticket"));

        // a new install has no old keys: sound and vibration stay on, with the default ringtone
        old.edit().clear().commit();
        // Both the default preferences and the SecurePreferences store are cleared, so start-up
        // sees a first install.
        new SecurePreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        TestSupport.startServer().stop();
        ((OveyApplication) RuntimeEnvironment.getApplication()).onCreate();
        configuration = OveyConfiguration.getInstance();
        assertTrue(configuration.isVibratePush() && configuration.isSoundPush());
        // A first install stores the platform's default notification ringtone URI.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString(), configuration.getRingtonePush());
    }
}
