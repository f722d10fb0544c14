/*
 * Turns a server AuthResponse and the user's chosen AuthInfo into one AuthResultState for the UI.
 * start resets the per-run flags, and prepare derives them from the response code and from the
 * account's services and supported methods. A chain of private steps, each dispatched through
 * processNextStep, then narrows the outcome. Every path ends in STATE_END, which calls the
 * AuthUICallback exactly once. The fields hold state between steps, so one instance handles one
 * run at a time.
 */
package com.alrarix.ovey.android.auth;

import com.alrarix.ovey.android.data.AuthInfo;
import com.alrarix.ovey.android.data.AuthMethod;
import com.alrarix.ovey.android.data.AuthResponseCode;
import com.alrarix.ovey.android.data.v1.AuthResponse;
import com.alrarix.ovey.android.data.v1.UserAccount;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthManager {
    private static final Logger log = LoggerFactory.getLogger(AuthManager.class);

    /**
     * This is the outcome passed to the callback; every path sets it before reaching STATE_END, so
     * a value from an earlier run is never reported.
     */
    private AuthResultState state;
    /**
     * Non-null only alongside STATE_SHOW_ERROR; start clears it.
     */
    private Error authProcessError;

    private AuthInfo authInfo;
    private AuthResponseCode responseCode;
    /**
     * Set by prepare when the response code is itself a failure, and startAuthProcess then skips
     * every later check.
     */
    private boolean error;
    /**
     * inGSSO means the account lists at least one service, and inPanel means that list contains
     * "ovey-kr", so inPanel implies inGSSO.
     */
    private boolean inGSSO;
    private boolean inPanel;
    /**
     * True when the account's supported authentications include the method the user tried.
     */
    private boolean availableAuthProvider;

    private AuthUICallback authUICallback;

    /**
     * These are the steps of the decision chain, and STATE_END is its single exit.
     */
    private enum AuthHandlerState {
        STATE_INIT,
        STATE_GSSO_CHECK,
        STATE_PANEL_CHECK,
        STATE_PANEL_PROVIDER_CHECK,
        STATE_NOT_PANEL_PROVIDER_CHECK,
        STATE_END
    }

    public void start(final AuthResponse authResponse, final AuthInfo authInfo, AuthUICallback authCallback){
        // A second start on the same instance judges its answer alone.
        error = inGSSO = inPanel = availableAuthProvider = false;
        authProcessError = null;
        this.authInfo = authInfo;
        // Stored before prepare so that startAuthProcess can look it up in the completion map and
        // build the error text from it.
        responseCode = authResponse.getMessage();

        authUICallback = authCallback;
        prepare(authResponse, authInfo);
        // The whole chain runs on this call stack, so the callback has fired by the time start
        // returns.
        processNextStep(AuthHandlerState.STATE_INIT);
    }

    /**
     * Sets the flags that later steps read. Example: NO_USER with FACEBOOK sets nothing and ends
     * in STATE_GOTO_SIGN_UP_WITH_EMAIL, while NO_USER with ALRARIX is an error.
     */
    private void prepare(AuthResponse authResponse, AuthInfo authInfo) {
        Set<AuthResponseCode> errorSet = new HashSet<AuthResponseCode>(Arrays.asList(
                AuthResponseCode.BAD_CREDENTIAL,
                AuthResponseCode.DUPLICATE_EMAIL,
                AuthResponseCode.NEED_LOGIN_LEGACY,
                AuthResponseCode.INVALID_PARAMETER
        ));
        if (errorSet.contains(authResponse.getMessage())){
            error = true;
        } else if(authResponse.getMessage() == AuthResponseCode.NO_USER && authInfo.getAuthMethod() == AuthMethod.ALRARIX) {
            error = true;
        } else if(authResponse.getMessage() != AuthResponseCode.NO_USER && authResponse.getMoreInfo() != null) {
            UserAccount account = authResponse.getMoreInfo().getUserInfo();
            List<AuthMethod> authMethods = account.getSupportedAuthentications();
            List<String> services = account.getServices();
            if(!services.isEmpty()){
                inGSSO = true;
                if(services.contains("ovey-kr")){
                    inPanel = true;
                }
            }
            // Checked apart from services, and only checkNotPanelAuthMethod reads it.
            if(authMethods.contains(authInfo.getAuthMethod())){
                availableAuthProvider = true;
            }
        }
    }

    /**
     * Each step calls back into this dispatcher with the next state instead of returning it, so
     * control only unwinds after endAuthProcess has run.
     */
    public void processNextStep(AuthHandlerState authHandlerState){
        switch (authHandlerState){
            case STATE_INIT:
                startAuthProcess();
                break;
            case STATE_GSSO_CHECK:
                checkIfGssoUser();
                break;
            case STATE_PANEL_CHECK:
                checkIfPanel();
                break;
            case STATE_PANEL_PROVIDER_CHECK:
                checkPanelAuthMethod();
                break;
            case STATE_NOT_PANEL_PROVIDER_CHECK:
                checkNotPanelAuthMethod();
                break;
            case STATE_END:
                endAuthProcess();
                break;

        }
    }

    private void startAuthProcess() {
        if(error){
            state = AuthResultState.STATE_SHOW_ERROR;
            authProcessError = errorFromCode(responseCode);
            processNextStep(AuthHandlerState.STATE_END);
        } else {
            // These codes are final on their own and bypass the account checks, with
            // LOGIN_COMPLETE and TICKET_VALIDATION_SUCCESS both giving STATE_LOGIN_COMPLETE.
            // Example: UNVERIFIED yields STATE_NEED_VERIFICATION whatever the flags are.
            Map<AuthResponseCode,AuthResultState> completeState = new HashMap<AuthResponseCode,AuthResultState>();
            completeState.put(AuthResponseCode.LOGIN_COMPLETE, AuthResultState.STATE_LOGIN_COMPLETE);
            completeState.put(AuthResponseCode.SIGNUP_COMPLETE, AuthResultState.STATE_SIGN_UP_COMPLETE);
            completeState.put(AuthResponseCode.UNVERIFIED, AuthResultState.STATE_NEED_VERIFICATION);
            completeState.put(AuthResponseCode.NEED_MIGRATION, AuthResultState.STATE_NEED_MIGRATION);
            completeState.put(AuthResponseCode.TICKET_VALIDATION_SUCCESS, AuthResultState.STATE_LOGIN_COMPLETE);
            completeState.put(AuthResponseCode.MIGRATION_COMPLETE, AuthResultState.STATE_MIGRATON_COMPLETE);
            completeState.put(AuthResponseCode.PASSWORD_INITIALIZED, AuthResultState.STATE_RESET_PASSWORD);

            AuthResultState completedState;
            if ((completedState = completeState.get(responseCode)) != null){
                state = completedState;
                processNextStep(AuthHandlerState.STATE_END);
            } else {
                // Any other non-error code, such as NO_USER with a social method, goes on to the
                // account checks.
                processNextStep(AuthHandlerState.STATE_GSSO_CHECK);
            }
        }
    }

    private void checkIfGssoUser(){
        if(inGSSO){
            processNextStep(AuthHandlerState.STATE_PANEL_CHECK);
        } else {
            switch (authInfo.getAuthMethod()){
                case FACEBOOK:
                case GOOGLE_PLUS:
                    state = AuthResultState.STATE_GOTO_SIGN_UP_WITH_EMAIL;
                    break;
                default:
                    state = AuthResultState.STATE_SHOW_ERROR;
                    authProcessError = errorFromMessage("앱 내부 오류");
                    break;
            }
            processNextStep(AuthHandlerState.STATE_END);
        }
    }

    private void checkIfPanel(){
        AuthHandlerState nextState;
        // Only reached with inGSSO set, and panel membership picks which provider check runs.
        if(inPanel){
            nextState = AuthHandlerState.STATE_PANEL_PROVIDER_CHECK;
        }else {
            nextState = AuthHandlerState.STATE_NOT_PANEL_PROVIDER_CHECK;
        }
        processNextStep(nextState);
    }

    private void checkPanelAuthMethod() {
        // A panel member who arrives with a social method is sent to log in by email, while
        // ALRARIX reaching here is reported as an internal error.
        switch (authInfo.getAuthMethod()){
            case FACEBOOK:
            case GOOGLE_PLUS:
                state = AuthResultState.STATE_GOTO_LOGIN_WITH_EMAIL;
                break;
            default:
                state = AuthResultState.STATE_SHOW_ERROR;
                authProcessError = errorFromMessage("앱 내부 오류");
                break;
        }
        processNextStep(AuthHandlerState.STATE_END);
    }

    /**
     * For a GSSO user who is not a panel member, ALRARIX always connects, and social logins connect
     * only if the account supports that provider.
     */
    private void checkNotPanelAuthMethod() {
        switch (authInfo.getAuthMethod()){
            case FACEBOOK:
            case GOOGLE_PLUS:
            // Example: a GOOGLE_PLUS login for an account whose supported list holds only ALRARIX
            // gives STATE_CHOOSE_OTHER_METHOD.
            if(availableAuthProvider){
                state = AuthResultState.STATE_CONNECT_ACCOUNT;
            } else {
                state = AuthResultState.STATE_CHOOSE_OTHER_METHOD;
            }
                break;
            case ALRARIX:
            state = AuthResultState.STATE_CONNECT_ACCOUNT;    
            break;
            default:
            state = AuthResultState.STATE_SHOW_ERROR;
            authProcessError = errorFromMessage("앱 내부 오류");
            break;
        }
        processNextStep(AuthHandlerState.STATE_END);
    }

    private void endAuthProcess() {
        // This is the only callback invocation, and authInfo is handed back as it was given to
        // start.
        authUICallback.authResultReceived(state, authInfo, authProcessError);
    }

    private Error errorFromCode(AuthResponseCode code) {
        return errorFromMessage(code.toString());
    }

    private Error errorFromMessage(String message){
        return new Error(message);
    }

}
