/*
 * Drives the alarm list screen under Robolectric from both ends. Alarms are built and saved
 * through the AlarmsModel singleton, the activity is launched on them, and the checks read the
 * drawn rows, the next alarm the AlarmManager shadow holds, the alarms file and the dialogs shown.
 * Editing runs a real PreferencesAlarmActivity: openEditor builds it from the intent the list
 * started for a result, and finishEditor clicks one of its buttons and hands the editor's result
 * code back to the list with receiveResult, as a device would. Helpers idle the main looper after
 * each step so posted refreshes and dialog callbacks have run before anything is read.
 */
package com.melbeto.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.melbeto.reminder.dataaccess.AlarmsXML;
import com.melbeto.reminder.domain.Alarm;
import com.melbeto.reminder.domain.AlarmsModel;
import com.melbeto.reminder.domain.OccursType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The alarm list and what is done from it, run through MainListActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class MainListActivityTest {
    /**
     * Set anew before each test; the same object is kept in mApp as the Application whose system
     * services, files and preferences the tests use.
     */
    private AlarmsModel mModel;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // resetApp's result serves both as the model and, one line down, as the Application, so
        // the model class is itself an Application.
        mModel = TestSupport.resetApp();
        mApp = mModel;
    }

    /**
     * Builds a one-off alarm, switched on, at hour:00 on the day daysAhead days from today, and
     * saves it. A negative daysAhead gives a day already past, as the skip test uses for "Gone".
     * The month goes in as Calendar's zero-based value, the same form the add test writes into the
     * editor's preferences.
     */
    private Alarm once(String name, int daysAhead, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysAhead);
        Alarm alarm = AlarmsModel.getInstance().createNewAlarm();
        alarm.setName(name);
        alarm.setOn(true);
        alarm.setYear(c.get(Calendar.YEAR));
        alarm.setMonth((byte) c.get(Calendar.MONTH));
        alarm.setDay((byte) c.get(Calendar.DAY_OF_MONTH));
        alarm.setHour((byte) hour);
        alarm.setMinute((byte) 0);
        AlarmsModel.getInstance().saveAlarm(alarm);
        return alarm;
    }

    /**
     * Reads names from the row views the ListView has laid out, in screen order, so only visible
     * rows count; getCount is used where the number of adapter items matters.
     */
    private List<String> rowNames(MainListActivity activity) {
        ListView list = activity.getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.labelName)).getText().toString());
        return names;
    }

    private MainListActivity launch() {
        MainListActivity activity = Robolectric.buildActivity(MainListActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        // setup has run the lifecycle up to resumed; idling then runs what was posted on the way,
        // so the rows are drawn before any test reads them.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private ShadowAlarmManager.ScheduledAlarm nextScheduled() {
        // Only peeks, so the alarm stays scheduled and a later call sees it again.
        return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    /**
     * Lets the activity fill a real context menu for the row at position, then selects the item
     * with itemId from it. The position is also passed as the row id, and the row must be laid out
     * because its child view goes into the menu info.
     */
    private void contextMenu(MainListActivity activity, int position, int itemId) {
        ListView list = activity.getListView();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, list,
                new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position));
        activity.onContextItemSelected(menu.findItem(itemId));
    }

    /** The editor's result goes back to the list as Android hands it over. */
    private void finishEditor(MainListActivity list, PreferencesAlarmActivity editor, int buttonId) {
        // Taken, and so used up, before the click, so the result below is paired with the very
        // request that started this editor.
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        // Delete asks first; only the confirmation's positive button lets the editor finish.
        editor.findViewById(buttonId).performClick();
        if (buttonId == R.id.buttonDelete)
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Ensures the clicked button really ended the editor before its result code is read.
        assertTrue(editor.isFinishing());
        // No result data is passed, only the editor's result code, so the list has to act on the
        // code alone.
        shadowOf(list).receiveResult(started.intent, shadowOf(editor).getResultCode(), null);
        // Runs the list's refresh after the result, so rows and model can be read at once.
        ShadowLooper.idleMainLooper();
    }

    private PreferencesAlarmActivity openEditor(MainListActivity list) {
        // Peeks rather than takes, so finishEditor can still take the same request; the editor is
        // built from that intent and so sees its extras.
        Intent intent = shadowOf(list).peekNextStartedActivityForResult().intent;
        assertEquals(PreferencesAlarmActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PreferencesAlarmActivity.class, intent).setup().get();
    }

    /**
     * Native graphics, so the PNG written below is really encoded and decoded and keeps its 37 by
     * 23 pixel size.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listShowsAlarmsByNextGoOffWithBackgroundAndColours() throws Exception {
        // The row text colour is stored before launch so the list reads it when it is created.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putInt(mApp.getString(R.string.pref_listview_fore_color_key), 0xFFFFFF00).apply();
        // Days ahead 3, 1 and 2; once "off" is switched off, the expected order is soon (1 day),
        // later (3 days), then off.
        once("later", 3, 9);
        once("soon", 1, 9);
        Alarm off = once("off", 2, 9);
        AlarmsModel.getInstance().setAlarmOn(off, false);

        MainListActivity activity = launch();

        // getCount counts every adapter item, the switched-off alarm included.
        assertEquals(3, activity.getListView().getCount());
        // alarms that are off have no go-off date and sort last
        assertEquals(List.of("soon", "later", "off"), rowNames(activity));
        // Row 1 is "later", an alarm that is on, so its name takes the stored colour and its
        // description the Once text.
        TextView name = activity.getListView().getChildAt(1).findViewById(R.id.labelName);
        assertEquals(0xFFFFFF00, name.getCurrentTextColor());
        assertEquals("Once", ((TextView) activity.getListView().getChildAt(1).findViewById(R.id.labelDescription)).getText());
        // Before any image is picked, the background already has a drawable.
        assertNotNull(((ImageView) activity.findViewById(R.id.listViewBackImage)).getDrawable());

        // a picked image, its path stored as the file dialog stores it
        File png = new File(mApp.getFilesDir(), "back.png");
        // A 37 by 23 bitmap written as PNG into the app's files folder; the width and height
        // checked below come from it.
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(37, 23, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString(mApp.getString(R.string.pref_listview_image_background_key), png.getPath()).apply();
        // A second launch reads the stored path when its screen is created, so the new activity
        // shows the picked file.
        Bitmap shown = ((BitmapDrawable) ((ImageView) launch().findViewById(R.id.listViewBackImage)).getDrawable()).getBitmap();
        assertEquals(37, shown.getWidth());
        assertEquals(23, shown.getHeight());
    }

    @Test
    public void addAlarmInEditorSavesAndSchedulesIt() {
        MainListActivity list = launch();
        // The add button starts the editor for a result; openEditor checks its target and builds
        // it.
        list.findViewById(R.id.buttonAddNewAlarm).performClick();
        PreferencesAlarmActivity editor = openEditor(list);

        // the name is typed in its own row (EditTextEmbeddedPreference)
        TestSupport.find(editor.getListView(), EditText.class).setText("Dentist");
        ((ListPreference) editor.findPreference("alarm_occurs")).setValue("Weekly");
        // Choosing Weekly one line up brings the day-of-week preference onto the screen; Once is
        // chosen back just below.
        assertNotNull(editor.findPreference("alarm_daysOfWeek"));
        ((ListPreference) editor.findPreference("alarm_occurs")).setValue("Once");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Date and time go straight into the editor's own preferences under its keys, the month in
        // Calendar's zero-based form.
        editor.getPreferenceManager().getSharedPreferences().edit()
                .putInt("alarm_year", tomorrow.get(Calendar.YEAR))
                .putInt("alarm_month", tomorrow.get(Calendar.MONTH))
                .putInt("alarm_day", tomorrow.get(Calendar.DAY_OF_MONTH))
                .putInt("alarm_hour", 10).putInt("alarm_minute", 30).apply();
        // OK saves and finishes the editor, and the list then gets its result.
        finishEditor(list, editor, R.id.buttonOk);

        // The list was empty, so index 0 is the alarm just added.
        Alarm saved = AlarmsModel.getInstance().getAlarms().get(0);
        assertEquals("Dentist", saved.getName());
        assertTrue(saved.getOn());
        assertEquals(List.of("Dentist"), rowNames(list));
        // The nearest alarm is handed to AlarmManager
        Calendar expected = (Calendar) tomorrow.clone();
        expected.set(Calendar.HOUR_OF_DAY, 10);
        expected.set(Calendar.MINUTE, 30);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        assertEquals(expected.getTimeInMillis(), nextScheduled().triggerAtTime);
        // and it is on disk
        ArrayList<Alarm> loaded = new ArrayList<>();
        // A fresh AlarmsXML reads what was written out, so this checks storage and not only the
        // model in memory.
        new AlarmsXML(mApp).loadAlarms(loaded);
        assertEquals("Dentist", loaded.get(0).getName());
    }

    @Test
    public void editFromRowAndDeleteFromEditorAndContextMenu() {
        // Gym goes off tomorrow at 18:00 and Other a day later, so Gym is row 0.
        Alarm alarm = once("Gym", 1, 18);
        once("Other", 2, 18);
        MainListActivity list = launch();

        // tap a row: the editor opens filled from the alarm and OK keeps its id
        list.getListView().performItemClick(list.getListView().getChildAt(0), 0, 0);
        PreferencesAlarmActivity editor = openEditor(list);
        // The editor's preferences were filled from the tapped alarm before anything is changed.
        assertEquals("Gym", editor.getPreferenceManager().getSharedPreferences().getString("alarm_name", ""));
        editor.getPreferenceManager().getSharedPreferences().edit().putString("alarm_name", "Gym late").apply();
        finishEditor(list, editor, R.id.buttonOk);
        // Still two alarms: OK on an existing alarm updated it under the same id instead of adding
        // one.
        assertEquals(2, AlarmsModel.getInstance().getAlarms().size());
        assertEquals("Gym late", AlarmsModel.getInstance().findAlarmById(alarm.getId()).getName());

        // the editor's Delete, after its confirmation
        list.getListView().performItemClick(list.getListView().getChildAt(0), 0, 0);
        // Renaming kept the date, so the renamed Gym is still row 0 for the second tap.
        finishEditor(list, openEditor(list), R.id.buttonDelete);
        assertNull(AlarmsModel.getInstance().findAlarmById(alarm.getId(), false));

        // context menu Delete, after its confirmation
        contextMenu(list, 0, R.id.menuDelete);
        // Only Other is left, at row 0; the menu's Delete shows a confirmation dialog first.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the confirmation's work and the list refresh run before model and list are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(AlarmsModel.getInstance().getAlarms().isEmpty());
        assertEquals(0, list.getListView().getCount());
    }

    // A fresh launch without the right to draw over other apps opens its settings screen and
    // shows the list; the list recreated does not open it again
    @Test
    public void launchWithoutOverlayRightOpensItsSettingsScreenOnce() {
        // Without the overlay right, the first launch starts the system settings screen for this
        // package.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainListActivity> list = Robolectric.buildActivity(MainListActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        Intent settings = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The settings intent names this package in a package: data URI.
        assertEquals("package:" + mApp.getPackageName(), settings.getDataString());
        assertTrue(list.get().findViewById(R.id.buttonAddNewAlarm).isShown());
        // recreate hands the saved state to a new instance, which starts nothing this time.
        list.recreate();
        assertNull(shadowOf(list.get()).getNextStartedActivity());
    }

    // The widget's New and Edit open the editor once; recreated while it is open (a rotation)
    // the screen opens no second editor
    @Test
    public void widgetNewAndEditRecreatedOpenNoSecondEditor() {
        // Overlays are allowed here, so no settings screen is started alongside the editor.
        ShadowSettings.setCanDrawOverlays(true);
        Alarm alarm = once("Gym", 1, 18);
        // New needs no extra; Edit carries the alarm's id under showAlarmId.
        Intent[] intents = { new Intent(MainListActivity.ACTION_REMINDER_NEW),
                new Intent(MainListActivity.ACTION_REMINDER_EDIT).putExtra("showAlarmId", alarm.getId()) };
        for (Intent intent : intents) {
            ActivityController<MainListActivity> main = Robolectric.buildActivity(MainListActivity.class, intent).setup();
            openEditor(main.get());
            // Takes the editor request of the first instance off the queue, so a later non-null
            // read could only come from the recreated one.
            assertNotNull(shadowOf(main.get()).getNextStartedActivityForResult());
            main.recreate();
            // The recreated screen, given the same intent and its saved state, starts no editor.
            assertNull(shadowOf(main.get()).getNextStartedActivityForResult());
        }
    }

    @Test
    public void toggleSkipAndShowOnWidgetFromTheList() {
        // Pills today at 08:00, made daily; Gone yesterday at 08:00 and switched off.
        Alarm daily = once("Pills", 0, 8);
        daily.setOccur(OccursType.Dayly);
        AlarmsModel.getInstance().saveAlarm(daily);
        Alarm past = once("Gone", -1, 8);
        AlarmsModel.getInstance().setAlarmOn(past, false);
        MainListActivity list = launch();
        // Taken before the skip to compare with the moved date.
        long firstGoOff = daily.getGoOffDate().getTime();

        // Skip moves a repeating alarm to its next day, and that is what AlarmManager gets
        contextMenu(list, 0, R.id.menuSkip);
        // One day later within an hour either way, so a day of 23 or 25 hours at a clock change
        // still passes.
        assertEquals(firstGoOff + 24 * 3600 * 1000L, daily.getGoOffDate().getTime(), 3600 * 1000L);
        // The skipped time is what the model handed to AlarmManager.
        assertEquals(daily.getGoOffDate().getTime(), nextScheduled().triggerAtTime);

        // Show or hide on widgets
        assertTrue(daily.getShowInWidget());
        contextMenu(list, 0, R.id.menuShowOnWidget);
        // The menu item flips the flag in the model.
        assertFalse(AlarmsModel.getInstance().findAlarmById(daily.getId()).getShowInWidget());

        // The row toggle switches off; a time already past asks to edit instead
        ((ToggleButton) list.getListView().getChildAt(0).findViewById(R.id.toggleButtonOn)).performClick();
        // The row toggle turns the alarm off at once; idling lets the list redraw.
        assertFalse(daily.getOn());
        ShadowLooper.idleMainLooper();
        // both are off now and keep the model's order
        View gone = list.getListView().getChildAt(1);
        // After the redraw Gone sits at row 1.
        assertEquals("Gone", ((TextView) gone.findViewById(R.id.labelName)).getText().toString());
        ((ToggleButton) gone.findViewById(R.id.toggleButtonOn)).performClick();
        // Its time is past, so switching it on is refused and a dialog shows instead.
        assertFalse(past.getOn());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
