package com.velbevan.ezadsystem;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

// chrome client of AdWebView
class AdWebChromeClient extends WebChromeClient {

    final AdWebView owner;

    AdWebChromeClient(AdWebView view, Context ctx) {
        owner = view;
    }

    @Override
    public void onCloseWindow(WebView window) {
        // window.close() from the page closes the ad
        try {
            // An exception is logged here, not passed back into the WebView callback.
            owner.dismissAd(window);
        } catch (Exception e) {
            Common.log(e);
        }
    }
}
