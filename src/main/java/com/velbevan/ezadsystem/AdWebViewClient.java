package com.velbevan.ezadsystem;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

// web view client of AdWebView: page events go to the view's listener
class AdWebViewClient extends WebViewClient {

    static final String SCRIPT_SCHEME = "appcmd://";

    final AdWebView owner;

    AdWebViewClient(AdWebView view, Context ctx) {
        owner = view;
    }

    @Override
    @SuppressWarnings("deprecation") // the forms of API 19, which the app targets
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null && url.regionMatches(true, 0, SCRIPT_SCHEME, 0, SCRIPT_SCHEME.length())) {
            // appcmd://NAME?k=v&... is a command of the page, never a page to load
            try {
                Uri uri = Uri.parse(url);
                HashMap params = new HashMap();
                // Each name keeps its first value only: "a=1&a=2" gives a -> "1".
                for (String name : uri.getQueryParameterNames()) {
                    params.put(name, uri.getQueryParameter(name));
                }

                AdWebView.AdWebViewListener listener = owner.getListener();
                if (listener != null) {
                    listener.onScriptCommand(owner, uri.getHost(), params);
                }
            } catch (Exception e) {
                Common.log(e);
            }
            // True even when parsing failed, so a command url is never loaded as a page.
            return true;
        }

        // any other url is a click on the page: the clicked item gets the latest date, so an
        // install that follows is credited to it
        owner.updateDate(url);

        AdWebView.AdWebViewListener listener = owner.getListener();
        if (listener != null) {
            return listener.shouldOverrideUrlLoading(view, url);
        }
        // False lets the WebView load the url itself.
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        AdWebView.AdWebViewListener listener = owner.getListener();
        if (listener != null) {
            listener.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        AdWebView.AdWebViewListener listener = owner.getListener();
        if (listener != null) {
            listener.onPageFinished(view, url);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        AdWebView.AdWebViewListener listener = owner.getListener();
        if (listener != null) {
            listener.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
