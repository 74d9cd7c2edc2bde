/*
 * Drives PreferencesActivity under Robolectric the way a user taps it: rows are clicked through
 * the ListView adapter, and list dialogs, seek bars, number pickers, the time dialog and the file
 * picker are worked through their own views. Results are read back from the default
 * SharedPreferences, from each preference's summary and from the defaults
 * AlarmsModel.createNewAlarm gives a new alarm. start must come first in each test because it sets
 * mActivity and mPrefs, which every helper uses; each helper idles the main looper so dialog
 * callbacks and summary updates have run before the next check.
 */
package com.melbeto.reminder;

import static com.melbeto.reminder.TestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.appwidget.IAppWidgetService;
import com.lamerman.FileDialog;
import com.melbeto.log.MyLog;
import com.melbeto.reminder.domain.Alarm;
import com.melbeto.reminder.domain.AlarmsModel;
import com.melbeto.reminder.domain.TimePlayer;
import com.michaelnovakjr.numberpicker.NumberPickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Settings and About, tapped through PreferencesActivity. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
    /**
     * The screen under test, built by start; null until then.
     */
    private PreferencesActivity mActivity;
    /**
     * Default preferences of that screen, where chosen values are stored.
     */
    private SharedPreferences mPrefs;

    /**
     * Points the model's and the log's static context at the test application before any screen is
     * built or AlarmsModel.getInstance is called.
     */
    @Before public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmsModel.setAppContext(app);
        MyLog.mContext = app;
    }

    @Test
    public void everyPreferenceOpensAndShowsItsSummary() {
        // With the voice package installed "PlayTime" is enabled too.
        PackageInfo voice = new PackageInfo();
        // Installed before start so the screen sees the package when it is created.
        voice.packageName = TimePlayer.getVoicePackName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(voice);
        start();

        // Pairs of key and expected summary; the key is the failure message, so a mismatch names
        // its row.
        String[][] summaries = { {"VolumeFrom", "20%"}, {"VolumeTo", "100%"}, {"VolumeIn", "20 s"},
                {"PlayTime", mActivity.getString(R.string.pref_alarm_play_time_summary)},
                {"PlaybackTime", "1 minute"}, {"PlaybackCountRepeat", "3 times"}, {"PlaybackRepeatAfter", "5 minutes"},
                {"ShakeAction", "Say the time"}, {"FlipAction", "Snooze 5 minutes"}, {"Theme", "Dark"},
                {"ImportEventsFor", "Off"}, {"ImportEventsSetBefore", "On the day"}, {"ImportEventsTime", "09:00"},
                {"About", "Version 1.4.14.0 (155)"} };
        for (String[] s : summaries)
            assertEquals(s[0], s[1], summary(s[0]));

        // A tap opens a dialog, starts an activity, asks a permission or stores a value.
        ListAdapter adapter = mActivity.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Preference pref = (Preference) adapter.getItem(i);
            // RemoveWidgetsIds shows nothing; it has its own test.
            if (pref instanceof PreferenceCategory || pref.getKey().equals("RemoveWidgetsIds"))
                continue;
            // State before the tap: the latest dialog, the last permission request and a copy of
            // all stored values, so any change the tap makes shows against it.
            Dialog dialogBefore = ShadowDialog.getLatestDialog();
            Object askedBefore = shadowOf(mActivity).getLastRequestedPermission();
            HashMap<String, ?> storedBefore = new HashMap<>(mPrefs.getAll());
            click(pref.getKey());
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A tap counts as handled if a new dialog is showing, an activity was started, a new
            // permission request was made (compared by identity) or a stored value changed.
            // getNextStartedActivity also takes the intent off the queue, so it is not counted
            // again for the next row.
            boolean opened = (dialog != dialogBefore && dialog.isShowing())
                    || shadowOf(mActivity).getNextStartedActivity() != null
                    || shadowOf(mActivity).getLastRequestedPermission() != askedBefore
                    || !mPrefs.getAll().equals(storedBefore);
            assertTrue(pref.getKey(), opened);
            // The latest dialog is dismissed, new or not, so nothing stays open over the next row.
            if (dialog != null)
                dialog.dismiss();
            idle();
        }
    }

    @Test
    public void playbackValuesAreStoredAsIntsWithTheirSummaries() {
        start();
        // Index 3 stores 120 for the playback time, shown as 2 minutes, and 5 for the repeat
        // count.
        choose("PlaybackTime", 3);
        choose("PlaybackCountRepeat", 3);
        // "Other…" (-1) opens the number picker at customValueInitial; OK stores the number.
        choose("PlaybackRepeatAfter", 5);
        // Index 5 was Other…; the picker opens on 20 and is set to 45 before OK.
        NumberPickerDialog dialog = (NumberPickerDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = find(dialog.getWindow().getDecorView(), NumberPicker.class);
        assertEquals(20, picker.getValue());
        picker.setValue(45);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // A new alarm takes these stored values as its defaults.
        Alarm alarm = AlarmsModel.getInstance().createNewAlarm();
        // 120 shows as "2 minutes", so the playback time is kept in seconds.
        assertEquals(120, alarm.getPlaybackTime());
        assertEquals(5, alarm.getCountRepeat());
        assertEquals(45, alarm.getRepeatAfter());
        assertEquals("2 minutes", summary("PlaybackTime"));
        assertEquals("5 times", summary("PlaybackCountRepeat"));
        assertEquals("45 minutes", summary("PlaybackRepeatAfter"));
    }

    // "Other…" then Back keeps the stored value; a list preference made in code picks one too
    @Test
    public void cancelledPickerKeepsTheValueAndAPreferenceMadeInCodePicks() {
        // Back on the picker must leave the stored 5 and its summary unchanged.
        start();
        choose("PlaybackRepeatAfter", 5);
        NumberPickerDialog dialog = (NumberPickerDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(45);
        // cancel is what Back does to a dialog, so no OK handler runs.
        dialog.cancel();
        idle();
        assertEquals(5, AlarmsModel.getInstance().createNewAlarm().getRepeatAfter());
        assertEquals("5 minutes", summary("PlaybackRepeatAfter"));

        // Built in code and added to the screen rather than inflated; its single entry is Other…
        // with the value -1.
        MyListPreference pref = new MyListPreference(mActivity);
        pref.setKey("Minutes");
        pref.setEntries(new String[] {"Other…"});
        pref.setEntryValues(new String[] {"-1"});
        mActivity.getPreferenceScreen().addPreference(pref);
        // Setting -1 opens the number picker straight away, on its default of 30.
        pref.setValue("-1");
        dialog = (NumberPickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(30, dialog.getCurrentValue());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // OK keeps 30, and this preference stores it as a string.
        assertEquals("30", mPrefs.getString("Minutes", null));
    }

    @Test
    public void volumeFromAboveToMovesToAndToBelowFromMovesFrom() {
        start();
        // To is 50; From set to 80 lies above it and pulls To up to 80. Then To set to 30 lies
        // below From, which drops to 30.
        slide("VolumeTo", 50);
        slide("VolumeFrom", 80);
        assertEquals(80, mPrefs.getInt("VolumeTo", 0));
        assertEquals("80%", summary("VolumeTo"));
        slide("VolumeTo", 30);
        assertEquals(30, mPrefs.getInt("VolumeFrom", 0));
        assertEquals("30%", summary("VolumeFrom"));
        // the model reads them as ints for new alarms
        Alarm alarm = AlarmsModel.getInstance().createNewAlarm();
        assertEquals(30, alarm.getVolumeFrom());
        assertEquals(30, alarm.getVolumeTo());
    }

    @Test
    public void fileDialogPicksTheSoundFileAndTheBackgroundImageOrFolder() throws Exception {
        start();
        // The sound file first asks for the read permission; the grant opens the file dialog.
        click("SoundFileCustom");
        // The first tap only asks for the read permission; no file dialog yet.
        assertEquals(PreferencesActivity.PSH_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE,
                shadowOf(mActivity).getLastRequestedPermission().requestCode);
        // The grant is delivered by calling the callback directly, and it starts the file dialog.
        mActivity.onRequestPermissionsResult(PreferencesActivity.PSH_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE,
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Picking a file stores its path, shows it as the summary and sets the standard sound to
        // an empty string.
        String sound = pick("ring.mp3");
        assertEquals(sound, mPrefs.getString("SoundFileCustom", null));
        assertEquals(sound, summary("SoundFileCustom"));
        assertEquals("", mPrefs.getString("SoundFileStandart", null));

        // The background image goes straight to the file dialog, with no permission step.
        click("ListViewImageBackground");
        String image = pick("back.png");
        assertEquals(image, summary("ListViewImageBackground"));
        click("ListViewImageBackground");
        // The folder is taken with the button; its returned path goes unused, and the stored
        // "default" is checked instead.
        pick(null);
        assertEquals("default", mPrefs.getString("ListViewImageBackground", null));
    }

    @Test
    public void importTimeDialogStoresHoursAndMinutes() {
        start();
        // The time dialog opens on the stored 9:00.
        click("ImportEventsTime");
        DialogTime dialog = (DialogTime) ShadowDialog.getLatestDialog();
        NumberPicker hours = dialog.findViewById(R.id.numberPickerHour);
        assertEquals(9, hours.getValue());
        hours.setValue(7);
        ((NumberPicker) dialog.findViewById(R.id.numberPickerMinute)).setValue(5);
        // OK stores hours and minutes under two int keys; the summary pads both to two digits, 7
        // and 5 giving 07:05.
        dialog.findViewById(R.id.buttonOk).performClick();
        idle();
        assertEquals(7, mPrefs.getInt("ImportEventsHours", -1));
        assertEquals(5, mPrefs.getInt("ImportEventsMinutes", -1));
        assertEquals("07:05", summary("ImportEventsTime"));
    }

    @Test
    public void lightThemeAppliesToTheNextScreen() {
        start();
        // The screen starts on a theme other than the light one.
        assertNotEquals(R.style.AppThemeLight, (int) shadowOf(mActivity).callGetThemeResId());
        // Index 1 of the Theme list stores Light.
        choose("Theme", 1);
        assertEquals("Light", mPrefs.getString("Theme", null));
        // A newly built screen applies the stored theme; the open one is not checked again.
        PreferencesActivity next = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        assertEquals(R.style.AppThemeLight, (int) shadowOf(next).callGetThemeResId());
    }

    @Test
    public void aboutWidgetSetupAndRemoveWidgetIds() {
        start();
        click("About");
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof DialogAbout);
        // The About dialog shows the same version text as the About row's summary.
        assertEquals("Version 1.4.14.0 (155)", ((TextView) about.findViewById(R.id.textViewVersion)).getText().toString());

        click("WidgetSetup");
        // WidgetSetup starts the widget settings screen.
        assertEquals(WidgetSettingsPrefActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

        // Robolectric has no widget host service; a proxy stands in and records the deletions.
        AppWidgetManager manager = AppWidgetManager.getInstance(mActivity);
        // Three widget ids bound to three provider classes, one id each.
        shadowOf(manager).bindAppWidgetId(1, new ComponentName(mActivity, widget.ReminderWidgetProvider.class));
        shadowOf(manager).bindAppWidgetId(2, new ComponentName(mActivity, widget.ReminderWidgetProvider4x2.class));
        shadowOf(manager).bindAppWidgetId(3, new ComponentName(mActivity, widget.ReminderWidgetProvider4x4.class));
        List<Object> deleted = new ArrayList<>();
        // AppWidgetHost's static service field is replaced by a dynamic proxy; every call returns
        // null, and only deleteAppWidgetId calls are recorded, args[1] being the id as the final
        // list shows.
        ReflectionHelpers.setStaticField(AppWidgetHost.class, "sService", Proxy.newProxyInstance(
                IAppWidgetService.class.getClassLoader(), new Class<?>[] {IAppWidgetService.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("deleteAppWidgetId"))
                        deleted.add(args[1]);
                    return null;
                }));
        // finally clears the static field even if the tap fails, so the proxy does not reach other
        // tests.
        try {
            click("RemoveWidgetsIds");
        } finally {
            ReflectionHelpers.setStaticField(AppWidgetHost.class, "sService", null);
        }
        // All three ids were deleted, in the order they were bound.
        assertEquals(Arrays.asList(1, 2, 3), deleted);
    }

    /**
     * Builds and resumes a new screen, idles, then reads its default preferences.
     */
    private void start() {
        mActivity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        idle();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Taps the preference's row, as Android routes it through the list.
    private void click(String key) {
        // Finds the row by identity in the adapter and clicks it with a null view; a key with no
        // row is simply not clicked, and nothing fails here.
        ListView list = mActivity.getListView();
        Preference pref = mActivity.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == pref)
                list.performItemClick(null, i, i);
        idle();
    }

    // Taps an entry of a list preference's dialog.
    private void choose(String key, int index) {
        // Taps the preference, then the entry at index in its dialog's list.
        click(key);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        idle();
    }

    private void slide(String key, int value) {
        // Opens the seek bar dialog, sets its progress and confirms with OK; the value lands as
        // the percent in the summary, 80 giving "80%".
        click(key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), SeekBar.class).setProgress(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // Runs the FileDialog that the screen started, on its folder holding the named file, picks
    // that file (or the folder with the button when null) and hands the result back.
    private String pick(String name) throws Exception {
        Intent request = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        // The folder comes from the request's START_PATH extra.
        File folder = new File(request.getStringExtra("START_PATH"));
        if (name != null) {
            // createNewFile must return true, so the named file may not already exist there;
            // notes.txt is made as well, its result unchecked.
            assertTrue(new File(folder, name).createNewFile());
            new File(folder, "notes.txt").createNewFile();
        }
        // Built from the same request intent, so it opens on that folder.
        FileDialog dialog = Robolectric.buildActivity(FileDialog.class, request).setup().get();
        ListView list = dialog.findViewById(android.R.id.list);
        if (name == null) {
            // The first Button among the dialog's views is taken as the one that picks the current
            // folder.
            find(dialog.getWindow().getDecorView(), Button.class).performClick();
        } else {
            // "../" and the matching file; notes.txt is left out.
            assertEquals(Arrays.asList("../", name), Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1)));
            // Exactly two rows: the filter left out notes.txt.
            assertEquals(2, list.getCount());
            list.performItemClick(null, 1, 1);
        }
        // The dialog's own result code and intent go back to the screen under the original
        // request.
        shadowOf(mActivity).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        idle();
        // The path the screen is expected to store for a file, or the folder's path when none was
        // named.
        return name == null ? folder.getPath() : new File(folder, name).getPath();
    }

    private String summary(String key) {
        // String.valueOf turns a null summary into "null" instead of failing.
        return String.valueOf(mActivity.findPreference(key).getSummary());
    }

}
