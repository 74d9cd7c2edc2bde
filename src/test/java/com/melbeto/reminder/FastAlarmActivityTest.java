/*
 * Robolectric UI tests for the fast-alarm screen and for the alarm editor's date dialog. The first
 * goes from the list's fast button to FastAlarmActivity and picks a day and time. It sends the
 * result back by hand and checks the saved alarm, the list text and the day's count in a new
 * calendar. The second opens the CalendarDialog from the editor's date preference and checks that
 * a picked day is stored. It also checks that a day past the editor's maximum is refused. The
 * helpers find calendar cells by the first line of their text and tap them with real touch events,
 * so a disabled cell gets no click.
 */
package com.melbeto.reminder;

import static com.melbeto.reminder.TestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melbeto.calendarview.CalendarDialog;
import com.melbeto.calendarview.CalendarView;
import com.melbeto.reminder.domain.Alarm;
import com.melbeto.reminder.domain.AlarmsModel;
import com.melbeto.reminder.domain.OccursType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class FastAlarmActivityTest {
    @Before public void setUp() throws Exception {
        TestSupport.resetApp();
    }

    /** Fast button → FastAlarmActivity → result back to the list; the day then shows its count. */
    @Test
    public void fastAlarmIsSavedListedAndCountedInCalendar() {
        // An ACTION_MAIN launch gives the list activity whose fast button starts FastAlarmActivity
        // for a result.
        MainListActivity main = Robolectric.buildActivity(MainListActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        main.findViewById(R.id.buttonAddFastAlarm).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FastAlarmActivity.class.getName(), started.intent.getComponent().getClassName());

        // Built from the started intent, so the screen sees exactly what the list sent.
        FastAlarmActivity fast = Robolectric.buildActivity(FastAlarmActivity.class, started.intent).setup().get();
        ((EditText) fast.findViewById(R.id.editTextName)).setText("Dentist");
        CalendarView calendarView = fast.findViewById(R.id.calendarView);
        // ">" moves the calendar one month on, so day 15 is in next month; the expected date adds
        // one month to match.
        tap(button(calendarView, ">"));
        // alarms.xml may hold alarms of earlier tests in this JVM, so counts are compared.
        int countBefore = shownCount(day(calendarView, 15));
        int alarmsBefore = AlarmsModel.getInstance().getAlarms().size();
        tap(day(calendarView, 15));
        TimePicker picker = fast.findViewById(R.id.timePicker);
        // The expected time is the picker's start time plus 15, plus 15, minus 5 minutes, wrapped
        // within a day; for example 23:50 is 1430 + 25 = 1455, and 1455 % 1440 = 15, which is
        // 00:15.
        int minutes = (picker.getHours() * 60 + picker.getMinutes() + 15 + 15 - 5) % (24 * 60);
        fast.findViewById(R.id.plus15).performClick();
        fast.findViewById(R.id.plus15).performClick();
        fast.findViewById(R.id.minus5).performClick();
        fast.findViewById(R.id.buttonOk).performClick();
        assertTrue(fast.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(fast).getResultCode());

        // The result is delivered to the list by hand, and the looper is idled so the list updates
        // before the asserts.
        shadowOf(main).receiveResult(started.intent, shadowOf(fast).getResultCode(), shadowOf(fast).getResultIntent());
        ShadowLooper.idleMainLooper();

        Calendar expected = Calendar.getInstance();
        // clear zeroes seconds and milliseconds so the date can equal the saved go-off date
        // exactly; add rolls a December start into January of the next year.
        expected.clear();
        Calendar now = Calendar.getInstance();
        expected.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 15, minutes / 60, minutes % 60);
        expected.add(Calendar.MONTH, 1);
        assertEquals(alarmsBefore + 1, AlarmsModel.getInstance().getAlarms().size());
        Alarm saved = null;
        // Any alarm named "Dentist" counts; if several exist, the last one in the list is checked.
        for (Alarm alarm : AlarmsModel.getInstance().getAlarms())
            if ("Dentist".equals(alarm.getName()))
                saved = alarm;
        assertNotNull(saved);
        assertEquals(OccursType.Once, saved.getOccurs());
        assertTrue(saved.getOn());
        assertTrue(saved.getRemoveAfterGoOff());
        assertEquals(expected.getTime(), saved.getGoOffDate());
        assertTrue(texts(main.findViewById(android.R.id.list)).contains("Dentist"));

        // A new calendar asks the Application for the count of each day.
        FastAlarmActivity again = Robolectric.buildActivity(FastAlarmActivity.class, started.intent).setup().get();
        CalendarView calendarAgain = again.findViewById(R.id.calendarView);
        tap(button(calendarAgain, ">"));
        assertEquals(countBefore + 1, shownCount(day(calendarAgain, 15)));
    }

    /** The editor's date preference opens the CalendarDialog; a picked day is stored, a day after the max is not. */
    @Test
    public void dateDialogStoresPickedDayButNotAfterMaxDate() {
        // alarmToPref writes the alarm into the preferences that the editor reads, with the month
        // as Calendar.DECEMBER.
        Alarm alarm = new Alarm("Exam", 2029, Calendar.DECEMBER, 20, 9, 0);
        alarm.setOccur(OccursType.Once);
        PreferencesAlarmActivity.alarmToPref(alarm);
        PreferencesAlarmActivity editor = Robolectric.buildActivity(PreferencesAlarmActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PreferencesAlarmActivity.class)).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(editor);

        clickPreference(editor, getDatePreference(editor));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CalendarDialog && dialog.isShowing());
        CalendarView calendarView = find(dialog.getWindow().getDecorView(), CalendarView.class);
        // A tap on an enabled day closes the dialog and writes the year, month and day
        // preferences, with the summary in dd.MM.yyyy form.
        tap(day(calendarView, 5));
        assertFalse(dialog.isShowing());
        assertEquals(2029, prefs.getInt("alarm_year", 0));
        assertEquals(Calendar.DECEMBER, prefs.getInt("alarm_month", 0));
        assertEquals(5, prefs.getInt("alarm_day", 0));
        assertEquals("05.12.2029", getDatePreference(editor).getSummary().toString());

        // The editor's max date is 1 Feb 2030 (month 1 is February).
        clickPreference(editor, getDatePreference(editor));
        assertTrue(dialog.isShowing());
        // Two ">" taps reach February of the following year, where day 1 is enabled and day 2 is
        // past the maximum.
        tap(button(calendarView, ">"));
        tap(button(calendarView, ">"));
        assertTrue(day(calendarView, 1).isEnabled());
        tap(day(calendarView, 2));
        // The tap on the disabled day is ignored, so the dialog stays open and the stored day and
        // month still hold the earlier pick.
        assertTrue(dialog.isShowing());
        assertEquals(5, prefs.getInt("alarm_day", 0));
        assertEquals(Calendar.DECEMBER, prefs.getInt("alarm_month", 0));
    }

    private static Preference getDatePreference(PreferencesAlarmActivity editor) {
        return editor.findPreference(editor.getString(R.string.alarm_date_key));
    }

    // Clicks the preference's row in the editor's list, as a tap on it would.
    private static void clickPreference(PreferencesAlarmActivity editor, Preference preference) {
        // Finds the preference's adapter row; getChildAt counts only visible rows, hence the
        // offset by the first visible position.
        ListView list = editor.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == preference)
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
        ShadowLooper.idleMainLooper();
    }

    // A touch down and up, so a disabled view gets no click.
    private static void tap(View view) {
        // The up event comes 50 ms after the down event at (1,1); the looper is then idled so the
        // click's posted work runs.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    private static TextView day(View calendarView, int day) {
        return button(calendarView, Integer.toString(day));
    }

    // The count under the day number, 0 when there is none.
    private static int shownCount(TextView day) {
        // For example, "15\n2" gives 2, while a plain "15" gives 0.
        String[] lines = day.getText().toString().split("\n");
        return lines.length > 1 ? Integer.parseInt(lines[1]) : 0;
    }

    // The shown text view whose first line is the text.
    private static TextView button(View view, String text) {
        // Searches depth first and returns the first shown match, or null if no view matches.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().split("\n")[0].equals(text))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }


    /**
     * Joins the text of every TextView under the view, depth first, each followed by a space, so a
     * name can be found anywhere in the list.
     */
    private static String texts(View view) {
        StringBuilder sb = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + " " : "");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }
}
