package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stands in for the device calendar provider (authority com.android.calendar), which Robolectric
 * lacks. It keeps the rows inserted into CalendarContract.Calendars and Events in memory and
 * answers query, insert, update and delete on them, with or without an id in the Uri. A selection
 * may join "column = ?" and "column >= ?" terms with AND; they compare numbers, and a column never
 * set counts as 0, as the real columns default.
 * Register it with Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY).
 */
public class CalendarProvider extends ContentProvider {
    private final List<ContentValues> mCalendars = new ArrayList<>();
    private final List<ContentValues> mEvents = new ArrayList<>();
    private long mNextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    private List<ContentValues> getTable(Uri uri) {
        String table = uri.getPathSegments().get(0);
        if (table.equals("calendars")) return mCalendars;
        if (table.equals("events")) return mEvents;
        throw new IllegalArgumentException("Unknown uri " + uri);
    }

    private static boolean matches(ContentValues row, Uri uri, String selection, String[] selectionArgs) {
        if (uri.getPathSegments().size() > 1 && ContentUris.parseId(uri) != row.getAsLong("_id"))
            return false;
        if (selection == null) return true;
        String[] terms = selection.split(" AND ");
        for (int i = 0; i < terms.length; i++) {
            String[] parts = terms[i].trim().split(" ");
            Long value = row.getAsLong(parts[0]);
            long left = value != null ? value : 0;
            long right = Long.parseLong(selectionArgs[i]);
            if (parts[1].equals("=") ? left != right : left < right) return false;
        }
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // sortOrder is ignored and rows keep insertion order, unlike the device provider, which
        // sorts by it; a null projection, which it answers with all columns, fails here.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : getTable(uri)) {
            if (matches(row, uri, selection, selectionArgs)) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++)
                    values[i] = row.get(projection[i]);
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // One counter numbers both tables, unlike the device provider, whose tables number their
        // rows each on their own.
        row.put("_id", mNextId++);
        getTable(uri).add(row);
        return ContentUris.withAppendedId(uri, row.getAsLong("_id"));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        for (ContentValues row : getTable(uri)) {
            if (matches(row, uri, selection, selectionArgs)) {
                row.putAll(values);
                count++;
            }
        }
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        for (Iterator<ContentValues> it = getTable(uri).iterator(); it.hasNext(); ) {
            if (matches(it.next(), uri, selection, selectionArgs)) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is returned, unlike the device provider, which gives one for calendar and
        // event Uris.
        return null;
    }
}
