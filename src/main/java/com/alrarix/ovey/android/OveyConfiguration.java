/*
 * Keeps the app's settings in memory and persists them in a SecurePreferences store: the login
 * ticket, panel id, push device token, push vibrate, sound and ringtone choices, and the coach
 * mark step. getInstance builds one shared object, and its constructor opens the store and calls
 * loadConfig. Before reading, loadConfig compares the stored last version code with the installed
 * one. If the stored code is older, it can first move legacy values out of the default
 * SharedPreferences under new key names. saveConfig writes every persisted field plus the current
 * version code, while saveTicketId and savePushToken each rewrite a single key.
 */
package com.alrarix.ovey.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.alrarix.ovey.android.data.v1.Panel;
import com.securepreferences.SecurePreferences;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;

@Data
public class OveyConfiguration {
    /**
     * volatile is needed for the double-checked lock in getInstance, so other threads never see a
     * half-built instance.
     */
    private volatile static OveyConfiguration sharedInstance = null;

    /**
     * These are the step values stored in coachMark, and BEFORE_1 is the default when nothing is
     * saved.
     */
    public static int COACH_MARK_BEFORE_1 = 0;
    public static int COACH_MARK_AFTER_1 = 1;
    public static int COACH_MARK_BEFORE_2 = 2;
    public static int COACH_MARK_AFTER_2 = 3;


    @Setter(AccessLevel.NONE)
    private SecurePreferences mSecurePreferences;
    @Setter(AccessLevel.NONE)
    private Context mContext = OveyApplication.getInstance();

    private String ticketId;
    private String panelId;
    private String deviceToken;

    private boolean vibratePush;
    private boolean soundPush;
    private String ringtonePush;

    private int coachMark;

    /**
     * This field is not written by saveConfig and is only cleared by resetUserInfo.
     */
    private Panel panel; // Cache for Panel Profile.

    public static OveyConfiguration getInstance() {
        if (sharedInstance == null) {
            synchronized (OveyConfiguration.class) {
                // The second null check inside the lock stops two threads that both passed the
                // first check from each creating an instance.
                if (sharedInstance == null) {
                    sharedInstance = new OveyConfiguration();
                }
            }
        }
        return sharedInstance;
    }

    public OveyConfiguration() {
        mSecurePreferences = new SecurePreferences(mContext);
        loadConfig();
    }

    public void saveConfig() {
        SecurePreferences.Editor editor = mSecurePreferences.edit();
        editor.putString("ticket", ticketId);
        editor.putString("device.token", deviceToken);
        editor.putString("panel.id", panelId);
        editor.putBoolean("push.vibrate", vibratePush);
        editor.putBoolean("push.sound", soundPush);
        editor.putString("push.ringtone", ringtonePush);
        editor.putInt("coachMark", coachMark);
        // Saving the version code here also marks the data as migrated, so isMigrated returns true
        // on later loads.
        editor.putInt("last.version.code", getCurrentVersionCode());
        editor.apply();
    }

    public void loadConfig() {
        if (!isMigrated()) {
            migration();
        }
        ticketId = mSecurePreferences.getString("ticket", "");
        deviceToken = mSecurePreferences.getString("device.token", "");
        // A legacy prefix is stripped, so "GCM:abc" becomes "abc".
        if (deviceToken.startsWith("GCM:")) {
            deviceToken = deviceToken.substring(4);
        }
        panelId = mSecurePreferences.getString("panel.id", "");
        vibratePush = mSecurePreferences.getBoolean("push.vibrate", true);
        soundPush = mSecurePreferences.getBoolean("push.sound", true);
        // When no ringtone is saved, the system's default notification sound URI is used.
        ringtonePush = mSecurePreferences.getString("push.ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
        coachMark = mSecurePreferences.getInt("coachMark", COACH_MARK_BEFORE_1);
    }

    // Initialize User Information
    public void resetUserInfo() {
        // These nulls are written to the store by saveConfig, and the WebView's session cookies
        // are cleared as well.
        ticketId = null;
        panelId = null;
        panel = null;
        saveConfig();

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookie();
    }


    /**
     * Only the ticket key is rewritten; other keys and the version code stay as they are.
     */
    public void saveTicketId() {
        SharedPreferences.Editor editor = mSecurePreferences.edit();
        editor.putString("ticket", ticketId);
        editor.apply();
    }

    public void savePushToken() {
        SharedPreferences.Editor editor = mSecurePreferences.edit();
        editor.putString("device.token", deviceToken);
        editor.apply();
    }

    /**
     * The result is 0 if package info cannot be found, and migration treats 0 as needing
     * migration.
     */
    private int getCurrentVersionCode() {
        int currentVersionCode = 0;
        PackageManager manager = OveyApplication.getInstance().getPackageManager();

        try {
            PackageInfo info = manager.getPackageInfo(
                    OveyApplication.getInstance().getPackageName(), 0);
            currentVersionCode = info.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
        }

        return currentVersionCode;
    }

    private void migration() {
        int currentVersion = getCurrentVersionCode();

        // For example, an installed version code of 37 or 0 runs v2Migration, while 1 through 36
        // skip it.
        if (currentVersion == 0 ||
                currentVersion > 36) {
            v2Migration();
        }
    }

    private void v2Migration() {
        migrationToSecurePref();
        // Recording the installed version here makes isMigrated pass on later loads.
        putInt("last.version.code", getCurrentVersionCode());
    }

    private void migrationToSecurePref() {
        SharedPreferences unsecurePreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The legacy "devicetoken" key is read from the default preferences first, then from the
        // secure store, then defaults to "".
        deviceToken = unsecurePreferences.getString("devicetoken", mSecurePreferences.getString("devicetoken", ""));
        if (deviceToken.startsWith("GCM:")) {
            deviceToken = deviceToken.substring(4);
        }
        ticketId = unsecurePreferences.getString("ticket", mSecurePreferences.getString("ticket", ""));
        vibratePush = unsecurePreferences.getBoolean("push_vibrate", true);
        ringtonePush = unsecurePreferences.getString("push_sound", "");
        // The old format stored only a ringtone string, so an empty string means sound was off.
        soundPush = !TextUtils.isEmpty(ringtonePush);
        // A new install has no old push keys and keeps loadConfig's defaults.
        boolean oldVibrate = unsecurePreferences.contains("push_vibrate");
        boolean oldSound = unsecurePreferences.contains("push_sound");

        // Removing the legacy keys keeps them from being read again on a later migration.
        unsecurePreferences.edit()
                .remove("devicetoken")
                .remove("ticket")
                .remove("push_sound")
                .remove("push_vibrate")
                .remove("BaseUrl")
                .remove("SurveyUrl")
                .remove("OveyShopUrl")
                .apply();

        SecurePreferences.Editor editor = mSecurePreferences.edit();
        editor.putString("device.token", deviceToken)
                .putString("ticket", ticketId);
        if (oldVibrate) {
            editor.putBoolean("push.vibrate", vibratePush);
        }
        if (oldSound) {
            editor.putBoolean("push.sound", soundPush)
                    .putString("push.ringtone", ringtonePush);
        }
        editor.apply();
    }

    private boolean isMigrated() {
        // A store that was never saved reads 0; a stored 40 with 40 installed counts as migrated.
        int lastVersionCode = mSecurePreferences.getInt("last.version.code", 0);
        if (lastVersionCode >= getCurrentVersionCode()) {
            return true;
        }
        return false;
    }

    public void putInt(String key, int value) {
        SecurePreferences.Editor editor = mSecurePreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mSecurePreferences.getBoolean(key, defValue);
    }
}
