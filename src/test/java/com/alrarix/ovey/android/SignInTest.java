/*
 * Walks the sign-in jobs from the tutorial screen under Robolectric against a StubServer. It
 * covers password logins by e-mail, phone and legacy ID; Google and Facebook sign-in through the
 * SDK's account chooser; sign-up; connecting a group account; finding an account; SMS
 * verification; legacy migration; and the temporary-password reset. Helpers open the login screen,
 * fill in and submit forms, play the chooser round trip and build an SMS PDU. Each test then
 * follows the started activities with next until its expected end screen. The account added to the
 * shadow AccountManager is what the chooser offers, so its name picks the server's answer in each
 * social test.
 */
package com.alrarix.ovey.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alrarix.ovey.android.data.AuthMethod;
import com.alrarix.ovey.android.data.AuthResponseCode;
import com.alrarix.ovey.android.sns.FacebookManager;
import com.alrarix.ovey.android.sns.GooglePlusManager;
import com.facebook.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static com.alrarix.ovey.android.TestSupport.dialog;
import static com.alrarix.ovey.android.TestSupport.message;
import static com.alrarix.ovey.android.TestSupport.toast;
import static com.alrarix.ovey.android.TestSupport.next;
import static com.alrarix.ovey.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in jobs J3-J11 from the app's start, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private StubServer server;

    @Before
    public void setUp() {
        // Each test gets its own stub server, which tearDown stops.
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ---- helpers

    private static LoginActivity loginScreen() {
        // Starts from the tutorial, as a fresh app would, and presses its login button.
        TutorialActivity tutorial = TestSupport.startApp(TutorialActivity.class);
        tutorial.findViewById(R.id.buttonLogin).performClick();
        return next(tutorial, LoginActivity.class);
    }

    /** Types account and password into the screen's fields and presses its button. */
    private static void submit(BaseAuthActivity screen, String account, String password) {
        // The fields are set through BaseAuthActivity's members, so one helper serves both the
        // login and sign-up screens.
        screen.mAccountEditText.setText(account);
        screen.mPasswordEditText.setText(password);
        screen.mAuthButton.performClick();
    }

    private static LegacyLoginActivity legacyScreen(LoginActivity login) {
        login.findViewById(R.id.legacyLoginButton).performClick();
        // over, rather than next, pauses the login screen, so only the legacy screen keeps
        // reacting to events from here on.
        return over(login, LegacyLoginActivity.class);
    }

    /** The next screen, with the one behind it paused as Android does (it leaves the event bus). */
    private static <T extends Activity> T over(Activity from, Class<T> expected) {
        T shown = next(from, expected);
        // Pausing the screen behind makes it leave the event bus, so it no longer reacts to
        // replies meant for the new screen.
        new Instrumentation().callActivityOnPause(from);
        return shown;
    }

    private static void legacySubmit(LegacyLoginActivity legacy, String id, String password) {
        legacy.mAccountEditText.setText(id);
        legacy.mPasswordEditText.setText(password);
        // The legacy screen's submit button shares its ID with the login screen's button that
        // opened it.
        legacy.findViewById(R.id.legacyLoginButton).performClick();
    }

    private static void text(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void addAccount(String name, String type) {
        // Accounts added here are what the SDK's chooser lists, and the first one is picked in
        // socialSignIn.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, type));
    }

    /**
     * Presses a Google or Facebook button: the SDK's chooser is started for a result, the user
     * picks the device's account there, and the chooser's result goes back to the screen.
     */
    private static void socialSignIn(final Activity screen, int button, int requestCode) throws Exception {
        shadowOf(Looper.getMainLooper()).idle(); // the Google client's first connection attempt
        screen.findViewById(button).performClick();
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Takes the for-result intent off the shadow's queue. The loop ends once the SDK
                // has started its chooser.
                return (started[0] = shadowOf(screen).getNextStartedActivityForResult()) != null;
            }
        });
        // The tests pass 1 for Google and 251 for Facebook as the expected request code.
        assertEquals(requestCode, started[0].requestCode);
        // The same intent must also be the next plainly started activity. Reading it takes it off
        // that queue, so later next calls do not see it.
        assertEquals(started[0].intent, shadowOf(screen).getNextStartedActivity());
        // The chooser's class comes from the intent's component, so the helper works for whichever
        // SDK activity was started.
        Class<? extends Activity> type = Class.forName(started[0].intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity chooser = Robolectric.buildActivity(type, started[0].intent).setup().get();
        ListView list = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        // The chooser's content view holds a list as its first child. Clicking item 0 picks the
        // first account, the one the test added.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Picking an account must finish the chooser, which sets the result code and intent read
        // below.
        assertTrue(chooser.isFinishing());
        // as on a device: the screen was paused under the chooser and gets the result before onResume
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(screen);
        // receiveResult matches the result to the original request by its intent and delivers the
        // chooser's code and data to onActivityResult.
        shadowOf(screen).receiveResult(started[0].intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        instrumentation.callActivityOnResume(screen);
    }

    /** An SMS-DELIVER PDU (3GPP TS 23.040) with a UCS-2 body, as the radio hands it over. */
    private static byte[] smsPdu(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes.
        pdu.write(from.length());
        pdu.write(0x81);
        // An odd digit count is padded with F so the digits pair up into whole bytes; the 8-digit
        // sender used here needs no pad.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is packed swapped, low nibble first: the digits "15" become the byte 0x51.
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        pdu.write(0x00); // protocol id
        pdu.write(0x08); // UCS-2
        byte[] stamp = {0x51, 0x30, 0x50, 0x21, 0x00, 0x00, 0x63};
        pdu.write(stamp, 0, stamp.length);
        // UTF-16BE gives two bytes per character. The length byte written next is this byte count,
        // so bodies of up to 127 characters fit in it.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }

    // ---- J3 log in

    @Test
    public void loginWithEmailEntersMain() {
        LoginActivity login = loginScreen();
        submit(login, "panel.user@example.com", "ovey1234");
        next(login, MainActivity.class);
        // A successful e-mail login is expected to store the panel ID the server returns for this
        // account.
        assertEquals("P1001", OveyConfiguration.getInstance().getPanelId());
    }

    @Test
    public void loginWithCellphoneEntersMain() {
        LoginActivity login = loginScreen();
        submit(login, "01012345678", "ovey1234");
        next(login, MainActivity.class);
        // The phone-number login is expected to load the same account, checked through its e-mail.
        assertEquals("panel.user@example.com", OveyConfiguration.getInstance().getPanel().getEmail());
    }

    @Test
    public void refusedLoginsShowTheirErrorText() {
        LoginActivity login = loginScreen();
        submit(login, "panel.user@example.com", "wrong-pw");
        AlertDialog error = dialog();
        // A refused login shows the server's response code text under the error title. The
        // positive button dismisses it before the next try.
        assertEquals(AuthResponseCode.BAD_CREDENTIAL.toString(), message(error));
        assertEquals(login.getString(R.string.error_title), shadowOf(error).getTitle().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        submit(login, "01033334444", "legacy123"); // a number of an account not yet migrated
        assertEquals(AuthResponseCode.NEED_LOGIN_LEGACY.toString(), message(dialog()));

        LegacyLoginActivity legacy = legacyScreen(login);
        legacySubmit(legacy, "oveyfan", "wrong-pw");
        // The legacy screen shows a plain message instead of a response code.
        assertEquals("아이디 또는 비밀번호가 일치하지 않습니다.", message(dialog()));
    }

    // ---- J4 legacy ID login

    @Test
    public void legacyIdLoginEntersMain() {
        LegacyLoginActivity legacy = legacyScreen(loginScreen());
        legacySubmit(legacy, "oveykim", "ovey1234");
        next(legacy, MainActivity.class);
    }

    // ---- J5 Google / Facebook

    @Test
    public void googleSignInLogsInWithItsToken() throws Exception {
        // A Google-type account is added so the chooser has one to pick.
        addAccount("google.user@example.com", "com.google");
        LoginActivity login = loginScreen();
        socialSignIn(login, R.id.googleButton, 1);
        next(login, MainActivity.class);
        assertEquals("P1006", OveyConfiguration.getInstance().getPanelId());
        // The stored auth info keeps the Google method and the token obtained from the sign-in.
        assertEquals(AuthMethod.GOOGLE_PLUS, login.mAuthInfo.getAuthMethod());
        assertTrue(login.mAuthInfo.getAccessToken().startsWith("google-"));
    }

    /** A Google login before the client's first connection result still opens the chooser. */
    @Test
    public void googleLoginBeforeAnyConnectionResultOpensTheChooser() {
        // A bare Activity hosts the GooglePlusManager, and login is called without idling first,
        // so no connection result has arrived yet.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        new GooglePlusManager(screen).login();
        shadowOf(Looper.getMainLooper()).idle();
        // Request code 1 shows that the chooser was started anyway.
        assertEquals(1, shadowOf(screen).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void facebookSignInLogsInWithItsToken() throws Exception {
        addAccount("facebook.user@example.com", Session.ACCOUNT_TYPE);
        LoginActivity login = loginScreen();
        socialSignIn(login, R.id.facebookButton, 251);
        FacebookManager.logout(); // the profile request fails: the session closed under it
        shadowOf(Looper.getMainLooper()).idle();
        // The failed profile request must leave the login screen open so the user can try again.
        assertFalse(login.isFinishing());
        socialSignIn(login, R.id.facebookButton, 251);
        next(login, MainActivity.class);
        assertEquals("P1007", OveyConfiguration.getInstance().getPanelId());
        // The token sent with the login is the active Facebook session's token.
        assertEquals(Session.getActiveSession().getAccessToken(), login.mAuthInfo.getAccessToken());
    }

    /** J3 outcome "log in with e-mail": a panel member's first Facebook sign-in links it by a password login. */
    @Test
    public void socialSignInOfAPanelMemberLinksAfterEmailLogin() throws Exception {
        addAccount("panel.user@example.com", Session.ACCOUNT_TYPE);
        LoginActivity login = loginScreen();
        // Text typed before the social sign-in lets the test check that the password field gets
        // cleared.
        login.mPasswordEditText.setText("typed");
        socialSignIn(login, R.id.facebookButton, 251);
        AlertDialog first = dialog();
        // The message names the service; "페이스북" is "Facebook" in Korean.
        assertEquals(String.format(login.getString(R.string.msg_ggfb_first_login), "페이스북"), message(first));
        assertEquals("panel.user@example.com", login.mAccountEditText.getText().toString());
        assertEquals("", login.mPasswordEditText.getText().toString());
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, a password login with the filled-in e-mail links the Facebook account,
        // as the stored auth method shows.
        submit(login, "panel.user@example.com", "ovey1234");
        next(login, MainActivity.class);
        assertEquals(AuthMethod.FACEBOOK, login.mAuthInfo.getAuthMethod());
    }

    /** J3 outcome "choose another method": a Google sign-in of a group account logs in by password, then connects. */
    @Test
    public void socialSignInOfAGroupAccountAsksForItsPassword() throws Exception {
        addAccount("survey.fan@example.com", "com.google");
        LoginActivity login = loginScreen();
        socialSignIn(login, R.id.googleButton, 1);
        AlertDialog other = dialog();
        assertEquals("오픈서베이에 가입되어있습니다.", shadowOf(other).getTitle().toString());
        assertEquals("survey.fan@example.com", login.mAccountEditText.getText().toString());
        other.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        submit(login, "survey.fan@example.com", "open1234");
        // The group account's password login leads to the connect screen, which still holds the
        // Google auth info to link.
        ConnectAccountActivity connect = next(login, ConnectAccountActivity.class);
        assertEquals(AuthMethod.GOOGLE_PLUS, connect.mAuthInfo.getAuthMethod());
    }

    // ---- J6 sign up

    @Test
    public void signUpLeadsToVerification() {
        TutorialActivity tutorial = TestSupport.startApp(TutorialActivity.class);
        tutorial.findViewById(R.id.buttonSignUp).performClick();
        SignUpActivity signUp = next(tutorial, SignUpActivity.class);
        submit(signUp, "fresh.member@example.com", "secret12");
        next(signUp, VerificationActivity.class);
        // The new member's e-mail is stored in the panel before verification starts.
        assertEquals("fresh.member@example.com", OveyConfiguration.getInstance().getPanel().getEmail());
    }

    @Test
    public void socialSignInWithoutAccountSignsUpFirst() throws Exception {
        addAccount("fb.newcomer@example.com", Session.ACCOUNT_TYPE);
        LoginActivity login = loginScreen();
        socialSignIn(login, R.id.facebookButton, 251);
        AlertDialog ask = dialog();
        assertEquals(String.format(login.getString(R.string.msg_ggfb_signup), "페이스북"), message(ask));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignUpActivity signUp = next(login, SignUpActivity.class);
        // Accepting sign-up opens the form with the social account's e-mail already filled in, and
        // pressing the button without typing a password moves on.
        assertEquals("fb.newcomer@example.com", signUp.mAccountEditText.getText().toString());
        signUp.mAuthButton.performClick();
        next(signUp, VerificationActivity.class);
        // A panel ID starting with "P" shows that the account was created.
        assertTrue(OveyConfiguration.getInstance().getPanelId().startsWith("P"));
    }

    // ---- J7 connect account

    @Test
    public void groupAccountConnectsAfterAgreeingToTerms() {
        LoginActivity login = loginScreen();
        submit(login, "survey.fan@example.com", "open1234");
        ConnectAccountActivity connect = next(login, ConnectAccountActivity.class);
        TextView service = (TextView) connect.findViewById(R.id.buttonService);
        TextView privacy = (TextView) connect.findViewById(R.id.buttonPrivacy);
        assertTrue(service.isSelected());
        privacy.performClick();
        // The service terms start selected. Choosing privacy moves the selection and loads the
        // privacy terms page from the server's URL.
        assertTrue(privacy.isSelected() && !service.isSelected());
        String page = shadowOf((WebView) connect.findViewById(R.id.webViewTerms)).getLastLoadedUrl();
        assertEquals(server.getUrl() + "/" + connect.getString(R.string.url_privacy_terms), page);

        connect.findViewById(R.id.buttonAgree).performClick();
        next(connect, MainActivity.class);
    }

    // ---- J8 find account

    @Test
    public void resetMailIsSentAndFoundEmailMovesToLogin() {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.findAccountButton).performClick();
        FindAccountActivity find = next(login, FindAccountActivity.class);
        // Idling lets the screen set up its action-bar navigation before a tab is selected.
        shadowOf(Looper.getMainLooper()).idle();
        // Navigation item 1 holds the reset fields used here; item 0, used below, finds the e-mail
        // by phone and name.
        find.getSupportActionBar().setSelectedNavigationItem(1);
        text(find, R.id.editTextEmail, "panel.user@example.com");
        find.findViewById(R.id.buttonEmail).performClick();
        toast("panel.user@example.com(으)로 비밀번호 재설정 링크를 보내드렸습니다.");

        find.getSupportActionBar().setSelectedNavigationItem(0);
        text(find, R.id.editTextCpId, "01012345678");
        text(find, R.id.editTextName, "김오베");
        find.findViewById(R.id.buttonFindEmail).performClick();
        AlertDialog found = dialog();
        assertTrue(message(found).contains("panel.user@example.com"));
        found.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the found e-mail opens a new login screen with that e-mail already filled in.
        LoginActivity again = next(find, LoginActivity.class);
        assertEquals("panel.user@example.com", again.mAccountEditText.getText().toString());
        again.mPasswordEditText.setText("ovey1234");
        again.mAuthButton.performClick();
        next(again, MainActivity.class);
    }

    // ---- J9 verification

    @Test
    public void smsCodeIsFilledInAndVerifiedThenMain() {
        LoginActivity login = loginScreen();
        // This login is expected to lead to verification instead of main.
        submit(login, "new.member@example.com", "welcome1");
        final VerificationActivity verify = next(login, VerificationActivity.class);
        // Send stays disabled until a phone number is entered.
        assertTrue(!verify.findViewById(R.id.buttonSendCode).isEnabled());
        text(verify, R.id.editTextCP, "01099990000");
        // Every text the countdown view takes is recorded, so its first two ticks can be checked.
        final List<String> shown = new ArrayList<String>();
        ((TextView) verify.findViewById(R.id.textViewRemainTime)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shown.add(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        verify.findViewById(R.id.buttonSendCode).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown.size() >= 2;
            }
        });
        // The countdown is expected to start at three minutes and drop by one second per tick.
        assertEquals(Arrays.asList("3분 0초", "2분 59초"), shown.subList(0, 2));

        // The message embeds the code the server issued, in the bracketed form the app's SMS
        // receiver is expected to read.
        String sms = "[Web발신]\n[오베이] 인증번호 [" + server.lastVerificationCode("01099990000") + "]";
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{smsPdu("15881234", sms)}));
        // Idling lets the receiver handle the broadcast and fill in the code before the field is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(server.lastVerificationCode("01099990000"), ((EditText) verify.findViewById(R.id.editTextCode)).getText().toString());
        verify.findViewById(R.id.buttonVerify).performClick();
        next(verify, MainActivity.class);
        // The verified number is stored on the panel before main opens.
        assertEquals("01099990000", OveyConfiguration.getInstance().getPanel().getCellphone());
    }

    @Test
    public void verificationOfAChangedNumberGoesBack() {
        TestSupport.login("panel.user@example.com", "ovey1234");
        // With a cp extra for a logged-in user, the screen verifies a changed number.
        final VerificationActivity verify = Robolectric.buildActivity(VerificationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VerificationActivity.class).putExtra("cp", "01098765432")).setup().get();
        assertEquals("01098765432", ((EditText) verify.findViewById(R.id.editTextCP)).getText().toString());
        verify.findViewById(R.id.buttonSendCode).performClick();
        toast("인증번호가 전송되었습니다.");
        text(verify, R.id.editTextCode, server.lastVerificationCode("01098765432"));
        verify.findViewById(R.id.buttonVerify).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return verify.isFinishing();
            }
        });
        // The screen finishes without starting another one, which returns to whatever screen is
        // underneath.
        assertEquals(null, shadowOf(verify).getNextStartedActivity());
    }

    // ---- J10 migration

    @Test
    public void migrationWithOldEmailEntersMain() {
        LegacyLoginActivity legacy = legacyScreen(loginScreen());
        legacySubmit(legacy, "oveyfan", "legacy123");
        MigrationActivity migration = next(legacy, MigrationActivity.class);
        // The old-email button stays disabled until an e-mail is typed.
        assertTrue(!migration.findViewById(R.id.buttonUseOldEmail).isEnabled());
        text(migration, R.id.editTextOldEmail, "oveyfan@example.com");
        migration.findViewById(R.id.buttonUseOldEmail).performClick();
        AlertDialog done = dialog();
        assertTrue(message(done).contains("전환하신 oveyfan@example.com 계정"));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(migration, MainActivity.class);
    }

    @Test
    public void migrationWithGoogleGoesOnToVerification() throws Exception {
        addAccount("old.panel@gmail.com", "com.google");
        LegacyLoginActivity legacy = legacyScreen(loginScreen());
        legacySubmit(legacy, "oldpanel", "legacy456");
        // over pauses the legacy screen so it no longer reacts to the migration's replies.
        MigrationActivity migration = over(legacy, MigrationActivity.class);
        socialSignIn(migration, R.id.buttonGoogle, 1);
        AlertDialog done = dialog();
        assertTrue(message(done), message(done).contains("'구글 계정으로 로그인' 또는 old.panel@gmail.com"));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(migration, VerificationActivity.class);
        // Moving on to verification also finishes the migration screen.
        assertTrue(migration.isFinishing());
    }

    // ---- J11 new password after a temporary one

    @Test
    public void temporaryPasswordBySmsLeadsToANewPassword() {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.findAccountButton).performClick();
        FindAccountActivity find = next(login, FindAccountActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        find.getSupportActionBar().setSelectedNavigationItem(1);
        text(find, R.id.editTextEmailId, "oveykim");
        text(find, R.id.editTextPhone, "01012345678");
        find.findViewById(R.id.buttonSms).performClick();
        toast("임시 비밀번호를 휴대전화번호로 발송하였습니다. 문자메세지함을 확인하세요.");
        // Finishing the find screen leaves the login screen, still open behind it, in front.
        find.finish();

        // Logging in with the temporary password the server sent is expected to route to the reset
        // screen instead of main.
        submit(login, "panel.user@example.com", server.lastTemporaryPassword("01012345678"));
        ResetPasswordActivity reset = next(login, ResetPasswordActivity.class);
        text(reset, R.id.editTextPassword, "brandnew9");
        reset.findViewById(R.id.buttonResetPassword).performClick();
        AlertDialog changed = dialog();
        assertEquals(reset.getString(R.string.msg_password_changed), message(changed));
        changed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(reset, MainActivity.class);
    }
}
