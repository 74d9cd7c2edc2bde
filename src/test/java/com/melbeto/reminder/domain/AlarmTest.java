/*
 * Tests of Alarm.calculateGoOffTime for alarms that occur once, daily, weekly, monthly and
 * annually, with a time window, skip dates and snoozes. Each test builds alarms with the
 * constructor taking name, year, month, day, hour and minute, changes their rules, and compares
 * the result for a fixed "now" in epoch milliseconds. A result of 0 is read as no go-off time
 * left. Months are the 0-based Calendar constants.
 */
package com.melbeto.reminder.domain;

import static org.junit.Assert.assertEquals;

import com.melbeto.reminder.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The go-off rules that every scheduling job rests on (Alarm.calculateGoOffTime).
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
    }

    /**
     * clear() comes first so the fields of the current time, above all milliseconds, do not leak
     * in and spoil exact millisecond equality.
     */
    private static Calendar at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute, 0);
        return c;
    }

    private static long goOff(Alarm alarm, Calendar now) {
        return alarm.calculateGoOffTime(now).getTimeInMillis();
    }

    @Test
    public void onceWithPeriodTakesTheNextSlotUntilTheEndTime() {
        // Once on 10 March at 9:00 and asked on 1 March, the start itself is next. With a
        // 30-minute period until 10:00 the slots are 9:00, 9:30 and 10:00, so at 9:40 the answer
        // is 10:00.
        Alarm alarm = new Alarm("once", 2026, Calendar.MARCH, 10, 9, 0);
        assertEquals(at(2026, Calendar.MARCH, 10, 9, 0).getTimeInMillis(), goOff(alarm, at(2026, Calendar.MARCH, 1, 8, 0)));

        alarm.setPeriodMinutes(30);
        alarm.setHourEnd((byte) 10);
        alarm.setMinuteEnd((byte) 0);
        // the end time itself is still a slot
        assertEquals(at(2026, Calendar.MARCH, 10, 10, 0).getTimeInMillis(), goOff(alarm, at(2026, Calendar.MARCH, 10, 9, 40)));
        // past the end no slot is left and the start stays
        assertEquals(at(2026, Calendar.MARCH, 10, 9, 0).getTimeInMillis(), goOff(alarm, at(2026, Calendar.MARCH, 10, 10, 10)));
    }

    @Test
    public void dailyRepeatsEveryNDaysFromItsStartAndWithinTheDay() {
        // Daily from 1 March at 8:00, asked on 5 March at 10:00, today's time is gone, so 6 March.
        Alarm daily = new Alarm("daily", 2026, Calendar.MARCH, 1, 8, 0);
        daily.setOccur(OccursType.Dayly);
        assertEquals(at(2026, Calendar.MARCH, 6, 8, 0).getTimeInMillis(), goOff(daily, at(2026, Calendar.MARCH, 5, 10, 0)));

        daily.setRepeat(3);
        // the 1st and 4th are gone, so the 7th
        assertEquals(at(2026, Calendar.MARCH, 7, 8, 0).getTimeInMillis(), goOff(daily, at(2026, Calendar.MARCH, 5, 10, 0)));

        daily.setRepeat(1);
        daily.setPeriodMinutes(60);
        daily.setHourEnd((byte) 12);
        daily.setMinuteEnd((byte) 0);
        // An hourly period from 8:00 to 12:00 gives 9:00, 10:00, 11:00 and 12:00; at 10:30 the
        // next is 11:00, on the same day.
        assertEquals(at(2026, Calendar.MARCH, 5, 11, 0).getTimeInMillis(), goOff(daily, at(2026, Calendar.MARCH, 5, 10, 30)));
    }

    @Test
    public void weeklyTakesTheNextChosenDayAndNoDayGivesNone() {
        Alarm weekly = new Alarm("weekly", 2026, Calendar.MARCH, 1, 7, 30);
        weekly.setOccur(OccursType.Weekly);
        // Every weekday is cleared first, so only the two days set below count, whatever the
        // constructor chose.
        for (int i = 0; i < Alarm.DAY_IN_WEEK_COUNT; i++)
            weekly.getDaysOfWeek()[i] = false;
        // Monday = 0 .. Sunday = 6: Monday and Thursday
        weekly.getDaysOfWeek()[0] = true;
        weekly.getDaysOfWeek()[3] = true;
        // Tuesday 3 March 2026 -> Thursday 5 March
        assertEquals(at(2026, Calendar.MARCH, 5, 7, 30).getTimeInMillis(), goOff(weekly, at(2026, Calendar.MARCH, 3, 12, 0)));
        // Thursday after its time -> Monday 9 March
        assertEquals(at(2026, Calendar.MARCH, 9, 7, 30).getTimeInMillis(), goOff(weekly, at(2026, Calendar.MARCH, 5, 8, 0)));

        weekly.getDaysOfWeek()[0] = false;
        weekly.getDaysOfWeek()[3] = false;
        assertEquals(0, goOff(weekly, at(2026, Calendar.MARCH, 3, 12, 0)));
    }

    @Test
    public void monthlyAndAnnuallyMoveToTheNextChosenMonthOrYear() {
        // Only May is chosen, so from 25 January the 20th moves to 20 May; with no month chosen
        // the result is 0.
        Alarm monthly = new Alarm("monthly", 2026, Calendar.JANUARY, 20, 9, 0);
        monthly.setOccur(OccursType.Monthly);
        for (int i = 0; i < Alarm.MONTH_COUNT; i++)
            monthly.getMonths()[i] = i == Calendar.MAY;
        assertEquals(at(2026, Calendar.MAY, 20, 9, 0).getTimeInMillis(), goOff(monthly, at(2026, Calendar.JANUARY, 25, 9, 0)));
        monthly.getMonths()[Calendar.MAY] = false;
        assertEquals(0, goOff(monthly, at(2026, Calendar.JANUARY, 25, 9, 0)));

        Alarm last = new Alarm("last", 2026, Calendar.JANUARY, 31, 9, 0);
        last.setOccur(OccursType.Monthly);
        // Only February is cleared here, so these asserts rely on the constructor leaving March
        // and April chosen.
        last.getMonths()[Calendar.FEBRUARY] = false;
        // the 31st of January is gone and February is off: 31 March, not the 28th
        assertEquals(at(2026, Calendar.MARCH, 31, 9, 0).getTimeInMillis(), goOff(last, at(2026, Calendar.JANUARY, 31, 10, 0)));
        // a month without a 31st takes its last day, not the 1st of the next month
        assertEquals(at(2026, Calendar.APRIL, 30, 9, 0).getTimeInMillis(), goOff(last, at(2026, Calendar.APRIL, 10, 9, 0)));

        // Annually from 2020, asked on 1 March 2026 after this year's 14 February, gives 14
        // February 2027.
        Alarm annually = new Alarm("annually", 2020, Calendar.FEBRUARY, 14, 9, 0);
        annually.setOccur(OccursType.Annually);
        assertEquals(at(2027, Calendar.FEBRUARY, 14, 9, 0).getTimeInMillis(), goOff(annually, at(2026, Calendar.MARCH, 1, 9, 0)));
    }

    @Test
    public void noDayOrMonthGivesNoneWestOfUtcAlsoWithASkipDate() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is set to New York, behind UTC, and restored in finally so later tests
        // in the same JVM keep their zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            Alarm weekly = new Alarm("weekly", 2026, Calendar.MARCH, 1, 7, 30);
            weekly.setOccur(OccursType.Weekly);
            Alarm monthly = new Alarm("monthly", 2026, Calendar.MARCH, 1, 7, 30);
            monthly.setOccur(OccursType.Monthly);
            for (int i = 0; i < Alarm.MONTH_COUNT; i++)
                monthly.getMonths()[i] = weekly.getDaysOfWeek()[i % Alarm.DAY_IN_WEEK_COUNT] = false;
            for (Alarm alarm : new Alarm[] {weekly, monthly}) {
                assertEquals(0, goOff(alarm, at(2026, Calendar.MARCH, 3, 12, 0)));
                // A skip date must not turn an alarm with no chosen day or month into one that
                // goes off.
                alarm.setSkipDate(at(2026, Calendar.MARCH, 5, 7, 30).getTime());
                assertEquals(0, goOff(alarm, at(2026, Calendar.MARCH, 3, 12, 0)));
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void skipDatePassesOverOneOccurrenceAndSnoozeOverridesTheSchedule() {
        Alarm daily = new Alarm("daily", 2026, Calendar.MARCH, 1, 8, 0);
        daily.setOccur(OccursType.Dayly);
        // The next daily time after 5 March at 10:00 is 6 March at 8:00; it is the skip date, so 7
        // March follows.
        daily.setSkipDate(at(2026, Calendar.MARCH, 6, 8, 0).getTime());
        assertEquals(at(2026, Calendar.MARCH, 7, 8, 0).getTimeInMillis(), goOff(daily, at(2026, Calendar.MARCH, 5, 10, 0)));

        // With true the reminder date is taken as given: 9 March at 13:15 beats the daily 6 March
        // time.
        daily.setReminderDate(at(2026, Calendar.MARCH, 9, 13, 15).getTime(), true);
        assertEquals(at(2026, Calendar.MARCH, 9, 13, 15).getTimeInMillis(), goOff(daily, at(2026, Calendar.MARCH, 5, 10, 0)));
    }
}
