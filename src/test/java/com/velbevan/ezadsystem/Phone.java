package com.velbevan.ezadsystem;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServerStandIn;

import android.os.Looper;
import android.provider.Settings;

import com.velbevan.ezadsystem.util.AdNotiCenter;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: a fresh ad library (its singletons outlive a Robolectric test), the phone's
 * own id, and the ad server stand-in answering from a folder of replies.
 */
public final class Phone {
	public final File replies;
	public final AdServerStandIn server;

	public Phone() throws Exception {
		// The singletons outlive a Robolectric test, so a new AdManager is built through its
		// private constructor. It then replaces sharedInstance.
		Constructor<AdManager> c = AdManager.class.getDeclaredConstructor();
		c.setAccessible(true);
		Field f = AdManager.class.getDeclaredField("sharedInstance");
		f.setAccessible(true);
		f.set(null, c.newInstance());
		Field observers = AdNotiCenter.class.getDeclaredField("observers");
		observers.setAccessible(true);
		((Map)observers.get(AdNotiCenter.instance())).clear();
		AdTaskQueue.instance().queues.clear();
		EzAdSystem.pendingByeDialog = false;

		// A fixed ANDROID_ID, which requests send as did.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "phone-4f2a");
		replies = Files.createTempDirectory("replies").toFile();
		server = new AdServerStandIn(replies, 0);
		AdManager.network_url = server.url();
	}

	/** The stand-in answers cmd with json from now on. */
	public Phone reply(String cmd, String json) throws Exception {
		Files.write(new File(replies, cmd + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
		return this;
	}

	/** Runs the main looper until the condition holds; replies arrive on other threads. */
	public static void waitFor(BooleanSupplier condition) {
		// Fails the test after five seconds.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			// Runs the callbacks posted to the main looper so the condition can change.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// One more idle runs whatever the last satisfied check left posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The last request the stand-in received for cmd, waiting for it first. */
	public Map<String, String> request(String cmd) {
		waitFor(() -> find(cmd) != null);
		return find(cmd);
	}

	public Map<String, String> find(String cmd) {
		Map<String, String> found = null;
		for (Map<String, String> r : server.requests()) {
			// Later matches overwrite earlier ones, so the last request wins; the result is null
			// when there is none.
			if (cmd.equals(r.get("cmd"))) found = r;
		}
		return found;
	}
}
