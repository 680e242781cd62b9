package com.velbevan.ezadsystem;

import java.util.ArrayList;

import org.json.JSONArray;

final class TargetAreaParser {

	/**
	 * The target areas of ad cid, each kept as its text so the ad stays serializable.
	 */
	static ArrayList<String> parse(String cid, JSONArray area) {
		ArrayList<String> areas = new ArrayList<String>();
		for (int i = 0; i < area.length(); i++) {
			// optString gives the text of any entry, numbers included, and the order follows the
			// array.
			areas.add(area.optString(i));
		}
		Common.debug_log("target areas of " + cid + ": " + areas);
		return areas;
	}
}
