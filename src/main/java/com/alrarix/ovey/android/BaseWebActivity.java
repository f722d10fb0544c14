package com.alrarix.ovey.android;

import com.alrarix.ovey.android.webview.GlobalWebView;

/**
 * Base of the screens that show a web page. Up closes the screen, and back goes back through the
 * pages of mWebView before it does.
 */
public class BaseWebActivity extends OveyActionBarActivity {

    protected String mPageUrl;
    protected GlobalWebView mWebView;

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
