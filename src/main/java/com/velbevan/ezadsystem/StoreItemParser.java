package com.velbevan.ezadsystem;

import org.json.JSONObject;

final class StoreItemParser {

	/** A reply that holds a store page has "html"; any other gives null. */
	static AdPageData parse(JSONObject json) {
		// Only the presence of html is checked, not its type or content.
		return json.has("html") ? new AdPageData(json) : null;
	}
}
