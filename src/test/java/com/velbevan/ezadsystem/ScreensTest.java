/*
 * Shows each ad screen to a plain Robolectric activity and works it as a user would: clicking
 * buttons found by their text, calling the web view client and the page's JavaScript interface,
 * and advancing the main looper clock for timed closes. start() makes a fresh Phone server and
 * activity before each test and creates the library on it. Each test then scripts a reply, calls
 * an EzAdSystem request and waits for the screen. Loaded pages are checked through the WebView
 * shadow and started activities through the application shadow. StoreTest also uses the static
 * helpers views, button and idleFor.
 */
package com.velbevan.ezadsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velbevan.ezadsystem.util.AdSettingUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The ad screens as a host activity gets them: opt-in, dialog, bubble and wall ads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
public class ScreensTest {
	/**
	 * Replaced before each test by start(), so each test scripts its own replies.
	 */
	Phone phone;
	Activity activity;
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Listener calls in order, written as "success <reason>", "close" or "fail <reason> <code>".
	 */
	final List<String> heard = new ArrayList<>();
	final OnResultListener listener = new OnResultListener() {
		public void onResultSuccess(String s) { heard.add("success " + s); }
		public void onWindowClose(String s) { heard.add("close"); }
		public void onResultFail(String s, int code) { heard.add("fail " + s + " " + code); }
	};

	/**
	 * A new server and activity per test; opt-in is left to each test because the opt-in tests
	 * need it unset.
	 */
	@Before
	public void start() throws Exception {
		phone = new Phone();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		EzAdSystem.create(activity);
	}

	/**
	 * Depth-first walk that collects v and then each descendant of the given type, parents before
	 * children, so get(0) is the first match in layout order.
	 */
	public static <T extends View> List<T> views(View v, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(v)) found.add(type.cast(v));
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found.addAll(views(((ViewGroup) v).getChildAt(i), type));
		}
		return found;
	}

	/**
	 * Finds a button in the dialog's window by its exact text and fails the test with "no button"
	 * when none matches.
	 */
	static Button button(Dialog d, String text) {
		for (Button b : views(d.getWindow().getDecorView(), Button.class)) {
			if (b.getText().toString().equals(text)) return b;
		}
		throw new AssertionError("no button " + text);
	}

	/**
	 * Runs the main looper tasks that fall due within ms of fake time; idleFor(0) runs only what
	 * is already due.
	 */
	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Waits for a started activity, then takes its intent off the shadow's list, so each call
	 * consumes one intent.
	 */
	Intent started() {
		Phone.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Scripts a "y" reply to show_optin, asks for the opt-in dialog and waits until the latest
	 * dialog is an OptinDialog that is showing.
	 */
	Dialog optinDialog() throws Exception {
		phone.reply("show_optin", "{\"result\":\"y\"}");
		EzAdSystem.showOptin(activity);
		Phone.waitFor(() -> ShadowDialog.getLatestDialog() instanceof OptinDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * The dialog's first AdWebView, which holds its page.
	 */
	static WebView web(Dialog d) {
		return views(d.getWindow().getDecorView(), AdWebView.class).get(0);
	}

	/**
	 * The opt-in flag as stored; 0 when unset.
	 */
	long optin() {
		return AdSettingUtil.getLong(app, Common.OPT_IN_KEY_NAME, 0);
	}

	/** A "y" reply shows the page naming the app; OK opts in and sends adok. */
	@Test
	public void optinOkOptsIn() throws Exception {
		Dialog d = optinDialog();
		// The page is loaded with loadData and must name the app, while the opt-in flag stays 0
		// until OK.
		assertTrue(shadowOf(web(d)).getLastLoadData().data.contains("App(SunFish Click)"));
		assertEquals(0, optin());

		button(d, "OK").performClick();
		assertFalse(d.isShowing());
		assertEquals(1, optin());
		// The first request the server recorded is show_optin.
		assertEquals("show_optin", phone.server.requests().get(0).get("cmd"));
		phone.request("adok");
	}

	/** Cancel closes without opting in; the page's "don't show again" stops later showings. */
	@Test
	public void optinCancelAndDoNotExpose() throws Exception {
		Dialog d = optinDialog();
		button(d, "Cancel").performClick();
		assertFalse(d.isShowing());
		assertEquals(0, optin());

		d = optinDialog();
		// Two requests, one per showing, so Cancel itself sends nothing.
		assertEquals(2, phone.server.requests().size());
		WebView page = web(d);
		// The client must report the appcmd url as handled, close the dialog and set do-not-expose
		// to 1 without opting in.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "appcmd://donotexpose"));
		assertFalse(d.isShowing());
		assertEquals(1, AdSettingUtil.getLong(app, Common.OPT_IN_DONOT_EXPOSE_KEY_NAME, 0));
		assertEquals(0, optin());
	}

	/** The page's opt-out link opens that page in the browser. */
	@Test
	public void optinOptoutPage() throws Exception {
		Dialog d = optinDialog();
		WebView page = web(d);
		// The page parameter is URL-encoded; the browser intent must carry it decoded.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
				"appcmd://optoutpage?page=http%3A%2F%2Fwww.nimbus-network.example%2Fuser%2Foptout.html");
		Intent i = started();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://www.nimbus-network.example/user/optout.html", i.getDataString());
		assertFalse(d.isShowing());
	}

	/**
	 * One dialog ad whose title holds HTML markup and whose click_url already has a tm parameter.
	 */
	static final String DIALOG_AD = "{\"result\":\"OK\",\"rs\":[{\"cid\":\"c1\",\"aid\":\"com.other.app\",\"adtype\":\"dialog\","
			+ "\"title\":\"Big <b>sale</b>\",\"desc\":\"Today only\",\"click_url\":\"http://ads-host.example/click?cid=c1&tm=1\"}]}";

	/** The reply's dialog ad shows its title and text; OK opens its click url; the listener hears it. */
	@Test
	public void dialogAdOkOpensClickUrl() throws Exception {
		EzAdSystem.sendOptin();
		phone.reply("ez_dialog", DIALOG_AD);
		EzAdSystem.requestDialog(activity, listener);
		Phone.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AdDialog);
		Dialog d = ShadowDialog.getLatestDialog();
		List<String> texts = new ArrayList<>();
		for (TextView t : views(d.getWindow().getDecorView(), DialogTextView.class)) texts.add(t.getText().toString());
		// The title's markup is rendered, not shown as text: "Big <b>sale</b>" reads "Big sale".
		assertEquals("[Big sale, Today only]", texts.toString());
		// Success is reported once the dialog shows, before any click.
		assertEquals("[success ez_dialog]", heard.toString());

		button(d, activity.getString(android.R.string.ok)).performClick();
		assertFalse(d.isShowing());
		Intent i = started();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// The tm value 1 in click_url is replaced by a 14-digit value when the url is opened.
		assertTrue(i.getDataString(), i.getDataString().matches("http://ads-host\\.example/click\\?cid=c1&tm=\\d{14}"));
	}

	/** Cancel closes the dialog and ends its task; a reply that is not OK is a failure. */
	@Test
	public void dialogAdCancelAndFailure() throws Exception {
		EzAdSystem.sendOptin();
		phone.reply("ez_dialog", DIALOG_AD);
		EzAdSystem.requestDialog(activity, listener);
		Phone.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AdDialog);
		Dialog d = ShadowDialog.getLatestDialog();
		button(d, activity.getString(android.R.string.cancel)).performClick();
		assertFalse(d.isShowing());
		// Cancel's close reaches the listener asynchronously, hence the wait for a second entry.
		Phone.waitFor(() -> heard.size() == 2);
		// No activity was started, so Cancel opens nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("[success ez_dialog, close]", heard.toString());

		phone.reply("ez_dialog", "{\"result\":\"NO\"}");
		EzAdSystem.requestDialog(activity, listener);
		Phone.waitFor(() -> heard.size() == 3);
		// A NO result reaches the listener as failure code 3.
		assertEquals("fail ez_dialog 3", heard.get(2));
	}

	/**
	 * Requests a bubble ad with extra JSON fields appended to its rs item, for example
	 * ",\"fadeout_sec\":3", and returns its popup once shown and visible.
	 */
	PopupWindow bubble(String fields) throws Exception {
		EzAdSystem.sendOptin();
		phone.reply("ez_bubble", "{\"result\":\"OK\",\"rs\":[{\"cid\":\"b1\",\"adtype\":\"bubble\","
				+ "\"ctv_url\":\"http://ads-host.example/bubble?cid=b1\"" + fields + "}]}");
		EzAdSystem.requestBubble(activity, listener);
		Phone.waitFor(() -> heard.size() == 1);
		// Half a second of looper time lets the popup appear after the success call.
		idleFor(500);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals(View.INVISIBLE, popup.getContentView().getVisibility());
		WebView page = views(popup.getContentView(), AdWebView.class).get(0);
		// The popup is already showing but stays INVISIBLE while its page loads ctv_url with a tm
		// parameter appended.
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://ads-host.example/bubble?cid=b1&tm="));
		// Fires onPageFinished by hand; only then does the content become VISIBLE.
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		assertEquals(View.VISIBLE, popup.getContentView().getVisibility());
		return popup;
	}

	/** The bubble shows at the bottom, above the margin set, once its page has finished; it closes after fadeout_sec. */
	@Test
	public void bubbleShowsThenFadesOut() throws Exception {
		// A margin of 40 must become the popup's y offset, with BOTTOM gravity.
		EzAdSystem.setBubbleBottomMargin(40);
		PopupWindow popup = bubble(",\"fadeout_sec\":3");
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
		assertEquals(40, lp.y);
		assertEquals(android.view.Gravity.BOTTOM, lp.gravity);
		// With fadeout_sec 3 the bubble still shows 2.5 s after its page finished and is gone by 4
		// s, and the listener hears close.
		idleFor(2500);
		assertTrue(popup.isShowing());
		idleFor(1500);
		assertFalse(popup.isShowing());
		assertEquals("[success ez_bubble, close]", heard.toString());
	}

	/** With fadeout_event "touch" a touch closes it; the page's cancelBubble closes it. */
	@Test
	public void bubbleClosesOnTouchOrPageCancel() throws Exception {
		// fadeout_sec 0 with fadeout_event "touch": a down touch closes it within one second.
		PopupWindow popup = bubble(",\"fadeout_sec\":0,\"fadeout_event\":\"touch\"");
		popup.getContentView().getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		idleFor(1000);
		assertFalse(popup.isShowing());

		heard.clear();
		// Without fadeout_event the same touch leaves it open, and fadeout_sec 0 does not close it
		// within that second either.
		popup = bubble(",\"fadeout_sec\":0");
		popup.getContentView().getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		idleFor(1000);
		assertTrue(popup.isShowing());
		// The object registered as the page's "ezadsystem" interface is called directly, as page
		// script would call it.
		WebView page = views(popup.getContentView(), AdWebView.class).get(0);
		((AdJavaScriptInterface) shadowOf(page).getJavascriptInterface("ezadsystem")).cancelBubble();
		idleFor(1000);
		assertFalse(popup.isShowing());
	}

	/** DestroyAllPopup closes every popup at once. */
	@Test
	public void destroyAllPopupClosesBubble() throws Exception {
		PopupWindow popup = bubble(",\"fadeout_sec\":0");
		EzAdSystem.destroyAllPopup();
		// Asserted with no idling, so destroyAllPopup closes the popup before it returns.
		assertFalse(popup.isShowing());
	}

	/** The wall page opens in AdActivity, or in the browser when open_external. */
	@Test
	public void wallOpensFullScreenOrExternal() throws Exception {
		EzAdSystem.sendOptin();
		// The rs item is left open so each reply can append fields before closing it.
		String wall = "{\"result\":\"OK\",\"rs\":[{\"cid\":\"w1\",\"adtype\":\"wall\",\"ctv_url\":\"http://ads-host.example/wall?cid=w1\"";
		phone.reply("ez_wall", wall + "}]}");
		EzAdSystem.requestWall(activity);
		Intent i = started();
		// The started activity is an AdActivity with type "wall"; built from that intent, it shows
		// the wall page with a tm parameter added.
		assertEquals("wall", i.getStringExtra("type"));
		org.robolectric.android.controller.ActivityController<AdActivity> c = Robolectric.buildActivity(AdActivity.class, i).setup();
		WebView page = views(c.get().getWindow().getDecorView(), AdWebView.class).get(0);
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://ads-host.example/wall?cid=w1&tm="));
		// The first wall screen is taken through to destroy before the second request.
		c.pause().stop().destroy();

		phone.reply("ez_wall", wall + ",\"open_external\":\"true\"}]}");
		EzAdSystem.requestWall(activity);
		// With open_external the started AdActivity opens the browser at ctv_url as given, without
		// tm, and finishes itself.
		AdActivity a = Robolectric.buildActivity(AdActivity.class, started()).setup().get();
		Intent browser = started();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://ads-host.example/wall?cid=w1", browser.getDataString());
		assertTrue(a.isFinishing());

		// An AdWallDialog with open_external, shown directly, does not stay showing and opens the
		// browser instead.
		AdWallDialog d = new AdWallDialog(activity, new AdItem(new JSONObject("{\"open_external\":\"true\",\"ctv_url\":\"http://ads-host.example/w\"}")), null);
		d.show();
		assertFalse(d.isShowing());
		assertEquals("http://ads-host.example/w", started().getDataString());
	}

	/** Keeps the web views that load a url, so a run can play a page no screen holds. */
	@Implements(WebView.class)
	public static class LoadingViews extends ShadowWebView {
		/**
		 * Robolectric creates the shadows, so the list is static and kept between runs;
		 * hiddenWallWaitsForItsPage clears it first.
		 */
		static final List<WebView> loaded = new ArrayList<>();

		@Implementation
		protected void loadUrl(String url) {
			// super keeps the shadow's usual record of the loaded url, which getLastLoadedUrl
			// reads.
			super.loadUrl(url);
			loaded.add((WebView) realView);
		}
	}

	/** A wall hidden at start is dropped when its page stays silent, and opens when the page asks. */
	@Test
	@Config(shadows = LoadingViews.class)
	public void hiddenWallWaitsForItsPage() throws Exception {
		EzAdSystem.sendOptin();
		// With wall_hide_at_start 1 the page loads in a web view that no screen holds, so it is
		// reached through LoadingViews.
		phone.reply("ez_wall", "{\"result\":\"OK\",\"rs\":[{\"cid\":\"w2\",\"adtype\":\"wall\",\"wall_hide_at_start\":1,"
				+ "\"ctv_url\":\"http://ads-host.example/wall?cid=w2\"}]}");
		LoadingViews.loaded.clear();
		EzAdSystem.requestWall(activity, listener);
		Phone.waitFor(() -> LoadingViews.loaded.size() == 1);
		WebView page = LoadingViews.loaded.get(0);
		// From onPageFinished the hidden wall waits 5 s for the page: at 4.9 s only success has
		// been heard, at 5.1 s close, and no activity was started.
		shadowOf(page).getWebViewClient().onPageFinished(page, "http://ads-host.example/wall");
		idleFor(4900);
		assertEquals("[success ez_wall]", heard.toString());
		idleFor(200);
		assertEquals("[success ez_wall, close]", heard.toString());
		assertNull(shadowOf(app).getNextStartedActivity());

		// A second request loads a second web view.
		EzAdSystem.requestWall(activity, listener);
		Phone.waitFor(() -> LoadingViews.loaded.size() == 2);
		WebView page2 = LoadingViews.loaded.get(1);
		// After its page finishes, the page calls showWall through its interface, which must start
		// AdActivity.
		shadowOf(page2).getWebViewClient().onPageFinished(page2, "http://ads-host.example/wall");
		((AdJavaScriptInterface) shadowOf(page2).getJavascriptInterface("ezadsystem")).showWall();
		Intent i = started();
		assertEquals("wall", i.getStringExtra("type"));
		AdActivity a = Robolectric.buildActivity(AdActivity.class, i).setup().get();
		// The activity shows the very web view that loaded while hidden, not a new one.
		assertSame(page2, views(a.getWindow().getDecorView(), AdWebView.class).get(0));
		// Once the wall is shown the 5 s drop does not fire: after 6 s heard holds the first
		// success and close plus the second success, 3 in all.
		idleFor(6000);
		assertEquals(3, heard.size());
	}
}
