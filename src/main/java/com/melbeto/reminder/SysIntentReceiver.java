/*
 * Receives system and app broadcasts and routes each one by its action. Boot restarts alarms and
 * schedules the events check. Unlocking refreshes the widget only when showAsTimerExist reports
 * true. A time zone change recomputes alarm times. The two custom actions hand the intent to
 * ShowAlarmService, and an intent without an action is only logged as an error.
 */
package com.melbeto.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melbeto.log.MyLog;
import com.melbeto.reminder.contacts.CheckEventsService;
import com.melbeto.reminder.domain.Alarm;
import com.melbeto.reminder.domain.AlarmsModel;

public class SysIntentReceiver extends BroadcastReceiver 
{
	public static final String ACTION_BC_SHOWALARM = "com.melbeto.reminder.BC_SHOWALARM";
	public static final String ACTION_BC_REPEATALARM = "com.melbeto.reminder.BC_REPEATALARM";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		MyLog.appendLogService(MyLog.Type.INFORMATION, "SysIntentReceiver.onReceive");
		
		AlarmsModel alarmsModel = AlarmsModel.getInstance();

		// A null intent or action falls to the error branch, so the equals calls below never see
		// null.
		if ((intent != null) && (intent.getAction() != null))
		{
			if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
			{
				MyLog.appendLogService(MyLog.Type.INFORMATION, "ACTION_BOOT_COMPLETED");
				alarmsModel.restartAlarms();
				CheckEventsService.schedule(context);
			}
			else
			if (intent.getAction().equals(Intent.ACTION_USER_PRESENT))
			{
				MyLog.appendLogService(MyLog.Type.INFORMATION, "ACTION_USER_PRESENT");
				if (alarmsModel.showAsTimerExist())
					alarmsModel.updateWidget();
			}
			else
			if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED))
			{
				MyLog.appendLogService(MyLog.Type.INFORMATION, "ACTION_TIMEZONE_CHANGED");
				// Order matters here: reinit runs first, then each alarm's go-off date is reset,
				// and only after that are alarms restarted, so they are scheduled from the reset
				// dates.
				Alarm.reinit();
				for (Alarm alarm: alarmsModel.getAlarms())
				    alarm.resetGoOffDate();
				alarmsModel.restartAlarms();
			}
			else
			if (intent.getAction().equals(ACTION_BC_SHOWALARM))
			{
				MyLog.appendLogService(MyLog.Type.INFORMATION, ACTION_BC_SHOWALARM);
				ShowAlarmService.CheckAndProcessCommandShowAlarm(context, intent);
			}
			else
			if (intent.getAction().equals(ACTION_BC_REPEATALARM))
			{
				MyLog.appendLogService(MyLog.Type.INFORMATION, ACTION_BC_REPEATALARM);
				ShowAlarmService.processCommandRepeatAlarm(context, intent);
			}
		}
		else
		{
			MyLog.appendLogService(MyLog.Type.ERROR, "NO Command");
		}
	}
}
