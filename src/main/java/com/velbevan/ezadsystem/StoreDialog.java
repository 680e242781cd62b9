/*
 * Full-screen dialog that requests a store page from the ad server and shows it in a web view,
 * between a title bar and a row of buttons. The constructor builds the view tree through
 * createContentView and wires a DismissHandler into the buttons and the web view listener so they
 * can close the dialog. requestStore and showStore pass this dialog as the delegate to AdManager's
 * request manager. onResult then either loads a parsed store page as HTML or loads the first ad
 * item's URL. resultListener hears of success, failure, back presses and, through
 * StoreDismissListener, dismissal. AdManager must be initialized before any request is made.
 */
package com.velbevan.ezadsystem;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velbevan.ezadsystem.util.AdHttpRequest;
import com.velbevan.ezadsystem.util.AdUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * 스토어 노출용 다이얼로그 입니다.
 */
class StoreDialog extends Dialog implements AdHttpRequest.AdHttpRequestDelegate {
	private static final boolean DEBUG = false;

	// 컨텐츠 뷰 아이디임.
	static final int CONTENT_LAYOUT_ID = 0x1000;

	// 버튼 뷰 아이디임.
	static final int BUTTON_LAYOUT_ID = 0x1001;

	// 메시지 영역의 텍스트뷰 아이디임.
	static final int MESSAGE_VIEW_ID = 0x6291;
	/** 다이얼로그를 둥근 모서리를 만들기 위한 값입니다. */
	private static int cornerRadiusDp = 8;

	/**
	 * Set only when the constructor's context is an Activity; otherwise it stays null.
	 */
	Activity activity;

	/**
	 * The orientation the activity requested when the dialog was built, or 0 when the context is
	 * not an Activity.
	 */
	int originalOrientation = 0;

	StorePageWebView webView;
	TextView titleView;
	View rootLayout;
	ProgressBar progressBar;

	/**
	 * Optional. Every notification checks it for null first, and StoreDismissListener reads it
	 * directly at dismissal time.
	 */
	OnStoreResultListener resultListener = null;

	@SuppressLint({ "NewApi", "HandlerLeak" })
	public StoreDialog(Context context) {
		super(context);
		// requestWindowFeature must run before any content is set, so it comes ahead of
		// setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// With a non-Activity context the cast throws. That is ignored, so activity stays null and
		// originalOrientation stays 0.
		try {
			activity = (Activity) context;
			originalOrientation = activity.getRequestedOrientation();
		} catch (Exception e) {
			// ignore
		}

		// Any failure while building the views is logged. rootLayout may then stay null, which
		// setButtons and setMessage tolerate because they catch their own exceptions.
		try {
			webView = new StorePageWebView(context);

			final Handler handler = new DismissHandler(this);
			// A null item list makes createContentView add a single close button.
			View contentView = createContentView(context, webView, null, handler);

			RelativeLayout layout = new RelativeLayout(getContext());

			layout.addView(contentView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			progressBar = new ProgressBar(getContext());

			RelativeLayout.LayoutParams progressBarLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The progress bar sits centered over the content and stays visible until onResult
			// hides it.
			progressBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);

			layout.addView(progressBar, progressBarLayoutParams);

			super.setContentView(layout);
			// rootLayout is the root that setButtons and setMessage search when they look up the
			// button row and message view by id.
			rootLayout = layout;

			// Passing null clears the button row and adds nothing, so the row stays empty until
			// setButtons is called with items.
			setButtons((ArrayList<StoreButtonItem>) null);

			// A color of 0 is fully transparent, so only the rounded popup drawn in
			// createContentView is visible.
			getWindow().setBackgroundDrawable(new ColorDrawable(0));

			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// The window fills the screen. The popup's inset from the edges comes from
			// dialogLayout's padding in createContentView.
			lp.width = LayoutParams.MATCH_PARENT;
			lp.height = LayoutParams.MATCH_PARENT;

			getWindow().setAttributes(lp);

			setOnDismissListener(new StoreDismissListener(this));
		} catch (Exception e) {
			Common.log(e);
		}

	}

	@SuppressLint("NewApi")
	public static View createContentView(Context context, StorePageWebView webView, ArrayList<StoreButtonItem> items, Handler dismissHandler) {
		// Builds a transparent full-screen layout that holds a popup with three parts: the title
		// TextView at the top, the framed web view in the middle and the button row at the bottom.
		// If anything throws, the error is logged and null is returned.
		RelativeLayout dialogLayout = null;

		try {
			int defaultPadding = AdUtil.DP2PX(context, 10);

			final TextView textView = new TextView(context);
			// setMessage finds this view by MESSAGE_VIEW_ID, and StoreWebViewListener writes page
			// titles into it.
			textView.setId(MESSAGE_VIEW_ID);
			textView.setGravity(Gravity.CENTER);

			// The color is read from the AdManager singleton, so AdManager must be usable before
			// this method runs.
			textView.setTextColor(AdManager.getInstance().titleTextColor);

			textView.setTextSize(18);
			textView.setTypeface(null, Typeface.BOLD);
			textView.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);

			LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);

			textViewParams.setMargins(defaultPadding, defaultPadding, defaultPadding, defaultPadding);

			LinearLayout titleLayout = new LinearLayout(context);

			titleLayout.setOrientation(LinearLayout.VERTICAL);

			// CONTENT_LAYOUT_ID lets the web view frame be placed BELOW the title block.
			titleLayout.setId(CONTENT_LAYOUT_ID);
			titleLayout.addView(textView, textViewParams);

			LinearLayout buttonLayout = new LinearLayout(context);

			// 버튼영역 생성.
			LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);

			int buttonPadding = AdUtil.DP2PX(context, 8);

			buttonLayoutParams.leftMargin = buttonLayoutParams.rightMargin = buttonPadding;

			buttonLayout.setPadding(0, buttonPadding, 0, buttonPadding);
			// BUTTON_LAYOUT_ID is both the anchor for the web view's ABOVE rule and the id that
			// setButtons looks up.
			buttonLayout.setId(BUTTON_LAYOUT_ID);

			// With no items, a single close button is added. Otherwise each item gets its own
			// button.
			if (items == null || items.size() <= 0) {
				buttonLayout.addView(createButton(context, new StoreButtonItem("닫기", new CloseButtonListener(dismissHandler))), buttonLayoutParams);
			} else {
				for (StoreButtonItem item : items) {
					final Button button = createButton(context, item);

					// This replaces the StoreButtonClickListener set in createButton, so a button
					// whose item has no listener dismisses the dialog instead.
					if (item.listener == null) {
						button.setOnClickListener(new DismissClickListener(dismissHandler));
					}

					buttonLayout.addView(button, buttonLayoutParams);
				}
			}

			RelativeLayout popupView = new RelativeLayout(context);

			RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			RelativeLayout.LayoutParams viewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

			RelativeLayout.LayoutParams buttonRowParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			viewLayoutParams.setMargins(0, 0, 0, 0);

			titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			// The web view frame fills the space between the title block and the button row. Both
			// anchors are siblings in popupView, added below.
			viewLayoutParams.addRule(RelativeLayout.ABOVE, buttonLayout.getId());

			viewLayoutParams.addRule(RelativeLayout.BELOW, titleLayout.getId());

			buttonRowParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			buttonRowParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

			RelativeLayout webViewLayout = new RelativeLayout(context);

			// The same pixel value is also used as the popup's left and right padding further
			// down.
			int cornerRadius = AdUtil.DP2PX(context, cornerRadiusDp);

			webViewLayout.setPadding(1, 1, 1, 1);

			webViewLayout.addView(webView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

			// setBackground exists only from Jelly Bean on, so older versions use
			// setBackgroundDrawable.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				webViewLayout.setBackground(AdUtil.getShape(1, Color.WHITE, 1, 0x70000000));

				popupView.setBackground(AdUtil.getShape(cornerRadius, AdManager.getInstance().backgroundColor, 1, 0x70000000));
			} else {
				webViewLayout.setBackgroundDrawable(AdUtil.getShape(1, Color.WHITE, 1, 0x70000000));

				popupView.setBackgroundDrawable(AdUtil.getShape(cornerRadius, AdManager.getInstance().backgroundColor, 1, 0x70000000));
			}

			popupView.addView(titleLayout, titleLayoutParams);

			popupView.addView(webViewLayout, viewLayoutParams);

			popupView.addView(buttonLayout, buttonRowParams);

			popupView.setPadding(cornerRadius, 2, cornerRadius, 2);

			// Color 0 is transparent, so the popup's own background shows behind the title and the
			// buttons.
			titleLayout.setBackgroundColor(0);
			buttonLayout.setBackgroundColor(0);

			// 1. dialogLayout 생성 : 전체화면 layout 
			// 2. popupView : dialogLayout 위에서 표시될 레이아웃
			// 3. popupView : 버튼 영역, 웹뷰영역 
			dialogLayout = new RelativeLayout(context);

			dialogLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			dialogLayout.setBackgroundColor(Color.TRANSPARENT);
			dialogLayout.addView(popupView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			int popupViewOutMargin = AdUtil.DP2PX(context, 20);

			// The padding insets the popup from every screen edge by the same amount.
			dialogLayout.setPadding(popupViewOutMargin, popupViewOutMargin, popupViewOutMargin, popupViewOutMargin);

			// The listener shares the title TextView and the dismiss handler, so a finished page
			// updates the header and a page-triggered dismissal closes the dialog.
			webView.setListener(new StoreWebViewListener(textView, dismissHandler, context));

		} catch (Exception e) {
			Common.log(e);
			dialogLayout = null;
		}

		return dialogLayout;
	}

	@SuppressLint("NewApi")
	private static Button createButton(Context context, final StoreButtonItem item) {
		// Each button starts with a StoreButtonClickListener that forwards to item.listener.
		// Callers may replace it after this returns.
		Button button = new Button(context);
		button.setText(item.title);
		button.setOnClickListener(new StoreButtonClickListener(item));

		button.setTextSize(18);
		button.setTextColor(Color.WHITE);

		int paddingLeft = AdUtil.DP2PX(context, 20);
		int paddingTop = AdUtil.DP2PX(context, 7);

		button.setPadding(paddingLeft, paddingTop, paddingLeft, paddingTop);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			button.setBackground(AdUtil.getShape(AdUtil.DP2PX(context, 5), 0x60000000, AdUtil.DP2PX(context, 1), 0xa0ffffff));
		} else {
			button.setBackgroundDrawable(AdUtil.getShape(AdUtil.DP2PX(context, 5), 0x60000000, AdUtil.DP2PX(context, 1), 0xa0ffffff));
		}

		return button;
	}

	private void showStoreResult(AdPageData pageData) {
		try {
			String content = "";

			// A null page only clears the message text; the web view keeps whatever it showed
			// before.
			if (pageData == null) {
				setMessage(content);
			} else {
				webView.setPageData(pageData);
				content = pageData.html;

				webView.getSettings().setDefaultTextEncodingName("UTF-8");

				// Every % becomes the entity &#37;, which the page still renders as a percent
				// sign. For example, '50% off' becomes '50&#37; off'.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
					content = content.replaceAll("%", "&#37;");
				}

				webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
			}
		} catch (Exception e) {
			Common.log(e);
		}
	}

	private void loadHtml(String html) {
		try {
			// Uses the same UTF-8 and percent handling as showStoreResult, for raw HTML such as
			// the error page built in onResult.
			webView.getSettings().setDefaultTextEncodingName("UTF-8");

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
				html = html.replaceAll("%", "&#37;");
			}

			webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		} catch (Exception e) {
			Common.log(e);
		}
	}

	public void setResultListener(OnStoreResultListener listener) {
		resultListener = listener;
	}

	public void setButtons(ArrayList<StoreButtonItem> itemArray) {
		try {
			// Replaces every button in the row with one per item, all sharing the same layout
			// params. Null or empty input leaves the row empty. Unlike createContentView, a null
			// item listener gets no dismiss fallback here, so clicking that button only triggers
			// the exception that StoreButtonClickListener ignores. Any failure, such as a null
			// rootLayout, is ignored.
			LinearLayout buttonLayout = (LinearLayout) rootLayout.findViewById(BUTTON_LAYOUT_ID);
			Context context = getContext();

			buttonLayout.removeAllViews();

			if (itemArray != null && itemArray.size() > 0) {
				LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
				buttonLayoutParams.leftMargin = buttonLayoutParams.rightMargin = AdUtil.DP2PX(context, 8);

				for (StoreButtonItem item : itemArray) {
					buttonLayout.addView(createButton(context, item), buttonLayoutParams);
				}

			}
		} catch (Exception ignore) {

		}
	}

	public boolean requestStore() {
		// Returns true as soon as the request is handed to the request manager, not when it
		// succeeds; the outcome arrives later in onResult. When AdManager is not initialized,
		// onFail is called at once and false is returned.
		boolean result = false;

		if (AdManager.getInstance().isInitialized()) {
			AdManager.getInstance().getRequestManager().requestStore(this);
			result = true;
		} else {
			if (resultListener != null) {
				resultListener.onFail();
			}
		}

		return result;
	}

	/**
	 * Same as requestStore(), but for the given command.
	 */
	public boolean requestStore(String cmd) {
		boolean result = false;

		if (AdManager.getInstance().isInitialized()) {
			// onResult later logs the "cmd" entry of the request's user info along with the
			// response.
			AdManager.getInstance().getRequestManager().requestStore(cmd, this);
			result = true;
		} else {
			if (resultListener != null) {
				resultListener.onFail();
			}
		}

		return result;
	}

	public boolean showStore() {
		boolean result = false;

		// The dialog is shown right after the request is sent, so the progress bar is visible
		// while the reply is pending. When AdManager is not initialized, the dialog is not shown.
		if (AdManager.getInstance().isInitialized()) {
			AdManager.getInstance().getRequestManager().requestStore(this);

			super.show();
			result = true;
		} else {
			if (resultListener != null) {
				resultListener.onFail();
			}
		}

		return result;
	}

	/**
	 * Same as showStore(), but for the given command.
	 */
	public boolean showStore(String cmd) {
		boolean result = false;

		if (AdManager.getInstance().isInitialized()) {
			AdManager.getInstance().getRequestManager().requestStore(cmd, this);

			super.show();

			result = true;
		} else {
			if (resultListener != null) {
				resultListener.onFail();
			}
		}

		return result;
	}

	public void setMessage(String message) {
		try {
			// A missing root layout or message view is ignored.
			TextView textView = (TextView) rootLayout.findViewById(MESSAGE_VIEW_ID);
			textView.setText(message);
		} catch (Exception e) {
			// ignore 
		}
	}

	@Override
	public void onBackPressed() {
		// When the dialog is cancelable, as it is by default, this cancels and dismisses it.
		// StoreDismissListener then also calls onDismiss, so the listener gets both calls.
		super.onBackPressed();

		if (resultListener != null) {
			resultListener.onBackPressed();
		}
	}

	@Override
	// 스토어 요청 결과 콜백
	public void onResult(AdHttpRequest request, String response) {
		// The progress bar is hidden before parsing, so it also goes away when the reply fails.
		if (progressBar != null) {
			progressBar.setVisibility(ProgressBar.GONE);
		}

		try {
			// The user info must be a map with a "cmd" entry. A null or different value throws,
			// and the reply is handled as an error.
			Map<String, String> param = (Map<String, String>) request.getUserInfo();
			String cmd = param.get("cmd");

			JSONObject jsonResult = new JSONObject(response);

			Common.debug_log(jsonResult.toString(2));
			// getString throws when "result" is missing, which also leads to the error path.
			String result = jsonResult.getString("result");
			String opt = AdUtil.getJsonString(jsonResult, "opt");

			Common.logi("response: " + cmd + ", result: " + result + ", msg: " + AdUtil.getJsonString(jsonResult, "msg") + ", opt: " + opt);

			// Any result other than "OK", in any letter case, is turned into an exception so it
			// shares the error page and the onFail call below.
			if (result.equalsIgnoreCase("OK")) {
				// The reply is first read as a store page. When StoreItemParser returns null, it
				// is read as an ad item list instead.
				AdPageData pageData = StoreItemParser.parse(jsonResult);

				if (pageData != null) {
					AdManager.getInstance().getStoreStore().save(pageData);

					showStoreResult(pageData);

					if (resultListener != null) {
						resultListener.onSuccess();
					}
				} else {
					ArrayList<AdItem> adItemList = AdItemParser.parse(jsonResult);

					AdManager.getInstance().getAdStore().save(adItemList);

					// An empty ad list makes get(0) throw. The exception is caught below and
					// reported as a failure.
					AdItem adItem = adItemList.get(0);

					String url = AdItem.updateURLParam(adItem.ctv_url);

					webView.loadUrl(url);
					webView.setAdItem(adItem);

					if (resultListener != null) {
						resultListener.onSuccess();
					}
				}
			} else {
				throw new Exception("result is NO !!");
			}
		} catch (Exception e) {
			Common.log(e);

			// String.valueOf turns a null message into the text "null". htmlEncode escapes markup
			// characters, so a message such as 'a<b' becomes 'a&lt;b' and cannot break the error
			// page.
			String encodedMsg = TextUtils.htmlEncode(String.valueOf(e.getLocalizedMessage()));

			loadHtml(String.format("<title>에러</title><body>에러가 발생하였습니다.<br/><br/>%s</body>", encodedMsg));

			if (resultListener != null) {
				resultListener.onFail();
			}
		}
	}
}
