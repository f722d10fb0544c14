package com.alrarix.ovey.android;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.alrarix.ovey.android.webview.GlobalWebView;
import com.alrarix.ovey.android.webview.GlobalWebViewClient;

/**
 * Shows the page of the "url" extra under the "title" extra, with Up.
 */
public class WebViewActivity extends BaseWebActivity {

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mWebView = new GlobalWebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setWebViewClient(new GlobalWebViewClient());
        // The WebView's own alert and confirm dialogs show only with a chrome client.
        mWebView.setWebChromeClient(new WebChromeClient());
        setContentView(mWebView);

        mPageUrl = getIntent().getStringExtra("url");
        mWebView.loadUrl(mPageUrl);
    }
}
