/*
 * Serializable ad record filled from a server JSON object, or from a database row whose "json"
 * column holds that object. Most fields are read through helpers that swallow errors and fall back
 * to an empty string or a given default, so a missing or malformed key keeps the default. The JSON
 * text itself is kept in jsonString. Static helpers convert yyyyMMdd dates and rewrite ad-server
 * URLs with a fresh timestamp. Instance helpers turn the push settings into Notification defaults
 * and flags, and tell whether the item goes through the task queue.
 */
package com.velbevan.ezadsystem;

import android.app.Notification;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;

import com.velbevan.ezadsystem.util.AdUtil;

import java.io.Serializable;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdItem implements Serializable {
	/**
	 * Changing this value makes instances serialized with the old value unreadable.
	 */
	private static final long serialVersionUID = 4290162747881253908L;

	public String jsonString;

	public String cid = "";
	public String aid = "";
	public String adtype = "";
	public String ctv_type = "";
	public String ctv_url = "";
	public String click_url = "";
	public String install_url = "";
	public String open_url = "";
	public String market_url = "";
	public String title = "";
	public String desc = "";
	public Date exp;
	public String optout_desc = "";
	public boolean open_external = false;
	public ArrayList target;
	public String act_nm = "";
	public ArrayList act_param = null;
	public String act_flags = "";
	public int fadeout_sec = 10;
	public String fadeout_event = "";
	public boolean push_lights = true;
	public boolean push_vibrate = true;
	public boolean push_sound = true;
	public boolean push_ongoing = false;
	public int push_icon = 0;
	public String attach_image = "";
	public String attach_icon = "";
	public String ad_cmd = "";
	public long reg_date = 0;
	public String task_key = "default_key";
	/** What a queued task carries besides an ad (an update notice or a store page). */
	public transient Object obj = null;

	public double bubble_aspect_ratio = 3.4;
	public double bubble_width_ratio = 0.9;

	public double wall_width_ratio = 1.0;
	public double wall_height_ratio = 1.0;

	public boolean bubble_hide_at_start = false;
	public boolean wall_hide_at_start = false;

	public int dialog_color = 0xff74b243; //default color
	public boolean dialog_ok_button_left = false;
	public boolean dialog_enable_content_click = false;

	/**
	 * A missing "json" column gives an empty string, and parsing it throws JSONException to the
	 * caller. reg_date stays 0 if its column cannot be read.
	 */
	AdItem(Cursor cursor) throws JSONException {
		this(new JSONObject(getCursorString(cursor, "json")));

		jsonString = getCursorString(cursor, "json");
		try {
			reg_date = cursor.getLong(cursor.getColumnIndex("reg_date"));
		} catch (Exception e) {
		}
	}

	AdItem(JSONObject json) {
		this.jsonString = json.toString();

		cid = getJsonString(json, "cid");
		aid = getJsonString(json, "aid");
		adtype = getJsonString(json, "adtype");
		ctv_type = getJsonString(json, "ctv_type");
		ctv_url = getJsonString(json, "ctv_url");
		click_url = getJsonString(json, "click_url");
		market_url = getJsonString(json, "market_url");
		install_url = getJsonString(json, "install_url");
		open_url = getJsonString(json, "open_url");
		title = getJsonString(json, "title");
		desc = getJsonString(json, "desc");
		// Null when "exp" is absent or does not parse as yyyyMMdd.
		exp = convertStringToDate(getJsonString(json, "exp"));
		optout_desc = getJsonString(json, "optout_desc");
		// Only a case-insensitive "true" turns this on. The push_lights, push_vibrate and
		// push_sound toggles work the other way: any value other than "false", "no" included,
		// leaves them on.
		open_external = getJsonString(json, "open_external").equalsIgnoreCase("true");
		try{
			// target stays null when there is no target.area array.
			target = TargetAreaParser.parse(cid,json.getJSONObject("target").getJSONArray("area"));
		}catch(Exception e){}
		act_nm = getJsonString(json, "act_nm");
		act_flags = getJsonString(json, "act_flags");
		// An absent value becomes the constant's name as text, which AdActivity gives to the
		// config's parseIntentFlags.
		if (act_flags.length() == 0) {
			act_flags = "FLAG_ACTIVITY_SINGLE_TOP";
		}

		try {
			// The list is created before the lookup, so it is empty, not null, when "act_param" is
			// missing. An element lacking "key" or "val" is skipped alone.
			act_param = new ArrayList();
			final JSONArray jsonArray = json.getJSONArray("act_param");
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					final JSONObject o = jsonArray.getJSONObject(i);

					final Map<String, String> map = new HashMap<String, String>();
					map.put("key", o.getString("key"));
					map.put("val", o.getString("val"));

					act_param.add(map);

				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}

		// Missing or non-numeric values give 10. The cast to int truncates very large numbers.
		fadeout_sec = (int) getJsonLong(json, "fadeout_sec", 10);
		fadeout_event = getJsonString(json, "fadeout_event");

		push_lights = !getJsonString(json, "push_lights").equalsIgnoreCase("false");
		push_vibrate = !getJsonString(json, "push_vibrate").equalsIgnoreCase("false");
		push_sound = !getJsonString(json, "push_sound").equalsIgnoreCase("false");

		push_ongoing = getJsonString(json, "push_ongoing").equalsIgnoreCase("true");

		push_icon = AdUtil.getJsonInt(json, "push_icon");
		attach_image = getJsonString(json, "attach_image");
		attach_icon = getJsonString(json, "attach_icon");

		ad_cmd = getJsonString(json, "ad_cmd");

		// getJsonDouble reads the value as text and parses it, so both 0.8 and "0.8" give 0.8. A
		// bad value gives the default shown.
		bubble_aspect_ratio = getJsonDouble(json, "bubble_aspect_ratio", 3.4);
		bubble_width_ratio = getJsonDouble(json, "bubble_width_ratio", 0.9);

		wall_width_ratio = getJsonDouble(json, "wall_width_ratio", 1.0);
		wall_height_ratio = getJsonDouble(json, "wall_height_ratio", 1.0);

		// Any non-zero number is true. Missing or unreadable values count as false.
		bubble_hide_at_start = (getJsonLong(json, "bubble_hide_at_start", 0) != 0);
		wall_hide_at_start = (getJsonLong(json, "wall_hide_at_start", 0) != 0);

		final String dialog_color_tmp = getJsonString(json, "dialog_color");
		if (dialog_color_tmp.length() > 0) {
			// Color.parseColor throws IllegalArgumentException on unrecognised text. Nothing here
			// catches it, so it leaves the constructor.
			dialog_color = Color.parseColor(dialog_color_tmp);
		}

		dialog_ok_button_left = (getJsonLong(json, "dialog_ok_button_left", 0) != 0);
		dialog_enable_content_click = (getJsonLong(json, "dialog_enable_content_click", 0) != 0);

	}

	private double getJsonDouble(JSONObject json, String key, double aDef) {
		try {
			String val_str = json.getString(key);
			return Double.parseDouble(val_str);
		} catch (Exception e) {
		}
		return aDef;
	}

	private long getJsonLong(JSONObject json, String key, long aDef) {
		try {

			return json.getLong(key);
		} catch (Exception e) {
		}
		return aDef;
	}

	private static String getCursorString(Cursor cursor, String key) {
		String str = "";
		try {
			str = cursor.getString(cursor.getColumnIndex(key));
		} catch (Exception e) {
		}
		return str;
	}

	/**
	 * Returns "" for a missing key or a read failure, never null.
	 */
	private String getJsonString(JSONObject json, String key) {
		String str = "";
		try {
			str = json.getString(key);

			if ( str == null ) {
				str = "";
			}

		} catch (Exception e) {
		}
		return str;
	}

	/**
	 * Formats as yyyyMMdd with the English locale. It returns "" if formatting throws, for example
	 * on a null date.
	 */
	public static String convertDateToString(Date date) {
		String datetime = "";
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
			datetime = dateFormat.format(date);
		} catch (Exception e) {
		}
		return datetime;
	}

	public static Date convertStringToDate(String datetime) {
		Date date = null;
		try {
			SimpleDateFormat transFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
			date = transFormat.parse(datetime);

		} catch (Exception e) {
		}
		return date;
	}

	/**
	 * Only for hosts containing the checked domain, the encoded query is cut out of the URL and
	 * each decoded parameter is re-encoded and appended as name=value&, with any existing "tm"
	 * left out. A "tm" set to the current yyyyMMddHHmmss time is then added. For example
	 * "?a=x%20y&tm=5" becomes "?a=x+y&tm=" plus the time. A URL with no host or no query throws
	 * inside and comes back unchanged.
	 */
	public static String updateURLParam(String anUrl) {
		String url = anUrl;

		try {
			Uri uri = Uri.parse(url);
			if (uri.getHost().toLowerCase(Locale.ENGLISH).contains("ads-host.example")) {
				String newUrl = url.replace(uri.getEncodedQuery(), "");

				String[] queryParam = uri.getQuery().split("&");
				for (int i = 0; i < queryParam.length; i++) {
					try {
						String[] pair = queryParam[i].split("=", 2);
						String param = (pair.length > 1) ? pair[1] : "";
						if (!pair[0].equalsIgnoreCase("tm")) {
							newUrl += String.format("%s=%s&", pair[0], URLEncoder.encode(param, "UTF-8"));
						}
					} catch (Exception e) {
					}
				}

				try {
					String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date());

					newUrl += String.format("%s=%s", "tm", URLEncoder.encode(timestamp, "UTF-8"));
				} catch (Exception e) {
				}

				url = newUrl;
			}
		} catch (Exception e) {
		}

		return url;
	}

	/**
	 * ORs in the DEFAULT_ flag of each push toggle that is on, and returns 0 when all three are
	 * off.
	 */
	public int getNotificationDefaults() {
		int flags = 0;

		if (push_lights)
			flags |= Notification.DEFAULT_LIGHTS;

		if (push_sound)
			flags |= Notification.DEFAULT_SOUND;

		if (push_vibrate) {
			flags |= Notification.DEFAULT_VIBRATE;
		}
		return flags;
	}

	public int getNotificationFlags() {
		// Every notification auto-cancels and alerts only once. push_ongoing adds the ongoing
		// flag.
		int flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;

		if (push_ongoing) {
			flags |= Notification.FLAG_ONGOING_EVENT;
		}

		return flags;
	}

	/**
	 * True for bubble, wall and dialog ad types and for the store, opt-in and update-info
	 * commands. AdActivity.onDestroy pops the task_key of such items from AdTaskQueue.
	 */
	public boolean isQueueableCmd() {
		return (adtype.equalsIgnoreCase("bubble") ||
				adtype.equalsIgnoreCase("wall") ||
				adtype.equalsIgnoreCase("dialog") ||
				ad_cmd.equalsIgnoreCase(AdRequester.CMD_EZ_STORE) ||
				ad_cmd.equalsIgnoreCase(AdRequester.CMD_SHOW_OPTIN) ||
				ad_cmd.equalsIgnoreCase(AdRequester.CMD_UPDATE_INFO) );
	}

}
