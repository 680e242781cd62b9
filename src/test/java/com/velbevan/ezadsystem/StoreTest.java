/*
 * Checks the store and bye screens against a fresh Phone server and an opted-in activity: which
 * page each reply loads, the colours set beforehand, button and JavaScript clicks, install
 * tracking pings, and whether the host activity ends. paths() lists every request the server got,
 * by command, or by path for the tracking pings, which carry no cmd. Dialogs are found through
 * ShadowDialog and started screens through the application shadow. When a started screen's content
 * matters, an AdActivity is built from the started intent.
 */
package com.velbevan.ezadsystem;

import static com.velbevan.ezadsystem.ScreensTest.button;
import static com.velbevan.ezadsystem.ScreensTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The store dialog, the store screen and the bye dialog, as a host activity gets them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
public class StoreTest {
	/**
	 * A page reply: html for the store page plus one rs item with a sid, an aid and an
	 * install_url.
	 */
	static final String PAGE = "{\"result\":\"OK\",\"html\":\"<html><title>Shop</title><body>games</body></html>\","
			+ "\"rs\":[{\"sid\":\"s1\",\"aid\":\"com.game.one\",\"install_url\":\"http://localhost/i\"}]}";
	Phone phone;
	Activity activity;
	Application app = RuntimeEnvironment.getApplication();

	/**
	 * Opted in before each test, since a bye without opt-in cannot be sent.
	 */
	@Before
	public void start() throws Exception {
		phone = new Phone();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		EzAdSystem.create(activity);
		EzAdSystem.sendOptin();
	}

	/**
	 * Waits until the latest dialog is a showing StoreDialog; the bye tests use it too, so the bye
	 * dialog is checked as a StoreDialog.
	 */
	Dialog shown() {
		Phone.waitFor(() -> ShadowDialog.getLatestDialog() instanceof StoreDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * The first StorePageWebView under root.
	 */
	static WebView web(View root) {
		return views(root, StorePageWebView.class).get(0);
	}

	/**
	 * One entry per request, in the order the server recorded them: cmd when present, else _path;
	 * for example a ping to the track/installed2 url appears as "/track/installed2".
	 */
	List<String> paths() {
		List<String> paths = new ArrayList<>();
		for (Map<String, String> r : phone.server.requests()) paths.add(r.containsKey("cmd") ? r.get("cmd") : r.get("_path"));
		return paths;
	}

	/** A host's own store window whose listener writes what it hears into heard. */
	StoreWindow listenedWindow(List<String> heard) {
		StoreWindow w = new StoreWindow(activity);
		w.setOnResultListener(new OnStoreResultListener() {
			public void onSuccess() { heard.add("success"); }
			public void onFail() { heard.add("fail"); }
			public void onDismiss() {}
			public void onBackPressed() {}
		});
		return w;
	}

	/**
	 * Waits for a started activity, then consumes its intent.
	 */
	Intent started() {
		Phone.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	/** A page reply shows the store dialog with the page in the setStoreColor colours; its close button closes it. */
	@Test
	public void storePageShowsInStoreColours() throws Exception {
		// Back colour STORE_BACK_COLOR_RED and text colour yellow, set before the request.
		EzAdSystem.setStoreColor(EzAdSystem.STORE_BACK_COLOR_RED, Color.YELLOW);
		phone.reply("ez_store", PAGE);
		// "Close" becomes the close button's label.
		EzAdSystem.requestStore(activity, "Close");
		Dialog d = shown();
		phone.request("ez_store");
		View root = d.getWindow().getDecorView();
		// The reply's html is loaded unchanged with loadDataWithBaseURL.
		assertEquals("<html><title>Shop</title><body>games</body></html>", shadowOf(web(root)).getLastLoadDataWithBaseURL().data);
		TextView title = (TextView) root.findViewById(StoreDialog.MESSAGE_VIEW_ID);
		assertEquals(Color.YELLOW, title.getCurrentTextColor());
		// The back colour sits on the parent of the content layout, as the colour of its
		// GradientDrawable.
		View popup = (View) root.findViewById(StoreDialog.CONTENT_LAYOUT_ID).getParent();
		assertEquals(EzAdSystem.STORE_BACK_COLOR_RED, ((GradientDrawable) popup.getBackground()).getColor().getDefaultColor());

		button(d, "Close").performClick();
		// Runs the tasks already due on the main looper before checking that the dialog closed.
		ScreensTest.idleFor(0);
		assertFalse(d.isShowing());
	}

	/** An ad-list reply shows the first ad's page; a failed reply ends on the error page. */
	@Test
	public void storeAdListAndErrorPage() throws Exception {
		phone.reply("ez_store", "{\"result\":\"OK\",\"rs\":[{\"cid\":\"a1\",\"ctv_url\":\"http://ads-host.example/p?cid=a1&tm=1\"},"
				+ "{\"cid\":\"a2\",\"ctv_url\":\"http://ads-host.example/p?cid=a2\"}]}");
		EzAdSystem.requestStore(activity);
		String url = shadowOf(web(shown().getWindow().getDecorView())).getLastLoadedUrl();
		// The first ad's url is loaded with its tm=1 replaced by 14 digits; a2 is not loaded.
		assertTrue(url, url.matches("http://ads-host\\.example/p\\?cid=a1&tm=\\d{14}"));

		phone.reply("ez_store", "{\"result\":\"NO\"}");
		List<String> heard = new ArrayList<>();
		StoreWindow w = listenedWindow(heard);
		// A StoreWindow the test owns makes its own request; the NO reply ends in onFail and loads
		// the Korean error page into the window's web view.
		w.requestStore();
		Phone.waitFor(() -> !heard.isEmpty());
		assertEquals("[fail]", heard.toString());
		assertTrue(shadowOf(w.dialog.webView).getLastLoadDataWithBaseURL().data.contains("에러가 발생하였습니다"));
	}

	/** The page's item clicks open the item and reserve its install tracking, pinged on PACKAGE_ADDED. */
	@Test
	public void storeItemClickReservesInstallTracking() throws Exception {
		phone.reply("ez_store", PAGE);
		EzAdSystem.requestStore(activity);
		WebView page = web(shown().getWindow().getDecorView());
		AdJavaScriptInterface js = (AdJavaScriptInterface) shadowOf(page).getJavascriptInterface("ezadsystem");
		// Track urls point at the test server by swapping its api path for "track", so the pings
		// are recorded and show up in paths().
		String track = phone.server.url().replace("api/api_ad.html", "track");

		// Arguments are the target url, a click ping, an install ping and the package name; the
		// target opens at once.
		js.clickItem("market://details?id=com.game.two", track + "/go2", track + "/installed2", "com.game.two");
		assertEquals("market://details?id=com.game.two", started().getDataString());
		// clickStoreItemWithPid takes a sid first; its http target opens as well.
		js.clickStoreItemWithPid("s3", "http://shop.example/three", track + "/go3", track + "/installed3", "com.game.three");
		assertEquals("http://shop.example/three", started().getDataString());

		// Robolectric merges the manifest's filters and drops their <data>, so the manifest's receiver is handed the broadcast
		for (String pid : new String[] { "com.game.three", "com.game.two" }) {
			// The broadcasts go out in the reverse order of the clicks, so each install ping has
			// to follow its own package.
			Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pid));
			for (BroadcastReceiver r : shadowOf(app).getReceiversForIntent(added)) r.onReceive(app, added);
		}
		// All four pings, for both clicks and both installs, must reach the server.
		Phone.waitFor(() -> paths().containsAll(List.of("/track/installed2", "/track/installed3", "/track/go2", "/track/go3")));
	}

	/** The store screen in AdActivity (from a bye reply's page) closes on destroyAllPopup. */
	@Test
	public void storeScreenClosesOnDestroyAllPopup() throws Exception {
		// bye() rather than requestBye: a page reply opens the store screen as an AdActivity with
		// type "store".
		phone.reply("bye", PAGE);
		EzAdSystem.bye(activity);
		Intent i = started();
		assertEquals("store", i.getStringExtra("type"));
		AdActivity screen = Robolectric.buildActivity(AdActivity.class, i).setup().get();
		assertTrue(shadowOf(web(screen.getWindow().getDecorView())).getLastLoadDataWithBaseURL().data.contains("games"));
		assertFalse(screen.isFinishing());
		// destroyAllPopup also finishes the store screen.
		EzAdSystem.destroyAllPopup();
		assertTrue(screen.isFinishing());
	}

	/** Bye shows the dialog once; close keeps the app, another call shows it again; exit finishes the activity. */
	@Test
	public void byeDialogCloseAndExit() throws Exception {
		phone.reply("bye", PAGE);
		EzAdSystem.requestBye(activity);
		// A second requestBye while the first is pending shows no second dialog and sends no
		// second bye, as the count of 2 below shows.
		EzAdSystem.requestBye(activity);
		Dialog d = shown();
		// "닫기" and "앱종료" are the button labels used when requestBye is given none.
		button(d, "닫기").performClick();
		ScreensTest.idleFor(0);
		assertFalse(d.isShowing());
		assertFalse(activity.isFinishing());

		EzAdSystem.requestBye(activity);
		Phone.waitFor(() -> ShadowDialog.getLatestDialog() != d && ShadowDialog.getLatestDialog().isShowing());
		Dialog d2 = ShadowDialog.getLatestDialog();
		// Two bye requests in all: one for the first pair of calls and one for the third call.
		assertEquals(2, java.util.Collections.frequency(paths(), "bye"));
		button(d2, "앱종료").performClick();
		assertFalse(d2.isShowing());
		assertTrue(activity.isFinishing());
	}

	/**
	 * A bye reply with no ad, or a bye that cannot be sent (no opt-in), leaves at once when
	 * finishAfterExit, and stays otherwise; a store request that cannot be sent answers onFail.
	 */
	@Test
	public void byeWithoutAdLeavesWhenAsked() throws Exception {
		// Opted out, so neither store nor bye can be sent.
		EzAdSystem.sendOptout();
		List<String> heard = new ArrayList<>();
		StoreWindow w = listenedWindow(heard);
		w.requestStore();
		// onFail arrives before requestStore returns, with no wait.
		assertEquals("[fail]", heard.toString());
		// With false as the last argument the activity stays and nothing is left pending.
		EzAdSystem.requestBye(activity, "닫기", "종료", false);
		assertFalse(EzAdSystem.pendingByeDialog);
		assertFalse(activity.isFinishing());
		Activity leaving = Robolectric.buildActivity(Activity.class).setup().get();
		// The one-argument form leaves at once: the activity finishes.
		EzAdSystem.requestBye(leaving);
		assertFalse(EzAdSystem.pendingByeDialog);
		assertTrue(leaving.isFinishing());

		EzAdSystem.sendOptin();
		phone.reply("bye", PAGE);
		EzAdSystem.requestBye(activity);
		Dialog d = shown();
		button(d, "닫기").performClick();
		ScreensTest.idleFor(0);
		assertFalse(EzAdSystem.pendingByeDialog);
		// Closing the bye dialog sends nothing further: one bye and no ez_store.
		assertEquals(1, java.util.Collections.frequency(paths(), "bye"));
		assertFalse(paths().contains("ez_store"));

		// An OK reply with no rs has no ad to show.
		phone.reply("bye", "{\"result\":\"OK\"}");
		EzAdSystem.requestBye(activity, "close", "exit", false);
		Phone.waitFor(() -> !EzAdSystem.pendingByeDialog);
		assertFalse(activity.isFinishing());

		EzAdSystem.requestBye(activity);
		Phone.waitFor(() -> !EzAdSystem.pendingByeDialog);
		assertTrue(activity.isFinishing());
		// No dialog was shown for the no-ad replies; the latest is still the earlier one.
		assertEquals(d, ShadowDialog.getLatestDialog());
	}
}
