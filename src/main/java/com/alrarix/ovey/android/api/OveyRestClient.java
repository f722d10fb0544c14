/*
 * Turns each panel API call, made through Retrofit callbacks, into a Bolts Task that callers can
 * chain. Every method creates a TaskCompletionSource, starts the request and returns the task at
 * once, and the callback later resolves it with a result or an error. Requests take the panel id
 * and device token from the shared OveyConfiguration, and the sign-in and validation calls also
 * send the device model, app version, OS release and manufacturer. On success those calls store
 * the returned panel, ticket and panel id and save the configuration before resolving, so calls
 * that read the panel id need one of them to have succeeded first. Logout clears the stored user
 * info, and two profile reads patch the stored panel.
 */
package com.alrarix.ovey.android.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import bolts.Task;

import com.alrarix.ovey.android.OveyApplication;
import com.alrarix.ovey.android.OveyConfiguration;
import com.alrarix.ovey.android.api.v2.PanelApi;
import com.alrarix.ovey.android.data.AuthMethod;
import com.alrarix.ovey.android.data.v1.AccrualRate;
import com.alrarix.ovey.android.data.v1.ActivityFactor;
import com.alrarix.ovey.android.data.v1.AuthResponse;
import com.alrarix.ovey.android.data.v1.Badge;
import com.alrarix.ovey.android.data.v1.Cellphone;
import com.alrarix.ovey.android.data.v1.Email;
import com.alrarix.ovey.android.data.v1.MyPageInfo;
import com.alrarix.ovey.android.data.v1.Notice;

import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Has no instance fields; all shared state lives in OveyConfiguration, so the single instance only
 * gives callers one access point.
 */
public class OveyRestClient {
    /**
     * Volatile so that a thread seeing a non-null reference in the unlocked check also sees a
     * fully constructed client, which double-checked locking relies on.
     */
    private static volatile OveyRestClient sharedInstance = null;
    /**
     * Lazily creates the single client: the first null check skips locking once it exists, and the
     * second check, inside the lock, stops two threads that both saw null from each building one.
     */
    public static OveyRestClient getInstance() {
        if (sharedInstance == null) {
            synchronized (OveyRestClient.class) {
                if (sharedInstance == null) {
                    sharedInstance = new OveyRestClient();
                }
            }
        }
        return sharedInstance;
    }

    /**
     * Registers an account and resolves with the server's AuthResponse. A 2xx reply also stores
     * the session in OveyConfiguration, while a 4xx reply resolves the task normally with the
     * parsed body, so callers must inspect the response rather than rely on task failure.
     */
    public Task<AuthResponse> signUp(String account, String credential, String accessToken, AuthMethod authMethod, Boolean linkageSignUpAgreed) {
        // Final because the anonymous callback captures it; its task is returned below before the
        // request has finished.
        final Task<AuthResponse>.TaskCompletionSource tcs = Task.create();
        PanelApi panelApi = ApiService.getInstance().getPanelApiService();

        // The application context resolves this app's own package for the version lookup, and
        // Build supplies model, OS release and manufacturer.
        Context context = OveyApplication.getInstance();
        String deviceToken = OveyConfiguration.getInstance().getDeviceToken();
        String deviceString = Build.MODEL;

        // Starts from an initial value so the request is still sent if the package lookup below
        // throws; that exception is ignored.
        String appVersion = "";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // nothing to do
        }

        String osVersion = Build.VERSION.RELEASE;
        String vendor = Build.MANUFACTURER;

        // The two literal zeros are passed as they stand; the callback runs when the request
        // finishes, after signUp has already returned its task.
        panelApi.signUp(account, credential, accessToken, authMethod, 0, 0, linkageSignUpAgreed, deviceToken, deviceString, appVersion, osVersion, vendor, new Callback<AuthResponse>() {
            @Override
            public void success(AuthResponse authResponse, Response response) {
                // The success path expects every body to carry moreInfo with both panel info and
                // ticket info, since both are dereferenced without checks.
                AuthResponse.AuthResponseData responseData = authResponse.getMoreInfo();

                OveyConfiguration oveyConfiguration = OveyConfiguration.getInstance();
                // Panel, ticket and panel id are all set before saveConfig so the three are
                // persisted together; later calls read the panel id back from this configuration.
                oveyConfiguration.setPanel(responseData.getPanelInfo());

                String ticket = responseData.getTicketInfo().getTicket();
                oveyConfiguration.setTicketId(ticket);

                oveyConfiguration.setPanelId(responseData.getPanelInfo().getPanelId());
                oveyConfiguration.saveConfig();

                // Resolved only after saving, so a continuation on this task already sees the new
                // session in OveyConfiguration.
                tcs.setResult(authResponse);
            }

            @Override
            public void failure(RetrofitError error) {
                // The do/while(false) is a block that break can leave early, giving three exits:
                // no HTTP response, a non-4xx status, or a 4xx with a parsed body.
                int statusCode = 0;
                do {
                    // Without a response, for example after a network failure, there is no status
                    // to inspect, so the task fails with the RetrofitError.
                    if (error.getResponse() == null) {
                        tcs.setError(error);
                        break;
                    }

                    statusCode = error.getResponse().getStatus();
                    // Integer division keeps only the status class: 404 / 100 is 4 and goes on to
                    // body parsing, while 500 / 100 is 5 and 302 / 100 is 3, and both fail the
                    // task.
                    if (statusCode / 100 != 4) {
                        tcs.setError(error);
                        break;
                    }

                    // 4xx responses still carry an AuthResponse body
                    AuthResponse authResponse = (AuthResponse) error.getBodyAs(AuthResponse.class);

                    // Resolves normally even though the server rejected the request, and leaves
                    // OveyConfiguration untouched.
                    tcs.setResult(authResponse);
                } while (false);
            }
        });

        return tcs.getTask();
    }

    /**
     * Signs in with account, credential and access token for the given AuthMethod; device details,
     * session storage and 4xx handling match signUp, without the sign-up-only arguments.
     */
    public Task<AuthResponse> login(String account, String credential, String accessToken, AuthMethod authMethod) {
        final Task<AuthResponse>.TaskCompletionSource tcs = Task.create();
        PanelApi panelApi = ApiService.getInstance().getPanelApiService();

        Context context = OveyApplication.getInstance();
        String deviceToken = OveyConfiguration.getInstance().getDeviceToken();
        String deviceString = Build.MODEL;

        String appVersion = "";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // nothing to do
        }

        String osVersion = Build.VERSION.RELEASE;
        String vendor = Build.MANUFACTURER;

        // Same callback contract as signUp: 2xx stores and saves the session, 4xx resolves with
        // the parsed body, anything else fails.
        panelApi.login(account, credential, accessToken, authMethod, deviceToken, deviceString, appVersion, osVersion, vendor, new Callback<AuthResponse>() {
            @Override
            public void success(AuthResponse authResponse, Response response) {
                AuthResponse.AuthResponseData responseData = authResponse.getMoreInfo();

                OveyConfiguration oveyConfiguration = OveyConfiguration.getInstance();
                oveyConfiguration.setPanel(responseData.getPanelInfo());

                String ticket = responseData.getTicketInfo().getTicket();
                oveyConfiguration.setTicketId(ticket);

                oveyConfiguration.setPanelId(responseData.getPanelInfo().getPanelId());
                oveyConfiguration.saveConfig();

                tcs.setResult(authResponse);
            }

            @Override
            public void failure(RetrofitError error) {
                int statusCode = 0;
                do {
                    if (error.getResponse() == null) {
                        tcs.setError(error);
                        break;
                    }

                    statusCode = error.getResponse().getStatus();
                    if (statusCode / 100 != 4) {
                        tcs.setError(error);
                        break;
                    }

                    // 4xx responses still carry an AuthResponse body
                    AuthResponse authResponse = (AuthResponse) error.getBodyAs(AuthResponse.class);

                    tcs.setResult(authResponse);
                } while (false);
            }
        });

        return tcs.getTask();
    }

    /**
     * Signs in by cellphone number and credential; device details, session storage and the
     * 4xx-as-result rule are the same as in login.
     */
    public Task<AuthResponse> loginCellPhone(String cellphone, String credential) {
        final Task<AuthResponse>.TaskCompletionSource tcs = Task.create();
        PanelApi panelApi = ApiService.getInstance().getPanelApiService();

        Context context = OveyApplication.getInstance();
        String deviceToken = OveyConfiguration.getInstance().getDeviceToken();
        String deviceString = Build.MODEL;

        String appVersion = "";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // nothing to do
        }

        String osVersion = Build.VERSION.RELEASE;
        String vendor = Build.MANUFACTURER;

        panelApi.loginCellPhone(cellphone, credential, deviceToken, deviceString, appVersion, osVersion, vendor, new Callback<AuthResponse>() {
            @Override
            public void success(AuthResponse authResponse, Response response) {
                AuthResponse.AuthResponseData responseData = authResponse.getMoreInfo();

                OveyConfiguration oveyConfiguration = OveyConfiguration.getInstance();
                oveyConfiguration.setPanel(responseData.getPanelInfo());

                String ticket = responseData.getTicketInfo().getTicket();
                oveyConfiguration.setTicketId(ticket);

                oveyConfiguration.setPanelId(responseData.getPanelInfo().getPanelId());
                oveyConfiguration.saveConfig();

                tcs.setResult(authResponse);
            }

            @Override
            public void failure(RetrofitError error) {
                int statusCode = 0;
                do {
                    if (error.getResponse() == null) {
                        tcs.setError(error);
                        break;
                    }

                    statusCode = error.getResponse().getStatus();
                    if (statusCode / 100 != 4) {
                        tcs.setError(error);
                        break;
                    }

                    // 4xx responses still carry an AuthResponse body
                    AuthResponse authResponse = (AuthResponse) error.getBodyAs(AuthResponse.class);

                    tcs.setResult(authResponse);
                } while (false);
            }
        });

        return tcs.getTask();
    }

    /**
     * Signs in through the legacy endpoint with account and credential only; everything after the
     * request is handled exactly as in login.
     */
    public Task<AuthResponse> loginLegacy(String account, String credential) {
        final Task<AuthResponse>.TaskCompletionSource tcs = Task.create();
        PanelApi panelApi = ApiService.getInstance().getPanelApiService();

        Context context = OveyApplication.getInstance();
        String deviceToken = OveyConfiguration.getInstance().getDeviceToken();
        String deviceString = Build.MODEL;

        String appVersion = "";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // nothing to do
        }

        String osVersion = Build.VERSION.RELEASE;
        String vendor = Build.MANUFACTURER;

        panelApi.loginLegacy(account, credential, deviceToken, deviceString, appVersion, osVersion, vendor, new Callback<AuthResponse>() {
            @Override
            public void success(AuthResponse authResponse, Response response) {
                AuthResponse.AuthResponseData responseData = authResponse.getMoreInfo();

                OveyConfiguration oveyConfiguration = OveyConfiguration.getInstance();
                oveyConfiguration.setPanel(responseData.getPanelInfo());

                String ticket = responseData.getTicketInfo().getTicket();
                oveyConfiguration.setTicketId(ticket);

                oveyConfiguration.setPanelId(responseData.getPanelInfo().getPanelId());
                oveyConfiguration.saveConfig();

                tcs.setResult(authResponse);
            }

            @Override
            public void failure(RetrofitError error) {
                int statusCode = 0;
                do {
                    if (error.getResponse() == null) {
                        tcs.setError(error);
                        break;
                    }

                    statusCode = error.getResponse().getStatus();
                    if (statusCode / 100 != 4) {
                        tcs.setError(error);
                        break;
                    }

                    // 4xx responses still carry an AuthResponse body
                    AuthResponse authResponse = (AuthResponse) error.getBodyAs(AuthResponse.class);

                    tcs.setResult(authResponse);
                } while (false);
            }
        });

        return tcs.getTask();
    }

    /**
     * Ends the session named by the stored panel id. Stored user info is reset only once the
     * server confirms, so a failed logout leaves the local session in place.
     */
    public Task<Void> logout() {
        final Task<Void>.TaskCompletionSource tcs = Task.create();
        PanelApi panelApi = ApiService.getInstance().getPanelApiService();

        OveyConfiguration oveyConfiguration = OveyConfiguration.getInstance();

        String panelId = oveyConfiguration.getPanelId();

        panelApi.logout(panelId, "", new Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {

                OveyConfiguration.getInstance().resetUserInfo();

                // Void tasks are completed with null because there is no value to deliver.
                tcs.setResult(null);
            }

            @Override
            public void failure(RetrofitError error) {
                tcs.setError(error);
            }
        });

        return tcs.getTask();
    }

    /**
     * Re-checks the stored session by panel id and refreshes the stored panel, ticket and panel id
     * from the reply. Unlike the sign-in methods, every failure, 4xx included, fails the task.
     */
    public Task<AuthResponse> validation() {
        final Task<AuthResponse>.TaskCompletionSource tcs = Task.create();
        PanelApi panelApi = ApiService.getInstance().getPanelApiService();

        OveyConfiguration oveyConfiguration = OveyConfiguration.getInstance();
        String panelId = oveyConfiguration.getPanelId();

        Context context = OveyApplication.getInstance();
        String deviceToken = OveyConfiguration.getInstance().getDeviceToken();
        String deviceString = Build.MODEL;

        String appVersion = "";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // nothing to do
        }

        String osVersion = Build.VERSION.RELEASE;
        String vendor = Build.MANUFACTURER;

        // Needs a panel id from an earlier sign-in; the success callback stores the reply the same
        // way signUp does.
        panelApi.validation(panelId, deviceToken, deviceString, appVersion, osVersion, vendor, new Callback<AuthResponse>() {
            @Override
            public void success(AuthResponse authResponse, Response response) {
                AuthResponse.AuthResponseData responseData = authResponse.getMoreInfo();

                OveyConfiguration oveyConfiguration = OveyConfiguration.getInstance();
                oveyConfiguration.setPanel(responseData.getPanelInfo());

                String ticket = responseData.getTicketInfo().getTicket();
                oveyConfiguration.setTicketId(ticket);

                oveyConfiguration.setPanelId(responseData.getPanelInfo().getPanelId());
                oveyConfiguration.saveConfig();

                tcs.setResult(authResponse);
            }

            @Override
            public void failure(RetrofitError error) {
                // No status inspection here, so a 4xx body is not parsed and the caller receives
                // the RetrofitError.
                tcs.setError(error);
            }
        });

        return tcs.getTask();
    }

    /**
     * Validates through the legacy endpoint, whose request carries only device details and not the
     * stored panel id. On success the panel, ticket and panel id from the reply replace the stored
     * ones.
     */
    public Task<AuthResponse> legacyValidation() {
        final Task<AuthResponse>.TaskCompletionSource tcs = Task.create();
        PanelApi panelApi = ApiService.getInstance().getPanelApiService();

        OveyConfiguration oveyConfiguration = OveyConfiguration.getInstance();
        String panelId = oveyConfiguration.getPanelId();

        Context context = OveyApplication.getInstance();
        String deviceToken = OveyConfiguration.getInstance().getDeviceToken();
        String deviceString = Build.MODEL;

        String appVersion = "";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // nothing to do
        }

        String osVersion = Build.VERSION.RELEASE;
        String vendor = Build.MANUFACTURER;

        panelApi.validationLegacy(deviceToken, deviceString, appVersion, osVersion, vendor, new Callback<AuthResponse>() {
            @Override
            public void success(AuthResponse authResponse, Response response) {
                AuthResponse.AuthResponseData responseData = authResponse.getMoreInfo();

                OveyConfiguration oveyConfiguration = OveyConfiguration.getInstance();
                oveyConfiguration.setPanel(responseData.getPanelInfo());

                String ticket = responseData.getTicketInfo().getTicket();
                oveyConfiguration.setTicketId(ticket);

                oveyConfiguration.setPanelId(responseData.getPanelInfo().getPanelId());
                oveyConfiguration.saveConfig();

                tcs.setResult(authResponse);
            }

            @Override
            public void failure(RetrofitError error) {
                tcs.setError(error);
            }
        });

        return tcs.getTask();
    }

    /**
     * Sends the stored panel id with current device details. Success resolves with null and
     * changes nothing in OveyConfiguration, so the stored panel and ticket stay as they were.
     */
    public Task<Void> renew() {
        final Task<Void>.TaskCompletionSource tcs = Task.create();
        PanelApi panelApi = ApiService.getInstance().getPanelApiService();

        OveyConfiguration oveyConfiguration = OveyConfiguration.getInstance();
        String panelId = oveyConfiguration.getPanelId();

        Context context = OveyApplication.getInstance();
        String deviceToken = OveyConfiguration.getInstance().getDeviceToken();
        String deviceString = Build.MODEL;

        String appVersion = "";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // nothing to do
        }

        String osVersion = Build.VERSION.RELEASE;
        String vendor = Build.MANUFACTURER;

        panelApi.renew(panelId, deviceToken, deviceString, appVersion, osVersion, vendor, new Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                tcs.setResult(null);
            }

            @Override
            public void failure(RetrofitError error) {
                tcs.setError(error);
            }
        });

        return tcs.getTask();
    }

    /**
     * Moves the current panel to toAccount with the given auth method and token; toAccount is
     * final because the anonymous callback reads it.
     */
    public Task<AuthResponse> migration(final String toAccount, AuthMethod authMethod, String accessToken) {
        final Task<AuthResponse>.TaskCompletionSource tcs = Task.create();
        PanelApi panelApi = ApiService.getInstance().getPanelApiService();

        OveyConfiguration oveyConfiguration = OveyConfiguration.getInstance();
        String panelId = oveyConfiguration.getPanelId();

        panelApi.migration(panelId, toAccount, authMethod, accessToken, new Callback<AuthResponse>() {
            @Override
            public void success(AuthResponse authResponse, Response response) {
                // The stored panel may be absent, so its email is updated only when one exists;
                // this method does not call saveConfig itself.
                if (OveyConfiguration.getInstance().getPanel() != null) {
                    OveyConfiguration.getInstance().getPanel().setEmail(toAccount);
                }

                tcs.setResult(authResponse);
            }

            @Override
            public void failure(RetrofitError error) {
                tcs.setError(error);
            }
        });

        return tcs.getTask();
    }

    /**
     * Checks a password for the stored panel. Any rejection reaches the caller as a failed task
     * carrying the RetrofitError, since every failure goes to setError.
     */
    public Task<Void> verifyPassword(String password) {
        final Task<Void>.TaskCompletionSource tcs = Task.create();
        PanelApi panelApi = ApiService.getInstance().getPanelApiService();

        OveyConfiguration oveyConfiguration = OveyConfiguration.getInstance();
        String panelId = oveyConfiguration.getPanelId();

        panelApi.verifyPassword(panelId, password, new Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                tcs.setResult(null);
            }

            @Override
            public void failure(RetrofitError error) {
                tcs.setError(error);
            }
        });

        return tcs.getTask();
    }

    /**
     * Sends a new password for the stored panel; on success nothing in OveyConfiguration changes
     * and the task resolves with null.
     */
    public Task<Void> modifyPassword(String newPassword) {
        final Task<Void>.TaskCompletionSource tcs = Task.create();
        PanelApi panelApi = ApiService.getInstance().getPanelApiService();

        OveyConfiguration oveyConfiguration = OveyConfiguration.getInstance();
        String panelId = oveyConfiguration.getPanelId();

        panelApi.modifyPassword(panelId, newPassword, new Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                tcs.setResult(null);
            }

            @Override
            public void failure(RetrofitError error) {
                tcs.setError(error);
            }
        });

        return tcs.getTask();
    }

    /**
     * Posts the cellphone for the stored panel and resolves with null; verification takes the same
     * cellphone together with a code.
     */
    public Task<Void> requestVerificationCode(String cellphone) {
        final Task<Void>.TaskCompletionSource tcs = Task.create();
        PanelApi panelApi = ApiService.getInstance().getPanelApiService();

        OveyConfiguration oveyConfiguration = OveyConfiguration.getInstance();
        String panelId = oveyConfiguration.getPanelId();

        panelApi.requestVerificationCode(panelId, cellphone, new Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                tcs.setResult(null);
            }

            @Override
            public void failure(RetrofitError error) {
                tcs.setError(error);
            }
        });

        return tcs.getTask();
    }

    /**
     * Resolves with the Cellphone the server returns. Inside success the parameter name cellphone
     * shadows the method argument and means the response.
     */
    public Task<Cellphone> verification(String cellphone, String verificationCode) {
        final Task<Cellphone>.TaskCompletionSource tcs = Task.create();
        PanelApi panelApi = ApiService.getInstance().getPanelApiService();

        OveyConfiguration oveyConfiguration = OveyConfiguration.getInstance();
        String panelId = oveyConfiguration.getPanelId();

        panelApi.verification(panelId, cellphone, verificationCode, new Callback<Cellphone>() {
            @Override
            public void success(Cellphone cellphone, Response response) {
                tcs.setResult(cellphone);
            }

            @Override
            public void failure(RetrofitError error) {
                tcs.setError(error);
            }
        });

        return tcs.getTask();
    }

    /**
     * Reads no stored panel id, so it can run before any sign-in; the three lookup values are
     * passed through as given.
     */
    public Task<Void> findPassword(String email, String loginId, String cellphone) {
        final Task<Void>.TaskCompletionSource tcs = Task.create();
        PanelApi panelApi = ApiService.getInstance().getPanelApiService();

        panelApi.findPassword(email, loginId, cellphone, new Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                tcs.setResult(null);
            }

            @Override
            public void failure(RetrofitError error) {
                tcs.setError(error);
            }
        });

        return tcs.getTask();
    }

    /**
     * Also independent of the stored session: only the email is sent, and success carries no data.
     */
    public Task<Void> resetPassword(String email) {
        final Task<Void>.TaskCompletionSource tcs = Task.create();
        PanelApi panelApi = ApiService.getInstance().getPanelApiService();

        panelApi.resetPassword(email, new Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                tcs.setResult(null);
            }

            @Override
            public void failure(RetrofitError error) {
                tcs.setError(error);
            }
        });

        return tcs.getTask();
    }

    /**
     * Looks up an Email from cellphone, user id and name without a stored panel id, and resolves
     * with the response object as received.
     */
    public Task<Email> findEmail(String cellphone, String userId, String name) {
        final Task<Email>.TaskCompletionSource tcs = Task.create();
        PanelApi panelApi = ApiService.getInstance().getPanelApiService();

        panelApi.findEmail(cellphone, userId, name, new Callback<Email>() {
            @Override
            public void success(Email email, Response response) {
                tcs.setResult(email);
            }

            @Override
            public void failure(RetrofitError error) {
                tcs.setError(error);
            }
        });

        return tcs.getTask();
    }

    /**
     * Reads the Badge for the stored panel and hands it back unchanged; nothing is cached in
     * OveyConfiguration.
     */
    public Task<Badge> getBadgeInfo() {
        final Task<Badge>.TaskCompletionSource tcs = Task.create();
        PanelApi panelApi = ApiService.getInstance().getPanelApiService();

        OveyConfiguration oveyConfiguration = OveyConfiguration.getInstance();
        String panelId = oveyConfiguration.getPanelId();

        panelApi.getBadgeInfo(panelId, new Callback<Badge>() {
            @Override
            public void success(Badge badge, Response response) {
                tcs.setResult(badge);
            }

            @Override
            public void failure(RetrofitError error) {
                tcs.setError(error);
            }
        });

        return tcs.getTask();
    }

    /**
     * Requests the notice list for the stored panel and resolves with the list as received,
     * storing nothing locally.
     */
    public Task<List<Notice>> getNotices(Date date) {
        final Task<List<Notice>>.TaskCompletionSource tcs = Task.create();
        PanelApi panelApi = ApiService.getInstance().getPanelApiService();

        OveyConfiguration oveyConfiguration = OveyConfiguration.getInstance();
        String panelId = oveyConfiguration.getPanelId();

        panelApi.getNotices(panelId, null, new Callback<List<Notice>>() {
            @Override
            public void success(List<Notice> notices, Response response) {
                tcs.setResult(notices);
            }

            @Override
            public void failure(RetrofitError error) {
                tcs.setError(error);
            }
        });

        return tcs.getTask();
    }

    /**
     * Copies the returned profile info onto the stored panel before resolving, so readers of
     * OveyConfiguration see it. Because getPanel's result is used directly, a panel must already
     * be stored by a sign-in or validation call.
     */
    public Task<MyPageInfo> getMyPageInfo() {
        final Task<MyPageInfo>.TaskCompletionSource tcs = Task.create();
        PanelApi panelApi = ApiService.getInstance().getPanelApiService();

        OveyConfiguration oveyConfiguration = OveyConfiguration.getInstance();
        String panelId = oveyConfiguration.getPanelId();

        panelApi.getMyPageInfo(panelId, new Callback<MyPageInfo>() {
            @Override
            public void success(MyPageInfo myPageInfo, Response response) {
                OveyConfiguration.getInstance().getPanel().setProfileInfo(myPageInfo.getProfileInfo());

                tcs.setResult(myPageInfo);
            }

            @Override
            public void failure(RetrofitError error) {
                tcs.setError(error);
            }
        });

        return tcs.getTask();
    }

    /**
     * Like getMyPageInfo, writes the returned rate onto the stored panel before resolving and
     * needs that panel to exist; neither method calls saveConfig.
     */
    public Task<AccrualRate> getAccrualRate() {
        final Task<AccrualRate>.TaskCompletionSource tcs = Task.create();
        PanelApi panelApi = ApiService.getInstance().getPanelApiService();

        OveyConfiguration oveyConfiguration = OveyConfiguration.getInstance();
        String panelId = oveyConfiguration.getPanelId();

        panelApi.getAccrualRate(panelId, new Callback<AccrualRate>() {
            @Override
            public void success(AccrualRate accrualRate, Response response) {
                OveyConfiguration.getInstance().getPanel().setAccrualRate(accrualRate.getAccrualRate());
                tcs.setResult(accrualRate);
            }

            @Override
            public void failure(RetrofitError error) {
                tcs.setError(error);
            }
        });

        return tcs.getTask();
    }

    /**
     * Returns the ActivityFactor for the stored panel without storing it anywhere.
     */
    public Task<ActivityFactor> getActivityFactor() {
        final Task<ActivityFactor>.TaskCompletionSource tcs = Task.create();
        PanelApi panelApi = ApiService.getInstance().getPanelApiService();

        OveyConfiguration oveyConfiguration = OveyConfiguration.getInstance();
        String panelId = oveyConfiguration.getPanelId();

        panelApi.getActivityFactor(panelId, new Callback<ActivityFactor>() {
            @Override
            public void success(ActivityFactor activityFactor, Response response) {
                tcs.setResult(activityFactor);
            }

            @Override
            public void failure(RetrofitError error) {
                tcs.setError(error);
            }
        });

        return tcs.getTask();
    }

    /**
     * The request carries the stored panel id and the stored device token, the same token the
     * sign-in methods send, along with the message text.
     */
    public Task<Void> requestTestPush(String message) {
        final Task<Void>.TaskCompletionSource tcs = Task.create();
        PanelApi panelApi = ApiService.getInstance().getPanelApiService();

        OveyConfiguration oveyConfiguration = OveyConfiguration.getInstance();
        String panelId = oveyConfiguration.getPanelId();
        String deviceToken = oveyConfiguration.getDeviceToken();

        panelApi.requestTestPush(panelId, deviceToken, message, new Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                tcs.setResult(null);
            }

            @Override
            public void failure(RetrofitError error) {
                tcs.setError(error);
            }
        });

        return tcs.getTask();
    }
}
