/*
 * Shows the shop's web home page in the fragment's WebView and adds a menu entry that opens the
 * coupon list in a WebViewActivity. GlobalWebViewClient gets the first chance at each link. Links
 * it does not handle either load here (URLs ending "/v2/" or carrying a keyword parameter) or open
 * in a new WebViewActivity. Page confirm dialogs become native dialogs, alerts become toasts, and
 * the page reloads on every resume.
 */
package com.alrarix.ovey.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.alrarix.ovey.android.util.HttpsCompatUtil;
import com.alrarix.ovey.android.webview.GlobalWebViewClient;

public class OveyShopFragment extends WebFragment {

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The coupon list menu is inflated on top of whatever the base class adds.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_couponlist, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // move to coupon list page.
        startActivity(new Intent(getActivity(), WebViewActivity.class)
                .putExtra("url", HttpsCompatUtil.getOveyShopUrl(
                        getString(R.string.url_couponlist)))
                .putExtra("title", getString(R.string.title_couponlist)));

        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must be an OveyActionBarActivity, or this cast throws.
        OveyActionBarActivity activity = ((OveyActionBarActivity) getActivity());
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(R.string.tab_oveyshop);
        }
        // Add option menu.
        setHasOptionsMenu(true);

        // Load home url
        mPageUrl = HttpsCompatUtil.getOveyShopUrl("");

        // JavaScript is turned on so page scripts, including their confirm and alert calls, run
        // and reach the chrome client below.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setWebViewClient(new GlobalWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                // Returning true means the WebView does not load the URL itself, and false lets it
                // load normally.
                boolean bRet = true;
                super.preShouldOverrideUrlLoading(webview, url);
                // When the base client returns true it has handled the link, so bRet stays true.
                if (!super.shouldOverrideUrlLoading(webview, url)) {

                    if(url.endsWith("/v2/")) {
                        // The URL is loaded explicitly while true is returned, so it loads once,
                        // here in this view.
                        webview.loadUrl(url);
                    } else {
                        // For example "...?keyword=shoes" stays in this view, while a URL without
                        // a keyword opens a new screen titled with the shop tab name.
                        String param = Uri.parse(url).getQueryParameter("keyword");
                        if (!TextUtils.isEmpty(param)) {
                            // Pages with a keyword parameter load in this WebView.
                            bRet = false;
                        } else {
                            startActivity(new Intent(getActivity(), WebViewActivity.class)
                                    .putExtra("url", url)
                                    .putExtra("title", getString(R.string.tab_oveyshop)));
                        }
                    }
                }
                return bRet;
            }

            @Override
            public void onPageFinished(WebView webview, String url) {
                super.onPageFinished(webview, url);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(view.getContext())
                        .setMessage(message)
                        .setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        }).setCancelable(false).show();
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // The alert is confirmed right away, so the page script continues without waiting
                // for the toast.
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                result.confirm();
                return true;
            }
        });

        mWebView.loadUrl(mPageUrl);

        // The WebView itself is returned as this fragment's view.
        return mWebView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on resume refreshes the page, for example after coming back from the coupon
        // list screen.
        mWebView.reload();
    }
}
