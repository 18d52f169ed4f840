/*
 * Serves a calendar content provider from an in-memory SQLite database. onCreate builds the three
 * tables, and every query, insert, update and delete takes its table from the URI's first path
 * segment and passes the rest straight to SQLite. register sets the provider up through
 * Robolectric and seeds the calendars, so app code that reads the calendar finds them.
 */
package com.rensalia.cime;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * The phone's calendar provider (content://com.android.calendar) as the tests register it: its
 * calendars, events and reminders tables, queried, inserted and deleted as the provider does.
 */
public class PhoneCalendar extends ContentProvider {

	/**
	 * Created in onCreate, so the database exists only after setupContentProvider has called it,
	 * and it is discarded along with the provider.
	 */
	private SQLiteDatabase db;

	/** Registers the provider with these calendars (id, name), visible Google accounts. */
	public static PhoneCalendar register(String... idsAndNames) {
		PhoneCalendar calendar = Robolectric.setupContentProvider(PhoneCalendar.class, "com.android.calendar");
		// The arguments come in pairs: ("1", "Home", "2", "Work") inserts two calendars, each
		// visible and with the same account type; an odd count runs past the end of the array.
		for (int i = 0; i < idsAndNames.length; i += 2) {
			calendar.db.execSQL("INSERT INTO calendars VALUES (?, ?, 1, 'com.google')",
					new Object[] {idsAndNames[i], idsAndNames[i + 1]});
		}
		return calendar;
	}

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database, so each registered provider starts empty.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, visible INTEGER, account_type TEXT)");
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT,"
				+ " eventLocation TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, hasAlarm INTEGER)");
		db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)");
		return true;
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		return db.query(table(uri), projection, selection, args, null, null, order);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Returns the URI with the new row id appended; when SQLite reports a failed insert (-1),
		// that value is appended.
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete(table(uri), selection, args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update(table(uri), values, selection, args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
