package com.velbevan.ezadsystem;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * The store page's items and the installs reserved by clicks on it, kept by sid, each with the
 * url to ping when its package is installed.
 */
final class AdStoreStore extends AdSqlStore {

	AdStoreStore(Context context) {
		// Kept in "ezadsystem_store_items.db"; sid is the primary key, so a reservation replaces
		// the earlier one with that sid.
		super(context, "store_items", "sid",
				"CREATE TABLE store_items (sid TEXT PRIMARY KEY, pid TEXT, install_url TEXT, reg_date INTEGER)");
	}

	@Override
	Object fromCursor(Cursor cursor) {
		StoreSubItem item = new StoreSubItem();
		// Columns are read by name; find selects every column, so each index is found.
		item.sid = cursor.getString(cursor.getColumnIndex("sid"));
		item.pid = cursor.getString(cursor.getColumnIndex("pid"));
		item.install_url = cursor.getString(cursor.getColumnIndex("install_url"));
		item.reg_date = cursor.getLong(cursor.getColumnIndex("reg_date"));
		return item;
	}

	public void save(AdPageData page) {
		// Each sub item is reserved in turn and gets reg_date now; an empty page stores nothing.
		for (StoreSubItem item : page.subItems) {
			reserveTracking(item.sid, item.pid, item.install_url);
		}
	}

	/** Installing pid later pings url; the reservation counts as the latest click. */
	public void reserveTracking(String sid, String pid, String url) {
		ContentValues values = new ContentValues();
		values.put("sid", sid);
		values.put("pid", pid);
		values.put("install_url", url);
		// The same sid replaces its earlier reservation and its date.
		insert(values);
	}
}
