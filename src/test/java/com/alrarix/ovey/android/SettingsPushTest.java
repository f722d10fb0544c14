/*
 * Drives settings and push flows end to end under Robolectric against a StubServer, acting on
 * screens as a user would. It covers the settings tab's switches, test push and logout; changing
 * account info behind a password check and phone verification; withdrawal, help and the contact
 * page's web client; device-token registration from each entry point; and a received push message
 * from broadcast to the opened tab. Most tests log in through TestSupport.login and step from one
 * started activity to the next with TestSupport.next or follow. tearDown stops the server and
 * restores the default time zone, which one test changes.
 */
package com.alrarix.ovey.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.alrarix.ovey.android.Push.GcmIntentService;
import com.alrarix.ovey.android.Push.PushPopupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.TimeZone;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static com.alrarix.ovey.android.TestSupport.dialog;
import static com.alrarix.ovey.android.TestSupport.message;
import static com.alrarix.ovey.android.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J22-J28: settings, change info, withdraw, help, push registration and messages, configuration. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPushTest {

    /**
     * The account and panel ID the stub server answers for; PushRulesTest reads these constants
     * too.
     */
    static final String EMAIL = "panel.user@example.com", PASSWORD = "ovey1234", PANEL = "P1001";
    /**
     * The app's own package, used to address broadcasts to this app alone.
     */
    static final String PKG = "com.alrarix.ovey.android";

    private StubServer server;
    /**
     * Captured when the test instance is created, so tearDown can undo any time zone a test sets.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The settings tab, opened from the drawer as a user would. */
    private static View openSettings(MainActivity main) {
        main.findViewById(R.id.left_drawer_setting).performClick();
        // Idling lets the fragment transaction started by the drawer click run before the content
        // frame is read.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    /** Like TestSupport.next, but keeps the controller for the return to the screen. */
    private static <T extends Activity> ActivityController<T> follow(final Activity from, Class<T> expected) {
        final Intent[] started = new Intent[1];
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll takes the next started intent off the shadow's queue and stops once
                // one exists. Keeping that intent lets a real activity be built from it below.
                return (started[0] = shadowOf(from).getNextStartedActivity()) != null;
            }
        });
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        // The controller is returned instead of the activity so the caller can later pause, stop
        // and restart the screen.
        return Robolectric.buildActivity(expected, started[0]).setup();
    }

    /** Waits until the server has the device token the app holds (the expected one, if given). */
    private String waitForTokenOnServer(final String expected) {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String token = OveyConfiguration.getInstance().getDeviceToken();
                // Requiring a non-empty app token stops two missing tokens from counting as a
                // match. When expected is given, the token must also be exactly that value.
                return !token.isEmpty() && token.equals(server.deviceToken(PANEL)) && (expected == null || expected.equals(token));
            }
        });
        return server.deviceToken(PANEL);
    }

    @Test
    public void settingsSaveSwitchesRequestATestPushAndLogOut() {
        MainActivity main = TestSupport.login(EMAIL, PASSWORD);
        // Login starts a token upload; this waits until it has reached the server before settings
        // are touched.
        waitForTokenOnServer(null);
        View settings = openSettings(main);

        // a new install starts with vibration and sound on (nothing to migrate)
        ((CompoundButton) settings.findViewById(R.id.switchVibratePush)).performClick();
        ((CompoundButton) settings.findViewById(R.id.switchSoundPush)).performClick();
        // A new OveyConfiguration is used to read what was stored, so this checks that each switch
        // click saved at once.
        OveyConfiguration saved = new OveyConfiguration();
        assertTrue(!saved.isVibratePush() && !saved.isSoundPush());

        settings.findViewById(R.id.textViewTestPush).performClick();
        toast(main.getString(R.string.msg_test_push_requested));

        settings.findViewById(R.id.textViewLogout).performClick();
        TestSupport.next(main, TutorialActivity.class);
        // Logout is expected to clear the stored ticket before the tutorial screen appears.
        assertTrue(new OveyConfiguration().getTicketId().isEmpty());
        TestSupport.startApp(TutorialActivity.class);
    }

    @Test
    public void changeInfoChecksThePasswordThenChangesCellphoneAndPassword() {
        // The join date is formatted in local time, so a fixed zone keeps the asserted date stable
        // on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        MainActivity main = TestSupport.login(EMAIL, PASSWORD);
        openSettings(main).findViewById(R.id.textViewChangeInfo).performClick();
        ActivityController<ChangeInfoActivity> controller = follow(main, ChangeInfoActivity.class);
        ChangeInfoActivity info = controller.get();

        ((EditText) info.findViewById(R.id.editTextPassword)).setText("wrong99");
        info.findViewById(R.id.buttonChange).performClick();
        // A wrong password must show the wrong-password dialog, which is dismissed before the real
        // password is tried.
        AlertDialog error = dialog();
        assertEquals(info.getString(R.string.error_password_wrong), message(error));
        error.dismiss();

        ((EditText) info.findViewById(R.id.editTextPassword)).setText(PASSWORD);
        info.findViewById(R.id.buttonChange).performClick();
        // The account fields exist only after the password check passes, so their presence shows
        // it passed.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return info.findViewById(R.id.textViewEmail) != null;
            }
        });
        assertEquals(EMAIL, text(info, R.id.textViewEmail));
        assertEquals("김오베", text(info, R.id.textViewName));
        assertEquals("2014년 11월 03일 가입", text(info, R.id.textViewJoinAt));
        assertEquals("01012345678", text(info, R.id.editTextCP));

        ((EditText) info.findViewById(R.id.editTextCP)).setText("01098765432");
        info.findViewById(R.id.buttonChangeCP).performClick();
        // Confirming the dialog is expected to start verification for the newly typed number.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        VerificationActivity verification = TestSupport.next(info, VerificationActivity.class);
        // The info screen is paused and stopped, as it would be under the verification screen, so
        // the restart below runs its return path.
        controller.pause().stop();
        verification.findViewById(R.id.buttonSendCode).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.lastVerificationCode("01098765432") != null;
            }
        });
        ((EditText) verification.findViewById(R.id.editTextCode)).setText(server.lastVerificationCode("01098765432"));
        verification.findViewById(R.id.buttonVerify).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return verification.isFinishing();
            }
        });
        // After verification finishes, bringing the info screen back is expected to show the
        // verified number.
        controller.restart().start().resume();
        assertEquals("01098765432", text(info, R.id.editTextCP));

        ((EditText) info.findViewById(R.id.editTextPW)).setText("newpass77");
        info.findViewById(R.id.buttonChangePW).performClick();
        assertEquals(info.getString(R.string.msg_password_changed), message(dialog()));
        // Main is closed and the user info reset, so the final login starts fresh and proves that
        // the new phone number and password sign in.
        main.finish();
        OveyConfiguration.getInstance().resetUserInfo();
        TestSupport.login("01098765432", "newpass77");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void withdrawChecksThePasswordThenOpensTheWithdrawalPage() {
        MainActivity main = TestSupport.login(EMAIL, PASSWORD);
        openSettings(main).findViewById(R.id.textViewWithdraw).performClick();
        WithdrawActivity withdraw = TestSupport.next(main, WithdrawActivity.class);
        ((EditText) withdraw.findViewById(R.id.editTextPassword)).setText(PASSWORD);
        withdraw.findViewById(R.id.buttonWithdraw).performClick();

        // The withdraw screen is expected to finish itself and open a web view screen with the
        // server's withdrawal page and its title.
        WebViewActivity page = TestSupport.next(withdraw, WebViewActivity.class);
        assertTrue(withdraw.isFinishing());
        assertEquals(server.getUrl() + "/pages/withdrawal", page.getIntent().getStringExtra("url"));
        assertEquals(withdraw.getString(R.string.setting_account_leave), page.getIntent().getStringExtra("title"));
    }

    @Test
    public void helpOpensTheHelpCentreAndUpCloses() {
        MainActivity main = TestSupport.login(EMAIL, PASSWORD);
        openSettings(main).findViewById(R.id.textViewHelp).performClick();
        HelpActivity help = TestSupport.next(main, HelpActivity.class);
        assertEquals("Help Center", help.getTitle().toString());
        // A true result together with a finishing screen means the up button closes help.
        assertTrue(help.onSupportNavigateUp());
        assertTrue(help.isFinishing());
    }

    @Test
    public void contactPageLoadsTheFormAndKeepsSignInLinksInside() {
        String form = "https://support.example/hc/ko/requests/new?ticket_form_id=11875";
        ZendeskWebActivity contact = Robolectric.buildActivity(ZendeskWebActivity.class,
                new Intent(app(), ZendeskWebActivity.class).putExtra("url", form)).setup().get();
        // mWebView is read directly, which works because the test shares the activity's package.
        WebView web = contact.mWebView;
        assertEquals(form, shadowOf(web).getLastLoadedUrl());
        // A true result means the client takes over a sign-in URL itself; false lets an article
        // URL load as usual.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://support.app.example/access/login?x=1"));
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://support.app.example/hc/ko/articles/1"));
    }

    @Test
    public void pushRegistrationStoresAndRenewsTheTokenFromEachEntry() {
        TestSupport.login(EMAIL, PASSWORD);
        // The token uploaded at login is kept as the install's ID for the last step.
        String installId = waitForTokenOnServer(null);
        assertEquals(installId, new OveyConfiguration().getDeviceToken());

        // A registration broadcast with a new ID must replace the token both in the app and on the
        // server.
        app().sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(PKG)
                .setPackage(PKG).putExtra("registration_id", "gcm-renewed-id"), null);
        waitForTokenOnServer("gcm-renewed-id");

        // After a package-replaced broadcast, the token is expected to return to installId in the
        // app and on the server.
        app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(PKG));
        waitForTokenOnServer(installId);
        assertEquals(installId, new OveyConfiguration().getDeviceToken());
    }

    @Test
    public void pushMessageShowsPopupAndNotificationThenOpensThePushedTab() {
        // Main is finished so that the popup-to-splash flow below starts with no main screen open.
        TestSupport.login(EMAIL, PASSWORD).finish();
        // Vibration off and sound on are saved, so the channel checks below can tell the saved
        // choices apply.
        OveyConfiguration.getInstance().setVibratePush(false);
        OveyConfiguration.getInstance().setSoundPush(true);
        OveyConfiguration.getInstance().saveConfig();

        // The RECEIVE broadcast is expected to make the app start GcmIntentService, which the next
        // lines pick up.
        app().sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(PKG).setPackage(PKG)
                .putExtra("msg", "새 설문 도착 (지금 참여하세요)").putExtra("type", "1"), null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        // The service is built from the captured intent and given one command by hand, since
        // starting a service only queues the intent here.
        Robolectric.buildIntentService(GcmIntentService.class, service).create().startCommand(0, 1);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(app()).peekNextStartedActivity() != null;
            }
        });
        PushPopupActivity popup = Robolectric.buildActivity(PushPopupActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup().get();

        AlertDialog dialog = dialog();
        assertEquals("새 설문 도착 (지금 참여하세요)", message(dialog));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) relies on this being the only notification posted in the test.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("새 설문 도착", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("지금 참여하세요", n.extras.getString(Notification.EXTRA_TEXT));
        NotificationChannel channel = nm.getNotificationChannel(n.getChannelId());
        // The channel carries the saved choices: no vibration, and the system default notification
        // sound.
        assertFalse(channel.shouldVibrate());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channel.getSound());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SplashActivity splash = TestSupport.next(popup, SplashActivity.class);
        // Confirming the popup must finish it, cancel its notification and start the splash
        // screen.
        assertTrue(popup.isFinishing() && shadowOf(nm).getAllNotifications().isEmpty());
        MainActivity main = TestSupport.next(splash, MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // The pushed message's type is expected to open the survey list in main's content frame.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SurveyListFragment);
    }

    @Test
    public void configurationChangeButtonSavesTheConfiguration() {
        // The activity is set up before the values change, so the click must save whatever the
        // shared instance holds at that moment.
        ConfigurationActivity configuration = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        OveyConfiguration.getInstance().setPanelId("P1001");
        OveyConfiguration.getInstance().setSoundPush(false);
        configuration.findViewById(R.id.changeBtn).performClick();
        OveyConfiguration saved = new OveyConfiguration();
        assertEquals("P1001", saved.getPanelId());
        assertFalse(saved.isSoundPush());
    }
}
