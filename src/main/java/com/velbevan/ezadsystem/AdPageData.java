/*
 * Holds one store page: the HTML to show and a list of StoreSubItem entries built from the objects
 * in a JSON "rs" array. countInstalled reports how many of those entries have a pid that AdUtil
 * finds installed.
 */
package com.velbevan.ezadsystem;

import android.content.Context;

import com.velbevan.ezadsystem.util.AdUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AdPageData implements Serializable {
	private static final long serialVersionUID = -7713426943272943032L;

	public String html = "";

	public ArrayList<StoreSubItem> subItems = new ArrayList<StoreSubItem>();

	public String key = "default_key";

	AdPageData(String html) {
		super();
		this.html = html;
	}

	AdPageData(JSONObject data) {
		this.html = getStringOrEmpty(data, "html");

		// A missing or non-array "rs", or a JSONException partway through, is printed and ends
		// parsing, keeping the sub-items already added.
		try {
			JSONArray array = data.getJSONArray("rs");
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = (JSONObject) array.get(i);

				StoreSubItem subItem = new StoreSubItem();
				subItem.sid = getStringOrEmpty(object, "sid");
				// The JSON key "aid" fills pid, the value countInstalled checks.
				subItem.pid = getStringOrEmpty(object, "aid");
				subItem.install_url = getStringOrEmpty(object, "install_url");

				this.subItems.add(subItem);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns "" when the key is missing or reading it throws, so callers never get an exception
	 * or null.
	 */
	private String getStringOrEmpty(JSONObject data, String name) {
		String result = "";

		try {
			result = data.getString(name);

			if (result == null)
				result = "";

		} catch (Exception ignore) {
			result = "";
		}

		return result;
	}

	/**
	 * An item whose check throws counts as not installed, and an empty list gives 0.
	 */
	public int countInstalled(Context context) {
		int count = 0;

		for (StoreSubItem item : subItems) {
			try {
				if (AdUtil.isInstalled(context, item.pid)) {
					count++;
				}
			} catch (Exception ignore) {
				// ignore
			}
		}

		return count;
	}
}
