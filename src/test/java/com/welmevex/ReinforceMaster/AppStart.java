package com.welmevex.ReinforceMaster;

import com.velbevan.ezadsystem.Phone;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start: opens the launcher activity on a Korean phone against the ad server
 * stand-in answering with stubs/replies, then prints the app's log and what the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
public class AppStart {

	@Test
	public void start() throws Exception {
		Phone phone = new Phone();
		for (File f : new File("stubs/replies").listFiles()) {
			phone.reply(f.getName().replace(".json", ""), new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		}

		Robolectric.buildActivity(ReinforceMasterActivity.class).setup();
		phone.request("show_optin");
		Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null);

		System.out.println("---- app log");
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (!item.tag.startsWith("View") && item.type >= android.util.Log.INFO) System.out.println(item.tag + ": " + item.msg);
		}
		System.out.println("---- requests the ad server stand-in received");
		for (Map<String, String> r : phone.server.requests()) System.out.println(r);
		System.out.println("---- on screen: " + ShadowDialog.getLatestDialog().getClass().getSimpleName());
	}
}
