package com.velbevan.ezadsystem;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One SQLite table whose rows carry a key column and a reg_date; the stores of ads and of store
 * items build on it.
 */
abstract class AdSqlStore extends SQLiteOpenHelper {

	final String table;
	final String keyColumn;
	private final String createSql;

	AdSqlStore(Context context, String table, String keyColumn, String createSql) {
		// One database file per table, e.g. "ezadsystem_ads.db", at version 1.
		super(context, "ezadsystem_" + table + ".db", null, 1);
		this.table = table;
		this.keyColumn = keyColumn;
		this.createSql = createSql;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createSql);
	}

	/**
	 * With the version fixed at 1 this never runs; raising the version needs its migration here.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The row whose field equals value, the newest (latest reg_date) first when newest is set,
	 * else the oldest; null when there is none. field is a column name the callers fix.
	 */
	final Object find(String value, String field, boolean newest) {
		Cursor cursor = null;
		try {
			// field is put into the SQL text while value is bound as an argument; the limit "1"
			// returns a single row.
			cursor = getReadableDatabase().query(table, null, field + " = ?", new String[] { value },
					null, null, "reg_date " + (newest ? "DESC" : "ASC"), "1");
			if (cursor.moveToFirst()) {
				return fromCursor(cursor);
			}
		} catch (Exception e) {
			// A failed query gives null, the same as no row.
			Common.log(e);
		} finally {
			if (cursor != null) cursor.close();
		}
		return null;
	}

	abstract Object fromCursor(Cursor cursor) throws Exception;

	final void insert(ContentValues values) {
		// reg_date is always set to now, overwriting any value the caller put.
		values.put("reg_date", System.currentTimeMillis());
		// CONFLICT_REPLACE deletes the row with the same key and inserts this one.
		getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Marks the row as the latest clicked: its reg_date becomes now. */
	public void updateDate(String key) {
		ContentValues values = new ContentValues();
		values.put("reg_date", System.currentTimeMillis());
		// An unknown key changes nothing; no row is created.
		getWritableDatabase().update(table, values, keyColumn + " = ?", new String[] { key });
	}

	public void remove(String key) {
		// Removing a missing key does nothing.
		getWritableDatabase().delete(table, keyColumn + " = ?", new String[] { key });
	}
}
