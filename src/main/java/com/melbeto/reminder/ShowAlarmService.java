/*
 * Receives show, repeat and release commands, holds a shared wake lock while an alarm is
 * presented, and filters duplicate deliveries by a unique key. Show and repeat compare that key
 * with the last one seen, kept in static state. A duplicate is ignored, or for show retried after
 * two seconds if the earlier delivery has not finished yet. A show either starts ShowAlarmActivity
 * or, in soft mode during a call or over a foreground app, posts a notification and snoozes
 * instead.
 */
package com.melbeto.reminder;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.melbeto.log.MyLog;
import com.melbeto.log.MyLog.Type;
import com.melbeto.reminder.domain.Alarm;
import com.melbeto.reminder.domain.AlarmsModel;
import com.melbeto.reminder.domain.DeviceHelper;

public class ShowAlarmService extends Service {

	public static final String ACTION_SHOWALARM = "com.melbeto.reminder.SHOWALARM";
    public static final String ACTION_REPEATALARM = "com.melbeto.reminder.REPEATALARM";
    /**
     * Releases the wake lock, marks the last key processed and stops the service.
     */
    public static final String ACTION_RELEASE_WAKEUP_LOCK = "com.melbeto.reminder.RELEASEWAKEUPLOCK";

	/**
	 * One lock for the whole process, guarded by mWakeLockSync; null means none is held.
	 */
	private static PowerManager.WakeLock mWakeLock = null;
	private static final Object mWakeLockSync = new Object();
	
	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service; binding is not supported.
		return null;
	}

	/**
	 * Last key seen, shared by show and repeat, so the same key arriving through either command
	 * counts as a duplicate.
	 */
	static private String mLastUniqueData;
	/**
	 * Set false just before the activity is started and true by releasePowerLock; a duplicate show
	 * reads it to decide whether to retry.
	 */
	static private boolean mLastUniqueDataProcessed;
	
	@Override
	public void onCreate() {
		MyLog.appendLogService(Type.INFORMATION, "ShowAlarmService created");
	}
	
	@Override
	public void onDestroy(){
		// Releasing here means the lock does not stay held after the service is gone.
		releasePowerLock();
		
		MyLog.appendLogService(Type.INFORMATION, "ShowAlarmService destroyed");
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Valid commands return START_STICKY; a sticky restart delivers a null intent, which lands
		// in the NO Command branch.
		int result = START_NOT_STICKY;

		MyLog.appendLogService(Type.INFORMATION, "Command started");
		
		if(intent == null || intent.getAction() == null){
			MyLog.appendLogService(Type.ERROR, "NO Command");
		}
		else{
			result = START_STICKY;
			
			if(intent.getAction().compareTo(ACTION_RELEASE_WAKEUP_LOCK) == 0){
				MyLog.appendLogService(Type.INFORMATION, "Command release wakeup lock");
				releasePowerLock();
				stopSelf();
			}
			else{
				// only show and repeat have necessary field showAlarmId
				if(intent.getStringExtra("showAlarmId") == null){
					MyLog.appendLogService(Type.ERROR, "alarm id == null");
				}
				else{
					if(intent.getAction().compareTo(ACTION_SHOWALARM) == 0){
						MyLog.appendLogService(Type.INFORMATION, "Command "+ACTION_SHOWALARM);
						CheckAndProcessCommandShowAlarm(this, intent);
					}
					else if(intent.getAction().compareTo(ACTION_REPEATALARM) == 0){
						processCommandRepeatAlarm(this, intent);
					}
					else{
						MyLog.appendLogService(Type.ERROR, "BAD Command: " + intent.getAction());
						// An unknown action without an id is caught by the id check first and
						// still returns START_STICKY.
						result = START_NOT_STICKY;
					}
				}
			}
		}
		
		return result;
	}

	private static void createPowerLock(Context context){
        synchronized(mWakeLockSync)
        {
            // A lock is created only when none is held, so repeated commands neither stack
            // acquisitions nor renew the timeout.
            if (mWakeLock == null)
            {
                MyLog.appendLogService(Type.INFORMATION, "Create server wakeup lock");
                PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);

                if(pm != null){
                    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "hmReminder:wakeLockServiceTag");
                    
                    // The 300000 ms timeout (five minutes) lets the lock lapse even if no release
                    // arrives.
                    if(mWakeLock != null)
                    	mWakeLock.acquire(300000L);
                    else
                    	MyLog.appendLogService(Type.ERROR, "Error getting WakeLock");
                }
                else
                	MyLog.appendLogService(Type.ERROR, "Error getting PowerManager");
            }
        }
	}
	
	/**
	 * Marks the last key processed even when no lock is held. Releasing a lock that already timed
	 * out throws, which is caught and logged; the lock is dropped either way.
	 */
	private static void releasePowerLock()
    {
        synchronized(mWakeLockSync)
        {
            try
            {
            	mLastUniqueDataProcessed = true;
            	
                if (mWakeLock != null)
                {
                    MyLog.appendLogService(Type.INFORMATION, "Release server wakeup lock");
                    mWakeLock.release();
                }
            }
            catch (Exception e)
            {
            	MyLog.appendLogService(Type.ERROR, "Exception on releasePowerLock");
            }
            finally
            {
                // Cleared in finally so the next createPowerLock builds a fresh lock.
                mWakeLock = null;
            }
        }
    }
	
	public static void processCommandRepeatAlarm(Context context, Intent intent){
		MyLog.appendLogService(Type.INFORMATION, "Command repeat");

		String alarmId = intent.getStringExtra("showAlarmId");
		String uniqueData = intent.getStringExtra("showAlarmUniqueData");

		if (alarmId != null) {
			// Without unique data the alarm id becomes the key, so duplicates are then judged per
			// alarm.
			if (uniqueData == null)
				uniqueData = alarmId;

			// E.g. two repeats keyed "x" in a row: the first stores the key, takes the lock and
			// broadcasts; the second is logged and dropped.
			if (!uniqueData.equals(mLastUniqueData)) {
				mLastUniqueData = uniqueData;

				createPowerLock(context);

				Intent i = new Intent();
				i.setAction(ACTION_REPEATALARM);
				i.putExtra("showAlarmId", alarmId);

				// The broadcast carries only the alarm id, not the unique data.
				context.sendBroadcast(i);
			} else
				MyLog.appendLogService(Type.INFORMATION, "alarm is already processed");
			} else
			MyLog.appendLogService(Type.ERROR, "alarmId is null");
	}
	
	public static void CheckAndProcessCommandShowAlarm(Context context, Intent intent) {
		String alarmId = intent.getStringExtra("showAlarmId");
		String uniqueData = intent.getStringExtra("showAlarmUniqueData");

		MyLog.appendLogService(Type.INFORMATION, "CheckAndProcessCommandShowAlarm " + alarmId);

		if (alarmId != null) {
			if (uniqueData == null)
				uniqueData = alarmId;

			if (!uniqueData.equals(mLastUniqueData)) {
				mLastUniqueData = uniqueData;
				ProcessCommandShowAlarm(context, alarmId, uniqueData);
			} else {
				MyLog.appendLogService(Type.INFORMATION, "alarm is already processed");

				if (mLastUniqueDataProcessed){
					// The alarm is processed completelly
					MyLog.appendLogService(Type.INFORMATION,"alarm is processed completely");
				}
				else{
					MyLog.appendLogService(Type.INFORMATION,"wait for processing complete");
					
					// wait for process completing
					MyRunnable myRunable = new MyRunnable(context, alarmId, uniqueData);
					
					
					// The Handler uses the calling thread's Looper, so the retry runs on that
					// thread 2000 ms later.
					Handler handler = new Handler();
					handler.postDelayed(myRunable, 2000);
				}
			}
		} else { 
			MyLog.appendLogService(Type.ERROR, "alarmId is null");
		}
	}

	/**
	 * Reads the static flag when it runs, not when posted, so a release within the two seconds
	 * cancels the retry.
	 */
	public static class MyRunnable implements Runnable {

		Context mContext;
		String mAlarmId;
		String mUniqueData;
		
		public MyRunnable(Context context, String alarmId, String uniqueData){
			mContext = context;
			mAlarmId = alarmId;
			mUniqueData = uniqueData;
		}
		@Override
		public void run() {
			if (mLastUniqueDataProcessed){
				// The alarm is processed completelly
				MyLog.appendLogService(Type.INFORMATION,"alarm is processed completely after waiting");
			}
			else{
				MyLog.appendLogService(Type.INFORMATION,"complete processing");
				ProcessCommandShowAlarm(mContext, mAlarmId, mUniqueData);
			}
		}
		
	}
	
	private static void ProcessCommandShowAlarm(Context context, String alarmId, String uniqueData){
		MyLog.appendLogService(Type.INFORMATION,"ProcessCommandShowAlarm " + alarmId);
		
		// The lock is taken before choosing a path, so the device stays awake through either one.
		createPowerLock(context);
	
		boolean needShowActivity = true;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Soft mode is off unless the setting says otherwise.
		if (settings
				.getBoolean(context.getString(R.string.pref_soft_mode_key), false)) {
			if (DeviceHelper.isCallActive(context)
					|| (DeviceHelper.isScreenOn(context) && DeviceHelper
							.haveForegroundActivity(context))) {

				needShowActivity = false;
				
				// show notification
				Alarm a = getModel().findAlarmById(alarmId);
				if (a == null)
					MyLog.appendLogService(Type.ERROR, "Alarm not found: " + alarmId);
				else {
					MyLog.appendLogService(Type.INFORMATION, "show notification");
					getModel().showNotification(a);
					// Snoozes by 1 in the model's unit and restarts alarms; the lock is released
					// at once because no activity is started to release it.
					getModel().alarmSnooze(a, 1, false);
				}
				
				getModel().restartAlarms();
				
				releasePowerLock();
			}
		}
		
		if(needShowActivity){
			Intent i = new Intent(context, ShowAlarmActivity.class);
			i.putExtra("showAlarmId", alarmId);
			i.putExtra("showAlarmUniqueData", uniqueData);

		    // NEW_TASK is required to start an activity from a non-activity context; combined with
		    // MULTIPLE_TASK, each launch may get a task of its own.
		    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		    // Cleared before starting, so a duplicate show that arrives before the lock is
		    // released gets retried instead of dropped.
		    mLastUniqueDataProcessed = false;
			context.startActivity(i);

			MyLog.appendLogService(Type.INFORMATION, "start activity ShowAlarmActivity");
		}
	}
	
	static private AlarmsModel getModel(){
		return AlarmsModel.getInstance();
	}
}
