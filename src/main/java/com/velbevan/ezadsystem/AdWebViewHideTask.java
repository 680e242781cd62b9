package com.velbevan.ezadsystem;

import android.webkit.WebView;

// dismisses a hidden ad once its hide animation is over (see AdWebView.dismissAd)
class AdWebViewHideTask implements Runnable {

    final AdWebView owner;
    private final WebView view;

    AdWebViewHideTask(AdWebView owner, WebView view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void run() {
        // The listener is read when this runs, not when it is posted; with none, nothing happens.
        AdWebView.AdWebViewListener listener = owner.getListener();
        if (listener != null) {
            listener.onDismiss(view);
        }
    }
}
