package com.alrarix.ovey.android.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Link handling shared by the app's WebViews. Subclasses that route links themselves call the
 * steps: pre before letting the WebView load a page by itself, shouldOverrideUrlLoading for the
 * links that are not web pages, post for a web page nobody else took.
 */
public class GlobalWebViewClient extends WebViewClient {

    /**
     * Gives the user's ticket to one of the app's pages before the WebView loads it by itself.
     * Returns true when the page got it.
     */
    public boolean preShouldOverrideUrlLoading(WebView view, String url) {
        return GlobalWebView.putTicket(url);
    }

    /**
     * Links that are not web pages (tel:, mailto:, market: ...) open in the app that handles
     * them, or nowhere when none does; true. Web pages give false and load in the WebView.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        try {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // no app for this link
        }
        return true;
    }

    /**
     * Loads the page in the same view, with the ticket when it is one of the app's pages.
     */
    public boolean postShouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
