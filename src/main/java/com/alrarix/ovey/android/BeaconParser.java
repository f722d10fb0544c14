package com.alrarix.ovey.android;

import android.content.Context;
import android.content.pm.PackageManager;

import com.alrarix.ovey.android.data.BeaconMessage;

/**
 * Keeps the beacon received at start and decides from it whether the app may run. The beacon's
 * base URLs are read from here by HttpsCompatUtil.
 */
public class BeaconParser {

    public enum BeaconStatus {
        BeaconStatusExecutable,
        BeaconStatusExecutableWithMessages,
        BeaconStatusNeedUpgrade,
        BeaconStatusNotExecutable
    }

    private static volatile BeaconParser sharedInstance;

    private BeaconMessage beaconMessage;

    public static BeaconParser getInstance() {
        if (sharedInstance == null) {
            synchronized (BeaconParser.class) {
                if (sharedInstance == null) {
                    sharedInstance = new BeaconParser();
                }
            }
        }
        return sharedInstance;
    }

    public void setBeaconMessage(BeaconMessage beaconMessage) {
        this.beaconMessage = beaconMessage;
    }

    /**
     * An app older than minVersion must upgrade. Otherwise a SYSTEM message blocks the start and a
     * NORMAL message is shown before it goes on.
     */
    public BeaconStatus checkExecutable(Context context) {
        String appVersion = "";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // nothing to do
        }

        if (beaconMessage.minVersion != null && compareVersion(appVersion, beaconMessage.minVersion) < 0) {
            return BeaconStatus.BeaconStatusNeedUpgrade;
        }
        if (getMessageWithType(BeaconMessage.BeaconType.SYSTEM) != null) {
            return BeaconStatus.BeaconStatusNotExecutable;
        }
        if (getMessageWithType(BeaconMessage.BeaconType.NORMAL) != null) {
            return BeaconStatus.BeaconStatusExecutableWithMessages;
        }
        return BeaconStatus.BeaconStatusExecutable;
    }

    /**
     * Returns the first message of the given type, or null when the beacon has none.
     */
    public BeaconMessage.Message getMessageWithType(BeaconMessage.BeaconType type) {
        if (beaconMessage == null || beaconMessage.messages == null) {
            return null;
        }
        for (BeaconMessage.Message message : beaconMessage.messages) {
            if (message.type == type) {
                return message;
            }
        }
        return null;
    }

    public String getPanelUrl() {
        return beaconMessage == null ? null : beaconMessage.urlPanel;
    }

    public String getSurveyUrl() {
        return beaconMessage == null ? null : beaconMessage.urlLegacy;
    }

    public String getOveyShopUrl() {
        return beaconMessage == null ? null : beaconMessage.urlShop;
    }

    /**
     * Compares dotted version names part by part as numbers, e.g. "2.10.0" is above "2.9.1".
     */
    static int compareVersion(String left, String right) {
        String[] l = left.split("\\.");
        String[] r = right.split("\\.");
        for (int i = 0; i < Math.max(l.length, r.length); i++) {
            int a = i < l.length ? parsePart(l[i]) : 0;
            int b = i < r.length ? parsePart(r[i]) : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parsePart(String part) {
        try {
            return Integer.parseInt(part.replaceAll("\\D.*$", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
