/*
 * Checks how AdItem fills its fields from a server JSON object. It covers defaults for absent or
 * unusable values, loose boolean parsing, and parsing of the colour and act_param. It also checks
 * how updateURLParam re-encodes and restamps ad-host urls, going through the stamped helper, which
 * strips the current-time tm parameter so the rest of the url can be compared exactly.
 */
package com.velbevan.ezadsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How an ad is read from the server's JSON, and how its urls are stamped before use. */
@RunWith(RobolectricTestRunner.class)
public class AdItemTest {

	/** Missing fields take the defaults the screens rely on. */
	@Test
	public void defaults() throws Exception {
		// An empty dialog_color falls back to the default colour, and an act_param given as a
		// string rather than an array becomes an empty list.
		AdItem a = new AdItem(new JSONObject("{\"cid\":\"7\",\"dialog_color\":\"\",\"act_param\":\"x\"}"));
		assertEquals("7", a.cid);
		assertEquals("", a.title);
		assertEquals(10, a.fadeout_sec);
		assertEquals("FLAG_ACTIVITY_SINGLE_TOP", a.act_flags);
		assertTrue(a.push_lights && a.push_vibrate && a.push_sound);
		assertFalse(a.push_ongoing || a.open_external || a.bubble_hide_at_start || a.wall_hide_at_start);
		assertFalse(a.dialog_ok_button_left || a.dialog_enable_content_click);
		assertEquals(0xff74b243, a.dialog_color);
		assertEquals(3.4, a.bubble_aspect_ratio, 0);
		assertEquals(0.9, a.bubble_width_ratio, 0);
		assertEquals(1.0, a.wall_height_ratio, 0);
		assertNull(a.exp);
		assertEquals(0, a.act_param.size());
		assertEquals("default_key", a.task_key);
	}

	/** Booleans come as "true"/"false" words or as numbers; the dialog colour and act_param are parsed. */
	@Test
	public void values() throws Exception {
		AdItem a = new AdItem(new JSONObject("{\"open_external\":\"TRUE\",\"push_lights\":\"False\",\"push_sound\":\"no\","
				+ "\"push_ongoing\":\"true\",\"bubble_hide_at_start\":1,\"wall_hide_at_start\":\"2\",\"dialog_ok_button_left\":0,"
				+ "\"dialog_enable_content_click\":\"1\",\"dialog_color\":\"#ff0000\",\"fadeout_sec\":\"3\",\"act_flags\":\"FLAG_ACTIVITY_CLEAR_TOP\","
				+ "\"bubble_aspect_ratio\":\"2.5\",\"exp\":\"20250131\","
				+ "\"act_param\":[{\"key\":\"coin\",\"val\":\"5\"},{\"key\":\"lost\"},{\"key\":\"n\",\"val\":7}]}"));
		assertTrue(a.open_external);
		assertFalse(a.push_lights);
		// push_sound "no" still reads true; in these cases only the word false in any case, or the
		// number 0, turns a flag off.
		assertTrue(a.push_sound);
		assertTrue(a.push_ongoing && a.bubble_hide_at_start && a.wall_hide_at_start && a.dialog_enable_content_click);
		assertFalse(a.dialog_ok_button_left);
		assertEquals(0xffff0000, a.dialog_color);
		assertEquals(3, a.fadeout_sec);
		assertEquals("FLAG_ACTIVITY_CLEAR_TOP", a.act_flags);
		assertEquals(2.5, a.bubble_aspect_ratio, 0);
		// exp is parsed into a date, and converting it back must give the same digits.
		assertEquals("20250131", AdItem.convertDateToString(a.exp));
		// The entry without val is dropped, while the numeric val 7 is kept.
		assertEquals("[{val=5, key=coin}, {val=7, key=n}]", a.act_param.toString());
	}

	/**
	 * Group 1 is the url before tm= and group 2 its 14-digit stamp, which must end the url.
	 */
	static final Pattern STAMPED = Pattern.compile("(.*)tm=(\\d{14})");

	static String stamped(String url) throws Exception {
		Matcher m = STAMPED.matcher(AdItem.updateURLParam(url));
		assertTrue(AdItem.updateURLParam(url), m.matches());
		long at = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).parse(m.group(2)).getTime();
		// The stamp is read as local yyyyMMddHHmmss time and must lie within 5 seconds of now.
		assertTrue(Math.abs(System.currentTimeMillis() - at) < 5000);
		return m.group(1);
	}

	/** Only ads-host.example urls change: their values are (re-)encoded and tm becomes the current time, put last. */
	@Test
	public void updateUrlParam() throws Exception {
		// The Hangul words and space are percent-encoded with the space as +, the old tm=1 is
		// removed, k=v is kept, and the new tm is appended after a trailing &.
		assertEquals("http://ads-host.example/c?q=%EA%B0%80+%EB%82%98&k=v&", stamped("http://ads-host.example/c?q=가 나&tm=1&k=v"));
		// The host match ignores case and accepts subdomains, an already encoded value is not
		// encoded twice, and an uppercase TM is replaced too.
		assertEquals("http://track.ADS-HOST.example/c?cid=1&url=http%3A%2F%2Fshop.example%2Fa&",
				stamped("http://track.ADS-HOST.example/c?cid=1&url=http%3A%2F%2Fshop.example%2Fa&TM=20200101000000"));

		// Other hosts, urls without a query and the empty string come back unchanged.
		assertEquals("http://other.example/c?q=가 나&tm=1", AdItem.updateURLParam("http://other.example/c?q=가 나&tm=1"));
		assertEquals("http://ads-host.example/c", AdItem.updateURLParam("http://ads-host.example/c"));
		assertEquals("", AdItem.updateURLParam(""));
	}
}
