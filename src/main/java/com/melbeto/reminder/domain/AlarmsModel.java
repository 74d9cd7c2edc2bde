/*
 * Keeps the app's in-memory list of Alarm objects and coordinates everything that happens to it:
 * persistence through AlarmsXML, scheduling with AlarmManager, optional mirroring into the device
 * calendar, notifications, and home-screen widget refreshes. Most mutating methods follow the same
 * sequence: change the stored Alarm, cancel or rebuild the pending intents, save the list, notify
 * the single change listener, then start or stop the widget update job according to the timer
 * alarms. Only the earliest due alarm is ever scheduled. It is scheduled as a pair of
 * PendingIntents, one for a service and one for a broadcast, both keyed by the hash of the alarm
 * id. Per-alarm sound and playback settings fall back to shared preferences when the alarm marks
 * them as default or unset.
 */
package com.melbeto.reminder.domain;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.melbeto.calendarview.CountEventsProvider;
import com.melbeto.log.MyLog;
import com.melbeto.reminder.R;
import com.melbeto.reminder.ShowAlarmService;
import com.melbeto.reminder.SysIntentReceiver;
import com.melbeto.reminder.UpdateWidgetJobService;
import com.melbeto.reminder.UpdateWidgetService;
import com.melbeto.reminder.contacts.CalendarHelperInstance;
import com.melbeto.reminder.dataaccess.AlarmsXML;
import com.melbeto.reminder.dataaccess.FileUtil;
import com.melbeto.reminder.services.ICalendarHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import widget.ReminderWidgetProvider;
import widget.ReminderWidgetProvider4x2;
import widget.ReminderWidgetProvider4x4;

/**
 * Registered as the Application, so Android creates exactly one instance and calls onCreate before
 * other components; that instance is then reached through the static getInstance.
 */
public class AlarmsModel extends Application implements CountEventsProvider {

    /**
     * Fallback values given to SharedPreferences.getInt when a key is absent, used both when
     * building a new alarm in createNewAlarm and when resolving an existing alarm's settings
     * below.
     */
    public static final int	VOLUME_FROM_DEFAULT		= 20;
    public static final int	VOLUME_TO_DEFAULT		= 100;
    public static final int VOLUME_IN_DEFAULT       = 20;
    public static final int	COUNT_REPEAT_DEFAULT	= 3;
    public static final int	REPEAT_AFTER_DEFAULT	= 5;
    public static final int	PLAYBACK_TIME_DEFAULT	= 60;

    /**
     * Intent extra keys: the id lets the receiving component find the alarm, and the unique data
     * is the current time in millis when scheduling and null when cancelling, which still matches
     * because AlarmManager compares intents without their extras.
     */
    public static final String EXTRAS_SHOW_ALARM_ID = "showAlarmId";
    public static final String EXTRAS_SHOW_ALARM_UNIQUE_DATA = "showAlarmUniqueData";
    /**
     * File name handed to FileUtil for exporting and importing the preferences alongside the
     * alarms.
     */
    private static final String DB_EXPORT_SETTINGS_FILE_NAME = "hmremsettings.xml";

    /**
     * Static so the static widget-id helpers can use it; set either by setAppContext or by
     * onCreate, which only fills it when it is still null.
     */
    private static Context                  mContext  = null;
    /**
     * These three collaborators may be injected through the setters; any still null are created in
     * initAndLoadAlarms, so injection only takes effect if done before the first getInstance call.
     */
    private AlarmsXML                       mDaAlarms = null;
    private ICalendarHelper                 mCalendarHelper = null;
    private SharedPreferences               mSharedPref = null;
    /**
     * Guards the one-time load; importAlarms clears it to force a reload from storage.
     */
    private boolean                         mInitialized = false;
    /**
     * Assigned only in onCreate, so getInstance needs onCreate to have run first.
     */
    private static AlarmsModel              mModel    = null;
    private OnAlarmsChangeListener          mOnAlarmsChangeListener = null;
    /**
     * Kept so the custom handler can pass every crash on after logging it.
     */
    private Thread.UncaughtExceptionHandler mPreviousHandler = null;
    /**
     * One flag for all alarms: once any notification is shown, showNotification does nothing until
     * a hideNotification call reports success.
     */
    private boolean                         mNotificationIsShown = false;

    /**
     * The single source of truth for alarms; getAlarms hands out this same list, so callers see
     * and affect every change.
     */
    private final ArrayList<Alarm> mAlarms = new ArrayList<>();

    @NonNull
    public static AlarmsModel getInstance() {
        // Runs on every call but does real work only the first time, because of the mInitialized
        // flag checked inside the synchronized method.
        mModel.initAndLoadAlarms();
        return mModel;
    }

    public static Context getAppContext() {
        return mContext;
    }

    /**
     * A context set here before onCreate is kept, since onCreate only assigns mContext when it is
     * null.
     */
    public static void setAppContext(Context context) {
        mContext = context;
    }

    public AlarmsModel() {
        super();
    }

    public void setDataAccess(AlarmsXML dataAccess) {
        mDaAlarms = dataAccess;
    }

    public void setCalendarHelper(ICalendarHelper helper) {
        mCalendarHelper = helper;
    }

    public void setSharedPreferences(SharedPreferences sharedPreferences) {
        mSharedPref = sharedPreferences;
    }


    @Override
    public void onCreate() {

        // The crash handler is installed before anything else so that failures later in startup
        // are logged too.
        mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());

        // save context
        if (null == mContext) {
            // used for FileUtil class
            mContext = getApplicationContext();
        }
        // MyLog is configured before its first use at the end of this method; the log flag is read
        // from the default preferences directly because mSharedPref is not created until
        // initAndLoadAlarms.
        MyLog.mContext = mContext;
        MyLog.appName = "rem";

        MyLog.mEnabled = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(mContext.getString(R.string.pref_log_key), false);

        super.onCreate();

        mModel = this;

        // Localized unit abbreviations are stored in static fields of Alarm, so they must be set
        // before any alarm text is formatted.
        Alarm.abbShortMinutes = mContext.getString(R.string.short_minute);
        Alarm.abbShortHours = mContext.getString(R.string.short_hour);
        Alarm.abbShortDays = mContext.getString(R.string.short_day);

        // Installs a VM policy built with no detections or penalties, replacing whatever VM policy
        // was active.
        StrictMode.setVmPolicy(
                new StrictMode.VmPolicy.Builder()
                        .build()
        );

        MyLog.appendLogApp(MyLog.Type.INFORMATION, "Model created: " + CommonUtils.getVersionString(mContext));
    }

    public List<Alarm> getAlarms() {
        return mAlarms;
    }
    
    public void setOnAlarmsChangeListener(OnAlarmsChangeListener listener) {
        mOnAlarmsChangeListener = listener;
    }

    /**
     * Synchronized so two threads making the first getInstance call cannot load the list twice;
     * the flag is set only after loading and checking the widget service.
     */
    private synchronized void initAndLoadAlarms() {

        if (!mInitialized) {
            MyLog.appendLogApp(MyLog.Type.INFORMATION, "Model initializing");
            if (mDaAlarms == null) mDaAlarms = new AlarmsXML(mContext);
            if (mCalendarHelper == null) mCalendarHelper = new CalendarHelperInstance(this);
            if (mSharedPref == null) mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);

            reloadAlarmsAndCheckWidgetUpdateService();
            mInitialized = true;
        }
    }

    /**
     * A failed load only shows a notification; initialization still completes and is not retried
     * until importAlarms clears the flag.
     */
    private void reloadAlarmsAndCheckWidgetUpdateService() {
        // load
        if (!mDaAlarms.loadAlarms(mAlarms)) {
            // can't load alarms
            AndroidNotificationsHelper.showNotificationLoadError(this, getAppContext());
        }
        checkWidgetUpdateService();
    }
    
    // save new alarm or update exists
    public void saveAlarm(Alarm itemNew) {
        saveAlarm(itemNew, false);
    }

    /**
     * With a non-empty id that matches a stored alarm, the edit is copied onto the stored object.
     * With no id, a UUID is assigned and the alarm is added. With an unmatched id, or when
     * newAlways is true, the alarm is added under its own id. The AlarmManager schedule is not
     * rebuilt here.
     */
    public void saveAlarm(Alarm itemNew, boolean newAlways) {

        boolean newAlarm = true;
        // TextUtils.isEmpty also returns true for null, so this condition accepts only ids with at
        // least one character.
        if (itemNew.getId() != null && !TextUtils.isEmpty(itemNew.getId())) {

            if (!newAlways) {
                Alarm itemExists = findAlarmById(itemNew.getId());
                if (itemExists != null) {
                    // Copying into the existing instance keeps references held elsewhere valid,
                    // and the calendar update uses that instance because it holds the stored
                    // calendar event id.
                    itemNew.copyEditableDataTo(itemExists);
                    updateAlarmInCalendar(itemExists);
                    newAlarm = false;
                }
            }
        } else {
            // this is new alarm
            itemNew.setId(UUID.randomUUID().toString());

            MyLog.appendLogApp(MyLog.Type.INFORMATION, "New alarm: " + itemNew.getId());
        }

        if (newAlarm) {
            mAlarms.add(itemNew);
            updateAlarmInCalendar(itemNew);
        }
        checkWidgetUpdateService();
        saveAlarms(true);
    }

    /**
     * A calendar id of -1 means no linked event. An alarm that is on gets its event updated or
     * created and the new id stored; an alarm that is off loses its event and its id is reset to
     * -1. Nothing is saved here, so callers must save afterwards.
     */
    private void updateAlarmInCalendar(Alarm alarm) {
        if (doSyncWithCalendar()) {
            if (alarm.getOn()) {
                if (alarm.getCalendarId() > -1) {
                    // update
                    mCalendarHelper.updateEvent(alarm.getCalendarId(),
                            alarm.getName(),
                            alarm.getGoOffDate());
                    MyLog.appendLogApp(MyLog.Type.INFORMATION, "update calendar: " + alarm.getCalendarId());
                } else {
                    long eventId = mCalendarHelper.addEvent(alarm.getName(), alarm.getGoOffDate());
                    alarm.setCalendarId(eventId);
                    MyLog.appendLogApp(MyLog.Type.INFORMATION, "added calendar: " + alarm.getCalendarId());
                }
            } else {
                // delete record from calendar
                if (alarm.getCalendarId() > -1) {
                    mCalendarHelper.deleteEvent(alarm.getCalendarId());
                    MyLog.appendLogApp(MyLog.Type.INFORMATION, "delete calendar: " + alarm.getCalendarId());
                }
                alarm.setCalendarId(-1);
            }
        }
    }

    public void deleteAlarms() {
        // Walks backwards because each deleteAlarm call removes the element from mAlarms; counting
        // down keeps the remaining indices valid.
        for (int i = mAlarms.size() - 1; i >= 0; i--) {
            deleteAlarm(mAlarms.get(i), false);
        }
    }

    /**
     * Looks the alarm up by id, so a copy carrying the same id deletes the stored instance. Its
     * pending intents are cancelled before removal, and restartAlarms runs after removal so the
     * next nearest alarm is scheduled without it. The flag only decides whether saveAlarms
     * refreshes widgets, though restartAlarms refreshes them anyway.
     */
    public void deleteAlarm(Alarm alarm, boolean saveAndCheckWidgets) {
        if (alarm != null) {
            MyLog.appendLogApp(MyLog.Type.INFORMATION, "Delete alarm: " + alarm.getId());

            Alarm itemExists = findAlarmById(alarm.getId());
            if (itemExists != null) {

                cancelAlarm(itemExists);
                mAlarms.remove(itemExists);
                if (doSyncWithCalendar()) {
                    if (itemExists.getCalendarId() > -1) {
                        mCalendarHelper.deleteEvent(itemExists.getCalendarId());
                    }
                }

                restartAlarms();
                saveAlarms(saveAndCheckWidgets);
                fireOnAlarmsChange(null);

                checkWidgetUpdateService();
            }
        } else {
            MyLog.appendLogApp(MyLog.Type.ERROR, "Delete alarm: alarm = null");
        }
    }

    public void deleteAlarmAfterGoOffIfNeed(Alarm alarm) {
        // Only one-time alarms with the remove-after-go-off option are deleted; repeating alarms
        // are kept.
        if (alarm.getOccurs() == OccursType.Once && alarm.getRemoveAfterGoOff()) {
            MyLog.appendLogApp(MyLog.Type.INFORMATION, "Delete after go off");
            deleteAlarm(alarm, false);
        }
    }

    @Nullable
    public Alarm findAlarmById(@NonNull String id) {
        return findAlarmById(id, true);
    }

    @Nullable
    public Alarm findAlarmById(@NonNull String id, boolean writeLogError) {
        for (Alarm alarm : mAlarms) {
            if (alarm.getId().compareTo(id) == 0)
                return alarm;
        }

        if (writeLogError) {
            MyLog.appendLogApp(MyLog.Type.ERROR,
                    "Alarm not found. findAlarmById id: " + id + Log.getStackTraceString(new Exception()));
        }
        return null;
    }

    // The next time on which an alarm should go off.
    @Nullable
    public Alarm getNearestAlarm() {
        Alarm result = null;
        for (Alarm alarm : mAlarms) {
            if (alarm.getGoOffDate().getTime() > 0 && !alarm.getSkipBecauseOnScreen()) {
                if (result == null
                        || result.getGoOffDate().getTime() > alarm.getGoOffDate().getTime()) {
                    result = alarm;
                }
            }
        }
        return result;
    }

    /**
     * Attempts to restart all alarms for nearest alarm.
     * Set them only if GoOffDate > 0
     */
    public void restartAlarms() {
        MyLog.appendLogApp(MyLog.Type.INFORMATION, "restart alarms");

        // The nearest alarm is found before cancelling because cancelling does not change go-off
        // dates, and the loop then clears the show intents of every alarm, so at most one show
        // alarm stays scheduled afterwards.
        Alarm nearestAlarm = getNearestAlarm();

        for (Alarm alarm : mAlarms) {
            cancelAlarm(alarm);
        }

        MyLog.appendLogApp(MyLog.Type.INFORMATION, "all alarms canceled");

        if (nearestAlarm != null) {
            Date goOffDate = nearestAlarm.getGoOffDate();
            long dateMillis = goOffDate.getTime();
            // getNearestAlarm already excludes times of 0, so this branch is a guard that normally
            // does not run.
            if (dateMillis > 0) {
                MyLog.appendLogApp(MyLog.Type.INFORMATION,
                        "start alarm " + nearestAlarm.getName() + " " + nearestAlarm.getId()
                                + " at: " + Alarm.DateTimeFormat.format(goOffDate));
                AlarmManager am = (AlarmManager) getAppContext().getSystemService(ALARM_SERVICE);
                if (am != null) {
                    // The same unique value goes into both intents of the pair;
                    // FLAG_UPDATE_CURRENT on the PendingIntent replaces the extras of any earlier
                    // one with the same identity.
                    String uniqueId = String.valueOf(System.currentTimeMillis());
                    setAlarm(am, dateMillis, getAlarmIntent(nearestAlarm, "com.melbeto.reminder.SHOWALARM", uniqueId));
                    setAlarm(am, dateMillis, getAlarmBCIntent(nearestAlarm, "com.melbeto.reminder.BC_SHOWALARM", uniqueId));
                } else {
                    MyLog.appendLogApp(MyLog.Type.ERROR, "AlarmManager == null");
                }
            } else {
                MyLog.appendLogApp(MyLog.Type.INFORMATION, "nearestAlarm go off time is 0");
            }
        } else {
            MyLog.appendLogApp(MyLog.Type.INFORMATION, "nearestAlarm == null");
        }

        updateWidget();
    }

    // this method for backward compatibility.
    private void setAlarm(@NonNull final AlarmManager am, long time, @NonNull PendingIntent pendingIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
    }
    
    //---------------------------------------------------------------------------------------------
    // start repeat for alarm

    /**
     * start repeat for alarm
     */
    public void startAlarmsRepeat(Alarm alarm) {
        MyLog.appendLogApp(MyLog.Type.INFORMATION, "startAlarmsRepeat");

        // start a repeat alarm
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        int repeatAfter = getPlaybackRepeatAfter(alarm);

        cal.add(Calendar.MINUTE, repeatAfter);
        MyLog.appendLogApp(MyLog.Type.INFORMATION, "start repeat alarm at: " + Alarm.DateTimeFormat.format(cal.getTime()));
        AlarmManager am = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);

        String uniqueId = String.valueOf(System.currentTimeMillis());
        // Service
        {
            PendingIntent pendingIntent = getAlarmIntent(alarm, "com.melbeto.reminder.REPEATALARM", uniqueId);
            setAlarm(am, cal.getTimeInMillis(), pendingIntent);
        }
        // Broadcast
        {
            PendingIntent pendingIntent = getAlarmBCIntent(alarm, "com.melbeto.reminder.BC_REPEATALARM", uniqueId);
            setAlarm(am, cal.getTimeInMillis(), pendingIntent);
        }
    }

    /**
     * Cancelling with null extras still matches the scheduled intents, since matching uses the
     * action, component and request code and ignores extras.
     */
    public void stopAlarmsRepeat(Alarm alarm) {
        MyLog.appendLogApp(MyLog.Type.INFORMATION, "stopAlarmsRepeat");

        AlarmManager am = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(getAlarmIntent(alarm, "com.melbeto.reminder.REPEATALARM", null));
            am.cancel(getAlarmBCIntent(alarm, "com.melbeto.reminder.BC_REPEATALARM", null));
        }
    }

    //---------------------------------------------------------------------------------------------
    // ALARM CONTROL
    
    public void alarmWentOff(Alarm a) {
        Calendar now = Calendar.getInstance();
        alarmWentOff(a, now);
    }
    
	/**
	 * Clears the snooze date and recalculates the go-off date for the alarm that fired. A one-time
	 * alarm without a period is switched off. With a period it stays on only while another period
	 * fits before the end time. For example, at 17:50 (1070 minutes) with a 30-minute period and
	 * an end of 18:00 (1080), 1100 exceeds 1080, so it is turned off. The schedule is not
	 * restarted here.
	 */
	public void alarmWentOff(Alarm a, Calendar nowCal) {
		Alarm alarm = findAlarmById(a.getId());
		if (alarm != null) {
			cancelAlarm(alarm);
            alarm.setReminderDate(new Date(0), false);
            alarm.resetGoOffDate();
			if (alarm.getOccurs() == OccursType.Once) {
                if (alarm.getPeriodMinutes() > 0) {
                    int curInMinutes = nowCal.get(Calendar.HOUR_OF_DAY) * 60 + nowCal
                            .get(Calendar.MINUTE);
                    int endInMinutes = alarm.getHourEnd() * 60
                            + alarm.getMinuteEnd();
                    if (curInMinutes + alarm.getPeriodMinutes() > endInMinutes) {
                        MyLog.appendLogApp(MyLog.Type.INFORMATION, "turn off Once alarm");
                        alarm.setOn(false);
                    }
                } else {
                    MyLog.appendLogApp(MyLog.Type.INFORMATION, "turn off Once alarm");
                    alarm.setOn(false);
                }
			}
            saveAlarms(true);
        	fireOnAlarmsChange(alarm);
            hideNotification(alarm);
        	checkWidgetUpdateService();
		}
	}
	
	/**
	 * Snoozes relative to now, for example 10 minutes at 08:00 gives 08:10; playTimes is passed
	 * through to the stored reminder date.
	 */
	public void alarmSnooze(Alarm a, int minutes, boolean playTimes) {
        MyLog.appendLogApp(MyLog.Type.INFORMATION, "alarmSnooze " + minutes);

        Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());
		now.add(Calendar.MINUTE, minutes);

		alarmSnoozeTo(a, now.getTime(), playTimes);
	}

	public void alarmSnoozeTo(Alarm a, Date date) {
        alarmSnoozeTo(a, date, true);
    }

    /**
     * The go-off date is reset before the reminder date is set, and the alarm is forced on so the
     * snooze takes effect even if the alarm was off; AlarmManager is not rescheduled here.
     */
    public void alarmSnoozeTo(Alarm a, Date date, boolean playTimes) {
		Alarm alarm = findAlarmById(a.getId());
		if (alarm != null) {
            alarm.resetGoOffDate();

			MyLog.appendLogApp(MyLog.Type.INFORMATION, "alarmSnoozeTo " + Alarm.DateTimeFormat.format(date));
			alarm.setReminderDate(date, playTimes);
			alarm.setOn(true);
            saveAlarms(true);
        	fireOnAlarmsChange(alarm);
        	checkWidgetUpdateService();
		}
	}
	
	// asks the service to release its wake lock
	public void releaseServerWakeupLock() {
        // Delivered through a service PendingIntent with request code 0. FLAG_IMMUTABLE is added
        // on M and later, where it is available, and a cancelled intent is only logged.
        Intent intent = new Intent("com.melbeto.reminder.RELEASEWAKEUPLOCK", null, getAppContext(), ShowAlarmService.class);
 
        //Use the created intent and wake up the service
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.getService(getBaseContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE).send();
            } else {
                PendingIntent.getService(getBaseContext(), 0, intent, 0).send();
            }

        } catch (PendingIntent.CanceledException e) {
        	MyLog.appendLogApp(MyLog.Type.ERROR, "Error send Release");
        }
    }

	/**
	 * Clears any snooze date and syncs the calendar event before restartAlarms recomputes the
	 * nearest alarm; the save skips the widget refresh because restartAlarms has already done it.
	 */
	public void setAlarmOn(Alarm alarm, boolean on) {
		alarm.setOn(on);
        alarm.setReminderDate(new Date(0), true);
        updateAlarmInCalendar(alarm);

        restartAlarms();
		saveAlarms(false);
        fireOnAlarmsChange(alarm);
        hideNotification(alarm);

        checkWidgetUpdateService();
	}
	
	//---------------------------------------------------------------------------------------------
	
	public void skipAlarm(Alarm alarm) {
        alarm.setSkipDate(alarm.getGoOffDate());
		restartAlarms();
        saveAlarms(false);
        fireOnAlarmsChange(alarm);
	}
	
	/**
	 * Only one listener is held, and a later setOnAlarmsChangeListener call replaces it;
	 * deleteAlarm passes null instead of an alarm.
	 */
	public void fireOnAlarmsChange(Alarm alarm) {
        MyLog.appendLogApp(MyLog.Type.INFORMATION, "fireOnAlarmsChange");
        if (mOnAlarmsChangeListener != null) {
        	MyLog.appendLogApp(MyLog.Type.INFORMATION, "fireOnAlarmsChange sent");
        	mOnAlarmsChangeListener.onAlarmsChange(alarm);
        }
    }
	
	/**
	 * Cancels both show intents of the alarm; repeat intents use other actions and are only
	 * cancelled by stopAlarmsRepeat.
	 */
	private void cancelAlarm(Alarm alarm) {
        AlarmManager am = (AlarmManager) mContext
                .getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // Service
            am.cancel(getAlarmIntent(alarm, "com.melbeto.reminder.SHOWALARM", null));
            // Broadcast
            am.cancel(getAlarmBCIntent(alarm, "com.melbeto.reminder.BC_SHOWALARM", null));
        } else {
            MyLog.appendLogApp(MyLog.Type.ERROR, "Error getting AlarmManager on cancel");
        }
    }

    /**
     * The request code is the hash of the alarm id and the action tells show and repeat apart, so
     * scheduling the same alarm and action again replaces the earlier PendingIntent. Android S and
     * later require an explicit mutability flag, hence FLAG_MUTABLE there.
     */
    private PendingIntent getAlarmIntent(Alarm alarm, String action, String uniqueId) {
        final Intent intent = new Intent(action, null, getAppContext(), ShowAlarmService.class);
        intent.putExtra(EXTRAS_SHOW_ALARM_ID, alarm.getId());
        intent.putExtra(EXTRAS_SHOW_ALARM_UNIQUE_DATA, uniqueId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getService(getAppContext(),
                    alarm.getId().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
        return PendingIntent.getService(getAppContext(),
                alarm.getId().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Broadcast twin of getAlarmIntent, aimed at SysIntentReceiver, with the same request code and
     * flag rules.
     */
    private PendingIntent getAlarmBCIntent(Alarm alarm, String action, String uniqueId) {
        final Intent intent = new Intent(action, null, getAppContext(), SysIntentReceiver.class);
        intent.putExtra(EXTRAS_SHOW_ALARM_ID, alarm.getId());
        intent.putExtra(EXTRAS_SHOW_ALARM_UNIQUE_DATA, uniqueId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getBroadcast(getAppContext(),
                    alarm.getId().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
        return PendingIntent.getBroadcast(getAppContext(),
                alarm.getId().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
	//---------------------------------------------------------------------------------------------

    private synchronized void saveAlarms(boolean saveAndCheckWidgets) {
    	mDaAlarms.saveAlarms(mAlarms);

    	if (saveAndCheckWidgets) updateWidget();
    }
    
    //---------------------------------------------------------------------------------------------
    // WIDGETS
    
	public void updateWidget() {
        // update 4x1 widgets
        int[] widgetIDs = getWidget4x1Ids();
        if (widgetIDs.length > 0) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(getAppContext());
            ReminderWidgetProvider.updateWidget(getAppContext(), mgr, widgetIDs, mAlarms);
        }

        // update 4x2 and 4x4 widgets
        widgetIDs = getWidgetOthersIds();
        if (widgetIDs.length > 0) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(getAppContext());
            ReminderWidgetProvider4x2.updateWidget(getAppContext(), mgr, widgetIDs, mAlarms);
        }
    }

    /**
     * Static and dependent on mContext, so it may only be called after the context has been set;
     * the id list is built only when logging is on.
     */
    public static int[] getWidget4x1Ids() {
        ComponentName comp = new ComponentName(getAppContext(), ReminderWidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(getAppContext());
        int widgetIDs[] = manager.getAppWidgetIds(comp);
        if (MyLog.mEnabled && (widgetIDs.length > 0)) {
        	StringBuilder sb = new StringBuilder();
        	for (int id: widgetIDs) {
        		if (sb.length() != 0) sb.append(", ");
        		sb.append(id);
        	}
        	MyLog.appendLogApp(MyLog.Type.INFORMATION, "4x1 widgets: " + sb.toString());
        }
        return widgetIDs;
    }

    /**
     * Returns the 4x2 ids followed by the 4x4 ids in one array, for example [3, 7] and [9] give
     * [3, 7, 9], which are then all handled by the 4x2 provider.
     */
    public static int[] getWidgetOthersIds() {
        AppWidgetManager manager = AppWidgetManager.getInstance(getAppContext());
        ComponentName comp = new ComponentName(getAppContext(), ReminderWidgetProvider4x2.class);
        int widgetIDs1[] = manager.getAppWidgetIds(comp);
        if (MyLog.mEnabled && (widgetIDs1.length > 0)) {
            StringBuilder sb = new StringBuilder();
            for (int id: widgetIDs1) {
                if (sb.length() != 0) sb.append(", ");
                sb.append(id);
            }
            MyLog.appendLogApp(MyLog.Type.INFORMATION, "4x2 widgets: " + sb.toString());
        }
        comp = new ComponentName(getAppContext(), ReminderWidgetProvider4x4.class);
        int widgetIDs2[] = manager.getAppWidgetIds(comp);
        if (MyLog.mEnabled && (widgetIDs2.length > 0)) {
            StringBuilder sb = new StringBuilder();
            for (int id: widgetIDs2) {
                if (sb.length() != 0) sb.append(", ");
                sb.append(id);
            }
            MyLog.appendLogApp(MyLog.Type.INFORMATION, "4x4 widgets: " + sb.toString());
        }
        int widgetIDs3[] = new int[widgetIDs1.length + widgetIDs2.length];
        System.arraycopy(widgetIDs1, 0, widgetIDs3, 0, widgetIDs1.length);
        System.arraycopy(widgetIDs2, 0, widgetIDs3,
                widgetIDs1.length, widgetIDs2.length);

        return widgetIDs3;
    }

    /**
     * Periodic widget updates run only while at least one alarm that is on is shown as a timer.
     */
    public void checkWidgetUpdateService() {
		if (showAsTimerExist()) {
			startServiceUpdateWidget();
		} else {
			stopServiceUpdateWidget();
		}
    }

    private void startServiceUpdateWidget() {
    	// From Android O the periodic update is scheduled as a job; earlier versions start the
    	// plain service only when it reports it is not already working.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            UpdateWidgetJobService.scheduleJob(getAppContext());
        } else {
    		 if (!UpdateWidgetService.isWorking()) {
                 Intent intent = new Intent(this, UpdateWidgetService.class);
                 startService(intent);
             }
         }
    }
    
    private void stopServiceUpdateWidget() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            UpdateWidgetJobService.cancelJob(getAppContext());
        } else {
            if (UpdateWidgetService.isWorking()) {
                Intent intent = new Intent(this, UpdateWidgetService.class);
                stopService(intent);
            }
        }
    }
    
    //---------------------------------------------------------------------------------------------
    // GET SOUNDS

    public Uri getUriToPlay(Alarm alarm) {
        Uri soundUri = alarm.getSoundUri();
        if (alarm.getSoundDefault() || soundUri == null) {
            String str = mSharedPref.getString(getString(R.string.pref_sound_file_custom_key), "");
            if (!TextUtils.isEmpty(str)) {
                File file = new File(str);
                soundUri = Uri.fromFile(file);
            } else {
                str = mSharedPref.getString(getString(R.string.pref_sound_file_standart_key), "");
                if (!TextUtils.isEmpty(str)) {
                    soundUri = Uri.parse(str);
                }
            }
        }
        return soundUri;
    }

    /**
     * A negative stored volume means unset, and the preference is used instead, just as when the
     * alarm uses default sound; the same rule holds for the volume getters below.
     */
    public int getVolumeFrom(Alarm alarm) {
        int volumeFrom = alarm.getVolumeFrom();
        if (alarm.getSoundDefault() || volumeFrom < 0) {
            volumeFrom = mSharedPref.getInt(getString(R.string.pref_sound_volume_from_key), AlarmsModel.VOLUME_FROM_DEFAULT);
        }
        return volumeFrom;
    }

    public int getVolumeTo(Alarm alarm) {
        int volumeTo = alarm.getVolumeTo();
        if (alarm.getSoundDefault() || volumeTo < 0) {
            volumeTo = mSharedPref.getInt(getString(R.string.pref_sound_volume_to_key), AlarmsModel.VOLUME_TO_DEFAULT);
        }
        return volumeTo;
    }

    public int getVolumeIn(Alarm alarm) {
        int volumeIn = alarm.getVolumeIn();
        if (alarm.getSoundDefault() || volumeIn < 0) {
            volumeIn = mSharedPref.getInt(getString(R.string.pref_sound_volume_in_key), AlarmsModel.VOLUME_IN_DEFAULT);
        }
        return volumeIn;
    }

    /**
     * For default-sound alarms the global Vibra preference decides; otherwise the alarm's own
     * setting is used.
     */
    public boolean getVibra(Alarm alarm) {
        boolean vibra = false;
        if (alarm.getSoundDefault()) {
            vibra = mSharedPref.getBoolean("Vibra", false);
        } else {
            vibra = alarm.getVibra();
        }
        return vibra;
    }

    /**
     * A value of zero or less falls back to the preference, and a preference of zero or less falls
     * back to 60 and is logged, so the result is always positive.
     */
    public int getPlaybackTime(Alarm alarm) {
        int playbackTime = alarm.getPlaybackTime();
        if (playbackTime <= 0) {
            int playbackTimePref = mSharedPref.getInt(getString(R.string.pref_playback_time_key), AlarmsModel.PLAYBACK_TIME_DEFAULT);
            if (playbackTimePref <= 0) {
                playbackTimePref = AlarmsModel.PLAYBACK_TIME_DEFAULT;

                MyLog.appendLogApp(MyLog.Type.ERROR, "getPlaybackTime == 0");
            }
            playbackTime = playbackTimePref;
        }
        return playbackTime;
    }

    /**
     * Only negative values fall back to the preference, so a stored 0 is returned as it is.
     */
    public int getPlaybackCountRepeat(Alarm alarm) {
        int countRepeat = alarm.getCountRepeat();
        if (countRepeat < 0) {
            countRepeat = mSharedPref.getInt(getString(R.string.pref_playback_count_repeat_key), AlarmsModel.COUNT_REPEAT_DEFAULT);
        }
        return countRepeat;
    }

    /**
     * Unlike the repeat count, 0 also falls back to the preference, because an interval of 0 would
     * make startAlarmsRepeat schedule the repeat at the current time.
     */
    public int getPlaybackRepeatAfter(Alarm alarm) {
        int repeatAfter = alarm.getRepeatAfter();
        if (repeatAfter <= 0) {
            repeatAfter = mSharedPref.getInt(getString(R.string.pref_playback_repeat_after_key), AlarmsModel.REPEAT_AFTER_DEFAULT);
        }
        return repeatAfter;
    }

    //---------------------------------------------------------------------------------------------
    // EXPORT AND IMPORT FUNCTIONS

    public boolean exportAlarms() {
        boolean result = false;
        if (mDaAlarms.exportAlarms()) {
            result = FileUtil.exportSettings(mContext, DB_EXPORT_SETTINGS_FILE_NAME);
        }
        return result;
    }

    /**
     * Settings are imported first. Then the pending show intents of the old list are cancelled
     * while those alarms are still in memory, the load is forced again, and the nearest imported
     * alarm is scheduled. The result is false if either import step fails.
     */
    public boolean importAlarms() {
        boolean result = false;
        if (FileUtil.importSettings(mContext, DB_EXPORT_SETTINGS_FILE_NAME)) {
            if (mDaAlarms.importAlarms()) {

                for (Alarm alarm : mAlarms) {
                    cancelAlarm(alarm);
                }

                mInitialized = false;
                initAndLoadAlarms();
                restartAlarms();

                result = true;
            }
        }
        return result;
    }

    //---------------------------------------------------------------------------------------------
    // NOTIFICATIONS

    public void showNotification(Alarm alarm) {
        MyLog.appendLogApp(MyLog.Type.INFORMATION, "show Notification");
        if (mNotificationIsShown) {
            MyLog.appendLogApp(MyLog.Type.INFORMATION, "Notification is already shown");
        } else {
            boolean shown = AndroidNotificationsHelper.showNotification(
                    this,
                    getAppContext(),
                    alarm.getName(),
                    alarm.getId());
            if (shown) {
                mNotificationIsShown = true;
            }
        }
    }

    public void hideNotification(Alarm alarm) {
        boolean hidden = AndroidNotificationsHelper.hideNotification(getAppContext(), alarm.getId());
        if (hidden) {
            mNotificationIsShown = false;
        }
    }

    //---------------------------------------------------------------------------------------------
    // showAsTimerExist

    public boolean showAsTimerExist() {
        for (Alarm alarm : mAlarms) {
            if (alarm.getShowAsTimer() && alarm.getOn()) {
                return true;
            }
        }
        return false;
    }

    //---------------------------------------------------------------------------------------------

    public Alarm createNewAlarm() {
        Alarm alarm = new Alarm();

        // set default options from settings
        alarm.setRemoveAfterGoOff(mSharedPref.getBoolean("RemoveAfterGoOff", false));
        alarm.setVibra(mSharedPref.getBoolean("Vibra", false));
        alarm.setPlayTime(mSharedPref.getBoolean("PlayTime", true));
        String stringUri = mSharedPref.getString(mContext.getString(R.string.pref_sound_file_custom_key), "");
        if (TextUtils.isEmpty(stringUri)) {
            stringUri = mSharedPref.getString(mContext.getString(R.string.pref_sound_file_standart_key), "null");
        }
        if (stringUri != null && !stringUri.startsWith("null")) {
            alarm.setSoundFile(stringUri);
        } else {
            // turn off "default" sound
            alarm.setSoundFile(null);
        }
        alarm.setVolumeFrom(mSharedPref.getInt(getString(R.string.pref_sound_volume_from_key), AlarmsModel.VOLUME_FROM_DEFAULT));
        alarm.setVolumeTo(mSharedPref.getInt(getString(R.string.pref_sound_volume_to_key), AlarmsModel.VOLUME_TO_DEFAULT));
        alarm.setVolumeIn(mSharedPref.getInt(getString(R.string.pref_sound_volume_in_key), AlarmsModel.VOLUME_IN_DEFAULT));
        alarm.setPlaybackTime(mSharedPref.getInt(getString(R.string.pref_playback_time_key), AlarmsModel.PLAYBACK_TIME_DEFAULT));
        alarm.setCountRepeat(mSharedPref.getInt(getString(R.string.pref_playback_count_repeat_key), AlarmsModel.COUNT_REPEAT_DEFAULT));
        alarm.setRepeatAfter(mSharedPref.getInt(getString(R.string.pref_playback_repeat_after_key), AlarmsModel.REPEAT_AFTER_DEFAULT));

        return alarm;
    }

    //---------------------------------------------------------------------------------------------
    // PROVIDER FOR CALENDAR VIEW

    @Override
    public int getCountEvents(Calendar calendar) {
        int result = 0;
        int year1 = calendar.get(Calendar.YEAR);
        int month1 = calendar.get(Calendar.MONTH);
        int day1 = calendar.get(Calendar.DAY_OF_MONTH);

        Calendar cal = Calendar.getInstance();
        for (Alarm alarm : mAlarms) {
            if (alarm.getGoOffDate().getTime() != 0) {
                cal.setTime(alarm.getGoOffDate());
                int year2 = cal.get(Calendar.YEAR);
                int month2 = cal.get(Calendar.MONTH);
                int day2 = cal.get(Calendar.DAY_OF_MONTH);

                if (year1 == year2 && month1 == month2 && day1 == day2) {
                    result++;
                }
            }
        }
        return result;
    }

    //---------------------------------------------------------------------------------------------
    // UNCAUGHT EXCEPTION HANDLER

    class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread t, Throwable e) {

            MyLog.appendLogApp(MyLog.Type.ERROR, "!!!!!!");
            MyLog.appendLogApp(MyLog.Type.ERROR, "Unhandled error: " + e.getMessage()
                    + (" trace: " + Log.getStackTraceString(e))
            );

            mPreviousHandler.uncaughtException(t, e);
        }
    }

    //---------------------------------------------------------------------------------------------

    private boolean doSyncWithCalendar() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return mSharedPref.getBoolean("DoSyncWithCalendar", false);
    }

    /**
     * When enabled, each alarm without a live event gets a new one, whether the alarm is on or
     * off. When disabled, every linked event that still exists is deleted and each stored id is
     * reset to -1. Permissions are not checked here, and the list is saved without a widget
     * refresh.
     */
    public void updateCalendar(boolean doSyncWithCalendar) {

        if (doSyncWithCalendar) {
            for (Alarm alarm : mAlarms) {
                if (alarm.getCalendarId() > -1 && mCalendarHelper.isEventExists(alarm.getCalendarId())) {
                    continue;
                }
                long eventId = mCalendarHelper.addEvent(alarm.getName(), alarm.getGoOffDate());
                alarm.setCalendarId(eventId);
            }
        } else {
            for (Alarm alarm : mAlarms) {
                if (alarm.getCalendarId() > -1) {
                    if (mCalendarHelper.isEventExists(alarm.getCalendarId())) {
                        mCalendarHelper.deleteEvent(alarm.getCalendarId());
                    }
                    alarm.setCalendarId(-1);
                }
            }
        }

        saveAlarms(false);
    }
}
