/*
 * Drives the library end to end against a scripted Phone server and checks what each kind of reply
 * leaves behind: listener calls, stored ads, settings values, scheduled alarms and follow-up
 * requests. Each test scripts replies by command name, calls the public EzAdSystem entry points,
 * then waits on a condition, because the replies are handled asynchronously. Most tests go through
 * start(), so the library is created and opted in before any ad request. The helpers install fake
 * packages, read stored settings and read the lookup alarm.
 */
package com.velbevan.ezadsystem;

import static com.velbevan.ezadsystem.ManagerTest.activity;
import static com.velbevan.ezadsystem.ManagerTest.logs;
import static com.velbevan.ezadsystem.ManagerTest.ok;
import static com.velbevan.ezadsystem.ManagerTest.push;
import static com.velbevan.ezadsystem.ManagerTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.velbevan.ezadsystem.util.AdSettingUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** AdRequester's reply handling: failed results, the opt-in reply, the opt field, installed apps, the time fields. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
public class RequesterTest {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Listener calls in arrival order; a failure is written as "reason code", so the code asserted
	 * below is part of the string.
	 */
	final List<String> heard = new ArrayList<>();
	/**
	 * Shared by the tests that pass a listener; onWindowClose records nothing, so only results
	 * show up in heard.
	 */
	final OnResultListener listener = new OnResultListener() {
		public void onResultSuccess(String url) {
			heard.add("success " + url);
		}

		public void onWindowClose(String url) {
		}

		public void onResultFail(String reason, int code) {
			heard.add(reason + " " + code);
		}
	};

	/**
	 * Creates the library on a fresh activity and opts in before any ad request is made, then
	 * returns the activity for the calls that need one.
	 */
	Activity start() {
		Activity activity = activity();
		EzAdSystem.create(activity);
		EzAdSystem.sendOptin();
		return activity;
	}

	/**
	 * Registers a package with the shadow package manager; when activityName is non-null the
	 * package also gets that single activity, which gives an ad's act_nm something on the device
	 * to match.
	 */
	void install(String pkg, String activityName) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		if (activityName != null) {
			ActivityInfo a = new ActivityInfo();
			a.packageName = pkg;
			a.name = activityName;
			a.applicationInfo = info.applicationInfo;
			info.activities = new ActivityInfo[] { a };
		}
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/**
	 * Reads a stored long setting, 0 when unset, so a wait on "== 0" also passes for a key that
	 * was never written.
	 */
	long setting(String key) {
		return AdSettingUtil.getLong(app, key, 0);
	}

	/**
	 * Returns the repeat interval, in minutes, of the scheduled alarm whose intent carries the
	 * lookup timer action, or -1 when no such alarm exists; for example an interval of 900000 ms
	 * gives 15.
	 */
	long lookupInterval() {
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (AdReceiver.TIMER_ACTION_LOOKUP.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a.getIntervalMs() / 60000;
		}
		return -1;
	}

	@Test
	public void aResultNotOkTellsTheListenerAndShowsNothing() throws Exception {
		// A NOAD result must reach the listener as a failure with code 3 even though rs holds an
		// ad, show no dialog and store nothing.
		new Phone().reply("ez_dialog", "{\"result\":\"NOAD\",\"rs\":[{\"cid\":\"51\",\"aid\":\"com.example.d\",\"adtype\":\"dialog\",\"title\":\"D\"}]}");
		EzAdSystem.requestDialog(start(), listener);
		Phone.waitFor(() -> heard.size() > 0);
		assertEquals("[ez_dialog 3]", heard.toString());
		assertNull(ShadowDialog.getLatestDialog());
		// The ad in rs is looked up by its cid to show it was never stored.
		assertNull(AdManager.getInstance().getAdStore().find("51", "cid", true));
	}

	@Test
	public void aShowOptinReplyOtherThanYEndsItsTask() throws Exception {
		// The first reply is "n", the second cannot be parsed as JSON; neither may show the opt-in
		// dialog.
		Phone phone = new Phone().reply("show_optin", "{\"result\":\"n\"}");
		Activity activity = activity();
		EzAdSystem.create(activity);
		EzAdSystem.showOptin(activity);
		Phone.waitFor(() -> logs("response: show_optin") == 1);
		phone.reply("show_optin", "not json");
		EzAdSystem.showOptin(activity);
		// Each further showOptin must still reach the server after an "n" or unreadable reply; the
		// counts are awaited because the requests are sent asynchronously.
		Phone.waitFor(() -> sent(phone, "show_optin") == 2);
		EzAdSystem.showOptin(activity);
		Phone.waitFor(() -> sent(phone, "show_optin") == 3);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void theOptFieldOptsInOrStopsTheOptinDialog() throws Exception {
		// A NO result still carries the opt field; with "adok" the pending opt-in setting must
		// drop to 0.
		Phone phone = new Phone().reply("hello", "{\"result\":\"NO\",\"opt\":\"adok\"}");
		Activity activity = start();
		// start() sends the opt-in, and its adok request is answered before hello is sent.
		Phone.waitFor(() -> logs("response: adok") == 1);
		EzAdSystem.hello(activity);
		Phone.waitFor(() -> setting(Common.OPT_IN_PENDING_KEY_NAME) == 0);

		// With "deny" the do-not-expose setting must become 1.
		phone.reply("hello", "{\"result\":\"NO\",\"opt\":\"deny\"}");
		EzAdSystem.hello(activity);
		Phone.waitFor(() -> setting(Common.OPT_IN_DONOT_EXPOSE_KEY_NAME) == 1);
	}

	@Test
	public void installedAppsAreFilteredUnlessTheAdOpensAnActivityOrAWebPage() throws Exception {
		// Only this package gets an activity, the one ad 71 names in act_nm.
		install("com.example.launch", "com.example.launch.Main");
		install("com.example.web", null);
		install("com.example.have1", null);
		install("com.example.have2", null);
		// Ads 71 and 72 are for installed apps but open an activity or a web page, so they are
		// kept; 73 and 74 only promote installed apps and are filtered out.
		Phone phone = new Phone().reply("hello", ok(
				"{\"cid\":\"71\",\"aid\":\"com.example.launch\",\"adtype\":\"push\",\"act_nm\":\"com.example.launch.Main\"}",
				"{\"cid\":\"72\",\"aid\":\"com.example.web\",\"adtype\":\"push\",\"act_nm\":\"http://localhost/web\"}",
				push("73", "com.example.have1", "H1", ""), push("74", "com.example.have2", "H2", "")));
		EzAdSystem.hello(start());
		// The filtered apps are reported in one installed_notify request as a comma-separated pids
		// list, in rs order.
		assertEquals("com.example.have1,com.example.have2", phone.request("installed_notify").get("pids"));
		// Waiting for ad 72 to be stored makes sure the reply has been handled before the other
		// cids are checked.
		Phone.waitFor(() -> AdManager.getInstance().getAdStore().find("72", "cid", true) != null);
		assertNotNull(AdManager.getInstance().getAdStore().find("71", "cid", true));
		assertNull(AdManager.getInstance().getAdStore().find("73", "cid", true));
		// Two ads remain, so no preinstall request goes out for more.
		assertNull(phone.find("preinstall"));
	}

	@Test
	public void anAllInstalledReplyIsAskedAgainAtMostThreeTimes() throws Exception {
		install("com.example.have", null);
		// Every reply, to hello and to preinstall alike, holds only one ad for an installed app.
		String have = ok(push("81", "com.example.have", "Have", ""));
		Phone phone = new Phone().reply("hello", have).reply("preinstall", have);
		Activity activity = start();
		EzAdSystem.hello(activity);
		Phone.waitFor(() -> logs("response: preinstall") == 3);
		// The wall response gives a later point to count at, so the three preinstall requests are
		// not read before a fourth could have been sent.
		EzAdSystem.requestWall(app);
		Phone.waitFor(() -> logs("response: ez_wall") == 1);
		assertEquals(3, sent(phone, "preinstall"));
		// installed_notify goes out once although every reply names the same installed app.
		assertEquals(1, sent(phone, "installed_notify"));
		// The preinstall request lists the cid of the filtered ad, here "81".
		assertEquals("81", phone.find("preinstall").get("cids"));
	}

	@Test
	public void aPreinstallReplyReachesTheFirstRequestsListener() throws Exception {
		install("com.example.have", null);
		// The dialog reply's only ad is for an installed app; the preinstall reply then supplies a
		// dialog ad.
		new Phone().reply("ez_dialog", ok(push("81", "com.example.have", "Have", "")))
				.reply("preinstall", ok("{\"cid\":\"82\",\"aid\":\"com.example.d\",\"adtype\":\"dialog\",\"title\":\"D\"}"));
		EzAdSystem.requestDialog(start(), listener);
		Phone.waitFor(() -> heard.size() == 2);
		// The listener given to requestDialog hears both: failure code 4 for the all-installed
		// reply, then success once the preinstall reply's dialog ad is handled.
		assertEquals("[ez_dialog 4, success ez_dialog]", heard.toString());
	}

	@Test
	public void theTimeFieldsSetTheLookupIntervalAndTheOptinInterval() throws Exception {
		// lookup_interval in a hello reply sets the lookup alarm to 15 minutes.
		Phone phone = new Phone().reply("hello", "{\"result\":\"NO\",\"lookup_interval\":\"15\"}");
		Activity activity = start();
		EzAdSystem.hello(activity);
		Phone.waitFor(() -> lookupInterval() == 15);

		phone.reply("hello", "{\"result\":\"NO\",\"lookup_interval\":\"10\"}");
		EzAdSystem.hello(activity);
		// The second hello is awaited by its response count, because the interval is expected not
		// to change.
		Phone.waitFor(() -> logs("response: hello") == 2);
		// A later hello's lookup_interval of 10 does not replace the one already set; the alarm
		// stays at 15.
		assertEquals(15, lookupInterval());

		phone.reply("lookup", "{\"result\":\"NO\"}");
		// Fires the lookup timer directly, as the alarm would.
		new AdReceiver().onReceive(app, new Intent(AdReceiver.TIMER_ACTION_LOOKUP));
		Phone.waitFor(() -> logs("response: lookup") == 1);
		// A lookup reply with no interval fields sets the alarm to 20 minutes, not back to the
		// earlier 15.
		assertEquals(20, lookupInterval());

		// With both fields in a lookup reply, lookup_interval decides: the alarm becomes 45, not
		// 30.
		phone.reply("lookup", "{\"result\":\"NO\",\"interval\":\"30\",\"lookup_interval\":\"45\"}");
		new AdReceiver().onReceive(app, new Intent(AdReceiver.TIMER_ACTION_LOOKUP));
		Phone.waitFor(() -> logs("response: lookup") == 2);
		assertEquals(45, lookupInterval());

		// optin_freq 60 is stored as 3600, that is 60 multiplied by 60.
		phone.reply("ez_bubble", "{\"result\":\"NO\",\"optin_freq\":\"60\"}");
		EzAdSystem.requestBubble(activity);
		Phone.waitFor(() -> setting(Common.OPT_IN_EXPOSE_TIME_INTERVAL_KEY_NAME) == 3600);
	}
}
