/*
 * Drives a bubble ad's popup from its web view's events. The bubble shows at most once: when the
 * page finishes, or on the page's show_bubble if it is hidden at start. Showing it starts the
 * fadeout timer. A cancel_bubble, a load error or a dismissal each go through close.
 */
package com.velbevan.ezadsystem;

import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.WebView;

import java.util.Map;

// listener for webview of bubble ad
class BubbleViewListener implements AdWebView.AdWebViewListener {

    final AdNotiHandler owner;

    private final AdItem item;
    private final AdPopupWindow popupWindow;
    private final int fadeoutSec;
    private final Handler handler;
    private final Runnable closeRunnable;
    private boolean shown = false;

    /**
     * closeRunnable closes the bubble; handler runs it fadeoutSec seconds after the bubble shows.
     */
    BubbleViewListener(AdNotiHandler parent, AdItem item, AdPopupWindow popupWindow, int fadeoutSec, Handler handler, Runnable closeRunnable) {
        owner = parent;
        this.item = item;
        this.popupWindow = popupWindow;
        this.fadeoutSec = fadeoutSec;
        this.handler = handler;
        this.closeRunnable = closeRunnable;
    }

    private void showPopup() {
        // shown once: a later page load in the bubble does not bring it back
        if (shown || popupWindow.isShow()) {
            return;
        }
        // Set before show() is tried, so a failed show is never retried.
        shown = true;
        // With fadeoutSec 5 closeRunnable runs after 5000 ms; 0 or less starts no timer, so the
        // bubble stays until something else closes it.
        if (popupWindow.show() && fadeoutSec > 0) {
            handler.postDelayed(closeRunnable, fadeoutSec * 1000L);
        }
    }

    private void close() {
        try {
            // Drops the pending fadeout so the timer does not run closeRunnable again after this
            // direct run.
            handler.removeCallbacks(closeRunnable);
            closeRunnable.run();
        } catch (Exception e) {
            Common.log(e);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webview, String url) {
        // false lets the web view load every url itself.
        return false;
    }

    @Override
    public void onScriptCommand(WebView webview, String type, Map data) {
        if ("show_bubble".equalsIgnoreCase(type)) {
            showPopup();
        } else if ("cancel_bubble".equalsIgnoreCase(type)) {
            close();
        }
    }

    @Override
    public void onPageStarted(WebView webview, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(WebView webview, String url) {
        // a bubble hidden at start waits for the page's show_bubble
        if (!item.bubble_hide_at_start) {
            showPopup();
        }
    }

    @Override
    public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
        Common.logw("Error: " + description + ", url: " + failingUrl);
        close();
    }

    @Override
    public void onDismiss(WebView webview) {
        // AdWebViewHideTask calls this once the hide animation is over.
        close();
    }

    @Override
    public void hide(WebView webview) {
        // Does not call close, so a pending fadeout still runs.
        popupWindow.hide();
    }

    @Override
    public void closeApp() {
    }
}
