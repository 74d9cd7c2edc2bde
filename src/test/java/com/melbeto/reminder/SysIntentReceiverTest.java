/*
 * Robolectric tests that send boot, unlock and time-zone-change broadcasts to SysIntentReceiver
 * and check what follows: alarms handed to the shadow AlarmManager, the text in widget views and
 * recomputed go-off dates. Before each test, setUp takes a fresh Application from TestSupport and
 * the shadow of its AlarmManager. Alarms are built with the daily and once helpers, then stored
 * through AlarmsXML or the AlarmsModel singleton, which is where the receiver finds them.
 */
package com.melbeto.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melbeto.reminder.dataaccess.AlarmsXML;
import com.melbeto.reminder.domain.Alarm;
import com.melbeto.reminder.domain.AlarmsModel;
import com.melbeto.reminder.domain.OccursType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import widget.ReminderWidgetProvider4x2;

@RunWith(RobolectricTestRunner.class)
public class SysIntentReceiverTest {
    private Application mApp;
    /**
     * Records every alarm set on the app's AlarmManager, so tests can read trigger times and the
     * saved Intents of the PendingIntents.
     */
    private ShadowAlarmManager mAlarmManager;

    @Before public void setUp() throws Exception {
        mApp = TestSupport.resetApp();
        mAlarmManager = shadowOf(mApp.getSystemService(AlarmManager.class));
    }

    /**
     * Calls onReceive directly on a new receiver, with an Intent that carries only the action and
     * no extras.
     */
    private void receive(String action) {
        new SysIntentReceiver().onReceive(mApp, new Intent(action));
    }

    private Alarm daily(String name, int hour) {
        Alarm alarm = new Alarm();
        alarm.setName(name);
        alarm.setOccur(OccursType.Dayly);
        alarm.setHour((byte) hour);
        alarm.setMinute((byte) 0);
        alarm.setOn(true);
        return alarm;
    }

    private Alarm once(int minutesAhead) {
        Alarm alarm = new Alarm();
        alarm.setOn(true);
        // Dividing by 1000 and multiplying back drops the milliseconds. For example, 1,000,123 ms
        // plus 60 minutes gives (1000 + 3600) * 1000 = 4,600,000 ms.
        alarm.setReminderDate(new Date((System.currentTimeMillis() / 1000 + minutesAhead * 60) * 1000), false);
        return alarm;
    }

    // After a boot the nearest alarm in alarms.xml is handed to AlarmManager again
    @Test public void bootSchedulesTheNearestAlarmFromAlarmsXml() {
        Alarm alarm = once(60);
        Alarm later = once(120);
        // The later alarm is saved first, so the choice must follow the time and not the list
        // order.
        new AlarmsXML(mApp).saveAlarms(new ArrayList<>(Arrays.asList(later, alarm)));
        assertTrue(mAlarmManager.getScheduledAlarms().isEmpty());

        receive(Intent.ACTION_BOOT_COMPLETED);
        List<String> actions = new ArrayList<>();
        // Keeps only the alarms that fire at the nearer alarm's go-off time and collects their
        // actions. Two PendingIntents are expected at that instant, and sorting makes the check
        // independent of scheduling order.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : mAlarmManager.getScheduledAlarms())
            if (scheduled.getTriggerAtMs() == alarm.getGoOffDate().getTime())
                actions.add(shadowOf(scheduled.operation).getSavedIntent().getAction());
        Collections.sort(actions);
        assertEquals(Arrays.asList("com.melbeto.reminder.BC_SHOWALARM", "com.melbeto.reminder.SHOWALARM"), actions);
    }

    // Unlocking redraws the widgets, but only while a timer alarm is on
    @Test public void unlockRedrawsWidgetsOnlyWhileATimerAlarmIsOn() {
        Alarm alarm = daily("Tea", 8);
        AlarmsModel.getInstance().saveAlarm(alarm);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(mApp));
        int id = widgets.createWidget(ReminderWidgetProvider4x2.class, R.layout.widget);
        // Renamed without saving again, so the widget shows "Milk" only if it is redrawn; "Tea" is
        // the text from when it was created.
        alarm.setName("Milk");

        receive(Intent.ACTION_USER_PRESENT);
        ViewGroup list = widgets.getViewFor(id).findViewById(R.id.listAlarms);
        assertEquals("Tea", ((TextView) list.getChildAt(0).findViewById(R.id.labelName)).getText().toString());

        // With timer display on, the same broadcast must now refresh the list.
        alarm.setShowAsTimer(true);
        receive(Intent.ACTION_USER_PRESENT);
        list = widgets.getViewFor(id).findViewById(R.id.listAlarms);
        assertEquals("Milk", ((TextView) list.getChildAt(0).findViewById(R.id.labelName)).getText().toString());
    }

    // A new time zone moves the go-off date to the same wall-clock time there and reschedules
    @Test public void timeZoneChangeRecomputesGoOffDatesAndReschedules() {
        // setDefault changes the default zone for the whole JVM, so the old zone is restored in
        // finally.
        TimeZone old = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
            Alarm alarm = daily("Pills", 8);
            AlarmsModel.getInstance().saveAlarm(alarm);
            AlarmsModel.getInstance().restartAlarms();
            long before = alarm.getGoOffDate().getTime();

            // 08:00 at GMT+03:00 is 05:00 GMT, so the go-off instant has to move.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
            receive(Intent.ACTION_TIMEZONE_CHANGED);
            Date goOff = alarm.getGoOffDate();
            assertNotEquals(before, goOff.getTime());
            Calendar local = Calendar.getInstance();
            local.setTime(goOff);
            assertEquals(8, local.get(Calendar.HOUR_OF_DAY));
            assertTrue(Alarm.DateTimeFormat.format(goOff).endsWith(" 08:00:00"));
            // The most recently scheduled alarm must fire at the new instant.
            assertEquals(goOff.getTime(), mAlarmManager.peekNextScheduledAlarm().getTriggerAtMs());
        } finally {
            TimeZone.setDefault(old);
            // Runs after the default zone is restored.
            Alarm.reinit();
        }
    }
}
