package com.welmevex.ReinforceMaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Button;

import com.velbevan.ezadsystem.OptinDialog;
import com.velbevan.ezadsystem.Phone;
import com.velbevan.ezadsystem.ScreensTest;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start: opens the launcher activity on a Korean phone against the ad server
 * stand-in answering with stubs/replies, taps OK on the opt-in dialog and opens the app again,
 * then prints the app's log, what the stand-in received and the notifications posted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
public class AppStart {

	@Test
	public void start() throws Exception {
		Phone phone = new Phone();
		// The path is relative to the working directory; if stubs/replies is missing, listFiles
		// gives null and the loop throws before anything starts.
		for (File f : new File("stubs/replies").listFiles()) {
			// The key is the file name with .json removed and the text is read as UTF-8; for
			// example, adok.json gives the key adok.
			phone.reply(f.getName().replace(".json", ""), new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		}

		Robolectric.buildActivity(ReinforceMasterActivity.class).setup();
		phone.request("show_optin");
		Phone.waitFor(() -> ShadowDialog.getLatestDialog() instanceof OptinDialog);
		Dialog optin = ShadowDialog.getLatestDialog();
		System.out.println("---- on screen: OptinDialog; the user taps OK, then opens the app again");
		for (Button b : ScreensTest.views(optin.getWindow().getDecorView(), Button.class)) {
			// The comparison is exact and case-sensitive, so a button labelled Ok is not clicked,
			// and every button reading OK is.
			if (b.getText().toString().equals("OK")) b.performClick();
		}
		phone.request("adok");
		// Builds a new activity instance, as when the app is opened again, rather than resuming
		// the first one.
		Robolectric.buildActivity(ReinforceMasterActivity.class).setup();
		phone.request("hello");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Only waits until at least one notification exists; which notification it is is not
		// checked here.
		Phone.waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());

		System.out.println("---- app log");
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Keeps INFO and higher and drops any tag starting with View.
			if (!item.tag.startsWith("View") && item.type >= android.util.Log.INFO) System.out.println(item.tag + ": " + item.msg);
		}
		System.out.println("---- requests the ad server stand-in received");
		for (Map<String, String> r : phone.server.requests()) System.out.println(r);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			System.out.println("---- notification: " + shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText());
		}
	}
}
