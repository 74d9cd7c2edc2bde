/*
 * Keeps the sound-related preferences of a preference screen consistent and keeps their summaries
 * current. The constructor picks the set of preference keys, either from string resources or from
 * names built by PreferencesAlarmActivity.getPrefKey, and every later method reads and writes
 * shared preferences through those keys. The owning activity forwards preference changes to
 * checkSoundSharedPreferenceChanged, which keeps the standard and custom sound files mutually
 * exclusive and keeps the volume range ordered. Clicking the custom-file preference checks the
 * storage read permission and then opens a file picker. The picker's result and any permission
 * answer come back through onSoundActivityResult and onRequestPermissionsResult, which the
 * activity must forward.
 */
package com.melbeto.reminder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import androidx.core.app.ActivityCompat;

import com.melbeto.reminder.domain.DeviceHelper;
import com.melbeto.reminder.domain.TimePlayer;
import com.lamerman.FileDialog;

public class PreferenceSoundHelper {
    /**
     * Request code for the file picker. onSoundActivityResult acts only on results that carry it,
     * so it must differ from the owning activity's own picker code, 12346.
     */
    private static final int AC_REQUEST_FILE = 12345;
    private PreferenceActivity mActivity;
    private String mStandartKey;
    private String mCustomKey;
    private String mVolumeFromKey;
    private String mVolumeToKey;
    private String mPlayTimeKey;

    /**
     * Static, so it is shared by every instance. It is set while this class writes a preference
     * itself, so that the change callback caused by that write does not start another corrective
     * write.
     */
    public static boolean mInternalChanges = false;

    /**
     * With pPrefsFromResources true, the keys come from string resources, as the main preferences
     * activity uses them. Otherwise each key is derived from a base name through
     * PreferencesAlarmActivity.getPrefKey, and the two sound-file keys differ only by the
     * "Standart" or "Custom" suffix.
     */
    PreferenceSoundHelper(PreferenceActivity pActivity, boolean pPrefsFromResources) {
        mActivity = pActivity;
        if (pPrefsFromResources) {
            mStandartKey = mActivity.getString(R.string.pref_sound_file_standart_key);
            mCustomKey = mActivity.getString(R.string.pref_sound_file_custom_key);
            mVolumeFromKey = mActivity.getString(R.string.pref_sound_volume_from_key);
            mVolumeToKey = mActivity.getString(R.string.pref_sound_volume_to_key);
            mPlayTimeKey = "PlayTime"; //same for Preferences activity
        } else {
            mStandartKey = PreferencesAlarmActivity.getPrefKey("soundFile") + "Standart";
            mCustomKey = PreferencesAlarmActivity.getPrefKey("soundFile") + "Custom";
            mVolumeFromKey = PreferencesAlarmActivity.getPrefKey("volumeFrom");
            mVolumeToKey = PreferencesAlarmActivity.getPrefKey("volumeTo");
            mPlayTimeKey = PreferencesAlarmActivity.getPrefKey("playTime");
        }
    }

    /**
     * The preferences for these keys must already be added to the activity, because each update
     * looks its preference up with findPreference and uses the result directly.
     */
    public void updateSoundSummaries() {
        updateSoundFileStandartSummary();
        updateSoundFileCustomSummary();
        updatePlayTimeSummary();
    }

    /**
     * Shows the stored path as the summary; a missing value yields an empty summary.
     */
    private void updateSoundFileStandartSummary() {
        String path = mActivity.getPreferenceManager().getSharedPreferences().getString(
                mStandartKey, "");
        Preference soundPref = mActivity.findPreference(mStandartKey);
        soundPref.setSummary(path);
    }

    private void updateSoundFileCustomSummary() {
        String path = mActivity.getPreferenceManager().getSharedPreferences().getString(
                mCustomKey, "");
        Preference soundPref = mActivity.findPreference(mCustomKey);
        soundPref.setSummary(path);
    }

    /**
     * The play-time option is enabled only when the package named by TimePlayer.getVoicePackName
     * is installed. Its summary switches to the text for whichever case applies.
     */
    private void updatePlayTimeSummary() {
        Preference timePref = mActivity.findPreference(mPlayTimeKey);
        boolean voicePack = DeviceHelper.isPackageExists(mActivity, TimePlayer.getVoicePackName());
        timePref.setEnabled(voicePack);
        timePref.setSummary(mActivity.getString(voicePack ? R.string.pref_alarm_play_time_summary : R.string.pref_alarm_play_time_summary_no_voice));
    }

    /**
     * Keys that match none of the four sound keys are ignored, so the activity can forward every
     * key it does not handle itself.
     */
    public void checkSoundSharedPreferenceChanged(String key) {
        if (key.compareTo(mStandartKey) == 0) { //pref_sound_file_standart_key
            updateSoundFileStandartSummary();
            // Choosing a standard sound clears the custom path, so at most one of the two holds a
            // file. The flag stops the callback fired by clearing the custom key from clearing the
            // standard key in turn, provided that callback runs before the flag is reset.
            if (!mInternalChanges) {
                mInternalChanges = true;
                SharedPreferences.Editor editor = mActivity.getPreferenceManager().getSharedPreferences().edit();
                editor.putString(mCustomKey, ""); //pref_sound_file_custom_key
                editor.apply();
                mInternalChanges = false;
            }
        } else if (key.compareTo(mCustomKey) == 0) { //pref_sound_file_custom_key
            updateSoundFileCustomSummary();
            // The mirror rule: picking a custom file clears the standard sound.
            if (!mInternalChanges) {
                mInternalChanges = true;
                SharedPreferences.Editor editor = mActivity.getPreferenceManager().getSharedPreferences().edit();
                editor.putString(mStandartKey, ""); //pref_sound_file_standart_key
                editor.apply();
                mInternalChanges = false;
            }
        } else if (key.compareTo(mVolumeFromKey) == 0) { //pref_sound_volume_from_key
            SharedPreferences prefs = mActivity.getPreferenceManager().getSharedPreferences();
            int volumeFrom = prefs.getInt(mVolumeFromKey, 0);
            int volumeTo = prefs.getInt(mVolumeToKey, 0);
            // Keeps from <= to by raising the upper bound. If from moves to 7 while to is 5, to is
            // stored as 7, and its seek bar is set to 7 to match.
            if (!mInternalChanges && (volumeFrom > volumeTo)) {
                mInternalChanges = true;
                SharedPreferences.Editor editor = mActivity.getPreferenceManager().getSharedPreferences().edit();
                editor.putInt(mVolumeToKey, volumeFrom); //pref_sound_volume_to_key
                editor.apply();
                ((SeekBarPreference) mActivity.findPreference(mVolumeToKey)).setValue(volumeFrom);
                mInternalChanges = false;
            }
        } else if (key.compareTo(mVolumeToKey) == 0) { //pref_sound_volume_to_key
            SharedPreferences prefs = mActivity.getPreferenceManager().getSharedPreferences();
            int volumeFrom = prefs.getInt(mVolumeFromKey, 0);
            int volumeTo = prefs.getInt(mVolumeToKey, 0);
            // The mirror case lowers the lower bound. If from is 5 and to moves to 3, from becomes
            // 3.
            if (!mInternalChanges && (volumeFrom > volumeTo)) {
                mInternalChanges = true;
                SharedPreferences.Editor editor = mActivity.getPreferenceManager().getSharedPreferences().edit();
                editor.putInt(mVolumeFromKey, volumeTo); //pref_sound_volume_from_key
                editor.apply();
                ((SeekBarPreference) mActivity.findPreference(mVolumeFromKey)).setValue(volumeTo);
                mInternalChanges = false;
            }
        }
    }

    /**
     * Call this after the preferences are loaded. The listener returns true to mark the click as
     * handled.
     */
    public void setCustomFileListener() {
        mActivity.findPreference(mCustomKey).setOnPreferenceClickListener(
            new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The permission check runs only from API 16 (JELLY_BEAN) on; older versions
                    // open the picker directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        if (ActivityCompat.checkSelfPermission(mActivity, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            openFileDialog();
                        } else {
                            // The answer to this request reaches onRequestPermissionsResult below
                            // only if the activity forwards this request code.
                            ActivityCompat.requestPermissions(mActivity, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, PreferencesActivity.PSH_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                        }
                    } else {
                        openFileDialog();
                    }
                    return true;
                }
        });
    }

    /**
     * Starts the picker in the app's alarms directory under external files storage, filtered to
     * wav, mp3 and ogg files. The chosen path arrives in onSoundActivityResult.
     */
    private void openFileDialog() {
        Intent intent = new Intent(mActivity.getBaseContext(), FileDialog.class);
        intent.putExtra("START_PATH", mActivity.getExternalFilesDir(Environment.DIRECTORY_ALARMS).getPath());
        intent.putExtra("CAN_SELECT_DIR", true);
        intent.putExtra("SELECTION_MODE", 1);
        intent.putExtra("FORMAT_FILTER", new String[] { "wav", "mp3", "ogg" });
        mActivity.startActivityForResult(intent, AC_REQUEST_FILE);
    }

    /**
     * Stores the picked path under the custom key. That write fires the change listener, which
     * refreshes the summary and clears the standard key.
     */
    public void onSoundActivityResult(int requestCode, int resultCode, Intent data) {
        if ( (resultCode == PreferencesActivity.RESULT_OK) && (requestCode == AC_REQUEST_FILE) ) {
            String filePath = data.getStringExtra("RESULT_PATH");
            SharedPreferences.Editor editor = mActivity.getPreferenceManager().getSharedPreferences().edit();
            editor.putString(mCustomKey, filePath); //pref_sound_file_custom_key
            editor.apply();
        }
    }

    /**
     * The picker opens only if the single requested permission was granted. A denial, or a
     * cancelled request with empty results, does nothing.
     */
    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode == PreferencesActivity.PSH_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openFileDialog();
            }
        }
    }
}
