package com.velbevan.ezadsystem;

import android.graphics.Bitmap;
import android.webkit.WebView;

import java.util.Map;

// listener for the web view of AdWallDialog, the one it loads or a ready one
class WallLoadListener implements AdWebView.AdWebViewListener {

    final AdWallDialog dialog;

    WallLoadListener(AdWallDialog parent) {
        dialog = parent;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webview, String url) {
        // false keeps every link inside the wall's own web view.
        return false;
    }

    @Override
    public void onScriptCommand(WebView webview, String type, Map data) {
        // Any other script command is ignored here.
        if ("cancel_wall".equalsIgnoreCase(type)) {
            dismiss();
        }
    }

    @Override
    public void onPageStarted(WebView webview, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(WebView webview, String url) {
        try {
            // replaces the "Loading..." title
            dialog.setTitle(webview.getTitle());
        } catch (Exception e) { /*nop*/ }
    }

    @Override
    public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
        // a load error closes the wall rather than leaving a broken page on screen
        Common.logw("Error: " + description + ", url: " + failingUrl);
        dismiss();
    }

    @Override
    public void onDismiss(WebView webview) {
        dismiss();
    }

    @Override
    public void hide(WebView webview) {
    }

    @Override
    public void closeApp() {
    }

    private void dismiss() {
        // Reached from a load error, cancel_wall and the page's close; a failed dismiss is dropped
        // silently.
        try {
            dialog.dismiss();
        } catch (Exception e) { /*nop*/ }
    }
}
