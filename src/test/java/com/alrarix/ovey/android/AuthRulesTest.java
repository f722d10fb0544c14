/*
 * Feeds AuthManager server answers built from JSON and records the single AuthResultState and
 * Error its callback reports. It then checks UIUtil's field verification on real views, and
 * getErrorMessage on Retrofit errors built by hand. run passes its results through the state and
 * error fields, so each assertion reads them right after the call that set them. Setting the
 * manager field makes run reuse one AuthManager across answers.
 */
package com.alrarix.ovey.android;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.alrarix.ovey.android.auth.AuthManager;
import com.alrarix.ovey.android.auth.AuthResultState;
import com.alrarix.ovey.android.auth.AuthUICallback;
import com.alrarix.ovey.android.data.AuthInfo;
import com.alrarix.ovey.android.data.AuthMethod;
import com.alrarix.ovey.android.data.AuthResponseCode;
import com.alrarix.ovey.android.data.v1.AuthResponse;
import com.alrarix.ovey.android.util.UIUtil;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedByteArray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AuthManager's branches and UIUtil's input checks and error texts, which the sign-in jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AuthRulesTest {

    /**
     * Reset by every run and set by the callback. run returns null if AuthManager does not report
     * before start returns.
     */
    private AuthResultState state;
    private Error error;
    private AuthManager manager;

    /** Runs AuthManager on a server answer (code, and the account's methods and services if any). */
    private AuthResultState run(String code, AuthMethod method, String methods, String services) {
        // A null methods argument sends moreInfo as JSON null. Otherwise userInfo lists the
        // already-quoted, comma-joined arguments; for example "\"ALRARIX\"" gives ["ALRARIX"] and
        // "" gives an empty list.
        String more = methods == null ? "null"
                : "{\"userInfo\":{\"supportedAuthentications\":[" + methods + "],\"services\":[" + services + "]}}";
        // The code goes into message, which Gson reads as the AuthResponseCode constant of that
        // name.
        AuthResponse response = new Gson().fromJson("{\"message\":\"" + code + "\",\"moreInfo\":" + more + "}", AuthResponse.class);
        state = null;
        error = null;
        (manager != null ? manager : new AuthManager()).start(response, new AuthInfo("a@example.com", "pw", null, method), new AuthUICallback() {
            @Override
            public void authResultReceived(AuthResultState s, AuthInfo info, Error e) {
                // Fails the test if AuthManager calls back twice for one answer.
                assertNull("one result only", state);
                state = s;
                error = e;
            }
        });
        return state;
    }

    @Test
    public void refusalsAreErrorsWithTheCodeText() {
        // Each refusal must end in STATE_SHOW_ERROR with the code's text as the error message.
        for (String code : new String[]{"BAD_CREDENTIAL", "DUPLICATE_EMAIL", "NEED_LOGIN_LEGACY", "INVALID_PARAMETER"}) {
            // checked before the account, even for a social sign-in of a panel member
            assertEquals(AuthResultState.STATE_SHOW_ERROR, run(code, AuthMethod.FACEBOOK, "\"ALRARIX\"", "\"ovey-kr\""));
            assertEquals(AuthResponseCode.valueOf(code).toString(), error.getMessage());
        }
        // NO_USER depends on the method: an error for e-mail login, but sign-up for a social one.
        assertEquals(AuthResultState.STATE_SHOW_ERROR, run("NO_USER", AuthMethod.ALRARIX, null, null));
        assertEquals(AuthResponseCode.NO_USER.toString(), error.getMessage());
        // an unknown social account is sent to sign-up
        assertEquals(AuthResultState.STATE_GOTO_SIGN_UP_WITH_EMAIL, run("NO_USER", AuthMethod.GOOGLE_PLUS, null, null));
        assertNull(error);
    }

    @Test
    public void completedStepsMapToTheirScreens() {
        // Pairs of server code and expected state. The account's method and service lists are
        // empty, so only the code can decide.
        String[][] map = {{"LOGIN_COMPLETE", "STATE_LOGIN_COMPLETE"}, {"TICKET_VALIDATION_SUCCESS", "STATE_LOGIN_COMPLETE"},
                {"SIGNUP_COMPLETE", "STATE_SIGN_UP_COMPLETE"}, {"UNVERIFIED", "STATE_NEED_VERIFICATION"},
                {"NEED_MIGRATION", "STATE_NEED_MIGRATION"}, {"MIGRATION_COMPLETE", "STATE_MIGRATON_COMPLETE"},
                {"PASSWORD_INITIALIZED", "STATE_RESET_PASSWORD"}};
        for (String[] pair : map) {
            // the completion wins over the account's services
            assertEquals(pair[0], AuthResultState.valueOf(pair[1]), run(pair[0], AuthMethod.ALRARIX, "", ""));
            assertNull(error);
        }
    }

    @Test
    public void accountsOutsideThePanelConnectOrChooseAnotherMethod() {
        // An account that belongs only to another service. A method the account already has is
        // offered a connection, while a method it lacks is told to choose another.
        String group = "\"opensurvey-kr\"";
        assertEquals(AuthResultState.STATE_CONNECT_ACCOUNT, run("NEED_REGISTRATION_SERVICE", AuthMethod.ALRARIX, "\"ALRARIX\"", group));
        assertEquals(AuthResultState.STATE_CONNECT_ACCOUNT, run("NEED_REGISTRATION_SERVICE", AuthMethod.FACEBOOK, "\"FACEBOOK\"", group));
        assertEquals(AuthResultState.STATE_CHOOSE_OTHER_METHOD, run("NEED_REGISTRATION_AUTH_METHOD", AuthMethod.GOOGLE_PLUS, "\"ALRARIX\"", group));
        // a panel member signing in with a method not linked yet logs in by e-mail first
        assertEquals(AuthResultState.STATE_GOTO_LOGIN_WITH_EMAIL,
                run("NEED_REGISTRATION_AUTH_METHOD", AuthMethod.GOOGLE_PLUS, "\"ALRARIX\"", group + ",\"ovey-kr\""));
        // e-mail login refused for a panel member or for no service at all is the app's own fault
        assertEquals(AuthResultState.STATE_SHOW_ERROR, run("NEED_REGISTRATION_AUTH_METHOD", AuthMethod.ALRARIX, "\"FACEBOOK\"", "\"ovey-kr\""));
        // NEED_REGISTRATION_AUTH_METHOD on an e-mail login of a panel member gives the fixed
        // internal-error text, not a server code text.
        assertEquals("앱 내부 오류", error.getMessage());
        assertEquals(AuthResultState.STATE_SHOW_ERROR, run("NEED_REGISTRATION_SERVICE", AuthMethod.ALRARIX, "\"ALRARIX\"", ""));
        assertEquals("앱 내부 오류", error.getMessage());
        // The same no-service answer on a social login goes to sign-up instead of an error.
        assertEquals(AuthResultState.STATE_GOTO_SIGN_UP_WITH_EMAIL, run("NEED_REGISTRATION_SERVICE", AuthMethod.FACEBOOK, "\"FACEBOOK\"", ""));

        // one manager started again judges each answer alone
        manager = new AuthManager();
        run("NEED_REGISTRATION_AUTH_METHOD", AuthMethod.GOOGLE_PLUS, "\"ALRARIX\"", group + ",\"ovey-kr\"");
        assertEquals(AuthResultState.STATE_GOTO_SIGN_UP_WITH_EMAIL, run("NO_USER", AuthMethod.GOOGLE_PLUS, null, null));
        run("BAD_CREDENTIAL", AuthMethod.ALRARIX, null, null);
        // After the earlier answers, LOGIN_COMPLETE still completes and error is null, so nothing
        // carries over from one start to the next.
        assertEquals(AuthResultState.STATE_LOGIN_COMPLETE, run("LOGIN_COMPLETE", AuthMethod.ALRARIX, "", ""));
        assertNull(error);
    }

    private static int icon(ImageView view) {
        // Reads which drawable resource the ImageView was last given, through Robolectric's shadow
        // of the drawable.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void inputChecksSwitchIconAndButtonAsTextBecomesValid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText edit = new EditText(activity);
        ImageView image = new ImageView(activity);
        Button button = new Button(activity);
        // Empty text matches neither pattern, so the watcher's first run leaves the button
        // disabled and the off icon shown.
        UIUtil.setEmailCellphoneVerification(edit, image, button);
        assertTrue(!button.isEnabled() && icon(image) == R.drawable.email_icon_off);
        // No dot part after the host, so the e-mail pattern fails and the cellphone one fails too.
        edit.setText("panel.user@example");
        assertTrue(!button.isEnabled());
        edit.setText("panel.user@example.com");
        assertTrue(button.isEnabled() && icon(image) == R.drawable.email_icon_on);
        // A dashed mobile number passes through the cellphone pattern alone.
        edit.setText("010-1234-5678");
        assertTrue(button.isEnabled());
        // A trailing letter fails both patterns, because matches needs the whole text to match.
        edit.setText("0101234567a");
        assertTrue(!button.isEnabled());

        EditText code = new EditText(activity);
        // Five characters are already present before the watcher is attached, against a minimum of
        // six.
        code.setText("12345");
        UIUtil.setLengthVerification(code, image, button, R.drawable.codeno_icon_on, R.drawable.codeno_icon_off, 6);
        assertTrue(!button.isEnabled() && icon(image) == R.drawable.codeno_icon_off); // from the current text on
        // append fires afterTextChanged, and six characters now reach the minimum.
        code.append("6");
        assertTrue(button.isEnabled() && icon(image) == R.drawable.codeno_icon_on);

        // edit already carries the e-mail/cellphone watcher, so both watchers run. The digits pass
        // both rules, so the button ends enabled whichever runs last.
        UIUtil.setCellphoneVerification(edit, null, button); // no icon is fine
        edit.setText("01099990000");
        assertTrue(button.isEnabled());
    }

    private static RetrofitError refusal(int status, String code) {
        // Builds an HTTP error whose JSON body holds only a message code, so getErrorMessage reads
        // it back through getBodyAs with Gson.
        byte[] body = ("{\"message\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8);
        Response response = new Response("http://127.0.0.1/v2/panels/find-email", status, "refused",
                Collections.<Header>emptyList(), new TypedByteArray("application/json; charset=UTF-8", body));
        return RetrofitError.httpError(response.getUrl(), response, new GsonConverter(new Gson()), AuthResponse.class);
    }

    @Test
    public void errorTextComesFromServerCodeOrGivenTextOrNetwork() {
        String given = "일치하는 계정이 존재하지 않습니다.";
        // The server's NO_USER matches the given code, so the given text wins. The next line's
        // code differs, so that code's text wins, and with no given message the code's text is
        // returned.
        assertEquals(given, UIUtil.getErrorMessage(refusal(404, "NO_USER"), given, AuthResponseCode.NO_USER));
        assertEquals(AuthResponseCode.VERIFICATION_EXCEED_LIMIT.toString(),
                UIUtil.getErrorMessage(refusal(429, "VERIFICATION_EXCEED_LIMIT"), given, AuthResponseCode.NO_USER));
        assertEquals(AuthResponseCode.BAD_CREDENTIAL.toString(), UIUtil.getErrorMessage(refusal(400, "BAD_CREDENTIAL"), null, null));

        // A network error has no response, so no server code is read: without a message the
        // network text is returned, and with one the given text is returned.
        RetrofitError offline = RetrofitError.networkError("http://127.0.0.1/v2/panels/login", new IOException("refused"));
        assertEquals("네트워크 연결 상태를 확인해주세요.", UIUtil.getErrorMessage(offline, null, null));
        assertEquals(given, UIUtil.getErrorMessage(offline, given, AuthResponseCode.NO_USER));
    }
}
