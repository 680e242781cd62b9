/*
 * Web view listener for the store dialog. It copies each finished page's title into the dialog's
 * message TextView, and it sends message 0 to the dismiss handler when the web view reports a
 * dismissal. closeApp finishes the hosting Activity. The other callbacks have empty bodies, and
 * shouldOverrideUrlLoading always returns false.
 */
package com.velbevan.ezadsystem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Map;

class StoreWebViewListener implements AdWebView.AdWebViewListener {
	private final Handler handler;
	private final TextView titleView;
	private final Context context;

	StoreWebViewListener(TextView textView, Handler handler, Context context) {
		this.titleView = textView;
		this.handler = handler;
		this.context = context;
	}

	@Override
	public void onScriptCommand(WebView view, String command, Map keyValueMap) {

	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {

	}

	@Override
	public void onPageFinished(WebView view, String url) {
		try {
			// For the error page that StoreDialog loads, the title text comes from that page's
			// title element.
			String title = view.getTitle();

			titleView.setText(title);
		} catch (Exception ignore) {
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}

	@Override
	public void hide(WebView view) {

	}

	@Override
	public void onDismiss(WebView view) {
		try {
			// In StoreDialog this handler is a DismissHandler, so any message closes the dialog.
			handler.sendEmptyMessage(0);
		} catch (Exception ignore) {
			// ignore
		}
	}

	@Override
	public void closeApp() {
		// This works only when the context is an Activity; otherwise the cast throws and the
		// exception is ignored.
		try {
			((Activity) context).finish();
		} catch (Exception ignore) {
			// ignore
		}
	}
}
