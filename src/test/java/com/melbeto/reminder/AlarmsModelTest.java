/*
 * Robolectric tests for the alarm model, its alarms.xml store and the settings screen's export and
 * import. Each test starts from TestSupport.resetApp, with external storage reported as mounted
 * and the storage permissions granted, so the export and import steps can reach the app's
 * documents directory. One test exports, changes alarms and preferences, then imports and checks
 * that the exported state is back. It also checks that the imported alarm is the one scheduled.
 * Another saves one alarm with every setter used, loads it back and compares. The last writes a
 * broken alarms.xml and expects the model to load the backup and post an error notification.
 */
package com.melbeto.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.melbeto.reminder.dataaccess.AlarmsXML;
import com.melbeto.reminder.domain.Alarm;
import com.melbeto.reminder.domain.AlarmsModel;
import com.melbeto.reminder.domain.OccursType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Export and import from the settings screen, the alarms.xml round trip and loading a
 * corrupt alarms.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmsModelTest {
    /**
     * The object from resetApp, typed as AlarmsModel and also used as the Context; the import test
     * compares its getAlarms with the singleton's.
     */
    private AlarmsModel mApp;

    @Before
    public void setUp() throws Exception {
        mApp = TestSupport.resetApp();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Saves an enabled alarm at 12:00 on today plus daysAhead through the model singleton;
     * Calendar.add rolls past a month's end, so two days after the 30th of a 30-day month gives
     * the 2nd of the next month.
     */
    private Alarm saveOnce(String name, int daysAhead) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysAhead);
        // Calendar.MONTH is zero-based and is passed on unchanged, so the Alarm constructor gets
        // the same month numbering.
        Alarm alarm = new Alarm(name, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 12, 0);
        alarm.setOn(true);
        AlarmsModel.getInstance().saveAlarm(alarm);
        return alarm;
    }

    /**
     * Calls the preference's click listener directly rather than tapping its row; idling the main
     * looper runs posted work, so the toast exists before the caller reads it.
     */
    private void clickPreference(PreferencesActivity activity, int keyId) {
        Preference preference = activity.findPreference(activity.getString(keyId));
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void exportThenImportRestoresAlarmsAndSettings() {
        // Two days ahead keeps the alarm in the future, so after the import it is the one handed
        // to AlarmManager.
        Alarm kept = saveOnce("Exported", 2);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        prefs.edit().putInt(mApp.getString(R.string.pref_playback_time_key), 120)
                .putBoolean("Vibra", true).putString("Theme", "Light").commit();
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();

        clickPreference(activity, R.string.menu_export_key);
        assertEquals(activity.getString(R.string.export_complete), ShadowToast.getTextOfLatestToast());
        File documents = mApp.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        assertTrue(new File(documents, "hmremalarms.xml").exists());
        assertTrue(new File(documents, "hmremsettings.xml").exists());

        // change everything, then import the exported copy back
        AlarmsModel.getInstance().deleteAlarm(kept, true);
        // This alarm was not exported, so the size check after the import shows that the import
        // replaces the list rather than merging into it.
        saveOnce("Added later", 1);
        prefs.edit().putInt(mApp.getString(R.string.pref_playback_time_key), 30)
                .putBoolean("Vibra", false).putString("Theme", "Dark").commit();

        clickPreference(activity, R.string.menu_import_key);
        assertEquals(activity.getString(R.string.import_complete), ShadowToast.getTextOfLatestToast());
        Alarm imported = mApp.getAlarms().get(0);
        // the model keeps the alarms that the import loaded and does not load them again
        assertSame(imported, AlarmsModel.getInstance().getAlarms().get(0));
        assertEquals(1, AlarmsModel.getInstance().getAlarms().size());
        assertEquals("Exported", imported.getName());
        assertEquals(120, prefs.getInt(mApp.getString(R.string.pref_playback_time_key), 0));
        assertTrue(prefs.getBoolean("Vibra", false));
        assertEquals("Light", prefs.getString("Theme", ""));
        // the imported alarm is the one handed to AlarmManager
        AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        assertEquals(imported.getGoOffDate().getTime(), shadowOf(am).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void alarmsFileKeepsEveryFieldOfAnAlarm() {
        // Quotes and angle brackets in the name make the round trip depend on XML escaping.
        Alarm weekly = new Alarm("Weekly \"quoted\" <name>", 2026, Calendar.MARCH, 2, 7, 45);
        weekly.setId("w1");
        weekly.setCalendarId(42);
        weekly.setOn(true);
        weekly.setOccur(OccursType.Weekly);
        weekly.setShortName("W");
        // Single array entries are set false so the round trip must keep individual elements of
        // the day and month arrays.
        weekly.getDaysOfWeek()[2] = false;
        weekly.getMonths()[5] = false;
        weekly.setPeriodMinutes(20);
        weekly.setHourEnd((byte) 9);
        weekly.setMinuteEnd((byte) 5);
        weekly.setReminderDate(new Date(1893456000000L), false);
        weekly.setSkipDate(new Date(1893400000000L));
        weekly.setSoundFile("/sdcard/Alarms/ring.mp3");
        weekly.setVolumeFrom(10);
        weekly.setVolumeTo(90);
        weekly.setVolumeIn(30);
        weekly.setPlaybackTime(120);
        weekly.setCountRepeat(2);
        weekly.setRepeatAfter(15);
        weekly.setRepeat(3);
        weekly.setSoundDefault(false);
        weekly.setVibra(true);
        weekly.setPlayTime(false);
        weekly.setRemoveAfterGoOff(true);
        weekly.setCloseAfterFinishPlay(true);
        weekly.setShowInWidget(false);
        weekly.setShowAsTimer(true);
        weekly.setTimerFormat(2);
        ArrayList<Alarm> alarms = new ArrayList<>();
        alarms.add(weekly);
        AlarmsXML alarmsXML = new AlarmsXML(mApp);
        assertTrue(alarmsXML.saveAlarms(alarms));

        ArrayList<Alarm> loaded = new ArrayList<>();
        assertTrue(alarmsXML.loadAlarms(loaded));
        // The loaded alarm is a new object, so this passes only through Alarm.equals and not
        // through identity.
        assertEquals(weekly, loaded.get(0));
    }

    @Test
    public void corruptAlarmsFileLoadsBackupAndShowsLoadError() throws Exception {
        // alarms.xml as an earlier run left it; a successful load refreshes the backup copy
        AlarmsXML alarmsXML = new AlarmsXML(mApp);
        ArrayList<Alarm> alarms = new ArrayList<>();
        Alarm safe = new Alarm("Safe", 2030, 0, 1, 12, 0);
        safe.setId("safe");
        alarms.add(safe);
        alarmsXML.saveAlarms(alarms);
        assertTrue(alarmsXML.loadAlarms(new ArrayList<Alarm>()));
        // Overwrites the main file with truncated XML and a non-numeric hour; the backup refreshed
        // by the load above still holds "Safe".
        FileWriter writer = new FileWriter(AlarmsXML.getDBFileName());
        writer.write("<Alarms><Alarm id=\"x\" on=\"true\" hour=\"not a number\"");
        writer.close();

        // the model loads on first use, as at the app's start
        AlarmsModel model = AlarmsModel.getInstance();

        // A single alarm named "Safe" shows that the model fell back to the backup instead of
        // keeping a partial parse.
        assertEquals(1, model.getAlarms().size());
        assertEquals("Safe", model.getAlarms().get(0).getName());
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The title is read from the notification's "android.title" extra, where the platform
        // keeps the content title.
        assertEquals("Error load alarms",
                shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
    }
}
