/*
 * Tests the ad notification path, the update dialog that ez_dialog replies can raise, and the
 * AppRate prompt. start gives each test fresh library state and a created ad system. posted waits
 * for a notification by its tag, and tap replays its content intent through AdActivity. askDialog
 * issues one ez_dialog request and returns the dialog only if one is showing, while rate calls
 * show and then clears the recorded dialog.
 */
package com.velbevan.ezadsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Push ads, the update dialog and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
public class PromptsTest {
	Phone phone;
	Activity activity;
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void start() throws Exception {
		phone = new Phone();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		EzAdSystem.create(activity);
	}

	Notification posted(String cid) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications are tagged with the package name plus the cid and use id 0.
		Phone.waitFor(() -> shadowOf(nm).getNotification(app.getPackageName() + cid, 0) != null);
		return shadowOf(nm).getNotification(app.getPackageName() + cid, 0);
	}

	/** Taps the notification: its saved intent starts AdActivity; returns what that opened. */
	Intent tap(Notification n) {
		Intent i = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(AdActivity.class.getName(), i.getComponent().getClassName());
		// AdActivity finishes straight away once it has started the ad's target.
		assertTrue(Robolectric.buildActivity(AdActivity.class, i).setup().get().isFinishing());
		return shadowOf(app).getNextStartedActivity();
	}

	/** A push ad in a hello reply posts its notification (with its picture); a tap opens its market url or click url. */
	@Test
	public void pushAdNotificationAndTap() throws Exception {
		File png = File.createTempFile("pic", ".png");
		ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		// The click url is the server address with its api path replaced by /click, so the click
		// shows up among the server's requests.
		String track = phone.server.url().replace("api/api_ad.html", "click");
		// Opt-in is needed, since before it only show_optin reaches the server.
		EzAdSystem.sendOptin();
		phone.reply("hello", "{\"result\":\"OK\",\"rs\":["
				+ "{\"cid\":\"p1\",\"adtype\":\"push\",\"title\":\"New game\",\"desc\":\"Play now\",\"attach_image\":\"" + png.toURI() + "\","
				+ "\"market_url\":\"market://details?id=com.game.one\",\"click_url\":\"" + track + "\",\"push_ongoing\":\"true\"},"
				+ "{\"cid\":\"p2\",\"adtype\":\"push\",\"title\":\"Sale\",\"desc\":\"Half price\",\"click_url\":\"http://shop.example/sale\"}]}");
		EzAdSystem.hello(activity);

		Notification n1 = posted("p1");
		assertEquals("New game", shadowOf(n1).getContentTitle().toString());
		assertEquals("Play now", shadowOf(n1).getContentText().toString());
		// The attached 4 by 2 image becomes the big picture, 4 pixels wide.
		assertEquals(4, shadowOf(n1).getBigPicture().getWidth());
		assertTrue((n1.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// With a market url present, the tap opens it, while the click url is still requested from
		// the server.
		assertEquals("market://details?id=com.game.one", tap(n1).getDataString());
		Phone.waitFor(() -> phone.server.requests().stream().anyMatch(r -> "/click".equals(r.get("_path"))));

		Notification n2 = posted("p2");
		assertEquals("Sale", shadowOf(n2).getContentTitle().toString());
		assertNull(shadowOf(n2).getBigPicture());
		// Without push_ongoing the flags are exactly auto-cancel plus only-alert-once, and without
		// attach_image there is no big picture.
		assertEquals(Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE, n2.flags);
		// With no market url, the tap opens the click url.
		assertEquals("http://shop.example/sale", tap(n2).getDataString());
	}

	final List<String> heard = new ArrayList<>();

	AlertDialog askDialog(String reply) throws Exception {
		phone.reply("ez_dialog", reply);
		heard.clear();
		EzAdSystem.requestDialog(activity, new OnResultListener() {
			public void onResultSuccess(String s) { heard.add(s); }
			public void onWindowClose(String s) {}
			public void onResultFail(String s, int code) { heard.add(s); }
		});
		Phone.waitFor(() -> !heard.isEmpty());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog may be an earlier one, so it counts only while it is showing.
		return d != null && d.isShowing() ? d : null;
	}

	/** A newer app_ver shows the update dialog, at most once per ver_freq hours; an older one never. */
	@Test
	public void updateDialogOncePerInterval() throws Exception {
		EzAdSystem.sendOptin();
		// app_ver 1 is not newer than the app's 1.0, so no dialog appears.
		assertNull(askDialog("{\"result\":\"NO\",\"app_ver\":\"1\",\"ver_freq\":\"0\"}"));

		AlertDialog d = askDialog("{\"result\":\"NO\",\"app_ver\":\"2\",\"ver_freq\":\"24\"}");
		assertTrue(shadowOf(d).getMessage().toString().contains("새로운 버전: 2"));
		// Here the negative button is the update action: it closes the dialog and opens the market
		// page for this package.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ScreensTest.idleFor(0);
		assertFalse(d.isShowing());
		assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
		// The same version within its 24-hour ver_freq is not shown again.
		assertNull(askDialog("{\"result\":\"NO\",\"app_ver\":\"2\",\"ver_freq\":\"24\"}"));

		// A newer version with ver_freq 0 is shown, even though an update dialog appeared moments
		// ago.
		assertNotNull(askDialog("{\"result\":\"NO\",\"app_ver\":\"3\",\"ver_freq\":\"0\"}"));
	}

	AlertDialog rate(AppRate r) {
		ScreensTest.idleFor(0);
		r.show();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Clearing the recorded dialog means the next call returns null unless show really opens a
		// new one.
		ShadowAlertDialog.reset();
		return d;
	}

	/** The prompt shows once the launch count is reached; later restarts the count; rate opens the market and stops it. */
	@Test
	public void appRateCountLaterAndRate() {
		AppRate r = new AppRate(activity).setMinLaunchCount(2).setTitle("Rate").setRateButtonTitle("Rate")
				.setRemindLaterTitle("Later").setDismissTitle("No");
		// With a minimum of 2 launches, the first show only counts and the second shows the
		// prompt.
		assertNull(rate(r));
		AlertDialog d = rate(r);
		// Later restarts the count, so one more show is needed before the prompt returns.
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertNull(rate(r));
		d = rate(r);
		// Rate opens the market page, and the prompt does not appear on either later show.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNull(rate(r));
		assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
		assertNull(rate(r));
	}

	/** Dismiss stops the prompt and AppRate.reset brings it back; the hours wait holds it back. */
	@Test
	public void appRateDismissResetAndHours() {
		AppRate r = new AppRate(activity).setMinLaunchCount(1).setRateButtonTitle("Rate").setDismissTitle("No");
		AlertDialog d = rate(r);
		// Dismiss stops the prompt; reset clears that, so the next show appears again.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertNull(rate(r));
		assertFalse(d.isShowing());
		AppRate.reset(activity);
		assertNotNull(rate(r));

		AppRate.reset(activity);
		// After a reset, a one-hour minimum holds the prompt back even though the launch count is
		// met.
		assertNull(rate(new AppRate(activity).setMinLaunchCount(1).setMinHours(1).setRateButtonTitle("Rate")));
	}
}
