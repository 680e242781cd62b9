/*
 * Drives GCMIntentService with RECEIVE intents shaped like the GCM client's and checks the coins
 * and tickets it stores and the notification posted under game_Notification_Id. Whether the app
 * counts as in front is faked through Robolectric's ActivityManager shadow: top sets the one
 * running task, and ownTaskBehind adds the app's process at service importance. posted reads the
 * notification and then cancels all of them, so each check sees only what the latest push
 * produced. ReminderTest reuses these static helpers.
 */
package com.welmevex.ReinforceMaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.velbevan.ezadsystem.Phone;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** GCMIntentService turns a push message into saved coins and tickets and a notification. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
public class PushMessageTest {

	/** The package of the top task (getRunningTasks). */
	static void top(String pkg) {
		Context ctx = RuntimeEnvironment.getApplication();
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		t.topActivity = new ComponentName(pkg, "Main");
		// setTasks replaces the whole list, so each call undoes the previous one.
		shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(t));
	}

	/** The app's own task is listed on top, as newer Android lists only the caller's tasks, while its process is behind another app. */
	static void ownTaskBehind() {
		Context ctx = RuntimeEnvironment.getApplication();
		top(ctx.getPackageName());
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(ctx.getPackageName(), android.os.Process.myPid(), null);
		// Service importance ranks below foreground, so the process reads as behind another app
		// even though its own task is on top.
		p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
		shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
	}

	/** The notification posted under the app's id, or null; it is then cancelled. */
	static Notification posted() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(ReinforceMasterApp.game_Notification_Id);
		// Cancelling here makes a later posted() return null unless a new push posts again, which
		// tests pushing twice rely on.
		nm.cancelAll();
		return n;
	}

	static String text(Notification n) {
		return String.valueOf(shadowOf(n).getContentText());
	}

	/** Delivers a message as the GCM client does, and waits until the service has handled it. */
	private static void push(String type, String... extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// A null type leaves message_type unset; the stub GoogleCloudMessaging then reports "gcm",
		// so null and "gcm" go the same way.
		if (type != null) intent.putExtra("message_type", type);
		// Extras come as key, value pairs; an odd count makes extras[i + 1] throw for the last
		// key.
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		ServiceController<GCMIntentService> c = Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
		// The service's stopSelf is taken as the sign that the intent has been handled.
		Phone.waitFor(() -> shadowOf(c.get()).isStoppedBySelf());
	}

	static void assertOpensActivity(Notification n) {
		// The tap intent kept in the PendingIntent must name the launcher activity.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ReinforceMasterActivity.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void messageAddsCountsAndNotifiesInKorean() {
		ReinforceMasterApp app = (ReinforceMasterApp) RuntimeEnvironment.getApplication();
		top("com.android.launcher");
		// With the launcher on top the app is not in front, so the message posts; under ko-rKR the
		// msgkr text is chosen.
		push(null, "coin", "3", "ticket", "2", "msg", "Free coins!", "msgkr", "무료 코인!");
		assertEquals(3, app.getReceivedCoin());
		assertEquals(2, app.getReceivedTicket());
		Notification n = posted();
		assertEquals("무료 코인!", text(n));
		assertOpensActivity(n);

		// An empty msgkr falls back to msg even under Korean.
		push("gcm", "msg", "Free coins!", "msgkr", "");
		assertEquals("Free coins!", text(posted()));
	}

	@Test
	public void badNumbersAreIgnoredAndNothingShowsInFront() {
		ReinforceMasterApp app = (ReinforceMasterApp) RuntimeEnvironment.getApplication();
		top(app.getPackageName());
		// "many", "-1", "-3" and "2x" are all rejected, leaving both counts at 0; with the app's
		// own package on top nothing is posted.
		push(null, "coin", "many", "ticket", "-1", "msg", "m");
		push(null, "coin", "-3", "ticket", "2x", "msg", "m");
		assertEquals(0, app.getReceivedCoin());
		assertEquals(0, app.getReceivedTicket());
		assertNull(posted());
	}

	@Test
	public void noTaskOfItsOwnIsNotInFront() {
		// No task was set, so the app has no task and counts as not in front.
		push(null, "msg", "m");
		assertEquals("m", text(posted()));
		ownTaskBehind();
		push(null, "msg", "behind");
		assertEquals("behind", text(posted()));
	}

	@Test
	@Config(qualifiers = "en-rUS")
	public void otherLanguageShowsMsg() {
		top("com.android.launcher");
		// Under en-rUS, msg is shown although msgkr is also given.
		push(null, "msg", "Free coins!", "msgkr", "무료 코인!");
		assertEquals("Free coins!", text(posted()));
	}

	@Test
	public void errorMessagesPostTheirOwnNotification() {
		top("com.android.launcher");
		// Error types post text with a fixed English prefix and still open the activity on tap.
		push("send_error", "error", "SERVICE_NOT_AVAILABLE");
		Notification n = posted();
		assertTrue(text(n), text(n).startsWith("Send error: "));
		assertOpensActivity(n);
		push("deleted_messages", "total_deleted", "3");
		assertTrue(text(posted()).startsWith("Deleted messages on server: "));
	}
}
