/*
 * Calls YukiBroadcastReceiver.onReceive directly and checks which reminder text it picks for the
 * local hour, and the daily alarm the launcher schedules. band gives the expected split: NIGHT
 * before 8, DAY before 16, EVENING after that. The hour is steered by swapping the JVM's default
 * TimeZone. Foreground state and notification reading come from PushMessageTest's helpers.
 */
package com.welmevex.ReinforceMaster;

import static com.welmevex.ReinforceMaster.PushMessageTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.velbevan.ezadsystem.Phone;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** YukiBroadcastReceiver posts the time-of-day reminder when the app is not in front. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
	static final String NIGHT = "핸드폰이 망가졌나요? 흑흑..", DAY = "홍~홍~! 분노의 클릭질 시작!", EVENING = "스트레스 해소에 좋아요! 시작!";

	private static void remind() {
		Context ctx = RuntimeEnvironment.getApplication();
		new YukiBroadcastReceiver().onReceive(ctx, new Intent(ctx, YukiBroadcastReceiver.class));
	}

	private static String band(int hour) {
		// For example, 7 gives NIGHT, 8 and 15 give DAY, and 16 gives EVENING; the test hours sit
		// on both sides of each edge.
		return hour < 8 ? NIGHT : hour < 16 ? DAY : EVENING;
	}

	@Test
	public void hourBandsEndAtEightAndSixteen() {
		top("com.android.launcher");
		TimeZone zone = TimeZone.getDefault();
		try {
			for (int hour : new int[] {0, 7, 8, 15, 16, 23}) {
				// a zone whose local time is hour:30 now
				long now = System.currentTimeMillis() % 86400000L;
				TimeZone.setDefault(new SimpleTimeZone((int) (hour * 3600000L + 1800000L - now), "H" + hour));
				remind();
				Notification n = posted();
				assertEquals("hour " + hour, band(hour), text(n));
				assertOpensActivity(n);
			}
		} finally {
			// The default zone is JVM-wide, so it is restored for the tests that follow.
			TimeZone.setDefault(zone);
		}
	}

	/** The launcher sets a daily alarm whose broadcast posts the hour's message; removeAlarm cancels it. */
	@Test
	public void launcherSetsDailyReminderAlarm() throws Exception {
		new Phone();
		Robolectric.buildActivity(ReinforceMasterActivity.class).setup();
		ReinforceMasterApp app = (ReinforceMasterApp) RuntimeEnvironment.getApplication();
		List<Intent> reminders = reminderAlarms(app);
		// Exactly one daily alarm must name the receiver.
		assertEquals(1, reminders.size());

		top("com.android.launcher");
		// Delivers the alarm's own saved intent, as the alarm would.
		new YukiBroadcastReceiver().onReceive(app, reminders.get(0));
		assertEquals(band(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)), text(posted()));
		// After removeAlarm, no matching alarm may remain.
		app.removeAlarm();
		assertEquals(0, reminderAlarms(app).size());
	}

	/** The intents of the daily repeating alarms that name YukiBroadcastReceiver. */
	private static List<Intent> reminderAlarms(Context ctx) {
		List<Intent> found = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			// Alarms without an explicit component are skipped, which also keeps getComponent()
			// from being dereferenced when null.
			if (alarm.interval == AlarmManager.INTERVAL_DAY && intent.getComponent() != null
					&& YukiBroadcastReceiver.class.getName().equals(intent.getComponent().getClassName())) found.add(intent);
		}
		return found;
	}

	@Test
	public void remindsWhenTheAppHasNoTask() {
		// With no task set the reminder posts. Then, with the own task on top but the process at
		// service importance, it still posts.
		remind();
		assertEquals(band(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)), text(posted()));
		ownTaskBehind();
		remind();
		assertEquals(band(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)), text(posted()));
	}

	@Test
	public void nothingWhenTheAppIsInFront() {
		// The own package on top with no process list counts as in front, so nothing is posted.
		top(RuntimeEnvironment.getApplication().getPackageName());
		remind();
		assertNull(posted());
	}
}
