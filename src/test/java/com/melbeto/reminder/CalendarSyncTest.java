/*
 * Robolectric tests that check alarms are mirrored as events of the device calendar. A calendar
 * content provider is registered at CalendarContract.AUTHORITY, and each test compares the Events
 * table with expected rows. It also reads the event id that alarms.xml stores for each alarm,
 * where -1 means no event. Sync is switched with the "DoSyncWithCalendar" preference, either
 * directly or through MainListActivity's settings round trip. The tests cover single alarms being
 * saved, edited, switched and deleted, and sync being turned on and off for all alarms. They also
 * cover a missing read permission and a device without a writable calendar.
 */
package com.melbeto.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.android.providers.calendar.CalendarProvider;
import com.melbeto.reminder.dataaccess.AlarmsXML;
import com.melbeto.reminder.domain.Alarm;
import com.melbeto.reminder.domain.AlarmsModel;
import com.melbeto.reminder.domain.OccursType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Alarms kept as events of the device calendar, through AlarmsModel and the settings result
 * in MainListActivity, with the calendar provider stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest {
    private Application mApp;
    /**
     * Id of the owner-level calendar; event() puts it in every expected row, so each asserted
     * event must be in this calendar and not in the read-only one.
     */
    private long mWritableCalendar;

    @Before
    public void setUp() throws Exception {
        mApp = TestSupport.resetApp();
        // Registers the calendar provider under the real authority, so the model's ContentResolver
        // calls reach it.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
    }

    /**
     * Inserts a calendar with the given access level and returns the id parsed from the returned
     * URI.
     */
    private long addCalendar(int accessLevel) {
        ContentValues values = new ContentValues();
        values.put(Calendars.CALENDAR_DISPLAY_NAME, "Calendar " + accessLevel);
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, accessLevel);
        return ContentUris.parseId(mApp.getContentResolver().insert(Calendars.CONTENT_URI, values));
    }

    /** A device with a read-only holiday calendar and the user's own calendar. */
    private void deviceCalendars() {
        // The read-only calendar is added first, so the sync must skip a calendar it meets
        // earlier.
        addCalendar(Calendars.CAL_ACCESS_READ);
        mWritableCalendar = addCalendar(Calendars.CAL_ACCESS_OWNER);
    }

    private void setSync(boolean on) {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("DoSyncWithCalendar", on).commit();
    }

    /**
     * Tomorrow at hour:30 with seconds and milliseconds zeroed; the day is always in the future,
     * and the zeroing lets DTSTART match exactly.
     */
    private static long tomorrowAt(int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 30);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Builds an enabled one-time alarm for tomorrowAt(hour) without saving it; the caller decides
     * when the model sees it.
     */
    private static Alarm once(String name, int hour) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(tomorrowAt(hour));
        Alarm alarm = AlarmsModel.getInstance().createNewAlarm();
        alarm.setName(name);
        alarm.setOccur(OccursType.Once);
        alarm.setYear(c.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based and is stored as is, narrowed to byte like the day, hour
        // and minute.
        alarm.setMonth((byte) c.get(Calendar.MONTH));
        alarm.setDay((byte) c.get(Calendar.DAY_OF_MONTH));
        alarm.setHour((byte) hour);
        alarm.setMinute((byte) 30);
        alarm.setOn(true);
        return alarm;
    }

    /** "id calendar title start" of every event in the calendar. */
    private List<String> events() {
        // Rows are sorted, so the comparison does not depend on the provider's row order.
        Cursor c = mApp.getContentResolver().query(Events.CONTENT_URI,
                new String[] { Events._ID, Events.CALENDAR_ID, Events.TITLE, Events.DTSTART }, null, null, null);
        List<String> rows = new ArrayList<>();
        while (c.moveToNext())
            rows.add(c.getLong(0) + " " + c.getLong(1) + " " + c.getString(2) + " " + c.getLong(3));
        c.close();
        Collections.sort(rows);
        return rows;
    }

    private String event(long id, String title, long start) {
        return id + " " + mWritableCalendar + " " + title + " " + start;
    }

    /** The calendar id that alarms.xml holds for the alarm. */
    private long storedEventId(Alarm alarm) {
        // Reads alarms.xml from disk rather than the model, so the check covers what was
        // persisted.
        ArrayList<Alarm> alarms = new ArrayList<>();
        assertTrue(new AlarmsXML(mApp).loadAlarms(alarms));
        for (Alarm a : alarms)
            if (a.getId().equals(alarm.getId())) return a.getCalendarId();
        throw new AssertionError("not in alarms.xml: " + alarm.getName());
    }

    /** Opens Settings from the menu, sets the sync preference there and comes back. */
    private void changeSyncInSettings(MainListActivity activity, boolean on) {
        // The menu click only records the started settings intent; the preference is changed while
        // "in" settings, and a RESULT_CANCELED result is then delivered to the list activity.
        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.menuSettings);
        setSync(on);
        // Even a canceled result makes MainListActivity apply the changed sync setting, as the
        // following asserts require.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
    }

    @Test
    public void savingSwitchingAndDeletingAnAlarmKeepItsEventInStep() {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        setSync(true);
        deviceCalendars();
        AlarmsModel model = AlarmsModel.getInstance();

        Alarm alarm = once("Dentist", 10);
        model.saveAlarm(alarm);
        long eventId = storedEventId(alarm);
        assertEquals(Arrays.asList(event(eventId, "Dentist", tomorrowAt(10))), events());

        // The editor hands back a copy with the same id.
        Alarm edited = new Alarm();
        // copyTo keeps the id, and the event id check below shows that the save updated the
        // existing event instead of adding one.
        alarm.copyTo(edited);
        edited.setName("Dentist, room 4");
        edited.setHour((byte) 11);
        model.saveAlarm(edited);
        assertEquals(Arrays.asList(event(eventId, "Dentist, room 4", tomorrowAt(11))), events());
        assertEquals(eventId, storedEventId(alarm));

        // Switching off deletes the event and resets the stored id to -1.
        model.setAlarmOn(alarm, false);
        assertEquals(Collections.emptyList(), events());
        assertEquals(-1, storedEventId(alarm));

        model.setAlarmOn(alarm, true);
        // Switching on again creates a fresh event, so the expected row takes its id from
        // alarms.xml instead of reusing eventId.
        assertEquals(Arrays.asList(event(storedEventId(alarm), "Dentist, room 4", tomorrowAt(11))), events());

        model.deleteAlarm(alarm, true);
        assertEquals(Collections.emptyList(), events());
    }

    @Test
    public void switchingSyncInSettingsAddsAndRemovesEventsOfAllAlarms() {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        deviceCalendars();
        AlarmsModel model = AlarmsModel.getInstance();
        Alarm dentist = once("Dentist", 10);
        Alarm gym = once("Gym", 18);
        // No sync preference is set in this test, so these saves write no events.
        model.saveAlarm(dentist);
        model.saveAlarm(gym);
        // Sync is off: nothing is written.
        assertEquals(Collections.emptyList(), events());

        MainListActivity activity = Robolectric.buildActivity(MainListActivity.class).setup().get();
        changeSyncInSettings(activity, true);
        long dentistEvent = storedEventId(dentist);
        long gymEvent = storedEventId(gym);
        assertEquals(Arrays.asList(event(dentistEvent, "Dentist", tomorrowAt(10)),
                event(gymEvent, "Gym", tomorrowAt(18))), events());

        // The user deletes the Gym event in the calendar app; only the missing event is added again.
        mApp.getContentResolver().delete(ContentUris.withAppendedId(Events.CONTENT_URI, gymEvent), null, null);
        // Only Gym's event is gone, so Dentist keeps its id and Gym gets a new one.
        model.updateCalendar(true);
        assertEquals(dentistEvent, storedEventId(dentist));
        assertNotEquals(gymEvent, storedEventId(gym));
        assertEquals(Arrays.asList(event(dentistEvent, "Dentist", tomorrowAt(10)),
                event(storedEventId(gym), "Gym", tomorrowAt(18))), events());

        // Turning sync off removes every event and resets each stored id to -1.
        changeSyncInSettings(activity, false);
        assertEquals(Collections.emptyList(), events());
        assertEquals(-1, storedEventId(dentist));
        assertEquals(-1, storedEventId(gym));
    }

    @Test
    public void withoutReadPermissionOrWritableCalendarNothingIsWritten() {
        // Only write access is granted, so the first save runs without READ_CALENDAR.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        setSync(true);
        // The only calendar is read-only, so even with both permissions no calendar can take an
        // event.
        addCalendar(Calendars.CAL_ACCESS_READ);
        AlarmsModel model = AlarmsModel.getInstance();

        Alarm dentist = once("Dentist", 10);
        model.saveAlarm(dentist);
        assertEquals(Collections.emptyList(), events());
        assertEquals(-1, storedEventId(dentist));

        // With both permissions, a read-only calendar still takes no event.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CALENDAR);
        Alarm gym = once("Gym", 18);
        model.saveAlarm(gym);
        assertEquals(Collections.emptyList(), events());
        assertEquals(-1, storedEventId(gym));
    }
}
