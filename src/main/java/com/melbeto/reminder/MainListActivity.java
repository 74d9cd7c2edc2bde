/*
 * Shows every alarm from the shared AlarmsModel singleton as a list sorted by go-off date, or,
 * when started with the NEW or EDIT action, only opens the alarm editor and finishes once the
 * editor returns. Editing goes through PreferencesAlarmActivity: editAlarm hands the alarm over
 * with the static alarmToPref before starting it, and onActivityResult reads it back with
 * alarmFromPref, saves it, restarts the alarms and rebuilds the list. Results from the editor, the
 * settings screen and the fast-alarm screen are told apart by request code. The context menu and
 * both dialogs share mSelectedAlarmId, which is kept across recreation. Model change callbacks and
 * a one-minute timer post list rebuilds onto the list view's queue.
 */
package com.melbeto.reminder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;

import com.melbeto.log.MyLog;
import com.melbeto.reminder.contacts.CheckEventsService;
import com.melbeto.reminder.domain.Alarm;
import com.melbeto.reminder.domain.AlarmComparator;
import com.melbeto.reminder.domain.AlarmsModel;
import com.melbeto.reminder.domain.DeviceHelper;
import com.melbeto.reminder.domain.OccursType;
import com.melbeto.reminder.domain.OnAlarmsChangeListener;
import com.melbeto.reminder.domain.OnItemCheckedChangeListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class MainListActivity extends ListActivity
{
	/**
	 * Intent action that opens the editor on a fresh alarm instead of showing the list.
	 */
	public static final String ACTION_REMINDER_NEW = "com.melbeto.reminder.ACTION_NEW";

	/**
	 * Intent action that opens the editor on the alarm whose id is in the "showAlarmId" extra, or
	 * finishes at once if no such alarm exists.
	 */
	public static final String ACTION_REMINDER_EDIT = "com.melbeto.reminder.ACTION_EDIT";

	/**
	 * True when started with one of the two actions; then no layout is set, no model listener is
	 * installed, and the activity finishes after the editor or fast-alarm screen returns.
	 */
	private boolean mIsItExternalAction = false;

	/**
	 * Id of the alarm chosen from the context menu or by the late go-off check; the menu handlers
	 * and dialogs look the alarm up again by this id instead of holding the object.
	 */
	private String mSelectedAlarmId;

	/**
	 * Sorted copy of the model's alarms that backs the adapter; positions from clicks, context
	 * menus and checkbox changes index into it, so it is always rebuilt together with the adapter.
	 */
	private final ArrayList<Alarm> mLocalList = new ArrayList<>();

	private static final int AC_PREF = 1;

	private static final int AC_PREF_EDIT_ALARM = 2;

	private static final int AC_FAST_ALARM = 3;

	/**
	 * Dialog ids live apart from the request codes, so the shared value 2 with AC_PREF_EDIT_ALARM
	 * does not clash.
	 */
	private static final int DIALOG_DELETE = 2;

	private static final int DIALOG_GO_OFF_LATE_EDIT = 3;

	/**
	 * Snapshot of the import settings taken just before the settings screen opens, compared on
	 * return to decide whether events must be re-imported.
	 */
	private String mOldImportEventsPref;

	/**
	 * DoSyncWithCalendar as "true" or "false" text taken when settings open; null, when settings
	 * were not opened from this instance, also counts as a change.
	 */
	private String mOldDoSyncPref;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The theme must be applied before super.onCreate so the views are built with it.
		DeviceHelper.setTheme(this);

		super.onCreate(savedInstanceState);

		// From Android 6 drawing over other apps is not a runtime permission: the user grants it
		// on its settings screen, which a fresh launch opens while it is not granted.
		if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& !Settings.canDrawOverlays(this))
		{
			startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:" + getPackageName())));
		}

		// Get the intent that started this activity
		Intent intent = getIntent();
		String action = intent.getAction();

		MyLog.appendLogApp(MyLog.Type.INFORMATION, "MainListActivity onCreate");
		if(action != null)
			MyLog.appendLogApp(MyLog.Type.INFORMATION, "action: " + action);

		if(action != null && action.compareTo(ACTION_REMINDER_NEW) == 0)
		{
			mIsItExternalAction = true;

			// A recreated screen (e.g. after a rotation) keeps the editor that is already open.
			if(savedInstanceState == null)
			{
				// No list layout is set on this path; the editor result decides what happens next.
				Alarm selectedAlarm = getModel().createNewAlarm();
				editAlarm(selectedAlarm);
			}
		}
		else if(action != null && action.compareTo(ACTION_REMINDER_EDIT)==0)
		{
			mIsItExternalAction = true;

			String alarmId = getIntent().getStringExtra("showAlarmId");

			Alarm selectedAlarm = getModel().findAlarmById(alarmId);

			if(selectedAlarm != null)
			{
				if(savedInstanceState == null)
					editAlarm(selectedAlarm);
			}
			else
				finish();
		}
		else
		{
			// Plain launch: schedules the event check and, if contact import is on, reads
			// birthdays now or first asks for READ_CONTACTS; on a grant the check runs from
			// onRequestPermissionsResult.
			CheckEventsService.schedule(this);

			if(CheckEventsService.isImportContactsEnabled(this))
			{
				if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS)
						== PackageManager.PERMISSION_GRANTED)
				{
					CheckEventsService.checkBirthdayEvents(this);
				}
				else
				{
					ActivityCompat.requestPermissions(this,
							new String[] { android.Manifest.permission.READ_CONTACTS },
							PERMISSIONS_REQUEST_READ_CONTACTS);
				}
			}

			// Restores the alarm the context menu was open for, so a dialog shown after a rotation
			// still finds it.
			if(savedInstanceState != null)
				mSelectedAlarmId = savedInstanceState.getString("mSelectedAlarmId");

			setContentView(R.layout.ac_alarms_list);

			findViewById(R.id.buttonAddNewAlarm).setOnClickListener(mButtonAddNewAlarmClick);
			findViewById(R.id.buttonAddFastAlarm).setOnClickListener(mButtonAddFastAlarmClick);

			registerForContextMenu(getListView());

			// The callback only posts a rebuild to the list view's queue instead of rebuilding the
			// adapter inside the model's call.
			getModel().setOnAlarmsChangeListener(new OnAlarmsChangeListener(){
				@Override
				public void onAlarmsChange(Alarm alarm)
				{
					MyLog.appendLogApp(MyLog.Type.INFORMATION, "onAlarmsChange received");

					updateListSync();
				}
			});

			setViewProperty();

			updateList();
		}
	}

	@Override
	protected void onDestroy()
	{
		MyLog.appendLogApp(MyLog.Type.INFORMATION, "MainListActivity onDestroy");
		// Drops a pending one-minute refresh so it cannot run against a destroyed activity.
		mHandler.removeCallbacks(mUpdateListTask);
		// The list screen set the model's listener in onCreate; it must not outlive the screen.
		if(!mIsItExternalAction)
			getModel().setOnAlarmsChangeListener(null);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putString("mSelectedAlarmId", mSelectedAlarmId);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		// Valid because mLocalList and the adapter are built from the same list in updateList.
		Alarm selectedAlarm = mLocalList.get(position);

		if(selectedAlarm != null)
			editAlarm(selectedAlarm);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == AC_PREF_EDIT_ALARM)
		{
			if(resultCode == RESULT_OK)
			{
				// The editor leaves its result where alarmFromPref reads it; a null or empty id
				// marks a new alarm.
				Alarm updatedAlarm = PreferencesAlarmActivity.alarmFromPref();
				MyLog.appendLogApp(MyLog.Type.INFORMATION, "Finish edit alarm: " + (updatedAlarm.getId() != null ? updatedAlarm.getId() : "null"));

				// When alarm changed - reset skip date and start date
				if(updatedAlarm.getId() != null && updatedAlarm.getId().length()>0)
				{
					// Only an existing alarm has a stored copy whose reminder and skip dates get
					// reset to the epoch.
					Alarm fromDB = getModel().findAlarmById(updatedAlarm.getId());
					if(fromDB != null)
					{
						fromDB.setReminderDate(new Date(0), false);
						fromDB.setSkipDate(new Date(0));
					}
				}

				// The alarm is saved first so that restartAlarms schedules its new settings.
				getModel().saveAlarm(updatedAlarm);
				getModel().restartAlarms();

				updateList();
			}
			else
				if(resultCode == PreferencesAlarmActivity.RESULT_DELETE)
				{
					// Alarm was deleted in the editor
					Alarm deletedAlarm = PreferencesAlarmActivity.alarmFromPref();
					if(deletedAlarm.getId() != null && deletedAlarm.getId().length() > 0)
						getModel().deleteAlarm(deletedAlarm, true);
				}
			// Runs for every result code, cancel included, so an external launch always ends after
			// the editor closes.
			if(mIsItExternalAction)
			{
				getModel().fireOnAlarmsChange(null);
				finish();
			}
		}
		else
			if(requestCode == AC_FAST_ALARM)
			{
				if(resultCode == RESULT_OK)
				{
					MyLog.appendLogApp(MyLog.Type.INFORMATION, "Finish add fast alarm: ");

					Bundle extras = data.getExtras();

					if(extras == null)
						MyLog.appendLogApp(MyLog.Type.ERROR, "Error getting Extras");
					else
					{
						// A fast alarm is on, plays the default sound and is removed after it goes
						// off; "Time" is an absolute time in milliseconds, so 0 would mean the
						// epoch.
						Alarm fastAlarm = getModel().createNewAlarm();

						fastAlarm.setOn(true);
						fastAlarm.setRemoveAfterGoOff(true);
						fastAlarm.setSoundDefault(true);
						fastAlarm.setPlaybackTime(-1);

						fastAlarm.setName(extras.getString("Name"));
						fastAlarm.setReminderDate(new Date(extras.getLong("Time")), true);

						getModel().saveAlarm(fastAlarm);
						getModel().restartAlarms();

						updateList();
					}
				}
				// As for the editor, an external launch finishes whatever the fast-alarm screen
				// returned.
				if(mIsItExternalAction)
				{
					getModel().fireOnAlarmsChange(null);
					finish();
				}
			}
		else
		if(requestCode == AC_PREF)
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

			// The log flag is re-read; if logging is on but storage writing is not granted, the
			// permission result later sets the flag to whether it was granted.
			MyLog.mEnabled = preferences.getBoolean(this.getString(R.string.pref_log_key), false);

			if(MyLog.mEnabled)
			{
				if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED)
				{
					ActivityCompat.requestPermissions(this,
							new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
							PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
				}
			}

			setViewProperty();

			// check if we need to re-import events
			if(mOldImportEventsPref == null ||
					mOldImportEventsPref.compareTo(getPrefToCheckReimportEvents()) != 0)
			{
				CheckEventsService.schedule(this);

				CheckEventsService.checkBirthdayEvents(this);
			}

			// Calendar sync is redone only when the DoSyncWithCalendar value has changed.
			if(mOldDoSyncPref == null || Boolean.parseBoolean(mOldDoSyncPref) !=
					preferences.getBoolean("DoSyncWithCalendar", false))
			{
				updateCalendarAfterSettingsChanged();
			}

			updateListSync();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Alarm selectedAlarm = mLocalList.get(info.position);

		// Saved here because onContextItemSelected and the delete dialog need to know which row
		// the menu belongs to.
		mSelectedAlarmId = selectedAlarm.getId();

		menu.setHeaderTitle(selectedAlarm.getName());
		getMenuInflater().inflate(R.menu.menu_context_alarms, menu);

		// Skipping is offered only for alarms that are on and repeat.
		if(!selectedAlarm.getOn() || selectedAlarm.getOccurs() == OccursType.Once)
			menu.removeItem(R.id.menuSkip);

		if(selectedAlarm.getShowInWidget())
			menu.findItem(R.id.menuShowOnWidget).setTitle(R.string.menu_hide_from_widget);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menuDelete:
				// A managed dialog is built once per id; onPrepareDialog refreshes its message for
				// the current alarm.
				showDialog(DIALOG_DELETE);
				break;
			case R.id.menuEdit:
			{
				Alarm selectedAlarm = getModel().findAlarmById(mSelectedAlarmId);
				editAlarm(selectedAlarm);
			}
			break;
			case R.id.menuShowOnWidget:
			{
				Alarm selectedAlarm = getModel().findAlarmById(mSelectedAlarmId);
				selectedAlarm.setShowInWidget(!selectedAlarm.getShowInWidget());

				getModel().saveAlarm(selectedAlarm);
			}
			break;
			case R.id.menuSkip:
			{
				Alarm selectedAlarm = getModel().findAlarmById(mSelectedAlarmId);
				getModel().skipAlarm(selectedAlarm);
			}
			break;
		}
		// Returns true for every item, handled or not.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menuSettings)
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

			SharedPreferences.Editor prefEditor = preferences.edit();

			// set not re-import clicked
			prefEditor.putInt("ReimportEventsClicked", 0);

			prefEditor.apply();

			mOldImportEventsPref = getPrefToCheckReimportEvents();

			mOldDoSyncPref = Boolean.toString(preferences.getBoolean("DoSyncWithCalendar", false));

			Intent intent = new Intent().setClass(this, PreferencesActivity.class);
			startActivityForResult(intent, AC_PREF);
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		// The alarm may be absent; the message then ends with an empty name.
		Alarm selectedAlarm = getModel().findAlarmById(mSelectedAlarmId, false);

		switch (id)
		{
			case DIALOG_DELETE:
				dialog = new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.stat_sys_warning)
						.setMessage(getResources().getString(R.string.alert_dialog_delete_message) + "\n" + (selectedAlarm != null ? selectedAlarm.getName() : ""))
						.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									// Looked up again at click time, because mSelectedAlarmId may
									// have changed since the dialog was built.
									Alarm selectedAlarm = getModel().findAlarmById(mSelectedAlarmId);
									getModel().deleteAlarm(selectedAlarm, true);
								}
							})
						.setNegativeButton(android.R.string.no, null)
						.create();
				break;
			case DIALOG_GO_OFF_LATE_EDIT:
			{
				dialog = new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.stat_sys_warning)
						.setMessage(getResources().getString(R.string.alert_dialog_go_off_time_late_edit_message) + "\n" + (selectedAlarm != null ? selectedAlarm.getName() : ""))
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										Alarm selectedAlarm = getModel().findAlarmById(mSelectedAlarmId);
										editAlarm(selectedAlarm);
									}
								})
						.setNegativeButton(android.R.string.no, null)
						.create();
				break;
			}
				default:
					dialog = null;
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Needed because onCreateDialog runs only once per id, so its message would keep the first
		// alarm's name.
		Alarm selectedAlarm = getModel().findAlarmById(mSelectedAlarmId, false);

		switch (id)
		{
			case DIALOG_DELETE:
				((AlertDialog)dialog).setMessage(getResources().getString(R.string.alert_dialog_delete_message) + "\n" + (selectedAlarm != null ? selectedAlarm.getName() : ""));
				break;
			case DIALOG_GO_OFF_LATE_EDIT:
				((AlertDialog)dialog).setMessage(getResources().getString(R.string.alert_dialog_go_off_time_late_edit_message) + "\n" + (selectedAlarm != null ? selectedAlarm.getName() : ""));
				break;
		}
	}

	private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 0;
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
	/**
	 * Both calendar request codes share one handler below.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_CALENDAR = 3;
	private static final int PERMISSIONS_REQUEST_READ_CALENDAR = 4;

	@Override
	public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults)
	{
		if(permsRequestCode == PERMISSIONS_REQUEST_READ_CONTACTS)
		{
			if (grantResults.length == 1
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				CheckEventsService.checkBirthdayEvents(this);
			}
		}
		else
			if(permsRequestCode == PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
			{
				MyLog.mEnabled = (grantResults.length == 1
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED);
			}
			else
				if(permsRequestCode == PERMISSIONS_REQUEST_WRITE_CALENDAR ||
						permsRequestCode == PERMISSIONS_REQUEST_READ_CALENDAR)
				{
					// On a grant the update is retried, and it asks for the next missing
					// permission: a WRITE_CALENDAR grant leads to a READ_CALENDAR request, and
					// that grant finally runs the update.
					if (grantResults.length >= 1
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						updateCalendarAfterSettingsChanged();
					}
				}
	}

	/**
	 * Asks for WRITE_CALENDAR, then READ_CALENDAR, one per call, and pushes the sync setting to
	 * the model only when both are granted.
	 */
	private void updateCalendarAfterSettingsChanged()
	{
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_CALENDAR)
				!= PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this,
					new String[] { android.Manifest.permission.WRITE_CALENDAR },
					PERMISSIONS_REQUEST_WRITE_CALENDAR);
		}
		else
		{
			if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_CALENDAR)
					!= PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.READ_CALENDAR },
						PERMISSIONS_REQUEST_READ_CALENDAR);
			}
			else
			{
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				boolean doSync = preferences.getBoolean("DoSyncWithCalendar", false);

				getModel().updateCalendar(doSync);
			}
		}
	}

	/**
	 * Opens the editor on a fresh model alarm; it is saved only if the editor returns RESULT_OK.
	 */
	private final View.OnClickListener mButtonAddNewAlarmClick = new View.OnClickListener(){
		public void onClick(View v) {
			Alarm selectedAlarm = getModel().createNewAlarm();
			editAlarm(selectedAlarm);
		}
	};

	private final View.OnClickListener mButtonAddFastAlarmClick = new View.OnClickListener(){
		public void onClick(View v) {
			MyLog.appendLogApp(MyLog.Type.INFORMATION, "Add fast alarm");

			Intent intent = new Intent().setClass(MainListActivity.this, FastAlarmActivity.class);
			startActivityForResult(intent, AC_FAST_ALARM);
		}
	};

	private AlarmsModel getModel()
	{
		return AlarmsModel.getInstance();
	}

	/**
	 * Created with the activity on the main thread, so its delayed tasks run there.
	 */
	private final Handler mHandler = new Handler();

	private void updateListSync()
	{
		// Posting to the list view's queue makes updateList run on the UI thread, after the
		// current callback has returned.
		getListView().post(new Runnable() {
			@Override
			public void run() {
				updateList();
			}
		});
	}

	private void updateList()
	{
		mLocalList.clear();

		mLocalList.addAll(getModel().getAlarms());

		// Sorted with AlarmComparator on "goOffDate" so the list order follows the go-off time.
		Collections.sort(mLocalList, new AlarmComparator("goOffDate", true));

		// A new adapter each time, since mLocalList was just refilled and positions must match it.
		AlarmListAdapter adapter = new AlarmListAdapter(this, mLocalList);
		adapter.setOnItemCheckedChangeListener(mOnItemCheckedChangeListener);

		setListAdapter(adapter);

		// While a timer-style alarm exists, each rebuild schedules the next one a minute later, so
		// the list refreshes every minute.
		if(getModel().showAsTimerExist())
			mHandler.postDelayed(mUpdateListTask, DateUtils.MINUTE_IN_MILLIS);
	}

	private final Runnable mUpdateListTask = new Runnable() {
		@Override
		public void run() {
			updateListSync();
		}
	};

	OnItemCheckedChangeListener mOnItemCheckedChangeListener = new OnItemCheckedChangeListener()
	{
		public void onItemCheckedChange(int position, boolean checked)
		{
			// Turning on an alarm whose next go-off time is already past does not switch it on: it
			// offers to edit the alarm, and the redraw puts the checkbox back to its stored state.
			Alarm selectedAlarm = mLocalList.get(position);

			if(checked)
			{
				Calendar now = Calendar.getInstance();
				Calendar goOffDate = selectedAlarm.calculateGoOffTime(now);

				if(goOffDate.before(now))
				{
					mSelectedAlarmId = selectedAlarm.getId();
					showDialog(DIALOG_GO_OFF_LATE_EDIT);

					updateListSync();

					return;
				}
			}
			// Turning an alarm off, or on with a future go-off time, goes straight to the model.
			getModel().setAlarmOn(selectedAlarm, checked);
		}
	};

	private void editAlarm(Alarm alarm)
	{
		MyLog.appendLogApp(MyLog.Type.INFORMATION, "Edit alarm: " + (alarm.getId() != null ? alarm.getId() : "null"));

		Intent intent = new Intent().setClass(this, PreferencesAlarmActivity.class);

		// Must run before startActivityForResult so the editor finds the alarm when it starts.
		PreferencesAlarmActivity.alarmToPref(alarm);

		startActivityForResult(intent, AC_PREF_EDIT_ALARM);
	}

	private void setViewProperty()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		ImageView listViewBackImage = findViewById(R.id.listViewBackImage);

		// Defaults to opaque black when no color is saved.
		listViewBackImage.setBackgroundColor(preferences.getInt(this.getString(R.string.pref_listview_back_color_key), 0xff000000));

		String filePath = preferences.getString(this.getString(R.string.pref_listview_image_background_key), "default");

		if (((filePath != null) && (filePath.length() != 0)))
		{
			File imgFile = new File(filePath);

			// "default" or a file that does not exist both give the bundled background; an empty
			// path shows no image at all.
			if (filePath.compareTo("default") != 0 && imgFile.exists())
				listViewBackImage.setImageURI(Uri.fromFile(imgFile));
			else
				listViewBackImage.setImageResource(R.drawable.background);
		}
		else
			listViewBackImage.setImageDrawable(null);

		// Makes the adapter pick up the new colors when it next draws.
		AlarmListAdapter.mUpdateColors = true;
	}

	/**
	 * Joins the import settings and the re-import click flag into one string for change detection.
	 * For example, values 1, 0, 9, 30 and 0 give "1 0 9 30 0".
	 */
	private String getPrefToCheckReimportEvents()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		String oldPrefToCheck = Integer.toString(preferences.getInt("ImportEventsFor", 0));
		oldPrefToCheck += " " + Integer.toString(preferences.getInt("ImportEventsSetBefore", 0));
		oldPrefToCheck += " " + Integer.toString(preferences.getInt("ImportEventsHours", 0));
		oldPrefToCheck += " " + Integer.toString(preferences.getInt("ImportEventsMinutes", 0));

		oldPrefToCheck += " " + Integer.toString(preferences.getInt("ReimportEventsClicked", 0));

		return oldPrefToCheck;
	}
}
