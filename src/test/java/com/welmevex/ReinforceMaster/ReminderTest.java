package com.welmevex.ReinforceMaster;

import static com.welmevex.ReinforceMaster.PushMessageTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J4: YukiBroadcastReceiver posts the time-of-day reminder when the app is not in front. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
	static final String NIGHT = "핸드폰이 망가졌나요? 흑흑..", DAY = "홍~홍~! 분노의 클릭질 시작!", EVENING = "스트레스 해소에 좋아요! 시작!";

	private static void remind() {
		Context ctx = RuntimeEnvironment.getApplication();
		new YukiBroadcastReceiver().onReceive(ctx, new Intent(ctx, YukiBroadcastReceiver.class));
	}

	private static String band(int hour) {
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
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void nothingWhenTheAppIsInFront() {
		top(RuntimeEnvironment.getApplication().getPackageName());
		remind();
		assertNull(posted());
	}
}
