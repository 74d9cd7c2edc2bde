/*
 * An alarm-editing screen built on PreferenceActivity that keeps every field of one alarm in
 * shared preferences under keys made by getPrefKey. The static alarmToPref copies an Alarm into
 * those keys before editing, and alarmFromPref builds a fresh Alarm back from them; the two static
 * name fields carry the short name across that round trip. While the screen is open, click
 * listeners open time, date, weekday and month dialogs that write straight to the preferences. A
 * single change listener reacts to each write by refreshing row summaries and by rebuilding which
 * occurrence rows are shown. OK finishes with RESULT_OK, and a confirmed delete finishes with
 * RESULT_DELETE.
 */
package com.melbeto.reminder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AbsListView;

import com.melbeto.calendarview.CalendarDialog;
import com.melbeto.reminder.domain.Alarm;
import com.melbeto.reminder.domain.AlarmsModel;
import com.melbeto.reminder.domain.DeviceHelper;
import com.melbeto.reminder.domain.OccursType;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PreferencesAlarmActivity extends PreferenceActivity {
	/**
	 * Result code for a confirmed delete; 2 differs from the platform's RESULT_OK (-1) and
	 * RESULT_CANCELED (0), so the caller can tell all three apart.
	 */
	public static final int RESULT_DELETE = 2;

	/**
	 * DATE_DIALOG_ID and DIALOG_DELETE go through showDialog and the managed
	 * onCreateDialog/onPrepareDialog pair, while the weekday and month ids go only to
	 * showMyDialog, which builds a new dialog on each call.
	 */
	static final int DATE_DIALOG_ID = 1;
	static final int DIALOG_ID_DAYS_OF_WEEK = 2;
	static final int DIALOG_ID_MONTHS = 3;
	static final int DIALOG_DELETE = 4;

	/**
	 * Handles the sound rows; it receives activity results, permission results and every changed
	 * key from mPrefChanged.
	 */
	private PreferenceSoundHelper mPreferenceSoundHelper = null;

	/**
	 * These rows are held in fields because addNecessaryPreferences removes them from their
	 * categories, after which a key lookup through the hierarchy would no longer find them to add
	 * back.
	 */
	private Preference mPrefTime = null;
	private Preference mPrefTimeEnd = null;
	private Preference mPrefDate = null;
	private Preference mPrefDaysOfWeeks = null;
	private Preference mPrefMonths = null;
	private Preference mPrefRemoveAfter = null;
	private Preference mPrefPeriodicity = null;
	private ListPreference mPrefDay = null;
	private ListPreference mPrefRepeat = null;
	private EditTextPreference mPrefText = null;

	/**
	 * Set by alarmToPref and read by alarmFromPref; both methods are static, so the original name
	 * and short name are kept statically between the two calls.
	 */
	private static String mOldAlarmName;
	private static String mOldAlarmShortName;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the views inflated below are created with
		// it.
		DeviceHelper.setTheme(this);
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.pref_alarm);
		mPreferenceSoundHelper = new PreferenceSoundHelper(this, false);
		setContentView(R.layout.ac_pref_alarm);

		// Both buttons come from the ac_pref_alarm layout, so these lookups must follow
		// setContentView.
		findViewById(R.id.buttonOk).setOnClickListener(mButtonOKClick);
        findViewById(R.id.buttonDelete).setOnClickListener(mButtonDeleteClick);
        // Returning true lets the new occurrence type be stored; the visible rows are rebuilt
        // afterwards by mPrefChanged when the "occurs" key is written.
        findPreference("alarm_occurs").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				releaseFocus();
				return true;
			}
		});
        // Every dialog below writes to these preferences, and this listener turns each write into
        // summary and row updates; onDestroy removes it again.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(mPrefChanged);

        mPrefDay = (ListPreference) findPreference("alarm_day");
        // Entries and entry values are the same strings, so the stored day of month is its number
        // as text, for example "15".
        CharSequence[] daysEntries = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31"};
        mPrefDay.setEntries(daysEntries);
        mPrefDay.setEntryValues(daysEntries);
        mPrefRepeat = (ListPreference) findPreference("alarm_repeat");

        // Each row follows the same pattern: look it up, attach its click handler, then fill its
        // summary from the values currently stored.
        mPrefTime = findPreference(getString(R.string.alarm_time_key));
        mPrefTime.setOnPreferenceClickListener(mPrefTimeClick );
        updateTimeSummary();

        mPrefTimeEnd = findPreference(getString(R.string.alarm_time_end_key));
        mPrefTimeEnd.setOnPreferenceClickListener(mPrefTimeEndClick);
        updateTimeEndSummary();

        mPrefDate = findPreference(getString(R.string.alarm_date_key));
        mPrefDate.setOnPreferenceClickListener(mPrefDateClick );
        updateDateSummary();

        mPrefDaysOfWeeks = findPreference("alarm_daysOfWeek");
        mPrefDaysOfWeeks.setOnPreferenceClickListener(mPrefDaysOfWeekClick );
        updateDaysOfWeekSummary();

        mPrefMonths = findPreference("alarm_months");
        mPrefMonths.setOnPreferenceClickListener(mPrefMonthsClick );
        updateMonthsSummary();

        // These two rows get no click handler here; they are kept only so addNecessaryPreferences
        // can show or hide them.
        mPrefRemoveAfter = findPreference("alarm_removeAfterGoOff");
        mPrefPeriodicity = findPreference("alarm_periodMinutes");
        SharedPreferences prefs = this.getPreferenceManager().getSharedPreferences();
        // The stored occurrence type, or Once when none is stored, decides the initial set of
        // rows.
        addNecessaryPreferences(prefs.getString(PreferencesAlarmActivity.getPrefKey("occurs"), OccursType.Once.toString()));

        PreferenceCategory catGeneral = (PreferenceCategory)findPreference("cat_general");

        // For a one-time alarm the "alarm_on" checkbox is forced on each time the screen opens;
        // setChecked also writes the value to the preferences.
        if (prefs.getString(PreferencesAlarmActivity.getPrefKey("occurs"), OccursType.Once.toString()).compareTo(OccursType.Once.toString()) == 0) {
        	CheckBoxPreference alarmOn = (CheckBoxPreference)catGeneral.findPreference("alarm_on");
        	alarmOn.setChecked(true);
        }

        mPreferenceSoundHelper.updateSoundSummaries();
		mPreferenceSoundHelper.setCustomFileListener();

        // Two name rows share the key "alarm_name" in the general category, so the exact-class
        // lookup picks which one to drop. With AlarmTextPopup set, the EditTextEmbeddedPreference
        // is removed and the row found by key is kept in mPrefText for its summary; otherwise the
        // plain EditTextPreference is removed and mPrefText stays null, which makes
        // updateTextSummary do nothing.
        Preference prefToRemove;
        if (getPreferenceManager().getSharedPreferences().getBoolean("AlarmTextPopup", false)) {
    		prefToRemove = findPreference(catGeneral, PreferencesAlarmActivity.getPrefKey("name"), EditTextEmbeddedPreference.class);
    		mPrefText = (EditTextPreference) catGeneral.findPreference(PreferencesAlarmActivity.getPrefKey("name"));
        	updateTextSummary();
        } else
    		prefToRemove = this.findPreference(catGeneral, PreferencesAlarmActivity.getPrefKey("name"), EditTextPreference.class);
    	catGeneral.removePreference(prefToRemove);

    	// Any change in scroll state clears focus, the same as a change of occurrence type and
    	// closing the start-time dialog.
    	getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				releaseFocus();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
    }

	/**
	 * Clears focus from whichever view holds it; when no view is focused nothing happens.
	 */
	private void releaseFocus() {
		View focused = getCurrentFocus();
		if (focused != null)
			focused.clearFocus();
	}

	@Override
    protected void onDestroy() {
		// Mirrors the registration in onCreate, so later writes (for example by alarmToPref) no
		// longer reach this activity's summaries.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mPrefChanged);
		super.onDestroy();
	}

	/**
	 * Rebuilds the optional rows: all of them are first removed, then only those that fit the type
	 * are added, so repeated calls never duplicate a row; removing a row that is not in the group
	 * has no effect. A null argument means the stored type is used, with Once as the default.
	 */
	void addNecessaryPreferences(String occursType) {
		SharedPreferences sp = this.getPreferenceManager().getSharedPreferences();
		if (occursType == null)
			occursType = sp.getString(PreferencesAlarmActivity.getPrefKey("occurs"), OccursType.Once.toString());

		PreferenceCategory catOccurs = (PreferenceCategory)this.findPreference("cat_occurs");
		catOccurs.removePreference(mPrefRepeat);
		catOccurs.removePreference(mPrefDate);
		catOccurs.removePreference(mPrefDaysOfWeeks);
		catOccurs.removePreference(mPrefDay);
		catOccurs.removePreference(mPrefMonths);
		catOccurs.removePreference(mPrefPeriodicity);
		catOccurs.removePreference(mPrefTimeEnd);

        PreferenceCategory catOthers = (PreferenceCategory)this.findPreference("cat_others");
        catOthers.removePreference(mPrefRemoveAfter);

		// Enum.valueOf needs the exact constant name and throws IllegalArgumentException for any
		// other string.
		OccursType occursTypeValue = Enum.valueOf(OccursType.class, occursType);

		// Once shows the date, the period and, when periodMinutes is above 0, the end time, plus
		// the remove-after-go-off option. For example, periodMinutes 15 shows the end-time row and
		// 0 hides it.
		if (occursTypeValue == OccursType.Once) {
			mPrefDate.setTitle(R.string.alarm_date);

			catOccurs.addPreference(mPrefDate);
			catOccurs.addPreference(mPrefPeriodicity);
			if (sp.getInt(PreferencesAlarmActivity.getPrefKey("periodMinutes"), 0) > 0)
				catOccurs.addPreference(mPrefTimeEnd);

			catOthers.addPreference(mPrefRemoveAfter);
        }
		// Dayly shows the date only when repeat is above 1, titled as a start date; with repeat 3
		// and periodMinutes 0 the rows are repeat, start date and period.
		if (occursTypeValue == OccursType.Dayly) {
			catOccurs.addPreference(mPrefRepeat);
			if (sp.getInt(PreferencesAlarmActivity.getPrefKey("repeat"), 1) > 1) {
				mPrefDate.setTitle(R.string.alarm_startDate);
				catOccurs.addPreference(mPrefDate);
			}
			catOccurs.addPreference(mPrefPeriodicity);
			if (sp.getInt(PreferencesAlarmActivity.getPrefKey("periodMinutes"), 0) > 0)
				catOccurs.addPreference(mPrefTimeEnd);
        }
		// Weekly replaces the date with the weekday picker but keeps the same period and end-time
		// rule as Once and Dayly.
		if (occursTypeValue == OccursType.Weekly) {
			catOccurs.addPreference(mPrefDaysOfWeeks);
			catOccurs.addPreference(mPrefPeriodicity);
			if (sp.getInt(PreferencesAlarmActivity.getPrefKey("periodMinutes"), 0) > 0)
				catOccurs.addPreference(mPrefTimeEnd);
        }
		// Monthly shows the day-of-month list and the month picker, with no date or period rows.
		if (occursTypeValue == OccursType.Monthly) {
			catOccurs.addPreference(mPrefDay);
			catOccurs.addPreference(mPrefMonths);
        }
		if (occursTypeValue == OccursType.Annually) {
			mPrefDate.setTitle(R.string.alarm_date);
			catOccurs.addPreference(mPrefDate);
        }
	}

	/**
	 * Opens the time picker with the stored hour and minute, both 0 when nothing is stored, and
	 * writes the new time only when the dialog reports mResult.
	 */
	private Preference.OnPreferenceClickListener mPrefTimeClick = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			DialogTime dlg = new DialogTime(PreferencesAlarmActivity.this);
			SharedPreferences prefs = PreferencesAlarmActivity.this.getPreferenceManager().getSharedPreferences();
			dlg.mHour = prefs.getInt(PreferencesAlarmActivity.getPrefKey("hour"), 0);
			dlg.mMinute = prefs.getInt(PreferencesAlarmActivity.getPrefKey("minute"), 0);
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					releaseFocus();
					DialogTime dlgTime = (DialogTime)dialog;
					if (dlgTime.mResult) {
						SharedPreferences prefs = PreferencesAlarmActivity.this.getPreferenceManager().getSharedPreferences();
						SharedPreferences.Editor editor = PreferencesAlarmActivity.this.getPreferenceManager().getSharedPreferences().edit();
						editor.putInt(PreferencesAlarmActivity.getPrefKey("hour"), dlgTime.mHour);
						editor.putInt(PreferencesAlarmActivity.getPrefKey("minute"), dlgTime.mMinute);
						// The new hour and minute come from the dialog rather than from prefs,
						// because the editor has not been applied yet. The alarm moment is built
						// in local time from the stored 0-based month and the year less 1900, as
						// the Date constructor expects.
						Date now = new Date();
						Date alarmTime = new Date(
									prefs.getInt(PreferencesAlarmActivity.getPrefKey("year"), 0)-1900,
									prefs.getInt(PreferencesAlarmActivity.getPrefKey("month"), 0),
									prefs.getInt(PreferencesAlarmActivity.getPrefKey("day"), 0),
									dlgTime.mHour,
									dlgTime.mMinute,
									0);
						long dif = now.getTime()-alarmTime.getTime();
						// A chosen time that is already past on the stored day, by less than
						// Alarm.MILISECONDS_IN_DAY, moves the date one day ahead. For example, it
						// is 10:00 on the stored day and the user picks 09:30: dif is 30 minutes,
						// so the date becomes the next day; picking 11:00 gives a negative dif and
						// leaves the date as it is.
						if (dif > 0 && dif < Alarm.MILISECONDS_IN_DAY) {
							Calendar calendar = Calendar.getInstance();
							calendar.setTime(alarmTime);
							// Calendar.add carries over month and year, so the last day of a month
							// becomes the first day of the next.
							calendar.add(Calendar.DAY_OF_MONTH, 1);
							editor.putInt(PreferencesAlarmActivity.getPrefKey("year"), calendar.get(Calendar.YEAR));
							editor.putInt(PreferencesAlarmActivity.getPrefKey("month"), calendar.get(Calendar.MONTH));
							editor.putInt(PreferencesAlarmActivity.getPrefKey("day"), calendar.get(Calendar.DAY_OF_MONTH));
						}
						// One apply sends every changed key to mPrefChanged, which refreshes the
						// time summary and, when the day moved, the date summary as well.
						editor.apply();
					}
				}
			});
			dlg.show();
			return true;
		}
	};

	/**
	 * Same flow as the start time, but for the end time: there is no date adjustment and no focus
	 * release.
	 */
	private Preference.OnPreferenceClickListener mPrefTimeEndClick = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			DialogTime dlg = new DialogTime(PreferencesAlarmActivity.this);
			SharedPreferences prefs = PreferencesAlarmActivity.this.getPreferenceManager().getSharedPreferences();
			dlg.mHour = prefs.getInt(PreferencesAlarmActivity.getPrefKey("hourEnd"), 0);
			dlg.mMinute = prefs.getInt(PreferencesAlarmActivity.getPrefKey("minuteEnd"), 0);
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					DialogTime dlgTime = (DialogTime)dialog;
					if (dlgTime.mResult) {
						SharedPreferences.Editor editor = PreferencesAlarmActivity.this.getPreferenceManager().getSharedPreferences().edit();
						editor.putInt(PreferencesAlarmActivity.getPrefKey("hourEnd"), dlgTime.mHour);
						editor.putInt(PreferencesAlarmActivity.getPrefKey("minuteEnd"), dlgTime.mMinute);
						editor.apply();
					}
				}
			});
			dlg.show();
			return true;
		}
	};

	private Preference.OnPreferenceClickListener mPrefDateClick = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			// A managed dialog: onCreateDialog builds it the first time, and onPrepareDialog
			// resets it to the stored date on every showing.
			showDialog(PreferencesAlarmActivity.DATE_DIALOG_ID );
			return true;
		}
	};

	private Preference.OnPreferenceClickListener mPrefDaysOfWeekClick = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			showMyDialog(PreferencesAlarmActivity.DIALOG_ID_DAYS_OF_WEEK );
			return true;
		}
	};

	private Preference.OnPreferenceClickListener mPrefMonthsClick = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			showMyDialog(PreferencesAlarmActivity.DIALOG_ID_MONTHS );
			return true;
		}
	};

	private SharedPreferences.OnSharedPreferenceChangeListener mPrefChanged = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Dispatches on the changed key. Several branches can run for one key, and the sound
            // helper at the end sees every key.
            if ( (key.compareTo(PreferencesAlarmActivity.getPrefKey("hour")) == 0)
            ||   (key.compareTo(PreferencesAlarmActivity.getPrefKey("minute")) == 0) ) {
            	updateTimeSummary();
            }

            if ( (key.compareTo(PreferencesAlarmActivity.getPrefKey("year")) == 0)
            ||   (key.compareTo(PreferencesAlarmActivity.getPrefKey("month")) == 0)
            ||   (key.compareTo(PreferencesAlarmActivity.getPrefKey("day")) == 0)) {
            	updateDateSummary();
            }

            if (key.compareTo(PreferencesAlarmActivity.getPrefKey("name")) == 0) {
            	updateTextSummary();
            }

            // A change of type, repeat count or period can change which rows belong on screen, so
            // the occurrence category is rebuilt from the stored values.
            if ( (key.compareTo(PreferencesAlarmActivity.getPrefKey("occurs")) == 0)
            ||   (key.compareTo(PreferencesAlarmActivity.getPrefKey("repeat")) == 0)
            ||   (key.compareTo(PreferencesAlarmActivity.getPrefKey("periodMinutes")) == 0) ) {
            	addNecessaryPreferences(null);
            }

            // The weekday keys are checked only when the key is not an end-time key. Weekday keys
            // are numbered from 1, so index 0 matches "alarm_daysOfWeek1". Month keys have no
            // branch here; their summary is refreshed by the month dialog itself.
            if ( (key.compareTo(PreferencesAlarmActivity.getPrefKey("hourEnd")) == 0)
            ||   (key.compareTo(PreferencesAlarmActivity.getPrefKey("minuteEnd")) == 0) ) {
            	updateTimeEndSummary();
            }
            else {
            	for (int i = 0; i < Alarm.DAY_IN_WEEK_COUNT; i++)
            		if (key.compareTo(PreferencesAlarmActivity.getPrefKey("daysOfWeek") + (i+1)) == 0) {
            			updateDaysOfWeekSummary();
            			break;
            		}
            }

            mPreferenceSoundHelper.checkSoundSharedPreferenceChanged(key);
		}
	};

    private View.OnClickListener mButtonOKClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
    		// The edited values are already stored in the preferences, so only the result code is
    		// returned.
    		setResult(RESULT_OK);
    		finish();
		}
	};

	private View.OnClickListener mButtonDeleteClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Deletion goes through a confirmation dialog rather than finishing at once.
			showDialog(DIALOG_DELETE);
		}
	};

    /**
     * Builds the managed dialogs. The date picker starts from the stored date, or from 2012, 1, 1
     * when no date is stored, and has its upper limit set with setMaxDate. Ids not handled here
     * return null.
     */
    protected Dialog onCreateDialog(int id) {
		SharedPreferences prefs = PreferencesAlarmActivity.this.getPreferenceManager().getSharedPreferences();

		switch (id) {
		case DATE_DIALOG_ID:
			CalendarDialog dlg = new CalendarDialog(this,
					prefs.getInt(PreferencesAlarmActivity.getPrefKey("year"), 2012),
					prefs.getInt(PreferencesAlarmActivity.getPrefKey("month"), 1),
					prefs.getInt(PreferencesAlarmActivity.getPrefKey("day"), 1),
					null);
			dlg.setMaxDate(2030,1,1);
			dlg.setOnDateSetListener(mDateSetListener);
			dlg.setTitle(R.string.alarm_date);

			return dlg;
		case DIALOG_DELETE:
			// Only Yes finishes, with RESULT_DELETE; No has no listener and just closes the
			// dialog.
			return new AlertDialog.Builder(this)
	        	.setIcon(android.R.drawable.stat_sys_warning)
	        	.setMessage(getResources().getString(R.string.alert_dialog_delete_in_edit_message))
	        	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int whichButton) {
	        			setResult(RESULT_DELETE);
	        			finish();
	        		}
	        	})
	        	.setNegativeButton(android.R.string.no, null)
	        	.create();
		}

		return null;
	}

    /**
     * Builds a new multi-choice dialog on each call, so the checkboxes always start from the
     * stored values; a missing key counts as selected.
     */
    protected void showMyDialog(int id) {
		SharedPreferences prefs = this.getPreferenceManager().getSharedPreferences();
		switch (id) {
		case DIALOG_ID_DAYS_OF_WEEK:
			final String[] days = new String[Alarm.DAY_IN_WEEK_COUNT];
			final boolean[] values = new boolean[Alarm.DAY_IN_WEEK_COUNT];
			// Each weekday index is converted with Alarm.intDayToCalendarDay before being passed
			// to DateUtils.getDayOfWeekString, which expects a Calendar day constant.
			for (int i = 0; i < Alarm.DAY_IN_WEEK_COUNT; i++) {
				values[i] = prefs.getBoolean(PreferencesAlarmActivity.getPrefKey("daysOfWeek") + (i+1), true);
				days[i] = DateUtils.getDayOfWeekString(Alarm.intDayToCalendarDay(i), DateUtils.LENGTH_LONG);
			}

			new AlertDialog.Builder(this)
				.setTitle(R.string.alarm_daysofweek)
				.setMultiChoiceItems(days, values, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// Ticking a box changes only the local array; nothing is stored unless the
						// positive button is pressed.
						values[which] = isChecked;
					}
				})
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SharedPreferences.Editor editor = PreferencesAlarmActivity.this.getPreferenceManager().getSharedPreferences().edit();
						// Each weekday key is written; the resulting changes reach mPrefChanged,
						// which rebuilds the weekday summary.
						for (int i = 0; i < Alarm.DAY_IN_WEEK_COUNT; i++)
							editor.putBoolean(PreferencesAlarmActivity.getPrefKey("daysOfWeek") + (i+1), values[i]);
						editor.apply();
					}
				})
				.create()
				.show();
			break;
		case DIALOG_ID_MONTHS:
			final String[] months = new String[Alarm.MONTH_COUNT];
			final boolean[] valuesMonths = new boolean[Alarm.MONTH_COUNT];
			Calendar calendarMonths = Calendar.getInstance();
			// Month keys are numbered from 0, unlike the weekday keys. The first day of month i in
			// year 2000 is formatted with the year and day suppressed, so only the localized month
			// name remains; the year itself does not appear in the label.
			for (int i = 0; i < Alarm.MONTH_COUNT; i++) {
				valuesMonths[i] = prefs.getBoolean(PreferencesAlarmActivity.getPrefKey("months") + i, true);
				calendarMonths.set(2000, i, 1);
				long startMillis = calendarMonths.getTimeInMillis();
				months[i] = DateUtils.formatDateRange(this, startMillis, startMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_NO_MONTH_DAY);
			}

			new AlertDialog.Builder(this)
				.setTitle(R.string.alarm_months)
				.setMultiChoiceItems(months, valuesMonths, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						valuesMonths[which] = isChecked;
					}
				})
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SharedPreferences.Editor editor = PreferencesAlarmActivity.this.getPreferenceManager().getSharedPreferences().edit();
						for (int i = 0; i < Alarm.MONTH_COUNT; i++)
							editor.putBoolean(PreferencesAlarmActivity.getPrefKey("months") + i, valuesMonths[i]);
						editor.apply();
						// mPrefChanged has no branch for month keys, so the summary is refreshed
						// here; apply has already updated the in-memory values this reads.
						updateMonthsSummary();
					}
				})
				.create()
				.show();
			break;
		}
	}

    /**
     * Stores the picked date with the month as given by the dialog, then dismisses it explicitly;
     * mPrefChanged refreshes the date summary.
     */
    private CalendarDialog.OnDateSetListener mDateSetListener = new CalendarDialog.OnDateSetListener() {
        public void onDateSet(DialogInterface dialog, int year,int monthOfYear, int dayOfMonth) {
        	SharedPreferences.Editor editor = PreferencesAlarmActivity.this.getPreferenceManager().getSharedPreferences().edit();
        	editor.putInt(PreferencesAlarmActivity.getPrefKey("year"), year);
        	editor.putInt(PreferencesAlarmActivity.getPrefKey("month"), monthOfYear);
        	editor.putInt(PreferencesAlarmActivity.getPrefKey("day"), dayOfMonth);
        	editor.apply();
        	dialog.dismiss();
        }
    };

    /**
     * Managed dialogs are reused after the first showing, so the calendar is reset here to the
     * currently stored date, which may have changed, for example when a start time in the past
     * moved it forward.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case PreferencesAlarmActivity.DATE_DIALOG_ID:
			SharedPreferences prefs = PreferencesAlarmActivity.this.getPreferenceManager().getSharedPreferences();
			CalendarDialog dlg = (CalendarDialog) dialog;
			dlg.setDate(
					prefs.getInt(PreferencesAlarmActivity.getPrefKey("year"), 0),
					prefs.getInt(PreferencesAlarmActivity.getPrefKey("month"), 0),
					prefs.getInt(PreferencesAlarmActivity.getPrefKey("day"), 0));
			break;
		}
	}

	@Override
	public synchronized void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		// Results are passed to the sound helper first, so it can handle the requests it started.
		mPreferenceSoundHelper.onSoundActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Locale.US keeps ASCII digits; hour 7 and minute 5 show as "07:05".
	 */
	void updateTimeSummary() {
		SharedPreferences prefs = this.getPreferenceManager().getSharedPreferences();
		String pref = String.format(Locale.US, "%02d:%02d",
				prefs.getInt(PreferencesAlarmActivity.getPrefKey("hour"), 0),
				prefs.getInt(PreferencesAlarmActivity.getPrefKey("minute"), 0));
		mPrefTime.setSummary(pref);
	}

	void updateTimeEndSummary() {
		SharedPreferences prefs = this.getPreferenceManager().getSharedPreferences();
		String pref = String.format(Locale.US, "%02d:%02d",
				prefs.getInt(PreferencesAlarmActivity.getPrefKey("hourEnd"), 0),
				prefs.getInt(PreferencesAlarmActivity.getPrefKey("minuteEnd"), 0));
		mPrefTimeEnd.setSummary(pref);
	}

	void updateDateSummary() {
		SharedPreferences prefs = this.getPreferenceManager().getSharedPreferences();
		// Day, month and year show as dd.MM.yyyy; the stored month is 0-based, so month 0 appears
		// as "01".
		String pref = String.format(Locale.US, "%02d.%02d.%04d",
				prefs.getInt(PreferencesAlarmActivity.getPrefKey("day"), 1),
				prefs.getInt(PreferencesAlarmActivity.getPrefKey("month"), 0)+1,
				prefs.getInt(PreferencesAlarmActivity.getPrefKey("year"), 0));
		mPrefDate.setSummary(pref);
	}

    /**
     * Joins the short names of the selected weekdays with ", "; a missing key counts as selected,
     * and when none is selected the summary is empty.
     */
    private void updateDaysOfWeekSummary() {
    	SharedPreferences prefs = this.getPreferenceManager().getSharedPreferences();
    	String pref = "";
		for (int i = 0; i < Alarm.DAY_IN_WEEK_COUNT; i++) {
			if (prefs.getBoolean(PreferencesAlarmActivity.getPrefKey("daysOfWeek")+(i+1), true)) {
				if (!TextUtils.isEmpty(pref))
					pref += ", ";

				pref += DateUtils.getDayOfWeekString(Alarm.intDayToCalendarDay(i), DateUtils.LENGTH_SHORT);
			}
		}
		mPrefDaysOfWeeks.setSummary(pref);
    }

    /**
     * The format depends on how many months are selected. All of them gives the alarm_months_all
     * text; more than 4 gives medium names from getMonthString; 4 or fewer, including none, gives
     * the full localized names used in the dialog. For example, 5 selected months show as short
     * names, and 3 as full names.
     */
    void updateMonthsSummary() {
    	SharedPreferences prefs = this.getPreferenceManager().getSharedPreferences();
    	String pref = "";
    	int countMonths = 0;
		for (int i = 0; i < Alarm.MONTH_COUNT; i++)
			if (prefs.getBoolean(PreferencesAlarmActivity.getPrefKey("months") + i, true))
				countMonths += 1;
		if (countMonths == Alarm.MONTH_COUNT)
			pref = getString(R.string.alarm_months_all);
		else if (countMonths > 4) {
			for (int i = 0; i < Alarm.MONTH_COUNT; i++)
				if (prefs.getBoolean(PreferencesAlarmActivity.getPrefKey("months") + i, true)) {
					if (!TextUtils.isEmpty(pref))
						pref += ", ";
					pref += DateUtils.getMonthString(i, DateUtils.LENGTH_MEDIUM);
				}
		}
		else {
	        Calendar calendarMonths = Calendar.getInstance();
			for (int i = 0; i < Alarm.MONTH_COUNT; i++)
				if (prefs.getBoolean(PreferencesAlarmActivity.getPrefKey("months") + i, true)) {
					if (!TextUtils.isEmpty(pref))
						pref += ", ";
					calendarMonths.set(2000, i, 1);
					long startMillis = calendarMonths.getTimeInMillis();
					pref += DateUtils.formatDateRange(this, startMillis, startMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_NO_MONTH_DAY);
				}
		}
		mPrefMonths.setSummary(pref);
    }

    void updateTextSummary() {
    	// mPrefText is null when the plain name row was removed in onCreate, and then there is no
    	// summary to set.
    	if (mPrefText != null) {
    		SharedPreferences prefs = this.getPreferenceManager().getSharedPreferences();
    		mPrefText.setSummary(prefs.getString(PreferencesAlarmActivity.getPrefKey("name"), ""));
    	}
    }

	/**
	 * Copies an alarm into the preference keys the screen edits, all in one apply.
	 * PreferenceSoundHelper.mInternalChanges is raised around the writes and lowered after apply.
	 * Negative date, time and end-time fields are replaced with the current moment; for example, a
	 * year of -1 becomes now.getYear() + 1900, because the deprecated getter counts from 1900.
	 */
	public static void alarmToPref(Alarm alarm) {
    	PreferenceSoundHelper.mInternalChanges = true;
    	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AlarmsModel.getAppContext()).edit();
    	Date now = new Date();

   	 	editor.putString(PreferencesAlarmActivity.getPrefKey("id"), alarm.getId());
    	editor.putBoolean(PreferencesAlarmActivity.getPrefKey("on"), alarm.getOn());
    	editor.putString(PreferencesAlarmActivity.getPrefKey("name"), alarm.getName());
    	// The original name and short name are remembered so alarmFromPref can keep the short name
    	// while the name stays unchanged.
    	mOldAlarmName = alarm.getName();
    	mOldAlarmShortName = alarm.getShortName();
    	editor.putInt(PreferencesAlarmActivity.getPrefKey("year"), alarm.getYear() < 0 ? now.getYear() + 1900 : alarm.getYear());
    	editor.putInt(PreferencesAlarmActivity.getPrefKey("month"), alarm.getMonth() < 0 ? now.getMonth() : alarm.getMonth());
    	editor.putInt(PreferencesAlarmActivity.getPrefKey("day"), alarm.getDay() < 0 ? now.getDate() : alarm.getDay());
    	editor.putInt(PreferencesAlarmActivity.getPrefKey("hour"), alarm.getHour() < 0 ? now.getHours() : alarm.getHour());
    	editor.putInt(PreferencesAlarmActivity.getPrefKey("minute"), alarm.getMinute() < 0 ? now.getMinutes() : alarm.getMinute());
    	editor.putBoolean(PreferencesAlarmActivity.getPrefKey("showOnWidget"), alarm.getShowInWidget());
    	editor.putBoolean(PreferencesAlarmActivity.getPrefKey("showAsTimer"), alarm.getShowAsTimer());
    	editor.putInt(PreferencesAlarmActivity.getPrefKey("timerFormat"), alarm.getTimerFormat());
    	editor.putString(PreferencesAlarmActivity.getPrefKey("occurs"), alarm.getOccursString());
    	editor.putBoolean("alarm_sound_default", alarm.getSoundDefault());

    	// A sound path starting with "/" goes to the Custom key and anything else to the Standart
    	// key, and the other key is removed, so at most one of them holds a value. A null sound
    	// file removes both, which alarmFromPref reads back as null.
    	if (alarm.getSoundFile() != null) {
    		if (alarm.getSoundFile().startsWith("/")) {
    	    	editor.putString(PreferencesAlarmActivity.getPrefKey("soundFile") + "Custom", alarm.getSoundFile());
    			editor.remove(PreferencesAlarmActivity.getPrefKey("soundFile") + "Standart");
    		} else {
    			editor.putString(PreferencesAlarmActivity.getPrefKey("soundFile") + "Standart", alarm.getSoundFile());
    			editor.remove(PreferencesAlarmActivity.getPrefKey("soundFile") + "Custom");
    		}
    	} else {
    		editor.remove(PreferencesAlarmActivity.getPrefKey("soundFile") + "Custom");
    		editor.remove(PreferencesAlarmActivity.getPrefKey("soundFile") + "Standart");
    	}

    	// A negative volumeFrom removes all three volume keys, so alarmFromPref falls back to the
    	// AlarmsModel defaults for them.
    	if (alarm.getVolumeFrom() >= 0) {
    		editor.putInt(PreferencesAlarmActivity.getPrefKey("volumeFrom"), alarm.getVolumeFrom());
    		editor.putInt(PreferencesAlarmActivity.getPrefKey("volumeTo"), alarm.getVolumeTo());
    		editor.putInt(PreferencesAlarmActivity.getPrefKey("volumeIn"), alarm.getVolumeIn());
    	}
    	else {
    		editor.remove(PreferencesAlarmActivity.getPrefKey("volumeFrom"));
    		editor.remove(PreferencesAlarmActivity.getPrefKey("volumeTo"));
    		editor.remove(PreferencesAlarmActivity.getPrefKey("volumeIn"));
    	}

    	// Weekday keys are written numbered from 1 and month keys from 0, matching the dialogs and
    	// alarmFromPref.
    	for (int i = 0; i < Alarm.DAY_IN_WEEK_COUNT; i++)
    		editor.putBoolean(PreferencesAlarmActivity.getPrefKey("daysOfWeek")+(i+1), alarm.getDaysOfWeek()[i]);

    	for (int i = 0; i < Alarm.MONTH_COUNT; i++)
    		editor.putBoolean(PreferencesAlarmActivity.getPrefKey("months")+(i), alarm.getMonths()[i]);

    	// A playback time of 0 or less is stored as the default flag with its three keys removed;
    	// alarmFromPref turns that flag back into -1 for all three fields.
    	editor.putBoolean("alarm_playback_default", alarm.getPlaybackTime() <= 0);

    	if (alarm.getPlaybackTime() > 0) {
    		editor.putInt(PreferencesAlarmActivity.getPrefKey("playbackTime"), alarm.getPlaybackTime());
    		editor.putInt(PreferencesAlarmActivity.getPrefKey("countRepeat"), alarm.getCountRepeat());
    		editor.putInt(PreferencesAlarmActivity.getPrefKey("repeatAfter"), alarm.getRepeatAfter());
    	}
    	else {
    		editor.remove(PreferencesAlarmActivity.getPrefKey("playbackTime"));
    		editor.remove(PreferencesAlarmActivity.getPrefKey("countRepeat"));
    		editor.remove(PreferencesAlarmActivity.getPrefKey("repeatAfter"));
    	}
    	editor.putInt(PreferencesAlarmActivity.getPrefKey("repeat"), alarm.getRepeat());
    	editor.putBoolean(PreferencesAlarmActivity.getPrefKey("vibra"), alarm.getVibra());
    	editor.putBoolean(PreferencesAlarmActivity.getPrefKey("playTime"), alarm.getPlayTime());
    	editor.putBoolean(PreferencesAlarmActivity.getPrefKey("removeAfterGoOff"), alarm.getRemoveAfterGoOff());
    	editor.putBoolean(PreferencesAlarmActivity.getPrefKey("closeAfterFinishPlay"), alarm.getCloseAfterFinishPlay());
    	editor.putInt(PreferencesAlarmActivity.getPrefKey("periodMinutes"), alarm.getPeriodMinutes());
    	editor.putInt(PreferencesAlarmActivity.getPrefKey("hourEnd"), alarm.getHourEnd() < 0 ? now.getHours() : alarm.getHourEnd());
    	editor.putInt(PreferencesAlarmActivity.getPrefKey("minuteEnd"), alarm.getMinuteEnd() < 0 ? now.getMinutes() : alarm.getMinuteEnd());

    	editor.apply();
    	PreferenceSoundHelper.mInternalChanges = false;
	}

	/**
	 * Builds a new Alarm from the preference keys, using the defaults shown where a key is
	 * missing. Month, day, hour, minute and the end time are narrowed to byte.
	 */
	public static Alarm alarmFromPref(){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AlarmsModel.getAppContext());
    	Alarm result = new Alarm();

    	result.setId(prefs.getString(PreferencesAlarmActivity.getPrefKey("id"), ""));
    	result.setOn(prefs.getBoolean(PreferencesAlarmActivity.getPrefKey("on"), true));
    	String alarmName = prefs.getString(PreferencesAlarmActivity.getPrefKey("name"), "");
    	result.setName(alarmName);
    	// If the name still equals the one seen by alarmToPref, the old short name is kept;
    	// otherwise, or when alarmToPref has not run, the short name becomes the new name.
    	result.setShortName(mOldAlarmName != null && alarmName.compareTo(mOldAlarmName) == 0 ? mOldAlarmShortName : alarmName);
    	result.setYear(prefs.getInt(PreferencesAlarmActivity.getPrefKey("year"), 0));
    	result.setMonth((byte)prefs.getInt(PreferencesAlarmActivity.getPrefKey("month"), 0));
    	result.setDay((byte)prefs.getInt(PreferencesAlarmActivity.getPrefKey("day"), 0));
    	result.setHour((byte)prefs.getInt(PreferencesAlarmActivity.getPrefKey("hour"), 0));
    	result.setMinute((byte)prefs.getInt(PreferencesAlarmActivity.getPrefKey("minute"), 0));
    	result.setShowInWidget(prefs.getBoolean(PreferencesAlarmActivity.getPrefKey("showOnWidget"), false));
    	result.setShowAsTimer(prefs.getBoolean(PreferencesAlarmActivity.getPrefKey("showAsTimer"), false));
    	result.setTimerFormat(prefs.getInt(PreferencesAlarmActivity.getPrefKey("timerFormat"), 1));
    	result.setOccurString(prefs.getString(PreferencesAlarmActivity.getPrefKey("occurs"), "Once"));
    	result.setSoundDefault(prefs.getBoolean("alarm_sound_default", true));
    	// The Custom key takes priority; when it is empty, the Standart key is read with "null" as
    	// its default, and any value starting with "null" yields a null sound file.
    	String soundFile = prefs.getString(PreferencesAlarmActivity.getPrefKey("soundFile") + "Custom", "");
    	if (TextUtils.isEmpty(soundFile))
        	soundFile = prefs.getString(PreferencesAlarmActivity.getPrefKey("soundFile") + "Standart", "null");
    	if (soundFile.startsWith("null"))
    		result.setSoundFile(null);
        else
        	result.setSoundFile(soundFile);
    	result.setVolumeFrom(prefs.getInt(PreferencesAlarmActivity.getPrefKey("volumeFrom"), AlarmsModel.VOLUME_FROM_DEFAULT));
    	result.setVolumeTo(prefs.getInt(PreferencesAlarmActivity.getPrefKey("volumeTo"), AlarmsModel.VOLUME_TO_DEFAULT));
    	result.setVolumeIn(prefs.getInt(PreferencesAlarmActivity.getPrefKey("volumeIn"), AlarmsModel.VOLUME_IN_DEFAULT));

    	for (int i = 0; i < Alarm.DAY_IN_WEEK_COUNT; i++)
    		result.getDaysOfWeek()[i] = prefs.getBoolean(PreferencesAlarmActivity.getPrefKey("daysOfWeek") + (i + 1), true);

    	for (int i = 0; i < Alarm.MONTH_COUNT; i++)
    		result.getMonths()[i] = prefs.getBoolean(PreferencesAlarmActivity.getPrefKey("months") + i, true);

    	// The default flag is treated as true when missing, so an unset playback section gives -1
    	// for playback time, repeat count and repeat-after.
    	if (prefs.getBoolean("alarm_playback_default", true)) {
    		result.setPlaybackTime(-1);
        	result.setCountRepeat(-1);
        	result.setRepeatAfter(-1);
    	}
    	else {
        	result.setPlaybackTime(prefs.getInt(PreferencesAlarmActivity.getPrefKey("playbackTime"), AlarmsModel.PLAYBACK_TIME_DEFAULT));
        	result.setCountRepeat(prefs.getInt(PreferencesAlarmActivity.getPrefKey("countRepeat"), AlarmsModel.COUNT_REPEAT_DEFAULT));
        	result.setRepeatAfter(prefs.getInt(PreferencesAlarmActivity.getPrefKey("repeatAfter"), AlarmsModel.REPEAT_AFTER_DEFAULT));
    	}
    	result.setRepeat(prefs.getInt(PreferencesAlarmActivity.getPrefKey("repeat"), 1));
    	result.setVibra(prefs.getBoolean(PreferencesAlarmActivity.getPrefKey("vibra"), false));
    	result.setPlayTime(prefs.getBoolean(PreferencesAlarmActivity.getPrefKey("playTime"), true));
    	result.setRemoveAfterGoOff(prefs.getBoolean(PreferencesAlarmActivity.getPrefKey("removeAfterGoOff"), false));
    	result.setCloseAfterFinishPlay(prefs.getBoolean(PreferencesAlarmActivity.getPrefKey("closeAfterFinishPlay"), false));
    	result.setPeriodMinutes(prefs.getInt(PreferencesAlarmActivity.getPrefKey("periodMinutes"), 0));
    	result.setHourEnd((byte)prefs.getInt(PreferencesAlarmActivity.getPrefKey("hourEnd"), 0));
    	result.setMinuteEnd((byte)prefs.getInt(PreferencesAlarmActivity.getPrefKey("minuteEnd"), 0));

    	return result;
    }

	/**
	 * Adds the "alarm_" prefix, so "hour" becomes "alarm_hour"; literal keys used in this class,
	 * such as "alarm_daysOfWeek", are the same strings written out in full.
	 */
	public static String getPrefKey(String key) {
		return "alarm_" + key;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only the request code and grant results are forwarded to the sound helper; the
		// permission names are not passed on.
		mPreferenceSoundHelper.onRequestPermissionsResult(requestCode, grantResults);
	}

	/**
	 * Finds a direct child Preference of the category by key and exact class.
	 * @param category The category to search in.
	 * @param key The key of the preference to retrieve.
	 * @param clazz The exact class the preference must have.
	 * @return The {@link Preference} with the key and class, or null.
	 */
	private Preference findPreference(PreferenceCategory category, CharSequence key, Class clazz) {
		// Only direct children are searched, and the first child with the key and exact class
		// wins.
		final int size = category.getPreferenceCount();
		Preference preference = null;
		for (int i=0; i<size; i++) {
			preference = category.getPreference(i);
			String curKey = preference.getKey();
			if (curKey != null && curKey.contentEquals(key)) {
				// Comparing classes with == rejects subclasses, which is what lets onCreate tell
				// apart the two name rows that share one key.
				if (preference.getClass() == clazz)
					return preference;
			}
		}
		return null;
	}
}
