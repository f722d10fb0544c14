/*
 * Shows a support help-center page, taken from the "url" extra, in a JavaScript-enabled WebView
 * that fills the activity. The client stops certain URLs from loading, shows a progress dialog
 * when a page starts, and dismisses it only once a help-center page finishes. The page reloads on
 * every resume, and back steps through the WebView's history before leaving the screen.
 */
package com.alrarix.ovey.android;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ZendeskWebActivity extends BaseWebActivity {
	WebView mWebView;
	ProgressDialog pd;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(ZendeskWebActivity.this);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView webview, String url) {
				// Returning true cancels the load in this WebView, so the mobile-switch, login and
				// logout pages and any "/signin" or "/comments/" path leave the current page in
				// place, while all other URLs load normally.
				return url.equalsIgnoreCase("https://support.app.example/hc/ko/mobile/switch")||
						url.contains("https://support.app.example/access/login")||
						url.equalsIgnoreCase("https://support.app.example/access/logout")||
						url.equalsIgnoreCase("https://support.app.example/access/logout")||
						url.contains("/signin")||
						url.contains("/comments/");
			}
			
			@Override
			public void onPageStarted(WebView webview, String url, Bitmap favicon) {
				Context context = webview.getContext();
				// pd is reset when its dialog is dismissed, so a later page start shows a new one.
				if(pd == null) {
					pd = new ProgressDialog(context);
					pd.setMessage(context.getString(R.string.progress_wait_msg));
					pd.setCancelable(true);
					pd.show();
				}
			}

			@Override
			public void onPageFinished(WebView webview, String url) {
				
				// Only a finished page under the help-center path closes the dialog, so
				// intermediate pages keep it showing; pd is cleared even if dismiss throws.
				if(pd != null && url.contains("https://support.app.example/hc/ko") && pd.isShowing()) {
					try {
						pd.dismiss();
						pd = null;
					} catch (Exception e) {
						pd = null;
					}
				}
			}
			
		});
		setContentView(mWebView);
		
		mPageUrl = getIntent().getStringExtra("url");
		mWebView.loadUrl(mPageUrl);
	}
	
	@Override
	protected void onResume() {
		// Reloads on every resume, including the first one right after onCreate, so returning from
		// another screen refreshes the page.
		mWebView.reload();
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		if(mWebView.canGoBack()) {
			mWebView.goBack();
		}else {
			super.onBackPressed();
		}
	}
	
}
