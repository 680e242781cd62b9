/*
 * Reacts to web view events on behalf of an AdActivity. When a page finishes loading, it copies
 * the page title to the activity and closes the loading dialog. On a load error or a dismiss
 * request, it closes the dialog and finishes the activity. URL loading is never overridden, and
 * the other callbacks do nothing.
 */
package com.velbevan.ezadsystem;

import android.graphics.Bitmap;
import android.webkit.WebView;

import java.util.Map;

// Listener for the web view of AdActivity
class AdActivityListener implements AdWebView.AdWebViewListener {

    final AdActivity activity;

    AdActivityListener(AdActivity parent) {
        activity = parent;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webview, String url) {
        return false;
    }

    @Override
    public void onScriptCommand(WebView webview, String type, Map data) {}

    @Override
    public void onPageStarted(WebView webview, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(WebView webview, String url) {
        activity.setTitle(webview.getTitle());

        try {
            // Any exception from dismissing the dialog is swallowed, so a finished page still
            // completes without error.
            activity.loadingDialog.dismiss();
        } catch(Exception e) { /*nop*/ }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        try {
            Common.logw("Error: " + description + ", url: " + failingUrl);
            activity.loadingDialog.dismiss();
            activity.finish();
        } catch(Exception e) { /*nop*/ }
    }

    @Override
    public void onDismiss(WebView webview) {
        try {
            activity.loadingDialog.dismiss();
        } catch(Exception e) { /*nop*/ }

        // finish runs outside the try, so the activity closes even when dismissing the dialog
        // throws.
        activity.finish();
    }

    @Override
    public void hide(WebView webview) {
    }

    @Override
    public void closeApp() {
    }
}
