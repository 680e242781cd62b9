/*
 * Drives EzAdSystem end to end against a local test server on a Korean-locale Robolectric phone.
 * Each test starts with new Phone(), which resets the library's singletons and points the library
 * at a fresh server whose replies the test sets per command; the requests the library makes are
 * read back from that server. The static builders assemble reply JSON. The helpers poll the main
 * looper until notifications, started activities, log lines or settings appear, because replies
 * are handled on other threads.
 */
package com.velbevan.ezadsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.velbevan.ezadsystem.util.AdSettingUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The ad manager's jobs as a host app and the phone drive them: create, opt-in, hello, bye, installs, timers, settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
public class ManagerTest {

	/**
	 * The test app's package, which also prefixes each ad notification's tag: a push with cid 7 is
	 * posted under this package followed by 7, with id 0.
	 */
	static final String PKG = "com.welmevex.SunFishClick_free";
	/**
	 * A bye reply with a store page and two store items whose install urls are empty.
	 */
	static final String STORE = "{\"result\":\"OK\",\"html\":\"<p>store</p>\",\"rs\":[" + item("s1", "com.example.a", "") + "," + item("s2", "com.example.b", "") + "]}";

	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds the JSON by plain concatenation, so arguments must not contain quotes or backslashes.
	 */
	static String push(String cid, String aid, String title, String installUrl) {
		return "{\"cid\":\"" + cid + "\",\"aid\":\"" + aid + "\",\"adtype\":\"push\",\"title\":\"" + title + "\",\"desc\":\"Play " + title + "\",\"install_url\":\"" + installUrl + "\"}";
	}

	static String item(String sid, String aid, String installUrl) {
		return "{\"sid\":\"" + sid + "\",\"aid\":\"" + aid + "\",\"install_url\":\"" + installUrl + "\"}";
	}

	static String ok(String... ads) {
		return "{\"result\":\"OK\",\"rs\":[" + String.join(",", ads) + "]}";
	}

	static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Counts captured log messages containing text; the tests use it to wait for "response: cmd"
	 * lines and to count refusals.
	 */
	static int logs(String text) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg != null && item.msg.contains(text)) n++;
		}
		return n;
	}

	static int sent(Phone phone, String cmd) {
		int n = 0;
		for (Map<String, String> r : phone.server.requests()) {
			if (cmd.equals(r.get("cmd"))) n++;
		}
		return n;
	}

	long setting(String key) {
		return AdSettingUtil.getLong(app, key, 0);
	}

	void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	Notification notification(String cid) {
		return shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(PKG + cid, 0);
	}

	Notification waitForNotification(String cid) {
		Phone.waitFor(() -> notification(cid) != null);
		return notification(cid);
	}

	/**
	 * Polls until an activity start is recorded; the one-element array lets the lambda hand the
	 * intent out.
	 */
	Intent nextStarted() {
		Intent[] found = new Intent[1];
		Phone.waitFor(() -> (found[0] = shadowOf(app).getNextStartedActivity()) != null);
		return found[0];
	}

	/**
	 * Finds the scheduled alarm whose pending intent carries the given action, or returns null
	 * when none does.
	 */
	ScheduledAlarm alarm(String action) {
		for (ScheduledAlarm a : shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
		}
		return null;
	}

	/**
	 * Waits for the clock to move past the current millisecond, so the next event gets a strictly
	 * later time than the previous one; the install test relies on this ordering.
	 */
	static void later() {
		long t = System.currentTimeMillis();
		Phone.waitFor(() -> System.currentTimeMillis() > t);
	}

	@Test
	public void createInitializesOnceAndCallsBeforeItReportNotCreated() throws Exception {
		Phone phone = new Phone();
		// Each of these three calls logs the not-created message once, since create has not run
		// yet.
		EzAdSystem.sendOptin();
		EzAdSystem.hello(activity());
		EzAdSystem.bye(app);
		assertEquals(3, logs("EzAdSystem is not created"));

		EzAdSystem.create(app);
		AdRequester requester = AdManager.getInstance().getRequestManager();
		assertNotNull(AdManager.getInstance().getAdStore());
		// A second create keeps the existing requester instead of building the manager again.
		EzAdSystem.create(app);
		assertSame(requester, AdManager.getInstance().getRequestManager());
		// The lookup alarm defaults to 20 minutes: 20 × 60 × 1000 = 1,200,000 ms.
		assertEquals(20 * 60 * 1000, alarm(AdReceiver.TIMER_ACTION_LOOKUP).getIntervalMs());

		EzAdSystem.sendOptin();
		Map<String, String> adok = phone.request("adok");
		// adok is the only request so far, with test_mode false and no cid because setCID was
		// never called.
		assertEquals(1, phone.server.requests().size());
		assertEquals("false", adok.get("test_mode"));
		assertNull(adok.get("cid"));
	}

	@Test
	public void onlyShowOptinIsSentBeforeOptinAndAPendingOptinIsResent() throws Exception {
		Phone phone = new Phone();
		Activity activity = activity();
		EzAdSystem.create(activity);
		// Before opt-in, hello and requestWall reach no server; only show_optin is sent, so there
		// is one request in all.
		EzAdSystem.hello(activity);
		EzAdSystem.requestWall(app);
		EzAdSystem.showOptin(activity);
		phone.request("show_optin");
		Phone.waitFor(() -> logs("response: show_optin") == 1);
		assertEquals(1, phone.server.requests().size());

		EzAdSystem.sendOptin();
		phone.request("adok");
		Phone.waitFor(() -> logs("response: adok") == 1);
		// The server gave no successful answer to adok, so the opt-in stays marked pending at 1.
		assertEquals(1, setting(Common.OPT_IN_PENDING_KEY_NAME));

		Phone next = new Phone().reply("adok", "{\"result\":\"SUCCESS\"}");
		// With fresh library state, create resends the pending adok; the SUCCESS reply clears the
		// flag, and hello is then sent.
		EzAdSystem.create(app);
		next.request("adok");
		Phone.waitFor(() -> setting(Common.OPT_IN_PENDING_KEY_NAME) == 0);
		EzAdSystem.hello(activity);
		next.request("hello");

		next.reply("adok", "{\"result\":\"NO\"}");
		EzAdSystem.sendOptin();
		// Opting out sends adno; after another reset, hello logs one more refusal, so the opt-out
		// outlives the reset of the library's singletons.
		EzAdSystem.sendOptout();
		next.request("adno");
		new Phone();
		EzAdSystem.create(app);
		int refused = logs("optin flag is not set");
		EzAdSystem.hello(activity);
		assertEquals(refused + 1, logs("optin flag is not set"));
	}

	@Test
	public void showOptinDoesNotAskWhenToldNotToOrWithinTheInterval() throws Exception {
		Phone phone = new Phone();
		Activity activity = activity();
		EzAdSystem.create(activity);
		long now = System.currentTimeMillis();
		AdSettingUtil.setLong(app, Common.OPT_IN_DONOT_EXPOSE_KEY_NAME, 1);
		EzAdSystem.showOptin(activity);
		AdSettingUtil.setLong(app, Common.OPT_IN_DONOT_EXPOSE_KEY_NAME, 0);
		AdSettingUtil.setLong(app, Common.OPT_IN_EXPOSE_TIME_INTERVAL_KEY_NAME, 3600);
		AdSettingUtil.setLong(app, Common.OPT_IN_LAST_EXPOSE_TIME_KEY_NAME, now - 3590 * 1000L);
		EzAdSystem.showOptin(activity);
		// Neither call queues show_optin: the first is blocked by the do-not-expose flag, and the
		// second because only 3590 s of a 3600 s interval have passed.
		assertNull(AdTaskQueue.instance().queues.get(AdRequester.CMD_SHOW_OPTIN));

		// At 3610 s, past the 3600 s interval, the prompt is asked for again.
		AdSettingUtil.setLong(app, Common.OPT_IN_LAST_EXPOSE_TIME_KEY_NAME, now - 3610 * 1000L);
		EzAdSystem.showOptin(activity);
		phone.request("show_optin");
	}

	@Test
	public void helloSendsTheRequestParametersAndShowsAPushAd() throws Exception {
		Phone phone = new Phone().reply("hello", ok(push("7", "com.example.fish", "Fish Game", "")));
		Activity activity = activity();
		EzAdSystem.create(activity);
		EzAdSystem.sendOptin();
		EzAdSystem.setCID(42);
		EzAdSystem.setTestMode(true);
		EzAdSystem.addRequestData("channel", "kr7");
		EzAdSystem.addRequestData("blank", "");
		EzAdSystem.hello(activity);

		Map<String, String> r = phone.request("hello");
		assertEquals(PKG, r.get("aid"));
		// did is the ANDROID_ID that Phone writes into secure settings.
		assertEquals("phone-4f2a", r.get("did"));
		assertEquals("42", r.get("cid"));
		assertEquals("true", r.get("test_mode"));
		// locale joins the ko-rKR qualifier's language and country with an underscore; the blank
		// value is left out entirely.
		assertEquals("ko_KR", r.get("locale"));
		assertEquals("1.0", r.get("app_ver"));
		assertEquals("kr7", r.get("channel"));
		assertTrue(!r.containsKey("blank"));
		// The push ad's title and desc become the notification's title and text.
		Notification n = waitForNotification("7");
		assertEquals("Fish Game", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Play Fish Game", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void byeOpensTheStorePageUnlessEveryItemIsInstalled() throws Exception {
		Phone phone = new Phone().reply("bye", STORE);
		EzAdSystem.create(app);
		EzAdSystem.sendOptin();
		EzAdSystem.bye(app);
		// With no store item installed, bye starts AdActivity with type store.
		Intent started = nextStarted();
		assertEquals(AdActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("store", started.getStringExtra("type"));

		install("com.example.a");
		EzAdSystem.bye(app);
		// One item still missing is enough to show the store again.
		assertEquals("store", nextStarted().getStringExtra("type"));

		install("com.example.b");
		EzAdSystem.bye(app);
		// With both items installed, the third bye is still answered, but no activity starts.
		Phone.waitFor(() -> logs("response: bye") == 3);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void anInstalledPackagePingsTheLaterClickedInstallUrlAndIsDropped() throws Exception {
		Phone phone = new Phone();
		// Install urls point back at the test server as installed requests whose from names the
		// source: ad1 and ad2 for the push ads, store1 and store2 for the store items.
		String ping = phone.server.url() + "?cmd=installed&from=";
		phone.reply("hello", ok(push("21", "com.example.p1", "One", ping + "ad1"), push("22", "com.example.p2", "Two", ping + "ad2")))
				.reply("bye", "{\"result\":\"OK\",\"html\":\"<p>store</p>\",\"rs\":[" + item("s1", "com.example.p1", ping + "store1") + "," + item("s2", "com.example.p2", ping + "store2") + "]}");
		Activity activity = activity();
		EzAdSystem.create(activity);
		EzAdSystem.sendOptin();
		EzAdSystem.hello(activity);
		Notification two = waitForNotification("22");
		later();
		EzAdSystem.bye(app);
		nextStarted();
		later();
		// Opening AdActivity with notification two's saved intent acts as a click on ad2, later
		// than the store page.
		Robolectric.buildActivity(AdActivity.class, shadowOf(two.contentIntent).getSavedIntent()).setup();

		install("com.example.p1");
		new AdReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.p1")));
		// p1 was last seen on the store page, which was shown after its push, so store1 is pinged;
		// its notification, ad and store item are then gone.
		assertEquals("store1", phone.request("installed").get("from"));
		assertNull(notification("21"));
		assertNull(AdManager.getInstance().getAdStore().find("com.example.p1", "aid", true));
		assertNull(AdManager.getInstance().getStoreStore().find("com.example.p1", "pid", true));

		install("com.example.p2");
		new AdReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.p2")));
		Phone.waitFor(() -> sent(phone, "installed") == 2);
		// For p2 the notification tap came after the store page, so ad2 wins.
		assertEquals("ad2", phone.find("installed").get("from"));
		assertNull(notification("22"));
		assertNull(AdManager.getInstance().getAdStore().find("com.example.p2", "aid", true));
	}

	@Test
	public void timersStartTheManagerLookUpAndDropEndedCampaigns() throws Exception {
		Phone phone = new Phone().reply("hello", ok(push("31", "com.example.c1", "C1", ""), push("32", "com.example.c2", "C2", ""), push("33", "com.example.c3", "C3", "")));
		EzAdSystem.create(app);
		EzAdSystem.sendOptin();
		EzAdSystem.hello(activity());
		waitForNotification("33");

		long now = System.currentTimeMillis();
		new AdReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		ScheduledAlarm start = alarm(AdReceiver.TIMER_ACTION);
		// Boot completed schedules the start timer between 1 and 22 seconds ahead of now.
		assertTrue(start.triggerAtTime >= now + 1000 && start.triggerAtTime <= now + 22000);

		Phone next = new Phone().reply("lookup", "{\"result\":\"OK\",\"interval\":\"30\",\"rs\":[" + push("34", "com.example.c4", "Lookup news", "") + "]}")
				.reply("campstatus", "{\"result\":\"ok\",\"cids\":[{\"cid\":\"31\",\"status\":\"complete\"},{\"cid\":\"32\",\"status\":\"running\"}]}");
		// Firing the start timer initializes the manager, which sends lookup and asks campstatus
		// about every stored cid; the TreeSet makes their order irrelevant.
		new AdReceiver().onReceive(app, shadowOf(start.operation).getSavedIntent());
		assertTrue(AdManager.getInstance().isInitialized());
		next.request("lookup");
		assertEquals("[31, 32, 33]", new TreeSet<>(Arrays.asList(next.request("campstatus").get("cids").split(","))).toString());
		assertEquals("Lookup news", waitForNotification("34").extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// 31, reported complete, and 33, absent from the reply, are dropped, leaving 32 and the
		// looked-up 34.
		Phone.waitFor(() -> new TreeSet<>(AdManager.getInstance().getAdStore().getCids()).toString().equals("[32, 34]"));
		ScheduledAlarm lookup = alarm(AdReceiver.TIMER_ACTION_LOOKUP);
		// The lookup reply's interval of 30 becomes a 30-minute repeat: 30 × 60 × 1000 = 1,800,000
		// ms.
		assertEquals(30 * 60 * 1000, lookup.getIntervalMs());

		new AdReceiver().onReceive(app, shadowOf(lookup.operation).getSavedIntent());
		// Firing the lookup alarm itself sends a second lookup.
		Phone.waitFor(() -> sent(next, "lookup") == 2);
	}

	@Test
	public void adsForInstalledAppsAreNotShownButReportedAndAskedAgain() throws Exception {
		install("com.example.have");
		Phone phone = new Phone().reply("hello", ok(push("41", "com.example.have", "Have", "")))
				.reply("preinstall", ok(push("43", "com.example.other", "Other", "")));
		Activity activity = activity();
		EzAdSystem.create(activity);
		EzAdSystem.sendOptin();
		EzAdSystem.hello(activity);
		// The hello ad's package is already installed, so it is reported in installed_notify, and
		// preinstall asks again, naming the earlier command and the skipped cid.
		assertEquals("com.example.have", phone.request("installed_notify").get("pids"));
		Map<String, String> again = phone.request("preinstall");
		assertEquals("hello", again.get("precmd"));
		assertEquals("41", again.get("cids"));
		// The replacement ad 43 is posted, while 41 never is.
		waitForNotification("43");
		assertNull(notification("41"));
	}

	@Test
	@Config(qualifiers = "en-rUS")
	public void anEnglishPhoneSendsNothingUntilEnglishIsAvailable() throws Exception {
		Phone phone = new Phone();
		Activity activity = activity();
		EzAdSystem.create(activity);
		EzAdSystem.sendOptin();
		List<String> heard = new ArrayList<>();
		OnResultListener listener = new OnResultListener() {
			public void onResultSuccess(String url) {
			}

			public void onWindowClose(String url) {
			}

			public void onResultFail(String reason, int code) {
				heard.add(reason + " " + code);
			}
		};
		EzAdSystem.requestDialog(activity, listener);
		// Without English among the available locales, requestDialog fails at once with reason
		// ez_dialog and code 5.
		assertEquals("[ez_dialog 5]", heard.toString());

		EzAdSystem.addAvailableLocale(Locale.ENGLISH);
		EzAdSystem.requestDialog(activity, listener);
		// Once English is added, the request goes out carrying the phone's en_US locale.
		assertEquals("en_US", phone.request("ez_dialog").get("locale"));
		assertEquals(1, phone.server.requests().size());
	}

	@Test
	public void storeColorOptinAlphaAndBubbleMarginChangeWhatIsShown() throws Exception {
		Phone phone = new Phone().reply("show_optin", "{\"result\":\"y\"}").reply("bye", STORE)
				.reply("ez_bubble", "{\"result\":\"OK\",\"rs\":[{\"cid\":\"61\",\"aid\":\"com.example.bub\",\"adtype\":\"bubble\",\"ctv_url\":\"http://localhost/b\"}]}");
		Activity activity = activity();
		EzAdSystem.create(activity);
		EzAdSystem.setStoreColor(EzAdSystem.STORE_BACK_COLOR_BLUE, Color.YELLOW);
		EzAdSystem.setOptinDialogAlpha(0.5);
		EzAdSystem.setBubbleBottomMargin(77);

		EzAdSystem.showOptin(activity);
		Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		// An optin alpha of 0.5 shows up as 0x7f, 127 of 255, in the alpha byte of the dialog
		// background.
		assertEquals(0x7f505050, ((ColorDrawable)ShadowDialog.getLatestDialog().findViewById(0x1000).getBackground()).getColor());

		EzAdSystem.sendOptin();
		EzAdSystem.bye(app);
		AdActivity store = Robolectric.buildActivity(AdActivity.class, nextStarted()).setup().get();
		TextView title = store.findViewById(StoreDialog.MESSAGE_VIEW_ID);
		// The text colour applies to the store's message view, and the back colour to the popup
		// two levels above it.
		assertEquals(Color.YELLOW, title.getCurrentTextColor());
		View popup = (View)title.getParent().getParent();
		assertEquals(EzAdSystem.STORE_BACK_COLOR_BLUE, ((GradientDrawable)popup.getBackground()).getColor().getDefaultColor());

		EzAdSystem.requestBubble(activity);
		Phone.waitFor(() -> logs("response: ez_bubble") == 1);
		// The main looper is advanced 500 ms before the bubble window is read; its y offset equals
		// the 77 set by setBubbleBottomMargin.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		View bubble = shadowOf(app).getLatestPopupWindow().getContentView();
		assertEquals(77, ((WindowManager.LayoutParams)bubble.getRootView().getLayoutParams()).y);
	}
}
