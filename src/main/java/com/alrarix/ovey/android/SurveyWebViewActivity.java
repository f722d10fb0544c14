package com.alrarix.ovey.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.alrarix.ovey.android.extlink.ExtLinkController;
import com.alrarix.ovey.android.extlink.ExtLinkWatch;
import com.alrarix.ovey.android.util.UIUtil;
import com.alrarix.ovey.android.webview.GlobalWebView;
import com.alrarix.ovey.android.webview.GlobalWebViewClient;

public class SurveyWebViewActivity extends BaseWebActivity implements ExtLinkWatch {

	private final static String TAG = SurveyWebViewActivity.class.getSimpleName();
	
	/**
	 * Default preferences; the "rating" flag here decides whether the coin script is injected
	 * after a page load.
	 */
	private SharedPreferences mPref;
	/**
	 * Set only by checkReliability; the question-number alert handler uses it.
	 */
	private ExtLinkChecker mExtLinkChecker;
	
	/**
	 * Last question number reported by the page, used to tell whether an external link belongs to
	 * a new question.
	 */
	private int mCurQuestionNo;
	
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		
		mWebView = new GlobalWebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setWebViewClient(new GlobalWebViewClient() {
        	
        	@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	boolean stopLoading = true;
            	if(url.contains("ovey://")){
            		if(url.contains("ovey://checkReliability")) {
            			checkReliability(url);            		
            		} else if(url.contains("ovey://checkInstall")) {
            			checkInstalled(url);
            		} else if(url.contains(getString(R.string.custom_url_survey_exit))){
            			finish();
                	} else if(url.contains(getString(R.string.custom_url_survey_done))){
                        // The coach mark only advances when the current page is profile survey 1
                        // and the user is at the first coach step.
                        if (OveyConfiguration.getInstance().getCoachMark() == OveyConfiguration.COACH_MARK_AFTER_1) {
                            String surveyNo = Uri.parse(mWebView.getUrl()).getQueryParameter("profileSurveyNo");
                            if ("1".equals(surveyNo)) {
                                OveyConfiguration.getInstance().setCoachMark(OveyConfiguration.COACH_MARK_BEFORE_2);
                                OveyConfiguration.getInstance().saveConfig();

                                // log the moment
                                AppEventsLogger.activateApp(SurveyWebViewActivity.this);
                            }
                        }
                        finish();
            		}
            	} else {
            		// Non-custom URLs go through the base client first, and through its post hook
            		// only when the base did not take them.
            		stopLoading = super.shouldOverrideUrlLoading(view, url);
            		if(!stopLoading) {
                    	stopLoading = super.postShouldOverrideUrlLoading(view, url);
                    }
            	}
            	return stopLoading;
            }	
            
            @Override
            public void onPageFinished(WebView view, String url) {	
            	// Until the user has answered the rating prompt, each loaded page is asked for its
            	// reward value, which comes back as an "@getCoin:" alert.
            	if(!mPref.getBoolean("rating", false)) {
            		view.loadUrl("javascript:alert('@getCoin:'+$('#reward').val())");
            	}
            	
            	super.onPageFinished(view, url);
            }
        });
        
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            	if(message.startsWith("@getCoin")){
            		try {
            			// Splits at the first colon only, so "@getCoin:150" yields 150; a missing
            			// or non-numeric value is ignored, and any value of zero or more triggers
            			// the prompt.
            			int coin = Integer.parseInt(message.split(":", 2)[1]);

            			if (coin >= 0) {
                            askRating();
                        }
            		} catch(Exception e) {}
            	} else if(message.startsWith("@getQuestionNo")) {
            		try {
            			int curQuestionNo = Integer.parseInt(message.split(":", 2)[1]);
            			boolean hasChanged = false;
            			if(mCurQuestionNo != curQuestionNo) {
            				mCurQuestionNo = curQuestionNo;
            				hasChanged = true;
            			}
            			// The alert is confirmed before opening the link, so the page is not left
            			// waiting on it.
            			result.confirm();
            			// hasChanged is true only when the question number differs from the last
            			// reported one, e.g. 3 after 2.
            			mExtLinkChecker.openExtLink(hasChanged);
            			return true;
            		} catch(Exception e) {}
            	} else {
                	// Alerts without a known tag are shown as a short toast instead of a dialog.
                	Toast.makeText(SurveyWebViewActivity.this, message, Toast.LENGTH_SHORT).show();
            	}
            	
                result.confirm();
                
                return true;
            }
            
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result){
            	// Shows page confirm() calls as a native dialog and answers the pending JsResult
            	// from its buttons.
            	new AlertDialog.Builder(view.getContext())
		        .setMessage(message)
		        .setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener(){
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				})
		        .setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {

		            public void onClick(DialogInterface dialog, int which) {
		                    result.cancel();
		            }
		        })
		        .setCancelable(false)
		        .show();

            	return true;
            }
        });
        
        setContentView(mWebView);
        
        // The page to show comes from the launching intent's "url" extra.
        mPageUrl = getIntent().getStringExtra("url");
        mWebView.loadUrl(mPageUrl);
    }

	/**
	 * Takes the package name from the "link" query parameter, falling back to "android"; when the
	 * package is installed the page's surveyStart() is called, otherwise a toast asks the user to
	 * install it.
	 */
	private void checkInstalled(String appInfo) {
		Uri uri = Uri.parse(appInfo);
		
		String packageName = uri.getQueryParameter("link");

		PackageManager pm = getPackageManager();
        if (packageName == null || packageName.length() == 0) {
        	packageName = uri.getQueryParameter("android");
        	if (packageName == null || packageName.length() == 0) {
        		Toast.makeText(SurveyWebViewActivity.this, R.string.app_install_dlg_msg, Toast.LENGTH_LONG).show();
                return;
            }
        }		
        
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which lands in the catch below.
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            
            if (info != null) {
                mWebView.loadUrl("javascript: surveyStart();");
            } else {
            	Toast.makeText(SurveyWebViewActivity.this, R.string.app_install_dlg_msg, Toast.LENGTH_LONG).show();
            }
        } catch (PackageManager.NameNotFoundException e) {
        	Toast.makeText(SurveyWebViewActivity.this, R.string.app_install_dlg_msg, Toast.LENGTH_LONG).show();
        }
	}
    
    @Override
	public void watched(boolean bWatched, String url) {
		String res = String.format("javascript:changeCheckExtLinkState(%s, \"%s\")"
				, bWatched ? "false" : "true" , url);
    	mWebView.loadUrl(res);
	}

	@Override
	protected void onDestroy() {
    	// Unregisters only when the activity is really finishing, not when it is destroyed for
    	// recreation.
    	if (mExtLinkChecker != null && isFinishing()) {
    		mExtLinkChecker.closeExtLink();
    	}
    	super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		String url = mWebView.getUrl();
		// On survey and profile pages back asks for confirmation before leaving; cancel just
		// dismisses the dialog.
		if(url != null && (url.contains("survey.action") || url.contains("profile.action"))) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
	        adb.setMessage(getString(R.string.exit_survey_title));
	        adb.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	finish();
	            }
	        });
	        adb.setNegativeButton(R.string.cancel_btn, null);
	        adb.setCancelable(false);
	        adb.show();
		} else {
			super.onBackPressed();
		}
	}

	private void checkReliability(String reliabilityInfo) {
		String strType = "&type=";
    	String strLink = "link=";
    	
    	int startOfType = reliabilityInfo.lastIndexOf(strType);
    	// If "link=" is absent indexOf gives -1, so the link start becomes 4.
    	int startOfLink = reliabilityInfo.indexOf(strLink) + strLink.length();
    	// Without a type after the link there is nothing to check.
    	if (startOfType < startOfLink) {
    		return;
    	}
    	
    	String paramLink = reliabilityInfo.substring(startOfLink, startOfType);
    	String paramType = reliabilityInfo.substring(startOfType + strType.length());
    	
    	// Only a non-empty link and type create a checker, replacing any earlier one.
    	if(paramLink != null && paramLink.length() != 0 && paramType != null && paramType.length() != 0) {
    		mExtLinkChecker = new ExtLinkChecker(paramLink, paramType);
    	}
	}
	
	/**
	 * Opens one external link after the page reports the current question number; the constructor
	 * sends the request and the alert handler calls openExtLink.
	 */
	private final class ExtLinkChecker {
		private ExtLinkController mExtLinkController;
		private String mUrl;
		private String mMimeType;
		private boolean mHasChanged;
		
		public ExtLinkChecker(String url, String mimeType) {
			mUrl = url;
			mMimeType = mimeType; 
			
			requestQuestionNo();
		}
		
		public void requestQuestionNo() {
			mWebView.loadUrl("javascript:alert('@getQuestionNo:'+ getCurQuestionNo())");
		}

		/**
		 * On a new question the watch time is reset to zero and the controller registered again;
		 * on a repeated question the link opens without resetting.
		 */
		public void openExtLink(boolean hasChanged) {
			mExtLinkController = ExtLinkController.getInstance();
			mHasChanged = hasChanged;
			if (mHasChanged) {
				mExtLinkController.resetWatchingTime(0);
				mExtLinkController.register();
			}
			mExtLinkController.openUrl(SurveyWebViewActivity.this, mUrl, mMimeType);
		}
		
		/**
		 * Unregisters through the shared controller instance, so it works even if openExtLink was
		 * never called.
		 */
		public void closeExtLink() {
			mExtLinkController = ExtLinkController.getInstance();
			mExtLinkController.unregister();
		}
	}
	
	/**
	 * Rating prompt: rate and no both store the "rating" flag so the coin script and prompt stop;
	 * later stores nothing, so it can appear again on the next page.
	 */
	private void askRating() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(getString(R.string.rating_app_title));
        adb.setPositiveButton(R.string.rating_app_ok_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mPref.edit().putBoolean("rating", true).commit();
                UIUtil.gotoStore(SurveyWebViewActivity.this);
            }
        });
        adb.setNeutralButton(R.string.rating_app_later_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        adb.setNegativeButton(R.string.rating_app_no_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mPref.edit().putBoolean("rating", true).commit();
            }
        });
        adb.setCancelable(false);
        adb.show();
	}
}
