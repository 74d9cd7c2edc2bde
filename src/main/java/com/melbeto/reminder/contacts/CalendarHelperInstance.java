package com.melbeto.reminder.contacts;

import android.content.Context;

import com.melbeto.reminder.services.ICalendarHelper;

import java.util.Date;

// SKELETON: to be written
public class CalendarHelperInstance implements ICalendarHelper {
    public CalendarHelperInstance(Context context) { }
    public long addEvent(String title, Date dateEvent) { return -1; }
    public boolean updateEvent(long id, String title, Date dateEvent) { return false; }
    public boolean isEventExists(long id) { return false; }
    public void deleteEvent(long id) { }
}
