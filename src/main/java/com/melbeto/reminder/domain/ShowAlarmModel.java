/*
 * Drives one on-screen alarm from the moment its window is shown until it is dismissed, snoozed or
 * left unattended. Showing the window takes a wake lock and starts the ringtone or vibration with
 * a volume fade. It can also schedule the spoken time, and it arms either a timer or a completion
 * listener that ends playback. User buttons and shake or flip gestures stop playback through
 * stopPlay, hand the alarm to the AlarmsModel singleton, then fire the finish listener. Playback
 * that ends unattended starts a repeat round, or marks the alarm skipped and restarts alarms. A
 * REPEATALARM broadcast for the same alarm id starts playing again, and all timed work runs on one
 * Handler.
 */
package com.melbeto.reminder.domain;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.melbeto.log.MyLog;
import com.melbeto.log.MyLog.Type;
import com.melbeto.reminder.R;
import com.melbeto.reminder.SnoozeToActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;

public class ShowAlarmModel {
	// my alarm
	private Alarm mAlarm = null;
	// mWakeLock is null when need to create new
	private PowerManager.WakeLock mWakeLock;
	// for thread safe
	private final Object mWakeLockSync = new Object();

	/**
	 * Bound to the thread that builds the model; the play-time, stop and deferred notification
	 * tasks all run there, so they never overlap each other.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Makes the stop, release and restart sequence in onDestroyWindow run once; onResumeWindow
	 * clears it.
	 */
	private boolean mStopPlayReleaseWakeLockAndRestartAlarms = false;
	/**
	 * Limits AlarmsModel.restartAlarms to one call per resume cycle; onResumeWindow clears it.
	 */
	private boolean mRestartedAlarms = false;
	// zmienna zawierajca info czy dzwonek jest w tej chwili odtwarzany
	private boolean mIsPlaying = false;
	// czy przetrzymywanie jest uruchomione
	private boolean mIsRepeatStarted = false;
	// czy operacje zamykania są niesione na skutek porzucenia activity przez
	// użytka
	private boolean mIsClosingByUser = false;
	// czy stopPlay zostal wywołany przez użytkownika
	private boolean mStoppedByUser = false;
	// czy wystartować odtwarzanie po zakonczeniu mówienia czasu
	private boolean mStartPlayAfterPlayTimeFinish = false;

	// ilość przetrzymywań
	private int mCountRepeated = 0;
	// delay before saying the time, in milliseconds
	private int mPlayTimeIn = 10000;
	private static final int FIRST_PLAY_TIME_IN = 10000;
	private static final int NEXT_PLAY_TIME_IN = 30000;

	// remember after activity result, is snoozeToActivity on Screen
	private static boolean mSnoozeToActivityOnScreen = false;

	/**
	 * Milliseconds the alarm must already have been shown before onStopWindow shows the
	 * notification at once instead of deferring it.
	 */
	private static final int TIME_AFTER_STOP_ACTIVITY = 4000;

	private MediaHelper mMediaHelper;
	private VibrateHelper mVibrateHelper;
	private TimePlayer mTimePlayer;
	private SensorsHelper mSensorHelper;

	private Activity mActivity;
	private MyBroadCastReceiver myBroadCastReceiver;

	private OnFinishListener mFinishListener;

	private int mWindowId;

	private static final int AC_SNOOZE_TO = 1;
	private static String mLastUniqueData;

    /**
     * Returns true only when the same non-null value as the previous call is passed again;
     * otherwise it stores the new value, null included, and returns false. For example "a","a"
     * gives false then true, and "a","b","a" gives false each time.
     */
    public static boolean isProcessed(String newUniqueData){
        if(newUniqueData != null && newUniqueData.equals(mLastUniqueData)) {
            return true;
        }
        mLastUniqueData = newUniqueData;
        return false;
    }

    public interface OnFinishListener {
        void onFinish();
    }

    public void setOnFinishListener(OnFinishListener fl){
        mFinishListener = fl;
    }

	public void setAlarm(Alarm a) {
		mAlarm = a;

	}

	public Alarm getAlarm() {
		return mAlarm;
	}

	public void setIsClosingByUser(){
		mIsClosingByUser = true;
	}

	/**
	 * Undoes the constructor's receiver registration and sensor listening and cancels a pending
	 * stop task.
	 */
	public void release(){
		mActivity.unregisterReceiver(myBroadCastReceiver);
		mSensorHelper.pause();
		mHandler.removeCallbacks(mStopPlayAndShowTask);
	}

	/**
	 * All alarm windows receive the same action, so only the window whose alarm id matches the
	 * showAlarmId extra restarts playing.
	 */
	class MyBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			appendLogApp(
					Type.INFORMATION,
					"ShowAlarm activity START_REPEAT received");

			String id = intent.getStringExtra("showAlarmId");
			if (mAlarm.getId().equals(id)) {
				appendLogApp(Type.INFORMATION,
						"ShowAlarm activity start repeat");
				createPowerLock();
				// Resets the delay so the new round says the time after 10 s, not 30 s.
				mPlayTimeIn = FIRST_PLAY_TIME_IN;
				startPlay();
				// zwiększmy ilość
				// przetrzymywań
				mCountRepeated++;
				// Clearing the flag lets the next unattended stop start another repeat round
				// through startAlarmsRepeat.
				mIsRepeatStarted = false;
			}
		}
	}

	public ShowAlarmModel(Activity showAlarm, int windowId) {
		mWindowId = windowId;
		mActivity = showAlarm;
		mMediaHelper = new MediaHelper(mActivity);
		mVibrateHelper = new VibrateHelper(mActivity);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);

		EnumSet<SensorsHelper.ControlAction> controlActions = EnumSet.noneOf(SensorsHelper.ControlAction.class);
		String shakeAction = sp.getString("ShakeAction", "");
		// Any stored value other than DoNothing, including the default, enables the gesture;
		// doAction then decides what the gesture does.
		if(shakeAction != null && shakeAction.compareTo("DoNothing") != 0){
			controlActions.add(SensorsHelper.ControlAction.Shake);
		}

		String flipAction = sp.getString("FlipAction", "");
		if(flipAction != null && flipAction.compareTo("DoNothing") != 0){
			controlActions.add(SensorsHelper.ControlAction.Flip);
		}

		mSensorHelper = new SensorsHelper(mActivity, controlActions);
		SensorsHelper.OnShakeListener shakeListener = new SensorsHelper.OnShakeListener() {
			@Override
			public void onShake() {
				appendLogApp(Type.INFORMATION, "Shake");
				doAction("ShakeAction");
			}
		};

		mSensorHelper.setOnShakeListener(shakeListener);

		SensorsHelper.OnFlipListener flipListener = new SensorsHelper.OnFlipListener() {
			@Override
			public void onFlip() {
				appendLogApp(Type.INFORMATION, "Flip");
				doAction("FlipAction");
			}
		};
		mSensorHelper.setOnFlipListener(flipListener);


		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.melbeto.reminder.REPEATALARM");
		myBroadCastReceiver = new MyBroadCastReceiver();
		// The receiver stays registered until release() is called.
		mActivity.registerReceiver(myBroadCastReceiver, intentFilter);
	}

	public void newWindowShown(boolean isAfterKeyVolume) {
		// jeżeli to nie zmiana volumena  klawiszami
		if (!isAfterKeyVolume) {
			createPowerLock();

			// The time player is built only when the voice package is installed and is reused on
			// later shows; if the package is gone it is dropped and no time is spoken.
			if (DeviceHelper.isPackageExists(mActivity, TimePlayer.getVoicePackName())) {
				if (mTimePlayer == null) {
					mTimePlayer = new TimePlayer(mMediaHelper.getStreamType());
					mTimePlayer.setOnVolumeListener(mMediaHelper.mOnSetFadeVolumeListener);
					mTimePlayer.setOnFinishListener(mFinishPlayTimeListener);
					// The delay is reset only when a player is newly built.
					mPlayTimeIn = FIRST_PLAY_TIME_IN;

				}
			} else {
				mTimePlayer = null;
			}

			startPlay();
		}

		getAlarmModel().alarmWentOff(mAlarm);
	}

	/**
	 * stopPlay returns true on each path, so the dismissal steps below always run.
	 */
	public void buttonOkClick() {
		if (stopPlay(true)) {
			// trzeba usunąć alarm jeżeli nie jest powtarzany
			getAlarmModel().deleteAlarmAfterGoOffIfNeed(mAlarm);
			mIsClosingByUser = true;
			finishActivityFire();
		}
	}

	public void deleteAlarmClick() {
		if (stopPlay(true)) {
			getAlarmModel().deleteAlarm(mAlarm, true);
			mIsClosingByUser = true;
			finishActivityFire();
		}
	}

	/**
	 * Does not finish the window; the static flag stops onDestroyWindow from restarting alarms
	 * while SnoozeToActivity is up, and its result arrives in onActivityResult with AC_SNOOZE_TO.
	 */
	public void snoozeToClick(Activity activity) {
		if (stopPlay(true)) {
			mIsClosingByUser = true;
			mSnoozeToActivityOnScreen = true;
			Intent intent = new Intent().setClass(mActivity, SnoozeToActivity.class);
			activity.startActivityForResult(intent, AC_SNOOZE_TO);
		}
	}
	public void snoozeClick(int buttonId) {
		if (stopPlay(true)) {
			// Any button id not listed keeps the 5 minute default.
			int minutes = 5;
			switch (buttonId) {
			case R.id.buttonSnooze15:
				minutes = 15;
				break;
			case R.id.buttonSnooze30:
				minutes = 30;
				break;
			case R.id.buttonSnooze60:
				minutes = 60;
				break;
			case R.id.buttonSnooze180:
				minutes = 180;
				break;
			case R.id.buttonSnoozeDay:
				// 1440 minutes, one day.
				minutes = 60 * 24;
				break;
			}

			getAlarmModel().alarmSnooze(mAlarm, minutes, true);

			mIsClosingByUser = true;
			finishActivityFire();
		}
	}

	/**
	 * Handled like OK: a go-off-once alarm is deleted if needed, the window finishes and false is
	 * returned.
	 */
	public boolean keyBackClick() {
		boolean res = true;
		if (stopPlay(true)) {
			mIsClosingByUser = true;

			getAlarmModel().deleteAlarmAfterGoOffIfNeed(mAlarm);

			finishActivityFire();
			res = false;
		}

		return res;
	}

	public void onStopWindow(boolean isFinishing) {
		// Reacts only when the window stops without the user closing it and without finishing, for
		// example when another screen covers it.
		if ( ! mIsClosingByUser && !isFinishing) {
			appendLogApp(MyLog.Type.INFORMATION, "onStop not finishing and is playing");
            // If the alarm was shown more than 4000 ms ago, the notification is shown and playback
            // stops now. If it was shown 1000 ms ago, only the notification is deferred by 4000 ms
            // and ringing continues; onResumeWindow cancels that deferred task.
            if(Calendar.getInstance().getTime().getTime() - mAlarm.getLastShowedDate().getTime() > TIME_AFTER_STOP_ACTIVITY) {
                getAlarmModel().showNotification(mAlarm);
                stopPlayStartRepeatOrNextAlarm();
            }
            else{
                appendLogApp(Type.INFORMATION, "pending showNotification");
                mHandler.postDelayed(mShowNotification, TIME_AFTER_STOP_ACTIVITY);
            }

		}
	}

    private Runnable mShowNotification = new Runnable() {
        @Override
        public void run() {
            getAlarmModel().showNotification(mAlarm);
        }
    };


	public void onDestroyWindow() {
        if(mAlarm != null)
            mAlarm.setOnScreen(false);

        stopPlayReleaseWakeLockAndRestartAlarms();
    }

    /**
     * Clears the guards so a later destroy again stops playback, releases the lock and restarts
     * alarms.
     */
    public void onResumeWindow(){
		mHandler.removeCallbacks(mShowNotification);
		mRestartedAlarms = false;
		mStopPlayReleaseWakeLockAndRestartAlarms = false;
	}

	// get is Alarm once
	public boolean isDeleteButtonEnabled() {
		return getAlarm().getOccurs() == OccursType.Once;
	}

	// tworzenie blokady alarmu
	private void createPowerLock() {
		appendLogApp(Type.INFORMATION, "ShowAlarm createPowerLock");
		int mask;
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(mActivity);
		// When the screen-on preference is set (default true), a full wake lock plus the
		// keep-screen-on flag is used; otherwise a partial lock only keeps the CPU running.
		if (sp.getBoolean(mActivity.getString(R.string.pref_gooff_screen_on_key), true)) {
			mask = PowerManager.FULL_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP;
			// to see it even on locked screen
			mActivity.getWindow().addFlags(
					android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			mask = PowerManager.PARTIAL_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP;
		}

		PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
		if (pm != null) {
			// A lock still held from an earlier show is released before it is replaced.
			if (mWakeLock != null && mWakeLock.isHeld())
				mWakeLock.release();
			mWakeLock = pm.newWakeLock(mask, "hmReminder:wakeLockTag");
			// Times out after 300000 ms, five minutes, even if never released.
			mWakeLock.acquire(5 * 60 * 1000);
		} else {
			appendLogApp(Type.ERROR, "Error getting PowerManager");
		}

		appendLogApp(Type.INFORMATION, "ShowAlarm releaseServerPowerLock");
		// Called after the new lock is acquired, so the device is not left without a wake lock in
		// between; it runs even when PowerManager is missing.
		getAlarmModel().releaseServerWakeupLock();
	}

	// zwalnianie blokady alarmu
	private void releasePowerLock() {
		if (mWakeLock != null) {
			appendLogApp(Type.INFORMATION, "ShowAlarm releasePowerLock");
			mActivity.getWindow().clearFlags(
					android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// Releasing a lock that has already timed out throws, which is ignored; nulling the
			// field makes a second call do nothing.
			synchronized (mWakeLockSync) {
				try {
					mWakeLock.release();
				} catch (Exception e) {
					// jezeli nie zdąrzył to trudno
				}
				mWakeLock = null;
			}
		}
	}

	/**
	 * A playback time of 1 means play once and stop on completion, or after 60 s when only
	 * vibrating. Any other value is the number of seconds after which the stop task runs, e.g. 60
	 * gives 60000 ms.
	 */
	private void startPlay() {

		appendLogApp(Type.INFORMATION, "ShowAlarm StartPlay");

		mIsPlaying = true;

		// The spoken time is scheduled only when a time player exists and the alarm asks for it.
		if (mTimePlayer != null && mAlarm.getPlayTime()) {
			mHandler.postDelayed(mPlayTimeTask, mPlayTimeIn);
		}

		// uruchomienie timera jeżeli nie play once
		if (getAlarmModel().getPlaybackTime(mAlarm) != 1) {
			// A playback time of 60 gives a stop task after 60000 ms.
			mHandler.postDelayed(mStopPlayAndShowTask, getAlarmModel().getPlaybackTime(mAlarm) * 1000);
		} else {
			// Play-once: the stop task runs when the media finishes.
			mMediaHelper.setOnPlayCompletionListener(mOnPlayCompletionListener);
		}

		//use vibrator if mode ring or if it is setting
		if(PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("UseVibrateMode", false)
				&& !DeviceHelper.isNormalAudioMode(mActivity)){
			// Vibrate-only branch, taken when UseVibrateMode is set and the device is not in
			// normal audio mode.
			mVibrateHelper.vibrate();
			// Nothing plays whose completion could end a play-once alarm, so it stops after the
			// default playback time.
			if (getAlarmModel().getPlaybackTime(mAlarm) == 1)
				mHandler.postDelayed(mStopPlayAndShowTask, AlarmsModel.PLAYBACK_TIME_DEFAULT * 1000);
		} else {
			mMediaHelper.fade(getAlarmModel().getVolumeFrom(mAlarm), getAlarmModel().getVolumeTo(mAlarm), getAlarmModel().getVolumeIn(mAlarm));

			mMediaHelper.play(getAlarmModel().getUriToPlay(mAlarm), getAlarmModel().getPlaybackTime(mAlarm) != 1);


			if (getAlarmModel().getVibra(mAlarm)) {
				mVibrateHelper.vibrate();
			}
		}

		// Sensors resume last; a device without support only logs, and ringing continues.
		try {
			mSensorHelper.resume();
		}
		catch(UnsupportedOperationException ex) {
			appendLogApp(Type.INFORMATION, "SensorsHelper error: " + ex.getMessage());
		}
	}

	/**
	 * The public form always restores the volume from before the fade.
	 */
	public boolean stopPlay(boolean isClickALike) {
		return stopPlay(isClickALike, true);
	}

	// buttonClick means the user had clicked a button on the screen and not
	// click from detection play is complete
	private boolean stopPlay(boolean isClickALike, boolean restoreOldVolume) {

		appendLogApp(Type.INFORMATION, "ShowAlarm StopPlay");

		mSensorHelper.pause();

		if(isClickALike){
			mStoppedByUser = true;
		}

		if(isClickALike && mAlarm != null){
            mAlarm.setSkipBecauseOnScreen(false);
            getAlarmModel().hideNotification(mAlarm);
        }

		if (mTimePlayer != null) {
			mTimePlayer.stopPlay();
		}

		// The play-time task is cancelled even when nothing is playing.
		mHandler.removeCallbacks(mPlayTimeTask);

		if (mIsPlaying) {
			mVibrateHelper.stop();
			mMediaHelper.stop();
			if(restoreOldVolume)
				mMediaHelper.returnOldVolume();

			mHandler.removeCallbacks(mStopPlayAndShowTask);

			mIsPlaying = false;

		}

		// if is repeated repeated click on this alarm mean the close all
		// repeated alarms
		if (isClickALike && mIsRepeatStarted && mAlarm != null) {
			// if Screen repeat than stop all
			getAlarmModel().stopAlarmsRepeat(mAlarm);
			mIsRepeatStarted = false;
		}


		return true;
	}

	// zatrzymywanie odtwarzania i uruchamianie przetrzymywania lub
	// następnego alarmu
	private void stopPlayStartRepeatOrNextAlarm() {
		stopPlay(false);

		// test czy mCount < ilość przetrzymywań
		if (mCountRepeated < getAlarmModel().getPlaybackCountRepeat(mAlarm)) {
			// zgrywać tylko raz na jakiś czas (np. żeby wreszcie odebrał
			// alarm)
			if (!mIsRepeatStarted) {
				getAlarmModel().startAlarmsRepeat(mAlarm);
				mIsRepeatStarted = true;
			}
		} else {
			appendLogApp(MyLog.Type.INFORMATION, "ShowAlarm set onSkipBecauseScreen");
			mAlarm.setSkipBecauseOnScreen(true);
			appendLogApp(MyLog.Type.INFORMATION, "ShowAlarm start next alarm");
			getAlarmModel().restartAlarms();
		}
		// Released in both cases; a repeat broadcast acquires a new lock before playing.
		releasePowerLock();
	}

	private MediaPlayer.OnCompletionListener mOnPlayCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			appendLogApp(MyLog.Type.INFORMATION, "MediaPlayer stopped plaing");
			mStopPlayAndShowTask.run();
		}
	};

	/**
	 * Listener call when finish playing time
	 */
	private TimePlayer.OnFinishListener mFinishPlayTimeListener = new TimePlayer.OnFinishListener() {
		@Override
		public void onFinish() {
			// zawsze po zakończeniu mówienia czasu
			if (mStartPlayAfterPlayTimeFinish && !mStoppedByUser) {
				startPlay();
				mStartPlayAfterPlayTimeFinish = false;
			}
		}
	};

	// play time
	private Runnable mPlayTimeTask = new Runnable() {

		@Override
		public void run() {
			mTimePlayer.playTime();
			mPlayTimeIn = NEXT_PLAY_TIME_IN;
			mHandler.postDelayed(this, mPlayTimeIn);
		}
	};

	private Runnable mStopPlayAndShowTask = new Runnable() {

		@Override
		public void run() {
			appendLogApp(Type.INFORMATION, "ShowAlarm StopPlayAndShow");

			// Alarms set to close after playing finish the window; others go to the repeat or
			// next-alarm logic.
			if (mAlarm.getCloseAfterFinishPlay()) {
				mIsClosingByUser = true;
				finishActivityFire();
			} else {
				stopPlayStartRepeatOrNextAlarm();
			}
		}
	};

	private void finishActivityFire() {
        if(mFinishListener != null)
            mFinishListener.onFinish();
	}

	private AlarmsModel getAlarmModel(){
		return AlarmsModel.getInstance();
	}

	private void doAction(String actionKey) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
		// The default is SayTime for shake and Snooze5 for flip.
		String action = sp.getString(
				actionKey,
				(actionKey.compareTo("ShakeAction") == 0) ? "SayTime" : "Snooze5");

		if(action == null)
			return;

		if(action.compareTo("SayTime") == 0){
			// Stops ringing without restoring volume, speaks the time, then
			// mFinishPlayTimeListener starts ringing again.
			if(mTimePlayer != null && !mTimePlayer.getInPlay()){
				stopPlay(false, false);
				//I'm sure that no one will call stopplay during say time period
				//and startPlay will called after finish say time
				mTimePlayer.playTime();
				mStartPlayAfterPlayTimeFinish = true;
			}
		}
		else if(action.startsWith("Snooze")){
			// The minutes come after the Snooze prefix, so "Snooze15" gives 15; a non-numeric
			// suffix throws NumberFormatException.
			int minutes = Integer.parseInt(action.substring("Snooze".length()));
			stopPlay(true);
			getAlarmModel().alarmSnooze(mAlarm, minutes, true);
			mIsClosingByUser = true;
			finishActivityFire();
		}
	}




	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == AC_SNOOZE_TO) {
			mSnoozeToActivityOnScreen = false;

			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (bundle == null) {
					appendLogApp(MyLog.Type.ERROR, "Error getting Extras");
					return;
				}
				Date timeToSnooze = new Date(bundle.getLong("Time"));
                //check if snmoozeTo is old time
				long diffTime = Calendar.getInstance().getTime().getTime() - timeToSnooze.getTime();
                // A chosen time that is up to a day in the past moves to the next day. At 10:00, a
                // choice of 08:00 today (diff 2 h) becomes 08:00 tomorrow; future times are kept.
                if(0 < diffTime && diffTime < 1000L * 3600 *24){
                    Calendar calendarToSnooze = Calendar.getInstance();
                    calendarToSnooze.setTime(timeToSnooze);
                    calendarToSnooze.add(Calendar.DAY_OF_MONTH, 1);
                    timeToSnooze = calendarToSnooze.getTime();
                }
				getAlarmModel().alarmSnoozeTo(mAlarm, timeToSnooze);

				// Restarts alarms here because the static flag kept onDestroyWindow from doing it;
				// a result other than OK only clears that flag.
				restartAlarms();
				finishActivityFire();
			}
		}
	}

	/**
	 * Restarts playback from the beginning without restoring the old volume first.
	 */
	public void keyVolumeClick() {
		stopPlay(false, false);
		startPlay();
	}




	private void stopPlayReleaseWakeLockAndRestartAlarms() {
		if(! mStopPlayReleaseWakeLockAndRestartAlarms) {
			mStopPlayReleaseWakeLockAndRestartAlarms = true;
			stopPlay(false);
			releasePowerLock();
			// While SnoozeToActivity is on screen the restart is left to onActivityResult.
			if(! mSnoozeToActivityOnScreen) {
				restartAlarms();
			}
		}
	}


	private void restartAlarms() {
		if(! mRestartedAlarms) {
			mRestartedAlarms = true;
			getAlarmModel().restartAlarms();
		}
	}

	private void appendLogApp(Type type, String text){
		// The window id prefix tells log lines from different alarm windows apart.
		MyLog.appendLogApp(type, mWindowId + " " + text);
	}
}
