package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stands in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. It keeps the ContactsContract.Data rows inserted into it in an in-memory SQLite table and
 * answers queries on them; display_name is stored on the row instead of joined from the contact.
 * Register it with Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 */
public class ContactsProvider extends ContentProvider {
	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, mimetype TEXT,"
				+ " display_name TEXT, data1 TEXT, data2 INTEGER, data3 TEXT)");
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, mDb.insert("data", null, values));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mDb.query("data", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
