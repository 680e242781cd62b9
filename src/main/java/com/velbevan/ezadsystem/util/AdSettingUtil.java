/*
 * Reads and writes long values by key in a single private preferences file. setLong uses commit,
 * so the value is written before the call returns.
 */
package com.velbevan.ezadsystem.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Long settings of the ad system, kept in one private SharedPreferences file.
 */
public final class AdSettingUtil {

	private static final String PREFS_NAME = "ezadsystem_settings";

	private AdSettingUtil() {}

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * def is returned when the key has never been set.
	 */
	public static long getLong(Context ctx, String key, long def) {
		return prefs(ctx).getLong(key, def);
	}

	public static void setLong(Context ctx, String key, long value) {
		prefs(ctx).edit().putLong(key, value).commit();
	}
}
