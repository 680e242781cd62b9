/*
 * Shows ad content in a translucent, portrait-locked activity and picks its behaviour in onCreate
 * from the "type" intent extra: a web wall page, a store page, handling of a tapped push, or
 * closing at once. Before dispatch it reads the AdItem from the "item" extra and the store page
 * data from AdManager. The webView field is set only by the wall path, and onBackPressed, onPause
 * and onDestroy act on it. onDestroy removes this activity's notification observers, tears down
 * the web view and pops the AdTaskQueue tasks keyed by the store data and by a queueable item.
 */
package com.velbevan.ezadsystem;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.velbevan.ezadsystem.util.AdHttpRequest;
import com.velbevan.ezadsystem.util.AdNotiCenter;
import com.velbevan.ezadsystem.util.AdUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

public final class AdActivity extends Activity {
	/**
	 * Stays empty when reading the extras throws, which makes onCreate fall through to finish().
	 */
	private String type = "";
	private AdItem item = null;
	private AdPageData storeData = null;
	/**
	 * Set only by showWallPopup. showStorePopup uses a local variable of the same name, so on the
	 * store path this field stays null and neither onPause nor onBackPressed acts on it.
	 */
	private AdWebView webView = null;
	ProgressDialog loadingDialog = null;

	private void pauseWebView() {
		// Calls WebView.onPause reflectively and ignores any failure. onBackPressed calls it
		// before stepping back in history.
		try {
			Method method = Class.forName("android.webkit.WebView").
					getMethod("onPause", (Class[]) null);
			method.invoke(webView, (Object[]) null);
		} catch (Exception e) {
		}
	}

	private void closeActivity() {
		finish();
	}

	/**
	 * An external item opens ctv_url in the native browser and finishes without an animation.
	 * Otherwise the web view AdManager prepared is reused, or a new one is built and loaded, and
	 * it is placed in a bordered, optionally inset layout.
	 */
	private void showWallPopup() {
		try {
			if (item.open_external) {
				try {
					AdUtil.openNativeBrowser(this.getApplicationContext(), item.ctv_url);
					overridePendingTransition(0, 0);
				} catch (Exception e) {
					Common.log(e);
				}
				finish();
			} else {
				// The prepared view is taken and its slot cleared at once, so a second wall
				// activity cannot attach the same view.
				AdWebView adWebViewCont = AdManager.getInstance().getPreparedWallView();
				AdManager.getInstance().setPreparedWallView(null);

				if (adWebViewCont == null) {
					// Without a prepared view, the page has to load here, so a cancellable
					// indeterminate progress dialog covers the wait.
					this.loadingDialog = ProgressDialog.show(this, null, "Loading...", true, true);
					this.setTitle("Loading...");
					adWebViewCont = new AdWebView(this, item);
					adWebViewCont.setListener(new AdActivityListener(this));

					final String param_url = AdItem.updateURLParam(item.ctv_url);

					adWebViewCont.loadUrl(param_url);
				} else{
					adWebViewCont.setListener(new AdActivityListener(this));
				}

				// With 1dp padding, the dark background of innerLayout shows as a thin frame
				// around the page.
				final int padding = AdUtil.DP2PX(this, 1);

				final RelativeLayout innerLayout = new RelativeLayout(this);
				innerLayout.addView(adWebViewCont, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				innerLayout.setPadding(padding, padding, padding, padding);
				innerLayout.setBackgroundColor(0xFF303030);

				final RelativeLayout outerLayout = new RelativeLayout(this);
				// Ratios of 0.1 or less are ignored and the page fills the window. Because min and
				// max of the display sides are used, the insets are always figured for portrait.
				// For example, on 1080x1920 with ratios 0.8 and 0.5 the padding is (1080-864)/2 =
				// 108 px horizontally and (1920-960)/2 = 480 px vertically.
				if (item.wall_width_ratio > 0.1 && item.wall_height_ratio > 0.1) {
					WindowManager windowManager = (WindowManager)getSystemService(Activity.WINDOW_SERVICE);
					final int _w = Math.min(windowManager.getDefaultDisplay().getWidth(), windowManager.getDefaultDisplay().getHeight());
					final int _h = Math.max(windowManager.getDefaultDisplay().getWidth(), windowManager.getDefaultDisplay().getHeight());
					final int paddingH = (_w - (int)(_w * item.wall_width_ratio)) / 2;
					final int paddingV = (_h - (int)(_h * item.wall_height_ratio)) / 2;
					outerLayout.setPadding(paddingH, paddingV, paddingH, paddingV);
				}
				outerLayout.addView(innerLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				this.setContentView(outerLayout);

				// Stored so that back navigation, onPause and onDestroy work on the shown view.
				webView = adWebViewCont; 
				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.width = WindowManager.LayoutParams.FILL_PARENT;
				params.height = WindowManager.LayoutParams.FILL_PARENT;
				getWindow().setAttributes(params);
				getWindow().setBackgroundDrawable(new ColorDrawable(0xA0000000));
			}
		} catch (Exception e) {
			Common.log(e);
		}
	}

	@SuppressLint("HandlerLeak")
	private void showStorePopup() {
		try {
			final StorePageWebView webView = new StorePageWebView(this, storeData);

			final ArrayList<StoreButtonItem> items = new ArrayList<StoreButtonItem>();
			items.add(new StoreButtonItem("닫 기",
					new CloseButtonListener(this)));

			final View contentView = StoreDialog.createContentView(this, webView, items,
					new StoreCloseListener(this));

			this.setContentView(contentView);
			// The observer is found by the method name given here, so it must match
			// notiDestroyStorePopup. onDestroy removes it.
			AdNotiCenter.instance().addObserver(Noti.NOTI_DESTROY_STORE_POPUP, this, "notiDestroyStorePopup");

			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.width = WindowManager.LayoutParams.FILL_PARENT;
			params.height = WindowManager.LayoutParams.FILL_PARENT;
			getWindow().setAttributes(params);
			getWindow().setBackgroundDrawable(new ColorDrawable(0xA0000000));

			try {
				String html = storeData.html;
				// forces UTF-8 encoding
				webView.getSettings().setDefaultTextEncodingName("UTF-8");

				// On Gingerbread and later, every literal percent sign is rewritten as its HTML
				// entity before the markup is loaded.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					html = html.replaceAll("%", "&#37;");
				}

				webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			} catch (Exception e) {
				Common.log(e);
			}

		} catch (Exception e) {
			Common.log(e);
		}

	}

	/**
	 * Handles a tapped push ad and always finishes at the end. A non-empty market_url wins.
	 * Otherwise a named activity is launched if the manifest declares it enabled, and failing both
	 * the click_url opens in the browser.
	 */
	private void processPush() {
		try {
			AdManager.getInstance().getConfig().onPushOpened(item.cid);
		} catch (Exception e) {
		}

		try {
			Common.debug_log("processPush: " + item.cid +
					", URL: " + item.click_url);

			//처리 시작..
			Intent intent = null;

			if (item != null && item.market_url != null && item.market_url.length() > 0) {
				//1. market url 우선 처리..
				final String param_url = AdItem.updateURLParam(item.click_url);

				// The click is reported to click_url on a background request, while the user is
				// sent to market_url.
				new AdHttpRequest("click_url", param_url, null, null, null).start();

				//네이티브 인터넷 브라우저 열기...
				try {
					AdUtil.openNativeBrowser(this.getApplicationContext(), item.market_url);
					overridePendingTransition(0, 0);
				} catch (Exception e) {
					Common.log(e);
				}
			} else {

				if (item.act_nm != null && item.act_nm.length() > 0) {
					//2. act_nm 처리...
					try {
						//존재여부 체크...
						Class<?> className = Class.forName(item.act_nm);

						// Resolving through PackageManager makes sure the class is a declared
						// activity. A missing declaration raises NameNotFoundException, which is
						// caught below.
						ActivityInfo activityInfo = this.getApplicationContext().getPackageManager().getActivityInfo(
								new ComponentName(this.getApplicationContext(), className),
								PackageManager.GET_META_DATA);

						if (activityInfo.enabled) {
							intent = new Intent(this.getApplicationContext(), className);

							if (item.act_param != null) {
								// Each entry is a map with "key" and "val" strings, as AdItem
								// builds from the act_param array.
								for (Map map : (ArrayList<Map>) item.act_param) {
									intent.putExtra(
											(String) map.get("key"),
											(String) map.get("val")
											);
								}
							}

							intent.putExtra("__sender__", Common.descSDK());
							final int flags = AdManager.getInstance().getConfig().parseIntentFlags(item.act_flags);
							// A negative result from parseIntentFlags is replaced by
							// FLAG_ACTIVITY_SINGLE_TOP.
							intent.setFlags(flags < 0 ? Intent.FLAG_ACTIVITY_SINGLE_TOP : flags);

							final String param_url = AdItem.updateURLParam(item.click_url);

							// The click is reported only once the target activity has been found
							// enabled.
							new AdHttpRequest("click_url", param_url, null, null, null).start();
							Common.debug_log(intent.toString());
						} else {
							intent = null;
						}

					} catch (ClassNotFoundException e) {
						Common.logw("'" + item.act_nm + "' class not found !!");
					} catch (PackageManager.NameNotFoundException e) {
						Common.logw("'" + item.act_nm + "' class not found !! - Please check AndroidManifest.xml");
					} catch (Exception e) {
						Common.log(e);
					}
				} else {
					//3. 기본 instent process
					AdUtil.openNativeBrowser(this.getApplicationContext(), item.click_url);
					intent = null;
				}
				// intent stays null when the class is missing, disabled or failed to resolve, and
				// on the browser branch, so nothing is started.
				if (intent != null) startActivity(intent);
				overridePendingTransition(0, 0);
			}

		} catch (Exception e) {
			Common.log(e);
		}
		finish();
	}

	@DontObfuscation
	public void notiDestroyStorePopup(Object anObject) {
		finish();
	}

	@Override
	public void onBackPressed() {
		// When the wall page has history, Back steps back in the page instead of closing the
		// activity.
		if (webView != null) {
			if (webView.canGoBack()) {

				pauseWebView();
				webView.goBack();

				return;
			}
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// The no-title feature has to be requested before any content view is set, and the
			// show methods set it later.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		} catch (Exception e) {
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		try {
			type = getIntent().getExtras().getString("type");
		} catch (Exception e) {
		}
		try {
			item = (AdItem) getIntent().getSerializableExtra("item");
		} catch (Exception e) {
		}
		try {
			storeData = AdManager.getInstance().getStorePageData();
		} catch (Exception e) {
		}

		// Dispatch on type is case-insensitive. "optin" and any unknown value both close the
		// activity straight away.
		if (type.equalsIgnoreCase("optin")) {
			closeActivity();
		} else if (type.equalsIgnoreCase("wall")) {
			showWallPopup();
		} else if (type.equalsIgnoreCase("push")) {
			processPush();
		} else if (type.equalsIgnoreCase("store")) {
			showStorePopup();
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("onDestroy", "onDestroy");
		// Removes the store-close subscription, if one was made.
		AdNotiCenter.instance().removeObserver(this);

		try {
			if (webView != null) {
				webView.stopLoading();
				webView.clearHistory();

				try {
					// Removing all views from the web view's parent detaches the page before
					// destroy(). Failures are ignored.
					ViewGroup viewGroup = (ViewGroup) webView.getParent();
					viewGroup.removeAllViews();
				} catch (Exception e) {
				}

				webView.setWebViewClient(null);
				webView.setWebChromeClient(null);

				webView.destroy();
				webView = null;
			}
		} catch (Exception e) {
			Common.log(e);
		}

		try {
			// storeData is read for every type, so this pops the store task whenever AdManager
			// held store data.
			if (storeData != null) {
				AdTaskQueue.instance().popTask(storeData.key);
			}

			// A queueable item's task is popped by its task_key once its screen is gone.
			if (item != null && item.isQueueableCmd()) {
				AdTaskQueue.instance().popTask(item.task_key);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Leaving a shown wall page finishes the activity. Store and push screens have no
			// webView set here, so they are not affected.
			if (webView != null) {
				finish();
			}
		} catch (Exception e) {
			Common.log(e);
		}
	}

}
