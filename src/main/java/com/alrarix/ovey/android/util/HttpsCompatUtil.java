package com.alrarix.ovey.android.util;

import android.net.Uri;
import android.text.TextUtils;

import com.alrarix.ovey.android.BeaconParser;

/**
 * Builds the app's URLs from the base URLs of the beacon. The system property "ovey.server"
 * (for example http://127.0.0.1:8080) points every URL built here at another server.
 */
public class HttpsCompatUtil {

    public static String getPanelUrl(String path) {
        return join(BeaconParser.getInstance().getPanelUrl(), path);
    }

    public static String getSurveyUrl(String path) {
        return join(BeaconParser.getInstance().getSurveyUrl(), path);
    }

    public static String getOveyShopUrl(String path) {
        return join(BeaconParser.getInstance().getOveyShopUrl(), path);
    }

    /**
     * Replaces the scheme, host and port of the URL with those of "ovey.server" when it is set;
     * otherwise the URL stays as it is.
     */
    public static String getProperUrl(String url) {
        String server = System.getProperty("ovey.server");
        if (TextUtils.isEmpty(server) || url == null) {
            return url;
        }
        Uri uri = Uri.parse(url);
        Uri target = Uri.parse(server);
        return uri.buildUpon().scheme(target.getScheme()).encodedAuthority(target.getEncodedAuthority()).build().toString();
    }

    /**
     * Joins base and path with exactly one slash; an empty path gives the base alone.
     */
    private static String join(String base, String path) {
        base = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        if (TextUtils.isEmpty(path)) {
            return getProperUrl(base);
        }
        return getProperUrl(base + "/" + (path.startsWith("/") ? path.substring(1) : path));
    }
}
