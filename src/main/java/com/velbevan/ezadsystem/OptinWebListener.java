/*
 * Connects the opt-in dialog to events from its web page. Each handled script command and the
 * page's close request dismiss the dialog. Before that, one command stores a setting and the other
 * may open a browser. All other listener calls do nothing.
 */
package com.velbevan.ezadsystem;

import android.graphics.Bitmap;
import android.webkit.WebView;

import com.velbevan.ezadsystem.util.AdSettingUtil;
import com.velbevan.ezadsystem.util.AdUtil;

import java.util.Map;

/**
 * Handles the opt-in page's appcmd links ("donotexpose", "optoutpage?page=...") and its
 * window.close().
 */
class OptinWebListener implements AdWebView.AdWebViewListener {
	final OptinDialog dialog;

	OptinWebListener(OptinDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onScriptCommand(WebView view, String command, Map params) {
		try {
			// Commands are matched without regard to case. Any other command is ignored and leaves
			// the dialog open.
			if ("donotexpose".equalsIgnoreCase(command)) {
				// AdManager.showOptin asks no more once this is set.
				AdSettingUtil.setLong(dialog.getContext(), Common.OPT_IN_DONOT_EXPOSE_KEY_NAME, 1);
				dialog.dismiss();
			} else if ("optoutpage".equalsIgnoreCase(command)) {
				// The map holds the already decoded value of the link's page parameter.
				String page = (String) params.get("page");
				// An absent or empty page still closes the dialog, just without opening a browser.
				if (page != null && page.length() > 0) {
					AdUtil.openNativeBrowser(dialog.getContext(), page);
				}
				dialog.dismiss();
			}
		} catch (Exception e) {
			// A failure is logged here. It is not passed back to the web view that called in.
			Common.log(e);
		}
	}

	@Override
	public void onDismiss(WebView view) {
		try {
			dialog.dismiss();
		} catch (Exception e) {
			Common.log(e);
		}
	}

	/**
	 * Returns false for every url, so this listener takes over no link itself.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	}

	@Override
	public void onPageFinished(WebView view, String url) {
	}

	/**
	 * A load error leaves the dialog as it is, unlike the wall's listener, which closes on error.
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	}

	@Override
	public void hide(WebView view) {
	}

	@Override
	public void closeApp() {
	}
}
