/*
 * Shows an external web page, named by the "url" intent extra, in an ObservableWebView and reports
 * viewing progress to the CheckWatched instance from ExtLinkController.getInstance(). Each page
 * that finishes loading restarts a one-second ticker in mHandler, which calls
 * increaseWatchingTime. It also schedules a content-height check, which calls calcRequiredTime.
 * Scroll events from the web view arrive over the application event bus in onEndScroll, which
 * reports scrolledToBottom near the end of the page. The activity registers on the bus in onCreate
 * and unregisters in onDestroy, and onBackPressed stops the ticker before calling closeLinkPage.
 */
package com.alrarix.ovey.android.extlink;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alrarix.ovey.android.BaseWebActivity;
import com.alrarix.ovey.android.OveyApplication;
import com.alrarix.ovey.android.R;
import com.squareup.otto.Subscribe;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExtWebLinkActivity extends BaseWebActivity {
	private static final String TAG = ExtWebLinkActivity.class.getSimpleName();
	
	protected ProgressDialog mProgressDialog;
	private ObservableWebView mWebView;
	
	private static final int MSG_TICKER = 4096;
	private static final int MSG_CHECK_SCROLL = 4097;
	private float mScale = 1;
	
	/**
	 * Every message looks up ExtLinkController.getInstance() afresh and leaves the controller
	 * alone when it returns null. The ticker still reschedules itself in that case.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_TICKER:
				CheckWatched checkWatchedCallback = ExtLinkController.getInstance();
				if (checkWatchedCallback != null) {
					checkWatchedCallback.increaseWatchingTime();
				}
				
				// Rescheduling keeps the ticker going until onBackPressed or onDestroy removes
				// MSG_TICKER.
				mHandler.sendEmptyMessageDelayed(MSG_TICKER, 1000);
				
				break;
			case MSG_CHECK_SCROLL:
				checkWatchedCallback = ExtLinkController.getInstance();
				if (checkWatchedCallback != null) {
					// getContentHeight gives the unscaled content height. It is carried as the
					// point's y, with x and the second argument both set to 0.
					Point pt = new Point(0, mWebView.getContentHeight());
					checkWatchedCallback.calcRequiredTime(pt, 0);
				}
				break;
			}
		}
	};
	
	@Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.extweblink_activity);
		
		try {
			mWebView = (ObservableWebView) findViewById(R.id.webView);
			
			WebSettings wvSet = mWebView.getSettings();
			wvSet.setJavaScriptEnabled(true);
			wvSet.setLoadWithOverviewMode(true);
			wvSet.setUseWideViewPort(true);
			wvSet.setBuiltInZoomControls(true);
			mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
	        mWebView.setWebViewClient(new WebViewClient() {
	        	private int running = 0;
	        	@Override
	        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	    running++;
	        	    return super.shouldOverrideUrlLoading(view, url);
	        	}

	        	@Override
	        	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        		running = Math.max(running, 1);
	        		showProgressDialog();
	        	    super.onPageStarted(view, url, favicon);
	        	}

	        	@Override
	        	public void onPageFinished(WebView view, String url) {
	        		dismissProgressDialog();
	        	    super.onPageFinished(view, url);
	        	    setTitle(view.getTitle());
	        	    
	        	    // Counting and the height check both start one second after a page finishes
	        	    // loading. A later page restarts the one ticker chain.
	        	    mHandler.removeMessages(MSG_TICKER);
	        	    mHandler.sendEmptyMessageDelayed(MSG_TICKER, 1000);
	        	    mHandler.sendEmptyMessageDelayed(MSG_CHECK_SCROLL, 1000);
	        	}
	        	
	        	@Override
	        	public void onScaleChanged(WebView view, float oldScale, float newScale) {
	        		// onEndScroll multiplies the unscaled content height by this zoom factor so it
	        		// can compare it with scroll offsets in screen pixels.
	        		mScale = newScale;
	        	}
	        });
	        OveyApplication.getEventBus().register(this);
	        
	        final Intent intent = getIntent();
			mPageUrl = intent.getStringExtra("url");
			
			// Older WebKit versions report an outdated engine version, which some sites reject
			String userAgentSetting = mWebView.getSettings().getUserAgentString();
	        String regEx = "AppleWebKit/([.0-9]*)";
	        Pattern pattern = Pattern.compile(regEx);
	        Matcher matcher = pattern.matcher(userAgentSetting);
	        if (matcher.find() && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
	        	// String.replace swaps every occurrence of the captured version text, so 534.30
	        	// becomes 537.36, and this happens only below KITKAT.
	        	userAgentSetting = userAgentSetting.replace(matcher.group(1), "537.36");
	        	mWebView.getSettings().setUserAgentString(userAgentSetting);
	        }
	        
	        mWebView.loadUrl(mPageUrl);
		}
		catch (Exception ex) {
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Each touch queues one more height check a second later. Pending checks are not removed,
		// so several quick touches produce one check each.
		mHandler.sendEmptyMessageDelayed(MSG_CHECK_SCROLL, 1000);
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onSupportNavigateUp() {
	    onBackPressed();
	    return true;
	}
	
	@Override
	public void onBackPressed() {
		// The ticker is removed before closeLinkPage, so no increaseWatchingTime call can follow
		// the close.
		mHandler.removeMessages(MSG_TICKER);
		CheckWatched checkWatchedCallback = ExtLinkController.getInstance();
		if (checkWatchedCallback != null) {
			checkWatchedCallback.closeLinkPage();
		}
    	super.onBackPressed();
    }

	@Override
	protected void onDestroy() {
		// Closed some other way than back, e.g. recreated: no more ticks or scroll events.
		mHandler.removeMessages(MSG_TICKER);
		OveyApplication.getEventBus().unregister(this);
		super.onDestroy();
	}
	
	@Subscribe
    public void onEndScroll(ObservableWebView.EndScrollEvent event) {
		// The threshold is 95% of the scaled content height minus the visible height. Example:
		// content 2000, scale 1.5 and view 800 give 0.95*2000*1.5-800 = 2050, so a scroll offset
		// of 2051 reports scrolledToBottom and 2050 does not.
		double viewBottom = 0.95 * event.getContentHeight() * mScale - event.getViewHeight();
		if (event.getScrolledPosY() > viewBottom) {
			CheckWatched checkWatchedCallback = ExtLinkController.getInstance();
			if (checkWatchedCallback != null) {
				checkWatchedCallback.scrolledToBottom();
			}
		}
	}
	
	protected void showProgressDialog() {
		// A dialog that is showing is dismissed here and the field set to null, so a new
		// indeterminate, cancelable dialog is created. The old object is re-shown only when it
		// exists but is not showing.
		dismissProgressDialog();

		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.progress_wait_msg), true, true);
		}
		else {
			mProgressDialog.show();
		}
	}

	protected void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
	}
}
