/*
 * An ad WebView with JavaScript on, two JavaScript bridges, and its own chrome, web view and touch
 * clients. Page scripts call the "android" bridge, which posts close tasks onto this view's
 * Handler. Those tasks reach the host through the AdWebViewListener that the host sets. dismissAd
 * and updateDate hold the dismissal and display-date logic. dismissAd calls the listener without a
 * null check, so setListener must be called before anything can dismiss the view.
 */
package com.velbevan.ezadsystem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class AdWebView extends WebView {
	
	static final int initialBufferSize = 4096;
	static final int maxBufferSize = 4096;

	AdWebViewListener listener = null;
	AdItem adItem = null;
	/**
	 * The Handler is bound to the thread that builds the view. JavascriptInterface methods run on
	 * a WebView background thread, so the bridge posts its work through this Handler to reach the
	 * listener on the view's thread.
	 */
	Handler handler = new Handler();
	
	public AdWebView(Context context) {
		super(context);
		initSettings();
	}
	
	public AdWebView(Context context, AdItem item) {
		super(context);
		this.adItem = item;
		initSettings();
	}

	@SuppressLint({ "NewApi", "ClickableViewAccessibility" })
	private void initSettings() {
		/**************************************************
		 * Initialize webview settings
		 * 
		 **************************************************/
		WebSettings settings = getSettings();
		
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		
		// add javascript interface
		addJavascriptInterface(new AdJavaScriptInterface(getContext(), this), "ezadsystem");
		addJavascriptInterface(new AndroidJavaScriptInterface(this), "android");
		
		// API level 5 or above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			settings.setDatabaseEnabled(false);
		}
		
		// API level 7 or above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
			settings.setDomStorageEnabled(true);
		}
		
		settings.setSavePassword(false);
		settings.setUseWideViewPort(false);
		settings.setSupportMultipleWindows(true);
		settings.setSupportZoom(false);
		
		// API level 9 or above - turn OFF over-scrolling
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			setOverScrollMode(WebView.OVER_SCROLL_NEVER);
		}
		
		// API level 8 or above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		}
		
		// set WebChromeClient
		setWebChromeClient(new AdWebChromeClient(this, getContext()));
		
		setWebViewClient(new AdWebViewClient(this, getContext()));
		
		
		setOnTouchListener(new AdWebViewTouchListener(this));
		
	}
	
	/**
	 * A "bubble" ad (matched ignoring case) first gets listener.hide, with any exception
	 * swallowed. AdWebViewHideTask then runs 1000 ms later. Every other ad type, including a null
	 * adItem, goes straight to listener.onDismiss.
	 */
	void dismissAd(WebView view) {
		if (adItem != null && adItem.adtype != null && adItem.adtype.equalsIgnoreCase("bubble")) {
			try {
				listener.hide(view);
			} catch (Exception e) { }

			handler.postDelayed(new AdWebViewHideTask(this, view), 1000);
		} else {
			listener.onDismiss(view);
		}
	}
	
	public AdWebViewListener getListener() {
		return listener;
	}

	public void setAdItem(AdItem adItem) {
		this.adItem = adItem;
	}
	
	public void setListener(AdWebViewListener listener) {
		this.listener = listener;
	}
	
	/**
	 * With an adItem set, the ad store date is updated by the item's cid. Without one, the "sid"
	 * query parameter is parsed from the url and the store store's date is updated, so a url with
	 * no sid passes null. Every exception is swallowed, so a failed update leaves no trace.
	 */
	protected void updateDate(String url){
    	// check cid;
    	try {
	        if(this.adItem != null){
	        	AdManager.getInstance().getAdStore().updateDate(this.adItem.cid);
	        	Common.logi("updateDate cid: " + this.adItem.cid);
	        } else {
	        	String sid = Uri.parse(url).getQueryParameter("sid");
	        	AdManager.getInstance().getStoreStore().updateDate(sid);
	        	Common.logi("updateDate sid: " + sid);
	        }
    	} catch (Exception e) {
    		// do nothing
    	}
	}
	
	/**
	 * An inner, non-static class, so its tasks can also reach the enclosing view's fields.
	 */
	public class AndroidJavaScriptInterface {
		final AdWebView webView;
		
		public AndroidJavaScriptInterface(AdWebView view) {
			webView = view;
		}
		
		@JavascriptInterface
		public void closeApp() {
			try {
				webView.handler.post(new CloseAppTask());
			} catch (Exception e) { }
		}
		
		@JavascriptInterface
		public void closeWindow() {
			try {
				webView.handler.post(new CloseWindowTask());
			} catch (Exception e) { }
		}
		
		class CloseAppTask implements Runnable {
			
			public CloseAppTask() {
			}

			@Override
			public void run() {
				if (webView.listener != null) {
					webView.listener.closeApp();
				}
			}
		}
		
		class CloseWindowTask implements Runnable {

			public CloseWindowTask() {
			}

			@Override
			public void run() {
				// Here listener is the enclosing AdWebView's field. The view passes itself as
				// webView when it builds this bridge, so both name the same object.
				if (listener != null) {
					listener.onDismiss(webView);
				}
			}
		}
	}
	
	/**
	 * Callbacks that the host uses to follow page loads, errors, script commands, hiding and
	 * closing.
	 */
	public static interface AdWebViewListener {
		public void onPageStarted(WebView view, String url, Bitmap favicon);
		public void onPageFinished(WebView view, String url);
		public void onDismiss(WebView view);
		public boolean shouldOverrideUrlLoading(WebView view, String url);
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
		public void onScriptCommand(WebView view, String command, Map params);
		public void hide(WebView view);
	    public void closeApp();

	}
}
