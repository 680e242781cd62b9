package com.velbevan.ezadsystem;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * The ads the server sent, kept by cid with their JSON, so install tracking and campaign status
 * checks survive a restart.
 */
final class AdItemStore extends AdSqlStore {

	AdItemStore(Context context) {
		// The table goes in its own file, "ezadsystem_ads.db"; cid is the primary key, so a second
		// save of a cid replaces the row.
		super(context, "ads", "cid",
				"CREATE TABLE ads (cid TEXT PRIMARY KEY, aid TEXT, json TEXT, reg_date INTEGER)");
	}

	@Override
	Object fromCursor(Cursor cursor) throws Exception {
		return new AdItem(cursor);
	}

	/** A saved ad replaces the one with the same cid, and its reg_date becomes now. */
	public void save(ArrayList<AdItem> items) {
		for (AdItem item : items) {
			ContentValues values = new ContentValues();
			values.put("cid", item.cid);
			values.put("aid", item.aid);
			values.put("json", item.jsonString);
			// insert stamps reg_date with now and replaces any row with the same cid.
			insert(values);
		}
	}

	public ArrayList<String> getCids() {
		ArrayList<String> cids = new ArrayList<String>();
		// Every stored cid, in no set order; an empty table gives an empty list.
		Cursor cursor = getReadableDatabase().query(table, new String[] { "cid" }, null, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				cids.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		return cids;
	}
}
