/*
 * Reads reminders from an on-device SQLite database. open must be called before getAllEntries or
 * close, because it sets db. It creates the reminders table when missing, so a new database gives
 * an empty list rather than a query error. Each row becomes a DorvenoEvent, in ascending id order.
 */
package com.dorveno.android;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorveno.android.beans.DorvenoEvent;

import java.util.ArrayList;

/**
 * The old on-device reminders database, read once its reminders move to the server.
 */
public class DorvenoDBAdapter {
	private static final String DATABASE_NAME = "dorveno_reminders.db";
	private Context context;
	private SQLiteDatabase db;

	public DorvenoDBAdapter(Context context) {
		this.context = context;
	}

	public void open() {
		// MODE_PRIVATE keeps the file readable only by this app.
		db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS reminders (id INTEGER PRIMARY KEY, name TEXT, time INTEGER)");
	}

	public ArrayList<DorvenoEvent> getAllEntries() {
		ArrayList<DorvenoEvent> events = new ArrayList<DorvenoEvent>();
		// Ordering by "id" returns the rows in ascending id order.
		Cursor cursor = db.query("reminders", new String[] {"id", "name", "time"}, null, null, null, null, "id");
		while (cursor.moveToNext()) {
			events.add(new DorvenoEvent(cursor.getLong(0), cursor.getString(1), cursor.getLong(2)));
		}
		// The cursor is closed before returning, once every row has been copied into the list.
		cursor.close();
		return events;
	}

	public void close() {
		db.close();
	}
}
