package com.alrarix.ovey.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alrarix.ovey.android.util.HttpsCompatUtil;
import com.alrarix.ovey.android.webview.GlobalWebViewClient;

/**
 * Survey tab: the list page of the surveys open to the user. A survey (or profile survey) link
 * opens SurveyWebViewActivity; other links stay in the list's WebView.
 */
public class SurveyListFragment extends WebFragment {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        OveyActionBarActivity activity = ((OveyActionBarActivity) getActivity());
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(R.string.title_survey_list);
        }

        mPageUrl = HttpsCompatUtil.getSurveyUrl(getString(R.string.url_survey_list));

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setWebViewClient(new GlobalWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean stopLoading = super.shouldOverrideUrlLoading(view, url);
                if (!stopLoading) {
                    // the same pages SurveyWebViewActivity treats as a survey
                    if (url.contains("survey.action") || url.contains("profile.action")) {
                        startActivity(new Intent(getActivity(), SurveyWebViewActivity.class).putExtra("url", url));
                        stopLoading = true;
                    } else {
                        stopLoading = super.postShouldOverrideUrlLoading(view, url);
                    }
                }
                return stopLoading;
            }
        });

        mWebView.loadUrl(mPageUrl);

        return mWebView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A survey just taken leaves the list.
        mWebView.reload();
    }
}
