/*
 * Robolectric tests for the home-screen widgets of three provider classes, the screen that
 * configures them and the job that redraws timer alarms. Each test stores alarms through
 * AlarmsModel, places widgets on the shadow AppWidgetManager and reads the drawn rows back from
 * it. Clicks on the drawn views are checked against the intents the application queues to start.
 * Statics are reset for the new Application before each test, so nothing saved in one test shows
 * in the next.
 */
package com.melbeto.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melbeto.reminder.domain.Alarm;
import com.melbeto.reminder.domain.AlarmsModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import widget.ReminderWidgetProvider;
import widget.ReminderWidgetProvider4x2;
import widget.ReminderWidgetProvider4x4;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private Application mApp;
    private ShadowAppWidgetManager mWidgets;

    @Before public void setUp() throws Exception {
        mApp = TestSupport.resetApp();
        mWidgets = shadowOf(AppWidgetManager.getInstance(mApp));
    }

    /**
     * The extra 30000 ms puts the alarm half a minute past the whole minute, so the remaining time
     * shown still rounds to the requested minutes after the test has run a while: 90 gives "1h
     * 30m", not "1h 29m".
     */
    private Alarm alarm(String name, boolean on, long minutesAhead) {
        Alarm alarm = AlarmsModel.getInstance().createNewAlarm();
        alarm.setName(name);
        alarm.setOn(on);
        alarm.setReminderDate(new Date(System.currentTimeMillis() + minutesAhead * 60000 + 30000), false);
        return alarm;
    }

    private Alarm save(Alarm alarm) {
        AlarmsModel.getInstance().saveAlarm(alarm);
        return alarm;
    }

    /**
     * Collects the text of labelId in every child row of the widget's listAlarms, in the order
     * drawn, so the asserts also check the order.
     */
    private List<String> shown(int widgetId, int labelId) {
        ViewGroup list = mWidgets.getViewFor(widgetId).findViewById(R.id.listAlarms);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(labelId)).getText().toString());
        return texts;
    }

    /**
     * Takes the next queued started activity off the application's shadow, so each call uses up
     * one intent; with none queued, getComponent fails with a NullPointerException.
     */
    private Intent nextStarted(String className) {
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(className, intent.getComponent().getClassName());
        return intent;
    }

    // Each size lists the alarms, its buttons open the app and a tap on an alarm its editor
    @Test public void widgetsListAlarmsAndOpenTheAppAndTheEditor() {
        // Tea is saved before the widgets exist and Walk after, so the lists show both what is
        // drawn on creation and what a save redraws.
        Alarm tea = save(alarm("Tea", true, 60));
        int[] ids = { mWidgets.createWidget(ReminderWidgetProvider.class, R.layout.widget_4x1),
                mWidgets.createWidget(ReminderWidgetProvider4x2.class, R.layout.widget),
                mWidgets.createWidget(ReminderWidgetProvider4x4.class, R.layout.widget) };
        save(alarm("Walk", true, 120));
        for (int id : ids)
            assertEquals(Arrays.asList("Tea", "Walk"), shown(id, R.id.labelName));

        // ids[2] is the 4x4 widget; New must carry ACTION_REMINDER_NEW, App no action at all, and
        // a tap on the first row's name the edit action with Tea's id.
        View widget = mWidgets.getViewFor(ids[2]);
        widget.findViewById(R.id.buttonNew).performClick();
        assertEquals(MainListActivity.ACTION_REMINDER_NEW, nextStarted(MainListActivity.class.getName()).getAction());
        widget.findViewById(R.id.buttonApp).performClick();
        assertNull(nextStarted(MainListActivity.class.getName()).getAction());

        ((ViewGroup) widget.findViewById(R.id.listAlarms)).getChildAt(0).findViewById(R.id.labelName).performClick();
        Intent edit = nextStarted(MainListActivity.class.getName());
        assertEquals(MainListActivity.ACTION_REMINDER_EDIT, edit.getAction());
        assertEquals(tea.getId(), edit.getStringExtra("showAlarmId"));
        // The edit intent goes through a real MainListActivity, which must start
        // PreferencesAlarmActivity itself; that screen then has to load the name Tea.
        MainListActivity main = Robolectric.buildActivity(MainListActivity.class, edit).setup().get();
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(PreferencesAlarmActivity.class.getName(), editor.getComponent().getClassName());
        PreferencesAlarmActivity pref = Robolectric.buildActivity(PreferencesAlarmActivity.class, editor).setup().get();
        assertEquals("Tea", ((EditTextPreference) pref.findPreference(PreferencesAlarmActivity.getPrefKey("name"))).getText());
    }

    // Every widget of a size is redrawn, however many are placed
    @Test public void threeWidgetsOfOneSizeAreAllRedrawn() {
        // Three widgets of one provider get three ids; the alarm is saved after they exist, so
        // each of them must be redrawn.
        int[] ids = mWidgets.createWidgets(ReminderWidgetProvider4x2.class, R.layout.widget, 3);
        save(alarm("Tea", true, 60));
        for (int id : ids)
            assertEquals(Arrays.asList("Tea"), shown(id, R.id.labelName));
    }

    // Only alarms marked for widgets; off alarms with WidgetShowOffAlarms; the next N days
    @Test public void widgetFiltersOffAlarmsHiddenAlarmsAndLaterDays() {
        // With default settings Later, three days ahead, and the off alarm are shown, but the
        // alarm not marked for widgets is not; the expected order puts Off after Later though it
        // is due with Soon.
        save(alarm("Soon", true, 60));
        save(alarm("Later", true, 3 * 24 * 60));
        save(alarm("Off", false, 60));
        Alarm hidden = alarm("Hidden", true, 30);
        hidden.setShowInWidget(false);
        save(hidden);
        int id = mWidgets.createWidget(ReminderWidgetProvider4x2.class, R.layout.widget);
        assertEquals(Arrays.asList("Soon", "Later", "Off"), shown(id, R.id.labelName));

        // commit writes at once, so the explicit updateWidget call that follows reads the new
        // values; the day count is stored as a string. With 2 days Later drops out, and Off drops
        // out once off alarms are hidden.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("WidgetShowOffAlarms", false)
                .putString(mApp.getString(R.string.pref_widget_showforndays_key), "2").commit();
        AlarmsModel.getInstance().updateWidget();
        assertEquals(Arrays.asList("Soon"), shown(id, R.id.labelName));
    }

    // As the configure screen, OK returns the widget id and redraws with the new settings
    @Test public void configureScreenReturnsTheWidgetIdAndRedraws() {
        // One off alarm is shown by default, so the empty list at the end comes from the setting
        // changed on the configure screen.
        save(alarm("Off", false, 60));
        int id = mWidgets.createWidget(ReminderWidgetProvider.class, R.layout.widget_4x1);
        assertEquals(1, shown(id, R.id.labelName).size());

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(mApp, WidgetSettingsPrefActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetSettingsPrefActivity settings = Robolectric.buildActivity(WidgetSettingsPrefActivity.class, configure).setup().get();
        ShadowActivity shadow = shadowOf(settings);
        // The result starts as cancelled, so leaving the screen without OK reports no configured
        // widget.
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        ((CheckBoxPreference) settings.findPreference("WidgetShowOffAlarms")).setChecked(false);
        settings.findViewById(R.id.buttonOk).performClick();

        // OK must set RESULT_OK with the same widget id, finish the screen and redraw the widget
        // at once.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(id, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(settings.isFinishing());
        assertTrue(shown(id, R.id.labelName).isEmpty());
    }

    // The summary takes the plural form of the number
    @Test public void showForNDaysSummaryTakesThePluralFormOfTheNumber() {
        WidgetSettingsPrefActivity settings = Robolectric.buildActivity(WidgetSettingsPrefActivity.class).setup().get();
        MyListPreference days = (MyListPreference) settings.findPreference(settings.getString(R.string.pref_widget_showforndays_key));
        // Pairs of value and expected summary: 0 takes its own text, 1 and 21 share one form, 3
        // another, and 5 and 12 a third, so 21 counts as 1 while 12 does not.
        String[][] cases = { { "0", settings.getString(R.string.pref_widget_showforndays_summary0) },
                { "1", settings.getString(R.string.pref_widget_showforndays_summary1, "1") },
                { "21", settings.getString(R.string.pref_widget_showforndays_summary1, "21") },
                { "3", settings.getString(R.string.pref_widget_showforndays_summary2, "3") },
                { "12", settings.getString(R.string.pref_widget_showforndays_summary5, "12") },
                { "5", settings.getString(R.string.pref_widget_showforndays_summary5, "5") } };
        for (String[] c : cases) {
            days.setValue(c[0]);
            // The value is passed as the assert message, so a failure names the number that went
            // wrong.
            assertEquals(c[0], c[1], days.getSummary().toString());
        }
    }

    // Each colour of the colour lists is stored as chosen and opaque, none opens the picker
    @Test public void everyWidgetColourIsStoredAsChosen() {
        WidgetSettingsPrefActivity settings = Robolectric.buildActivity(WidgetSettingsPrefActivity.class).setup().get();
        MyListPreference fore = (MyListPreference) settings.findPreference(settings.getString(R.string.pref_widget_fore_color_key));
        // Choosing each entry must store its int colour under the preference key, equal to the
        // entry value parsed as a decimal int.
        for (int i = 0; i < fore.getEntryValues().length; i++) {
            fore.setValueIndex(i);
            int colour = PreferenceManager.getDefaultSharedPreferences(mApp).getInt(fore.getKey(), 0);
            assertEquals(fore.getEntries()[i].toString(), Integer.parseInt(fore.getEntryValues()[i].toString()), colour);
            // Alpha 0xFF is the top byte of the ARGB int, so an opaque colour's entry value is a
            // negative decimal number.
            assertEquals(0xFF, Color.alpha(colour));
        }
        // No dialog may have been opened, so no entry went to a colour picker.
        assertNull(ShadowDialog.getLatestDialog());
    }

    // A timer alarm counts down in the list and the widget; the job redraws while it is on
    @Test public void timerAlarmCountsDownInListAndWidgetWhileTheJobRuns() {
        // The widget is placed first, so the save must redraw it and schedule the update job.
        int id = mWidgets.createWidget(ReminderWidgetProvider4x2.class, R.layout.widget);
        Alarm pasta = alarm("Pasta", true, 90);
        pasta.setShowAsTimer(true);
        save(pasta);
        assertEquals(Arrays.asList("1h 30m"), shown(id, R.id.labelNextShow));
        JobScheduler jobs = mApp.getSystemService(JobScheduler.class);
        // Takes the first pending job as the widget job; the class check catches any other job.
        JobInfo job = jobs.getAllPendingJobs().get(0);
        assertEquals(UpdateWidgetJobService.class.getName(), job.getService().getClassName());

        MainListActivity main = Robolectric.buildActivity(MainListActivity.class).setup().get();
        ListAdapter adapter = main.getListAdapter();
        View row = adapter.getView(0, null, main.getListView());
        assertEquals("Goes off in 1h 30m", ((TextView) row.findViewById(R.id.labelNextShow)).getText().toString());
        // One idle minute on the main looper must make the list activity set a new adapter, so its
        // countdown refreshes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertNotSame(adapter, main.getListAdapter());

        // time passes: the job redraws the widget and schedules its next run
        pasta.setReminderDate(new Date(System.currentTimeMillis() + 45 * 60000 + 30000), false);
        // All jobs are cancelled first, so the single pending job afterwards is the one the job
        // run schedules itself.
        jobs.cancelAll();
        Robolectric.buildService(UpdateWidgetJobService.class).create().get().onStartJob(null);
        assertEquals(Arrays.asList("45m"), shown(id, R.id.labelNextShow));
        assertEquals(1, jobs.getAllPendingJobs().size());

        // Turning the timer alarm off must leave no update job pending.
        AlarmsModel.getInstance().setAlarmOn(pasta, false);
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }
}
