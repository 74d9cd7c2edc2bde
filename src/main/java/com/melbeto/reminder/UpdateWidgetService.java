/*
 * Keeps the widget current with a Handler loop: the first refresh comes 10 seconds after start,
 * then one every 60 seconds until destroy. mLastTimeUpdated is static so that isWorking can tell,
 * without an instance, whether a refresh happened recently.
 */
package com.melbeto.reminder;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.melbeto.log.MyLog;
import com.melbeto.reminder.domain.AlarmsModel;

import java.util.Calendar;

public class UpdateWidgetService extends Service
{
	private Handler mHandler = new Handler();

	private static long mLastTimeUpdated = 0;

	public static boolean isWorking()
	{
		// 100 s exceeds the 60 s period, so one late tick does not flip this result; once
		// onDestroy sets the value to 0, it returns false.
		return Calendar.getInstance().getTimeInMillis() - mLastTimeUpdated < 100000;
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	
	@Override
	public void onCreate() 
	{
		MyLog.appendLogService(MyLog.Type.INFORMATION, "Update widget service created");

		mLastTimeUpdated = Calendar.getInstance().getTimeInMillis(); 
		mHandler.postDelayed(mUpdateListTask, 10 * 1000);
	}
	
	private Runnable mUpdateListTask = new Runnable() 
	{
		@Override
		public void run() 
		{
			AlarmsModel.getInstance().updateWidget();
			mLastTimeUpdated = Calendar.getInstance().getTimeInMillis(); 
			mHandler.postDelayed(mUpdateListTask, 60 * 1000);
		}
	};

	@Override
	public void onDestroy() 
	{
		mHandler.removeCallbacks(mUpdateListTask);

		mLastTimeUpdated = 0;
		MyLog.appendLogService(MyLog.Type.INFORMATION, "Update widget service finished");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Removing first keeps a single pending task, including the one posted in onCreate, when
		// start is requested repeatedly.
		mHandler.removeCallbacks(mUpdateListTask);
		mHandler.postDelayed(mUpdateListTask, 10 * 1000);
		
		return START_STICKY;
	}

}
