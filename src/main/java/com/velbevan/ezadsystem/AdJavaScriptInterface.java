/*
 * Bridges calls from JavaScript in an ad web view to native actions: showing or cancelling bubble
 * and wall overlays, opening the store, browser or another app, and recording clicks. Show and
 * cancel calls are posted as tasks to a Handler, so that UI work leaves the WebView's background
 * bridge thread. A click runs in a fixed order: reserve tracking under a session id, update that
 * record's date, open the link, then request the go url. Most failures are swallowed, so a call
 * from the page never raises an error back to it.
 */
package com.velbevan.ezadsystem;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.velbevan.ezadsystem.util.AdHttpRequest;
import com.velbevan.ezadsystem.util.AdUtil;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;

public final class AdJavaScriptInterface {
	private Context context;
	/**
	 * Held weakly so this bridge does not keep the web view alive; dispatchScriptCommand casts the
	 * referent to AdWebView.
	 */
	private WeakReference viewRef;
	/**
	 * Bound to the looper of the thread that constructs this object; bridge methods arrive on a
	 * WebView background thread.
	 */
	final Handler handler = new Handler();

	public AdJavaScriptInterface(Context context, AdWebView view) {
		this.context = context;
		this.viewRef = new WeakReference(view);
	}

	/**
	 * If the view has been collected or has no listener, the resulting exception is dropped and
	 * the command is lost.
	 */
	final void dispatchScriptCommand(String command, Map params) {
		try {
			((AdWebView)this.viewRef.get()).getListener().onScriptCommand((WebView)this.viewRef.get(), command, params);
		} catch (Exception e) {
		}
	}

	@JavascriptInterface
	public void cancelBubble() {
		this.handler.post(new BubbleCancelTask(this));
	}

	@JavascriptInterface
	public void cancelWall() {
		this.handler.post(new WallCancelTask(this));
	}

	@JavascriptInterface
	public void clickItem(String linkUrl, String goUrl, String trackUrl, String pid) {
		// A fresh random id per click ties the tracking reservation to the date update done inside
		// clickStoreItem.
		String sid = UUID.randomUUID().toString();
		// Must come before clickStoreItem, whose updateDate looks up the record reserved under
		// this same sid.
		reserveTracking(sid, pid, trackUrl);
		clickStoreItem(sid, linkUrl, goUrl);
	}

	@JavascriptInterface
	public void clickStoreItem(String sid, String linkUrl, String goUrl) {
		try {
			// Its own try block, so an unknown sid never stops the link from opening.
			AdManager.getInstance().getStoreStore().updateDate(sid);
			Common.logi("updateDate sid: " + sid);
		}
		catch (Exception e) {
		}

		try {
			Uri uri = Uri.parse(linkUrl);
			// market: links go straight to the store app; any other scheme opens in the browser
			// after updateURLParam rewrites it.
			if (uri.getScheme().equalsIgnoreCase("market")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			} else{
				AdUtil.openNativeBrowser(context, AdItem.updateURLParam(linkUrl));
			}
		}
		catch (Exception e) {
		}

		try {
			// Runs even if opening the link failed, since each step has a separate try block.
			new AdHttpRequest("click_url", AdItem.updateURLParam(goUrl), null, null, null).start();
		}
		catch (Exception e) {
		}
	}

	@JavascriptInterface
	public void clickStoreItemWithPid(String sid, String linkUrl, String goUrl, String trackUrl, String pid) {
		reserveTracking(sid, pid, trackUrl);
		clickStoreItem(sid, linkUrl, goUrl);
	}

	@JavascriptInterface
	public boolean isInstalledApp(String packageName) {
		return AdUtil.isInstalled(context, packageName);
	}

	@JavascriptInterface
	public void launchApp(String packageName) {
		try {
			// getLaunchIntentForPackage returns null for a package with no launcher activity; the
			// NullPointerException on the next line is caught and logged.
			Intent i = context.getPackageManager().getLaunchIntentForPackage(packageName);
			// NEW_TASK is required because the context need not be an Activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
		catch (Exception e) {
			Common.log(e);
		}
	}

	@JavascriptInterface
	public void openBrowser(String url) {
		try {
			AdUtil.openNativeBrowser(context, url);
		}
		catch (Exception e) {
			Common.log(e);
		}
	}

	@JavascriptInterface
	public void openStore(String packageName) {
		try {
			// With no app able to handle the market scheme, startActivity throws
			// ActivityNotFoundException, which is logged.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		catch (Exception e) {
			Common.log(e);
		}
	}

	@JavascriptInterface
	public void reserveTracking(String sid, String pid, String url) {
		try {
			AdManager.getInstance().getStoreStore().reserveTracking(sid,pid,url);
		}
		catch (Exception e) {
		}
	}

	@JavascriptInterface
	public void showBubble() {
		this.handler.post(new BubbleShowTask(this));
	}

	@JavascriptInterface
	public void showWall() {
		this.handler.post(new WallShowTask(this));
	}
}
