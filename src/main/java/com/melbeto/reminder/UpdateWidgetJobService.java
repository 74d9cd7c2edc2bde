/*
 * Refreshes the widget from a JobScheduler job that reschedules itself each time it runs. This
 * forms a chain of updates roughly once a minute on API 26 and above, and cancelJob ends it.
 */
package com.melbeto.reminder;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.melbeto.log.MyLog;
import com.melbeto.reminder.domain.AlarmsModel;

public class UpdateWidgetJobService  extends JobService 
{
	@Override
	public boolean onStartJob(JobParameters params) 
	{
		AlarmsModel.getInstance().updateWidget();

		// Rescheduling here keeps the chain going, since each run queues the next one for 50 to 60
		// seconds later.
		scheduleJob(getApplicationContext());

		return true;
	}

	public static void scheduleJob(Context context) 
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			ComponentName componentName = new ComponentName(context, UpdateWidgetJobService.class);
			// The job id is fixed at 0, so scheduling again replaces any pending job with that id
			// rather than adding a second one.
			JobInfo.Builder builder = new JobInfo.Builder(0, componentName);
			builder.setMinimumLatency(50 * 1000);
			builder.setOverrideDeadline(60 * 1000);
			builder.setPersisted(true);
			JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);

			if (jobScheduler != null)
				jobScheduler.schedule(builder.build());
			else
				MyLog.appendLogApp(MyLog.Type.ERROR, "jobScheduler is null");
		}
	}

	public static void cancelJob(Context context) 
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
		{
			JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
			if (jobScheduler != null) 
			{
				MyLog.appendLogApp(MyLog.Type.INFORMATION, "cancel UpdateWidgetJobService job");
				// cancelAll removes every job this app has scheduled, not only the one with id 0.
				jobScheduler.cancelAll();
			}
		}
	}

	@Override
	public boolean onStopJob(JobParameters params)
	{
		return true;
	}
}
