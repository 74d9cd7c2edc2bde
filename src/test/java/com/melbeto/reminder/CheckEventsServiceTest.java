/*
 * Robolectric tests for turning contact birthdays into alarms. A contacts provider holds four
 * birthdays at day offsets 2, 7, 8 and -1. The import preferences set a 7-day window, with alarms
 * 1 day before the event at 08:30. Imports are triggered by launching MainListActivity, by
 * CheckEventsService, and by the Reimport preference followed by an OK result from settings. The
 * tests also check the daily AlarmManager entry that drives the service. Imported alarms are told
 * apart from the user's own by the length of their id.
 */
package com.melbeto.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;

import com.android.providers.contacts.ContactsProvider;
import com.melbeto.reminder.contacts.CheckEventsService;
import com.melbeto.reminder.contacts.ImportedList;
import com.melbeto.reminder.dataaccess.AlarmsXML;
import com.melbeto.reminder.domain.Alarm;
import com.melbeto.reminder.domain.AlarmsModel;
import com.melbeto.reminder.domain.OccursType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CheckEventsServiceTest {
    private Application mApp;
    /**
     * US locale and the fixed "yyyy-MM-dd" pattern make the substring offsets in setUp exact:
     * substring(5) keeps "MM-dd" and substring(4) keeps "-MM-dd".
     */
    private final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Ann's data row id, which ImportedList uses as its key after an int cast.
     */
    private long mAnnId;

    @Before
    public void setUp() throws Exception {
        mApp = TestSupport.resetApp();

        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Ann's birthday without a year in 2 days, Bob's with a year in 7 (the last day in the
        // window); Cid's in 8 days and Dan's yesterday are outside.
        mAnnId = addBirthday("Ann", "--" + day(2).substring(5));
        addBirthday("Bob", "1992" + day(7).substring(4));
        addBirthday("Cid", "1980" + day(8).substring(4));
        addBirthday("Dan", "--" + day(-1).substring(5));
        shadowOf(mApp).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        // A 7-day window makes day 7 the last day inside it, so Bob is imported and Cid, at day 8,
        // is not.
        setImport(7);
    }

    @Test
    public void launchImportsEventsInWindowOnce() {
        // An ACTION_MAIN launch is what triggers the first import.
        Robolectric.buildActivity(MainListActivity.class, new Intent(Intent.ACTION_MAIN)).setup();

        assertEquals(2, AlarmsModel.getInstance().getAlarms().size());
        assertImported();
        // The daily check is a repeating RTC_WAKEUP alarm with a one-day interval whose first
        // trigger is at the 08:30 set in the preferences.
        ShadowAlarmManager.ScheduledAlarm daily = findDailyAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, daily.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(daily.getTriggerAtMs());
        assertEquals(8, first.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, first.get(Calendar.MINUTE));

        // The daily alarm's service adds nothing more and stops itself.
        ServiceController<CheckEventsService> service = Robolectric.buildService(CheckEventsService.class).create();
        // startCommand with flags 0 and start id 1; both birthdays are already in the imported
        // list, so the count stays 2.
        service.startCommand(0, 1);
        assertEquals(2, AlarmsModel.getInstance().getAlarms().size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // The imported list and the alarms survive a restart.
        ImportedList list = new ImportedList();
        list.readFromFile();
        assertTrue(list.isImported((int) mAnnId, day(2)));
        assertFalse(list.isImported((int) mAnnId, day(3)));
        ArrayList<Alarm> onDisk = new ArrayList<>();
        new AlarmsXML(mApp).loadAlarms(onDisk);
        assertEquals(2, onDisk.size());
    }

    @Test
    public void reimportRemovesImportedAlarmsAndImportsAgain() {
        MainListActivity main = Robolectric.buildActivity(MainListActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // The user's own alarm must survive the reimport; the later counts of 1 and 3 with two
        // imported alarms mean its id is not filtered out as imported.
        Alarm own = AlarmsModel.getInstance().createNewAlarm();
        own.setName("Own");
        AlarmsModel.getInstance().saveAlarm(own);

        main.onOptionsItemSelected(new RoboMenuItem(R.id.menuSettings));
        // The settings activity is built from the very intent the list started, so the result can
        // be sent back with it.
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get();
        Preference reimport = prefs.findPreference("ImportEventsReimport");
        // Reimport removes the imported alarms at once, leaving only "Own" before any result
        // reaches the list.
        reimport.getOnPreferenceClickListener().onPreferenceClick(reimport);

        assertEquals(1, AlarmsModel.getInstance().getAlarms().size());
        assertEquals("Own", AlarmsModel.getInstance().getAlarms().get(0).getName());

        // The RESULT_OK result makes the list import again, giving the two birthdays plus "Own".
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        assertImported();
        assertEquals(3, AlarmsModel.getInstance().getAlarms().size());
    }

    @Test
    public void importOffAddsNothingAndCancelsDailyAlarm() {
        // Scheduling first gives the test a daily alarm whose cancellation it can observe.
        CheckEventsService.schedule(mApp);
        assertNotNull(findDailyAlarm());

        // A window of 0 days switches import off for both the launch and the service run below.
        setImport(0);
        Robolectric.buildActivity(MainListActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Robolectric.buildService(CheckEventsService.class).create().startCommand(0, 1);

        assertEquals(0, AlarmsModel.getInstance().getAlarms().size());
        assertNull(findDailyAlarm());
    }

    @Test
    public void withoutContactsPermissionServiceAddsNothing() {
        // With READ_CONTACTS denied, the service may not read birthdays, and no alarm is added.
        shadowOf(mApp).denyPermissions(android.Manifest.permission.READ_CONTACTS);
        Robolectric.buildService(CheckEventsService.class).create().startCommand(0, 1);

        assertEquals(0, AlarmsModel.getInstance().getAlarms().size());
    }

    // Imported alarms are those with ids shorter than 25 characters (Reimport's rule).
    private void assertImported() {
        ArrayList<Alarm> alarms = new ArrayList<>(AlarmsModel.getInstance().getAlarms());
        alarms.removeIf(a -> a.getId().length() >= 25);
        assertEquals(2, alarms.size());
        alarms.sort((a, b) -> a.getName().compareTo(b.getName()));
        // Sorting by name puts Ann before Bob; Ann's event on day 2 gives an alarm on day 1.
        assertAlarm(alarms.get(0), "Birthday: Ann", 2);
        assertAlarm(alarms.get(1), "Birthday: Bob", 7);
    }

    // On, Once, and 1 day before the event at 08:30.
    private void assertAlarm(Alarm alarm, String name, int eventDay) {
        assertEquals(name, alarm.getName());
        assertTrue(alarm.getOn());
        assertEquals(OccursType.Once, alarm.getOccurs());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // For example, Bob's event at day 7 gives an alarm at day 6 at 08:30.
        assertEquals(day(eventDay - 1) + " 08:30", format.format(alarm.getGoOffDate()));
    }

    private long addBirthday(String name, String date) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.Data.DISPLAY_NAME, name);
        values.put(Event.START_DATE, date);
        values.put(Event.TYPE, Event.TYPE_BIRTHDAY);
        return ContentUris.parseId(mApp.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values));
    }

    /**
     * Import window in days, days before the event, and the alarm's hour and minute.
     */
    private void setImport(int days) {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putInt("ImportEventsFor", days)
                .putInt("ImportEventsSetBefore", 1)
                .putInt("ImportEventsHours", 8)
                .putInt("ImportEventsMinutes", 30)
                .commit();
    }

    /**
     * Calendar.add rolls over month and year ends, so offsets near a month's end still give the
     * right day.
     */
    private String day(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, offset);
        return mFormat.format(cal.getTime());
    }

    /**
     * Finds the scheduled alarm whose PendingIntent targets CheckEventsService by component class;
     * null when none is left, as after a cancel.
     */
    private ShadowAlarmManager.ScheduledAlarm findDailyAlarm() {
        AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (CheckEventsService.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                return alarm;
        }
        return null;
    }
}
