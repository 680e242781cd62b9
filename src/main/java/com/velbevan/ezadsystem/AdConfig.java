package com.velbevan.ezadsystem;

import android.content.Intent;

/**
 * Reads an ad's intent flag names and notes what the user was shown and what was opened.
 */
final class AdConfig {

	void onItemExposed(String cid) {
		Common.debug_log("exposed: " + cid);
	}

	/** An opened push ad counts as the latest click on it, for install tracking. */
	void onPushOpened(String cid) {
		AdManager.getInstance().getAdStore().updateDate(cid);
	}

	/**
	 * "FLAG_ACTIVITY_SINGLE_TOP|FLAG_ACTIVITY_CLEAR_TOP" gives those Intent flags ORed; names
	 * Intent does not have are skipped, and -1 means none was found.
	 */
	int parseIntentFlags(String names) {
		int flags = -1;
		// Names may be separated by |, commas or whitespace, so "A | B" and "A,B" give the same
		// flags.
		for (String name : names.split("[|,\\s]+")) {
			try {
				int flag = Intent.class.getField(name).getInt(null);
				// The first flag found replaces the -1 start instead of being ORed into it,
				// because -1 has every bit set and would swallow it.
				flags = (flags < 0) ? flag : (flags | flag);
			} catch (Exception e) {
				// An unknown name is logged and skipped; the rest still count.
				Common.log(e);
			}
		}
		return flags;
	}
}
