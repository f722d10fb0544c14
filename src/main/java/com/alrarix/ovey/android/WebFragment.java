package com.alrarix.ovey.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.alrarix.ovey.android.webview.GlobalWebView;

/**
 * Base of the tabs that are a web page: mWebView is made with the fragment, and a subclass sets
 * it up and returns it as its view.
 */
public class WebFragment extends Fragment {

    protected String mPageUrl;
    protected GlobalWebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new GlobalWebView(getActivity());
    }
}
