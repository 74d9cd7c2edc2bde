/*
 * Hosts the application's main settings screen: it loads the preference layout, attaches click
 * handlers to its action entries, and keeps several entry summaries in step with stored values.
 * One shared-preference listener, registered in onCreate and removed in onDestroy, routes each
 * changed key to a summary refresh or a side effect. It hands every key it does not recognise to a
 * PreferenceSoundHelper. Actions that touch external storage first check or request a permission,
 * and the answer returns through onRequestPermissionsResult, which either runs the action or
 * forwards other request codes to the helper. File-picker results take the same route through
 * onActivityResult.
 */
package com.melbeto.reminder;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.melbeto.reminder.contacts.ImportedList;
import com.melbeto.reminder.domain.Alarm;
import com.melbeto.reminder.domain.AlarmsModel;
import com.melbeto.reminder.domain.AndroidNotificationsHelper;
import com.melbeto.reminder.domain.CommonUtils;
import com.melbeto.reminder.domain.DeviceHelper;
import com.lamerman.FileDialog;

import java.io.File;
import java.util.List;
import java.util.Locale;

import widget.ReminderWidgetProvider;
import widget.ReminderWidgetProvider4x2;
import widget.ReminderWidgetProvider4x4;

public class PreferencesActivity extends PreferenceActivity {
    /**
     * Request code the sound helper uses for its read-storage request. It must stay distinct from
     * this activity's own codes 1 and 2, because onRequestPermissionsResult forwards to the helper
     * only codes that match neither.
     */
    public static final int PSH_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 0;
    private PreferenceSoundHelper mPreferenceSoundHelper = null;
    /**
     * Each branch compares the changed key with one known key, and most refresh the matching
     * summary once the new value is stored.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPrefChanged = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences pSharedPreferences, String pKey) {
            // Set summary to be the user-description for the selected value
            // Playback time
            if (pKey.compareTo(getString(R.string.pref_playback_time_key)) == 0) {
                updatePlaybackTimeSummary();
            } else if (pKey.compareTo(getString(R.string.pref_playback_count_repeat_key)) == 0) {
                updatePlaybackRepeatCountSummary();
            } else if (pKey.compareTo(getString(R.string.pref_playback_repeat_after_key)) == 0) {
                updatePlaybackRepeatAfterSummary();
            } else if (pKey.compareTo(getString(R.string.pref_listview_image_background_key)) == 0) {
                updateListViewBackImage();
            } else if (pKey.compareTo(getString(R.string.pref_listview_back_color_key)) == 0) {
                // Picking a background colour clears the stored background image path. That write
                // calls this listener again with the image key, which refreshes the image summary.
                SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
                editor.putString(getString(R.string.pref_listview_image_background_key), "");
                editor.apply();
            } else if ( (pKey.compareTo("ImportEventsHours") == 0) ||
                        (pKey.compareTo("ImportEventsMinutes") == 0) ) {
                // The time dialog writes hour and minute as two keys, and a change to either one
                // refreshes the same combined summary.
                updateImportEventsTimeSummary();
            } else if (pKey.compareTo(getString(R.string.pref_notifications_light_color_key)) == 0) {
                // A changed light colour deletes the app's notification channels through
                // AndroidNotificationsHelper.
                AndroidNotificationsHelper.deleteNotificationsChannels(getApplicationContext());
            } else {
                // Unmatched keys, including ones unrelated to sound, go to the helper, which
                // ignores keys it does not own. The helper must therefore exist before this
                // listener is registered.
                mPreferenceSoundHelper.checkSoundSharedPreferenceChanged(pKey);
            }
        }
    };
    private Preference.OnPreferenceClickListener mPrefAboutClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            DialogAbout about = new DialogAbout(PreferencesActivity.this);
            about.show();
            return true;
        }
    };
    private Preference.OnPreferenceClickListener mPrefExportClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Export checks WRITE_EXTERNAL_STORAGE on every API level, unlike import below.
            // Without the grant it asks, and exportAlarms runs later from
            // onRequestPermissionsResult if the permission is granted.
            if (ActivityCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                exportAlarms();
            } else {
                ActivityCompat.requestPermissions(PreferencesActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PA_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
            return true;
        }
    };
    private Preference.OnPreferenceClickListener mPrefImportClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The read permission is checked only from API 16 on; older versions import directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (ActivityCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    importAlarms();
                } else {
                    ActivityCompat.requestPermissions(PreferencesActivity.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, PA_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                }
            } else {
                importAlarms();
            }
            return true;
        }
    };
    private Preference.OnPreferenceClickListener mPrefWidgetSetupClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent().setClass(PreferencesActivity.this,
                    WidgetSettingsPrefActivity.class);
            startActivity(intent);
            return true;
        }
    };
    private Preference mPrefImportEventsTime;
    private Preference.OnPreferenceClickListener mPrefImportTimeClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The dialog starts from the stored time, or 09:00 when nothing is stored.
            DialogTime timeDialog = new DialogTime(PreferencesActivity.this);
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            timeDialog.mHour = prefs.getInt("ImportEventsHours", 9);
            timeDialog.mMinute = prefs.getInt("ImportEventsMinutes", 0);
            timeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg) {
                    DialogTime dialog = (DialogTime) arg;
                    // Only a dialog closed with a positive result is saved. The two writes trigger
                    // the change listener, which refreshes the time summary.
                    if (dialog.mResult) {
                        SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
                        editor.putInt("ImportEventsHours", dialog.mHour);
                        editor.putInt("ImportEventsMinutes", dialog.mMinute);
                        editor.apply();
                    }
                }
            });
            timeDialog.show();

            return true;
        }
    };
    private Preference.OnPreferenceClickListener mPrefReimportClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Resets event import in three steps: it deletes the imported-list file, removes every
            // alarm whose id is shorter than 25 characters, and sets ReimportEventsClicked to 1.
            ImportedList.deleteFile();

            List<Alarm> alarms = getModel().getAlarms();
            // Walking from the last index down means that, if a removal shrinks this list, no
            // entry not yet visited changes position.
            for (int i = alarms.size() - 1; i >= 0; --i) {
                Alarm alarm = alarms.get(i);
                if (alarm.getId().length() < 25) {
                    getModel().deleteAlarm(alarm, false);
                }
            }

            SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
            editor.putInt("ReimportEventsClicked", 1);
            editor.apply();

            Toast.makeText(getBaseContext(),
                    R.string.import_events_complete,
                    Toast.LENGTH_LONG).show();
            return true;
        }
    };
    private Preference.OnPreferenceClickListener mPrefRemoveWidgetsIdsClick = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Deletes every widget id bound to each of the three widget provider classes, using an
            // AppWidgetHost with host id 0.
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());
            AppWidgetHost host = new AppWidgetHost(getApplicationContext(), 0);

            int ids[] = widgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(), ReminderWidgetProvider.class));
            for (int i = 0; i < ids.length; ++i) {
                host.deleteAppWidgetId(ids[i]);
            }

            ids = widgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(), ReminderWidgetProvider4x2.class));
            for (int i = 0; i < ids.length; ++i) {
                host.deleteAppWidgetId(ids[i]);
            }

            ids = widgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(), ReminderWidgetProvider4x4.class));
            for (int i = 0; i < ids.length; ++i) {
                host.deleteAppWidgetId(ids[i]);
            }

            return true;
        }
    };
    private AlarmsModel getModel() {
        return AlarmsModel.getInstance();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the screen is built with it.
        DeviceHelper.setTheme(this);
        super.onCreate(savedInstanceState);

        // The layout must be loaded before the findPreference calls below, because their results
        // are used directly.
        addPreferencesFromResource(R.xml.preferences);

        // The helper is created before the listener is registered, because the listener forwards
        // unmatched keys to it.
        mPreferenceSoundHelper = new PreferenceSoundHelper(this, true);

        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(
                mPrefChanged);

        mPreferenceSoundHelper.updateSoundSummaries();
        mPreferenceSoundHelper.setCustomFileListener();

        Preference prefAbout =  findPreference(getString(R.string.pref_about_key));
        // The summary reads as the version label, a space, then the string from
        // CommonUtils.getVersionString.
        String version = getString(R.string.app_version) + " " + CommonUtils.getVersionString(this);
        prefAbout.setSummary(version);
        prefAbout.setOnPreferenceClickListener(mPrefAboutClick);
        Preference prefExport = findPreference(getString(R.string.menu_export_key));
        prefExport.setOnPreferenceClickListener(mPrefExportClick);
        Preference prefImport = findPreference(getString(R.string.menu_import_key));
        prefImport.setOnPreferenceClickListener(mPrefImportClick);
        Preference prefWidgetsSetup = findPreference(getString(R.string.pref_widget_setup_key));
        prefWidgetsSetup.setOnPreferenceClickListener(mPrefWidgetSetupClick);
        Preference prefReimport = findPreference("ImportEventsReimport");
        prefReimport.setOnPreferenceClickListener(mPrefReimportClick);
        Preference prefRemoveWidgetsIds = findPreference("RemoveWidgetsIds");
        prefRemoveWidgetsIds.setOnPreferenceClickListener(mPrefRemoveWidgetsIdsClick);

        mPrefImportEventsTime = findPreference("ImportEventsTime");
        mPrefImportEventsTime.setOnPreferenceClickListener(mPrefImportTimeClick);
        // Summaries here are set once at start; afterwards the change listener keeps them current.
        updateImportEventsTimeSummary();

        setListViewImageBackgroundFileListener();
        updateListViewBackImage();
    }
    @Override
    protected void  onDestroy() {
        // Pairs with the registration in onCreate, so the listener stops receiving changes once
        // the activity is gone.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mPrefChanged);

        super.onDestroy();
    }

    /**
     * Request code for the background image picker. It differs from the helper's 12345, so the two
     * picker results can be told apart.
     */
    static final int AC_REQUEST_LISTVIEW_BACK_FILE = 12346;
    @Override
    public synchronized void onActivityResult(int requestCode, int resultCode,
                                              Intent data) {
        boolean result = false;

        // Only a successful background-image result is handled here. Any other result goes to the
        // helper, which checks for its own request code.
        if (resultCode == PreferencesActivity.RESULT_OK && requestCode == AC_REQUEST_LISTVIEW_BACK_FILE ) {
        	String filePath = data.getStringExtra("RESULT_PATH");
            File f = new File(filePath);
            // If the picker returned a directory rather than a file, the marker
            // LISTVIEW_BACK_FILE_DEFAULT is stored instead of the path.
            if (f.isDirectory())
                filePath = LISTVIEW_BACK_FILE_DEFAULT;
			SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
			editor.putString(getString(R.string.pref_listview_image_background_key), filePath);
			editor.apply();
            result = true;
        }

        if (!result)
            mPreferenceSoundHelper.onSoundActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Looks up the display text for the stored value in the paired entries and values arrays
     * through CommonUtils.findEntryOfValue. The AlarmsModel default is used when nothing is
     * stored.
     */
    public void updatePlaybackTimeSummary() {
        int value = getPreferenceManager().getSharedPreferences().getInt(getString(R.string.pref_playback_time_key), AlarmsModel.PLAYBACK_TIME_DEFAULT);
        CharSequence summary = CommonUtils.findEntryOfValue(
                getResources().getStringArray(R.array.pref_playback_time_entries),
                getResources().getStringArray(R.array.pref_playback_time_values), value);

        Preference pref = findPreference(getString(R.string.pref_playback_time_key));
        pref.setSummary(summary);
    }
    /**
     * Same lookup as the playback-time summary, using the repeat-count arrays and default.
     */
    public void updatePlaybackRepeatCountSummary() {
        int value = getPreferenceManager().getSharedPreferences().getInt(getString(R.string.pref_playback_count_repeat_key), AlarmsModel.COUNT_REPEAT_DEFAULT);
        CharSequence summary = CommonUtils.findEntryOfValue(
                getResources().getStringArray(R.array.pref_playback_count_repeat_entries),
                getResources().getStringArray(R.array.pref_playback_count_repeat_values), value);

        Preference pref = findPreference(getString(R.string.pref_playback_count_repeat_key));
        pref.setSummary(summary);
    }
    /**
     * Same lookup again, using the repeat-after arrays and default.
     */
    public void updatePlaybackRepeatAfterSummary() {
        int value = getPreferenceManager().getSharedPreferences().getInt(getString(R.string.pref_playback_repeat_after_key), AlarmsModel.REPEAT_AFTER_DEFAULT);
        CharSequence summary = CommonUtils.findEntryOfValue(
                getResources().getStringArray(R.array.pref_playback_repeat_after_entries),
                getResources().getStringArray(R.array.pref_playback_repeat_after_values), value);

        Preference pref = findPreference(getString(R.string.pref_playback_repeat_after_key));
        pref.setSummary(summary);
    }
    /**
     * Stored in place of a path when a directory is chosen in the background picker.
     */
    static final String LISTVIEW_BACK_FILE_DEFAULT = "default";
    /**
     * Shows the stored path, or the marker, as the summary; a missing value yields an empty
     * summary.
     */
    public void updateListViewBackImage() {
        String path = getPreferenceManager().getSharedPreferences().getString(
                getString(R.string.pref_listview_image_background_key), "");

        Preference pref = findPreference(getString(R.string.pref_listview_image_background_key));
        pref.setSummary(path);
    }
    /**
     * Request codes for the import and export permission requests. onRequestPermissionsResult
     * matches these before forwarding anything to the sound helper.
     */
    static final private int PA_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;
    static final private int PA_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2;

    /**
     * Shows a completion or an error toast, depending on the boolean returned by
     * AlarmsModel.exportAlarms.
     */
    private void exportAlarms() {
        boolean ok = getModel().exportAlarms();
        if (ok)
            Toast.makeText(getBaseContext(),
                R.string.export_complete,
                Toast.LENGTH_LONG).show();
        else
            Toast.makeText(getBaseContext(),
                    R.string.export_error,
                    Toast.LENGTH_LONG).show();
    }
    /**
     * After a successful import, the two check boxes are set from the stored values, defaulting to
     * true, so that the screen reflects what the import stored.
     */
    private void importAlarms() {
        if (getModel().importAlarms()) {
            Toast.makeText(this, R.string.import_complete, Toast.LENGTH_LONG).show();

            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

            CheckBoxPreference prefRemoveKeyguard = (CheckBoxPreference)findPreference(getString(R.string.pref_gooff_remove_keyguard_key));
            prefRemoveKeyguard.setChecked(prefs.getBoolean(getString(R.string.pref_gooff_remove_keyguard_key), true));

            CheckBoxPreference prefGoneOffScreenOn = (CheckBoxPreference)findPreference(getString(R.string.pref_gooff_screen_on_key));
            prefGoneOffScreenOn.setChecked(prefs.getBoolean(getString(R.string.pref_gooff_screen_on_key), true));
        } else
            Toast.makeText(this, R.string.import_error, Toast.LENGTH_LONG).show();
    }

    /**
     * The picker opens in the app's external pictures directory, filtered to gif, png and jpg
     * files. Its result returns to onActivityResult under AC_REQUEST_LISTVIEW_BACK_FILE.
     */
    public void setListViewImageBackgroundFileListener() {
        findPreference(getString(R.string.pref_listview_image_background_key)).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(getBaseContext(), FileDialog.class);
						intent.putExtra("START_PATH", getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath());
						intent.putExtra("CAN_SELECT_DIR", true);
						intent.putExtra("SELECTION_MODE", 1);
						intent.putExtra("FORMAT_FILTER", new String[] { "gif", "png", "jpg" });
						startActivityForResult(intent, AC_REQUEST_LISTVIEW_BACK_FILE);
                        return true;
                    }
				});
    }

    /**
     * Must run after onCreate has looked up mPrefImportEventsTime.
     */
    void updateImportEventsTimeSummary() {
        SharedPreferences pref = getPreferenceManager().getSharedPreferences();
        // Two digits each, formatted with Locale.US so the digits stay ASCII. Hour 9 and minute 5
        // give "09:05", and unset values give "09:00".
        String time = String.format(Locale.US, "%02d:%02d",
                pref.getInt("ImportEventsHours", 9),
                pref.getInt("ImportEventsMinutes", 0));

        mPrefImportEventsTime.setSummary(time);
    }

    //=== Request permission part
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Import and export each run only when exactly one result came back and it was granted;
        // either branch then returns.
        if (requestCode == PA_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                importAlarms();
            }
            return;
        }
        if (requestCode == PA_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                exportAlarms();
            }
            return;
        }
        // Every other code, including the helper's 0, is handed to the helper, which acts only on
        // its own code.
        mPreferenceSoundHelper.onRequestPermissionsResult(requestCode, grantResults);
    }
}
