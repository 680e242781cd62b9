package com.velbevan.ezadsystem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdItemParser {

	/**
	 * The ads of a reply stand in its "rs" array; a reply without one gives an empty list, never
	 * null.
	 */
	static ArrayList<AdItem> parse(JSONObject json) {
		ArrayList<AdItem> items = new ArrayList<AdItem>();
		JSONArray rs = json.optJSONArray("rs");
		if (rs != null) {
			for (int i = 0; i < rs.length(); i++) {
				JSONObject o = rs.optJSONObject(i);
				// Entries that are not objects are skipped without failing the rest of the reply.
				if (o != null) {
					items.add(new AdItem(o));
				}
			}
		}
		return items;
	}
}
