package com.welmevex.ReinforceMaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.velbevan.ezadsystem.OptinDialog;
import com.velbevan.ezadsystem.Phone;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The launcher opens on the manifest's app, which has loaded its saved state, and sets the ad system going. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
public class StartTest {

	@Test
	public void launcherStartsAppAndAdSystem() throws Exception {
		Phone phone = new Phone().reply("show_optin", "{\"result\":\"y\"}");
		ReinforceMasterApp app = (ReinforceMasterApp) RuntimeEnvironment.getApplication();
		// This is the manifest's application class, not a plain Application.
		assertEquals(ReinforceMasterApp.class, app.getClass());
		// state saved by an earlier run, then the process starts again
		app.settings.edit().putInt(ReinforceMasterApp.pref_id_receivedCoin, 7).commit();
		// A second onCreate reloads the saved preferences, as on a new process.
		app.onCreate();
		assertEquals(7, app.m_nReceivedCoin);

		Robolectric.buildActivity(ReinforceMasterActivity.class).setup();
		Map<String, String> r = phone.request("show_optin");
		// The request carries the fixed aid and did values checked here.
		assertEquals("com.welmevex.SunFishClick_free", r.get("aid"));
		assertEquals("phone-4f2a", r.get("did"));
		Phone.waitFor(() -> ShadowDialog.getLatestDialog() instanceof OptinDialog);
		// The dialog must be showing, not merely created.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
