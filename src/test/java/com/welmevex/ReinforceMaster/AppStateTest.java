package com.welmevex.ReinforceMaster;

import static com.welmevex.ReinforceMaster.ReinforceMasterApp.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app state kept by ReinforceMasterApp (the application Robolectric creates from the manifest). */
@RunWith(RobolectricTestRunner.class)
public class AppStateTest {

	private static ReinforceMasterApp app() {
		return (ReinforceMasterApp) RuntimeEnvironment.getApplication();
	}

	@Test
	public void receivedCountsAreHandedOnce() {
		ReinforceMasterApp app = app();
		// commit() writes before returning, so the getters below see 5 and 2.
		app.settings.edit().putInt(pref_id_receivedCoin, 5).putInt(pref_id_receivedTicket, 2).commit();
		assertEquals(5, app.getReceivedCoin());
		assertEquals(0, app.getReceivedCoin()); // reloads from the preferences first
		assertEquals(2, app.getReceivedTicket());
		assertEquals(0, app.getReceivedTicket());
	}

	@Test
	public void googlePlaySigninIsSavedAsOneOrTwo() {
		ReinforceMasterApp app = app();
		app.setGooglePlaySignin(true);
		// 1 means signed in and 2 means not. The 0 here is only getInt's default.
		assertEquals(1, app.settings.getInt(pref_id_GooglePlay, 0));
		app.setGooglePlaySignin(false);
		assertEquals(2, app.settings.getInt(pref_id_GooglePlay, 0));
	}

	@Test
	public void lastCashIsKeptUntilCleared() {
		ReinforceMasterApp app = app();
		app.saveLastCash("gem100", 1100, "tx-1", "app-1", "receipt-1");
		// The second entry is a fixed name, and the amount comes back as the string "1100".
		assertArrayEquals(new String[] {"gem100", "ReinforceMaster", "1100", "tx-1", "app-1", "receipt-1"}, app.getLastCashInfo());
		app.clearCashInfo("tx-1");
		// Clearing leaves empty strings and "0", not nulls.
		assertArrayEquals(new String[] {"", "ReinforceMaster", "0", "", "", ""}, app.getLastCashInfo());
	}

	@Test
	public void savePrefWritesOnlyWhenSomethingChanged() {
		ReinforceMasterApp app = app();
		app.m_nReceivedCoin = 9; // not marked as changed
		// With no change flagged, savePref returns false and the 9 stays unwritten.
		assertFalse(app.savePref());
		assertEquals(0, app.settings.getInt(pref_id_receivedCoin, 0));
		app.savePushKey("key-1"); // a new key is saved at once, with the rest
		assertEquals(9, app.settings.getInt(pref_id_receivedCoin, 0));
		app.savePushKey("key-1");
		assertFalse(app.savePref());
	}

	/** The push key, the guest key and the shortcut flag are read back on the next start. */
	@Test
	public void keysAndShortcutSurviveARestart() {
		ReinforceMasterApp app = app();
		app.savePushKey("key-1");
		app.setGuestKey("guest-1");
		app.setShortcutCreate();
		// The field is nulled so the assertion proves onCreate reloaded the key from the
		// preferences.
		app.m_strPushKey = null;
		app.onCreate(); // as on the next start
		assertEquals("key-1", app.getPushKey());
		assertEquals("guest-1", app.getGuestKey());
		assertTrue(app.getShortcutCreate());
	}
}
