package com.alrarix.ovey.android.webview;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.alrarix.ovey.android.BeaconParser;
import com.alrarix.ovey.android.OveyConfiguration;
import com.alrarix.ovey.android.util.HttpsCompatUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * WebView for the panel, survey and shop pages. The pages know the user by the same ticket as
 * the REST API: it goes with the page request as the ALRARIX-SSOTICKET header, and into the
 * site's session cookie for the links the page goes on to. Other sites never get it.
 */
public class GlobalWebView extends WebView {

    static final String TICKET = "ALRARIX-SSOTICKET";

    public GlobalWebView(Context context) {
        super(context);
    }

    public GlobalWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void loadUrl(String url) {
        if (putTicket(url)) {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(TICKET, OveyConfiguration.getInstance().getTicketId());
            super.loadUrl(url, headers);
        } else {
            super.loadUrl(url);
        }
    }

    /**
     * Sets the ticket cookie when the url is one of the app's sites and a user is logged in.
     * OveyConfiguration.resetUserInfo removes it with the other session cookies.
     */
    static boolean putTicket(String url) {
        String ticketId = OveyConfiguration.getInstance().getTicketId();
        String host = Uri.parse(url).getHost();
        if (TextUtils.isEmpty(ticketId) || host == null) {
            return false;
        }
        BeaconParser beacon = BeaconParser.getInstance();
        for (String base : new String[] {beacon.getPanelUrl(), beacon.getSurveyUrl(), beacon.getOveyShopUrl()}) {
            if (base != null && host.equals(Uri.parse(HttpsCompatUtil.getProperUrl(base)).getHost())) {
                CookieManager.getInstance().setCookie(url, TICKET + "=" + ticketId + "; path=/");
                return true;
            }
        }
        return false;
    }
}
