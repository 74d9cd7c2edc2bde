package com.melbeto.calendarview;

import java.util.Calendar;

/**
 * Tells a CalendarView how many events fall on a day; the view asks the application context for
 * it.
 */
public interface CountEventsProvider {
    int getCountEvents(Calendar day);
}
