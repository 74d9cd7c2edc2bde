package com.melbeto.reminder.contacts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;

import androidx.core.app.ActivityCompat;

import com.melbeto.log.MyLog;
import com.melbeto.reminder.R;
import com.melbeto.reminder.domain.Alarm;
import com.melbeto.reminder.domain.AlarmsModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Turns contact events (birthdays, anniversaries and others) into Once alarms. It runs from a
 * daily alarm set by schedule, and the list screen also calls checkBirthdayEvents directly.
 */
public class CheckEventsService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MyLog.appendLogService(MyLog.Type.INFORMATION, "CheckEventsService started");
		// checkBirthdayEvents returns at once without READ_CONTACTS.
		checkBirthdayEvents(this);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	/**
	 * Import is on when ImportEventsFor (days ahead to import) is above 0.
	 */
	public static boolean isImportContactsEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("ImportEventsFor", 0) > 0;
	}

	/**
	 * Sets a daily alarm at the import time that starts this service, or cancels it when import
	 * is off. The same intent and request code make a new call replace the old alarm.
	 */
	public static void schedule(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am == null)
			return;
		PendingIntent pi = PendingIntent.getService(context, 0,
				new Intent(context, CheckEventsService.class), PendingIntent.FLAG_IMMUTABLE);
		if (isImportContactsEnabled(context)) {
			Calendar cal = getImportTime(context, Calendar.getInstance());
			// A time already gone today starts tomorrow.
			if (cal.getTimeInMillis() <= System.currentTimeMillis())
				cal.add(Calendar.DAY_OF_MONTH, 1);
			am.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
					AlarmManager.INTERVAL_DAY, pi);
		} else {
			am.cancel(pi);
		}
	}

	/**
	 * Each event whose next occurrence is from today to ImportEventsFor days ahead, and is not in
	 * ImportedList for that date, becomes an alarm ImportEventsSetBefore days before it.
	 */
	public static void checkBirthdayEvents(Context context) {
		if (!isImportContactsEnabled(context))
			return;
		if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS)
				!= PackageManager.PERMISSION_GRANTED)
			return;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		int daysFor = pref.getInt("ImportEventsFor", 0);
		int daysBefore = pref.getInt("ImportEventsSetBefore", 0);

		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		Calendar last = (Calendar) today.clone();
		last.add(Calendar.DAY_OF_MONTH, daysFor);

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		ImportedList imported = new ImportedList();
		// Must run before saveToFile, which writes to the file name it sets.
		imported.readFromFile();
		AlarmsModel model = AlarmsModel.getInstance();
		int count = 0;

		Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data._ID, ContactsContract.Data.DISPLAY_NAME,
						Event.TYPE, Event.LABEL, Event.START_DATE },
				ContactsContract.Data.MIMETYPE + " = ?", new String[] { Event.CONTENT_ITEM_TYPE }, null);
		if (cursor == null)
			return;
		try {
			while (cursor.moveToNext()) {
				int eventId = cursor.getInt(0);
				String start = cursor.getString(4);
				if (start == null)
					continue;
				// "--MM-dd" has no year; the year of "yyyy-MM-dd" is dropped too.
				Calendar date = Calendar.getInstance();
				try {
					date.setTime(format.parse(start.startsWith("--") ? "2000" + start.substring(1) : start));
				} catch (ParseException e) {
					MyLog.appendLogApp(MyLog.Type.ERROR, "Bad event date: " + start);
					continue;
				}
				Calendar next = (Calendar) today.clone();
				next.set(Calendar.MONTH, date.get(Calendar.MONTH));
				next.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));
				if (next.before(today))
					next.add(Calendar.YEAR, 1);
				if (next.after(last))
					continue;

				String nextDate = format.format(next.getTime());
				if (imported.isImported(eventId, nextDate))
					continue;

				Calendar time = getImportTime(context, next);
				time.add(Calendar.DAY_OF_MONTH, -daysBefore);

				Alarm alarm = model.createNewAlarm();
				// Shorter than 25 characters, so Reimport knows it as imported.
				alarm.setId("ev" + eventId + "_" + nextDate);
				alarm.setOn(true);
				alarm.setName(context.getString(R.string.import_event_name,
						getLabel(context, cursor.getInt(2), cursor.getString(3)), cursor.getString(1)));
				alarm.setReminderDate(time.getTime(), true);
				model.saveAlarm(alarm);

				imported.addImported(eventId, nextDate);
				count++;
				MyLog.appendLogApp(MyLog.Type.INFORMATION, "Event imported: " + alarm.getId());
			}
		} finally {
			cursor.close();
		}

		if (count > 0) {
			imported.saveToFile();
			model.restartAlarms();
			model.fireOnAlarmsChange(null);
		}
	}

	// The day of cal at ImportEventsHours:ImportEventsMinutes (09:00 by default).
	private static Calendar getImportTime(Context context, Calendar cal) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Calendar result = (Calendar) cal.clone();
		result.set(Calendar.HOUR_OF_DAY, pref.getInt("ImportEventsHours", 9));
		result.set(Calendar.MINUTE, pref.getInt("ImportEventsMinutes", 0));
		result.set(Calendar.SECOND, 0);
		result.set(Calendar.MILLISECOND, 0);
		return result;
	}

	private static String getLabel(Context context, int type, String label) {
		if (type == Event.TYPE_BIRTHDAY)
			return context.getString(R.string.import_event_birthday);
		if (type == Event.TYPE_ANNIVERSARY)
			return context.getString(R.string.import_event_anniversary);
		if (type == Event.TYPE_CUSTOM && label != null && label.length() > 0)
			return label;
		return context.getString(R.string.import_event_other);
	}
}
