/*
 * Declares calendar event operations keyed by a long id, as returned by addEvent.
 */
package com.melbeto.reminder.services;

import java.util.Date;

public interface ICalendarHelper {
    long addEvent(String title, Date dateEvent);
    boolean updateEvent(long id, String title, Date dateEvent);
    boolean isEventExists(long id);
    void deleteEvent(long id);
}
