/*
 * Keeps alarms as events of the device calendar through the ContentResolver and CalendarContract.
 * addEvent finds a writable calendar, inserts an event and returns the provider's row id.
 * updateEvent, isEventExists and deleteEvent all address an event by that id appended to the
 * Events URI, so a caller must keep the id that addEvent returned. getEventValues builds the same
 * title, time and time zone for both insert and update.
 */
package com.melbeto.reminder.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.melbeto.log.MyLog;
import com.melbeto.reminder.services.ICalendarHelper;

import java.util.Date;
import java.util.TimeZone;

/**
 * Keeps alarms as events of the device calendar. The caller checks the calendar permissions.
 */
public class CalendarHelperInstance implements ICalendarHelper {
    private Context mContext;

    public CalendarHelperInstance(Context context) {
        mContext = context;
    }

    /**
     * The event starts and ends at the go-off time, in the first calendar the app may write to.
     * Returns -1 when there is no such calendar or the insert fails.
     */
    public long addEvent(String title, Date dateEvent) {
        ContentResolver cr = mContext.getContentResolver();
        // -1 is used both for "no calendar found" and for the failed-insert result below.
        long calendarId = -1;
        // The selection accepts any access level from contributor up. The sort order is null, so
        // the "first" calendar is whatever row the provider returns first.
        Cursor cursor = cr.query(CalendarContract.Calendars.CONTENT_URI,
                new String[] { CalendarContract.Calendars._ID },
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
                new String[] { Integer.toString(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) },
                null);
        // query can return null, for example when no provider answers.
        if (cursor != null) {
            if (cursor.moveToFirst())
                calendarId = cursor.getLong(0);
            cursor.close();
        }
        if (calendarId == -1) {
            MyLog.appendLogApp(MyLog.Type.ERROR, "No writable calendar");
            return -1;
        }

        ContentValues values = getEventValues(title, dateEvent);
        // The calendar id is set only on insert, so updateEvent leaves an event in the calendar it
        // was created in.
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
        // parseId reads the new row id from the last path segment of the returned URI.
        return uri != null ? ContentUris.parseId(uri) : -1;
    }

    public boolean updateEvent(long id, String title, Date dateEvent) {
        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
        // The update count is 0 when no row has this id, which gives false.
        return mContext.getContentResolver().update(uri, getEventValues(title, dateEvent), null, null) > 0;
    }

    /**
     * An event deleted in a synced calendar stays until the next sync, marked as deleted; it
     * counts as gone.
     */
    public boolean isEventExists(long id) {
        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
        // The DELETED = 0 selection hides rows that are only marked as deleted. A row with that
        // mark gives a count of 0.
        Cursor cursor = mContext.getContentResolver().query(uri,
                new String[] { CalendarContract.Events._ID },
                CalendarContract.Events.DELETED + " = ?", new String[] { "0" }, null);
        boolean result = false;
        if (cursor != null) {
            result = cursor.getCount() > 0;
            cursor.close();
        }
        return result;
    }

    public void deleteEvent(long id) {
        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
        // On a synced calendar this may only mark the row as deleted, which isEventExists already
        // treats as gone.
        mContext.getContentResolver().delete(uri, null, null);
    }

    private ContentValues getEventValues(String title, Date dateEvent) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, dateEvent.getTime());
        values.put(CalendarContract.Events.DTEND, dateEvent.getTime());
        // The provider needs DTSTART and EVENT_TIMEZONE, plus DTEND or DURATION, to insert an
        // event. The zone is the device's default at the moment of the call.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        return values;
    }
}
