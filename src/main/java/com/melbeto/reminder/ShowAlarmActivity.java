/*
 * Shows one alarm full screen and lets the user dismiss it, stop the sound, snooze it, snooze it
 * to a chosen time or delete it. Every choice goes to a ShowAlarmModel, which owns the alarm's
 * state and closes the window through its finish listener. onCreate drops an intent whose unique
 * data the model reports as processed. Otherwise onCreate and onNewIntent both go through
 * processNewIntent, which binds the alarm, builds the views and may lock the buttons until the
 * unlock image is dragged far enough down. Lifecycle callbacks record show and hide times on the
 * alarm and notify the model.
 */
package com.melbeto.reminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melbeto.log.MyLog;
import com.melbeto.log.MyLog.Type;
import com.melbeto.reminder.domain.Alarm;
import com.melbeto.reminder.domain.AlarmsModel;
import com.melbeto.reminder.domain.DeviceHelper;
import com.melbeto.reminder.domain.ShowAlarmModel;

import java.util.Calendar;
import java.util.Date;

public class ShowAlarmActivity extends Activity {
	
	/**
	 * Intent extra set when the window is opened from a notification; such a window never locks
	 * its buttons, and the value is handed to the model in newWindowShown.
	 */
	static final public String EXTRAS_IS_NOTIF = "isNotification";

	/**
	 * Managed-dialog id for the full alarm name, shown only when the name does not fit its view.
	 */
	private static final int DIALOG_ALARM_TEXT = 2;
	/**
	 * Clock refresh period; at 5000 ms the minutes shown lag the real time by at most five
	 * seconds.
	 */
	private static final int UPDATE_TIME_MILISECOND = 5000;

	private Handler mHandler = new Handler();
	/**
	 * True while the buttons are locked; it also blocks the text tap and the back key, and only a
	 * successful unlock drag clears it.
	 */
	private boolean mLocked = false;
	private ShowAlarmModel mShowAlarmModel;
	private TextView mTimeLabel;
	/**
	 * Height the name would need at the root's width; mRealAlarmTextHeight is the height it
	 * actually got. Both are set once after the first layout and compared in mAlarmTextClick.
	 */
	private int mDesireAlarmTextHeight;
	private int mRealAlarmTextHeight;
	/**
	 * Reschedules itself, so once posted the clock keeps ticking until onDestroy removes the
	 * callback.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		
		@Override
		public void run() {
			updateTime();
			mHandler.postDelayed(this, UPDATE_TIME_MILISECOND);
		}
	};
    
	private OnClickListener mAlarmTextClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// A tap on the text also silences the sound; the dialog opens only when the text was
			// cut off, e.g. a desired 200 px against a real 120 px.
			if(!mLocked){		
				mShowAlarmModel.stopPlay(true);
				
				if(mDesireAlarmTextHeight > mRealAlarmTextHeight)
					showDialog(DIALOG_ALARM_TEXT);
			}
		}
	};

	private OnClickListener mSnoozeClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			MyLog.appendLogApp(Type.INFORMATION, "SnoozeClick");
			// All six fixed snooze buttons share this listener, so the model has to tell the
			// interval apart by the clicked view's id.
			mShowAlarmModel.snoozeClick(v.getId());
			
		}
	};

	private OnClickListener mSnoozeToClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			MyLog.appendLogApp(Type.INFORMATION, "SnoozeToClick");
			// Passes the activity itself; onActivityResult forwards any result back to the model.
			mShowAlarmModel.snoozeToClick(ShowAlarmActivity.this);
		}
	};

	
	private OnClickListener mDeleteClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			MyLog.appendLogApp(Type.INFORMATION, "DeleteClick");
			mShowAlarmModel.deleteAlarmClick();
		}
	};


	/**
	 * Raw screen Y of the touch-down, so ACTION_MOVE can turn the finger's travel into the image's
	 * top margin.
	 */
	private float mStartDrag = 0;
	private OnTouchListener mUnlockOnTouch = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mStartDrag = event.getRawY();
				break;
			case MotionEvent.ACTION_UP:
				if(mLocked)
					setUnlockPos(0);
				break;
			case MotionEvent.ACTION_MOVE:
				if(mLocked)
					setUnlockPos((int)(event.getRawY() - mStartDrag));
				break;

			}
			
			// Consuming every event, ACTION_DOWN included, is what lets this view receive the
			// later MOVE and UP events.
			return true;
		}
	};
	
	// =========== static variable for all windows

    private static int mNextWindowId = 0; 
	/**
	 * Id taken from a static counter that grows with each window created in the process; it tags
	 * log lines and is given to the model so windows can be told apart.
	 */
	private int mWindowId;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The theme is applied before super.onCreate so it takes effect on the window being
    	// created.
    	DeviceHelper.setTheme(this);
        super.onCreate(savedInstanceState);

        mWindowId = mNextWindowId++;
		MyLog.appendLogApp(Type.INFORMATION, mWindowId +" =========== ShowAlarm activity is creating");
		
		String uniqueData = getIntent().getStringExtra("showAlarmUniqueData");
		// Already handled data closes the window at once and leaves mShowAlarmModel null.
		// Finishing inside onCreate goes straight to onDestroy, whose null check covers this path.
		if(ShowAlarmModel.isProcessed(uniqueData)){
			MyLog.appendLogApp(Type.INFORMATION, "Alarm is processed. Finish");
			getModel().releaseServerWakeupLock();
			finish();
		}
		else{
			mShowAlarmModel = new ShowAlarmModel(this, mWindowId);
			// The model closes the window itself through this listener.
			mShowAlarmModel.setOnFinishListener(mOnFinishListener);
			
			processNewIntent(getIntent());
	    	
			MyLog.appendLogApp(Type.INFORMATION, "ShowAlarm activity is created");
		}
    }
    
	private ShowAlarmModel.OnFinishListener mOnFinishListener = new ShowAlarmModel.OnFinishListener() {
		
		@Override
		public void onFinish() {
			finish();
		}
	};
	@Override
	public void onNewIntent(Intent newIntent){
		super.onNewIntent(newIntent);
		MyLog.appendLogApp(Type.INFORMATION, mWindowId +" =========== ShowAlarm activity new intent");
		processNewIntent(newIntent);
	}
    
	/**
	 * Reused for onNewIntent, so one window can be handed a different alarm. A missing alarm, or
	 * one already on screen, closes only a window that shows no alarm yet; a window showing one
	 * keeps it.
	 */
	private void processNewIntent(Intent i) {
		String id = i.getStringExtra("showAlarmId");
    	boolean isNotification = i.getBooleanExtra(EXTRAS_IS_NOTIF, false);
    	
		MyLog.appendLogApp(Type.INFORMATION, (isNotification ? "Notif " : "") + "ShowAlarm for " + id);
    	Alarm alarm = getModel().findAlarmById(id);
	
    	if(alarm == null){
        	MyLog.appendLogApp(Type.INFORMATION, "Alarm not found");
            getModel().releaseServerWakeupLock();
            if(mShowAlarmModel.getAlarm() == null){
                mShowAlarmModel.setIsClosingByUser();
                finish();
            }
    	}
    	else if(alarm.getOnScreen()){
        	MyLog.appendLogApp(Type.INFORMATION, "Alarm already on screen");
            getModel().releaseServerWakeupLock();
            if(mShowAlarmModel.getAlarm() == null){
                mShowAlarmModel.setIsClosingByUser();
                finish();
            }
    	}
    	else{
        	mShowAlarmModel.setAlarm(alarm);
        	// The text dialog of a former alarm is not reused for this one.
        	removeDialog(DIALOG_ALARM_TEXT);
        	createView(alarm);
        	// With the flag set, a later intent for the same alarm takes the already-on-screen
        	// branch instead of opening a second view of it.
        	alarm.setOnScreen(true);
        	
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            
        	// Buttons lock only when a non-notification launch finds the screen off and both
        	// keyguard settings are on; each setting defaults to true when unset.
        	if(!isNotification && !DeviceHelper.isScreenOn(this) &&
        			settings.getBoolean(getString(R.string.pref_gooff_remove_keyguard_key), true)
        		&&	settings.getBoolean(getString(R.string.pref_gooff_own_keyguard_key), true)){
        		
        		lockButtons(true);
            	MyLog.appendLogApp(Type.INFORMATION, "lockButtons");
        	}
        	else
        		findViewById(R.id.imageViewUnlock).setVisibility(View.GONE);
        	
        	// The first clock update comes after 100 ms, then every UPDATE_TIME_MILISECOND through
        	// the self-posting runnable.
        	mHandler.postDelayed(mUpdateTimeTask, 100);
        	
        	mShowAlarmModel.newWindowShown(isNotification);
        	
        	MyLog.appendLogApp(Type.INFORMATION, "processing intent complete");
    	}

	}

	private void createView(Alarm alarmOnScreen){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

    	if(settings.getBoolean(getString(R.string.pref_gooff_remove_keyguard_key), true)){
	        // Lets the window show over the lock screen and dismiss a non-secure keyguard; with
	        // the setting off, no window flags are added here.
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
	        		WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	        
	    	MyLog.appendLogApp(Type.INFORMATION, "FLAG_DISMISS_KEYGUARD");
    	}

    	// Called for each alarm that processNewIntent binds, so a new alarm rebuilds every view
    	// and re-registers every listener.
    	setContentView(R.layout.ac_show_alarm);

    	//alarm text
    	TextView tv = findViewById(R.id.textViewAlarmText);
    	tv.setText(alarmOnScreen.getName());
    	
    	tv.setOnClickListener(mAlarmTextClick);
    	
    	tv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				TextView tv = findViewById(R.id.textViewAlarmText);
				View root = findViewById(R.id.root);
				
				// The width is capped at the root's width and a height spec of 0 means
				// UNSPECIFIED, so the measured height is what the whole name needs.
				tv.measure(MeasureSpec.makeMeasureSpec(root.getWidth(), MeasureSpec.AT_MOST), 0);

				mDesireAlarmTextHeight = tv.getMeasuredHeight();
				mRealAlarmTextHeight = tv.getHeight();
				// Removed after the first pass so later layouts cannot overwrite the two heights.
				tv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
    	
    	//buttons
    	findViewById(R.id.buttonDismiss).setOnClickListener(new OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    	    	MyLog.appendLogApp(Type.INFORMATION, "OK button clicked");
    			mShowAlarmModel.buttonOkClick();
    		}
    	});
    	
    	findViewById(R.id.buttonStopPlay).setOnClickListener(new OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			mShowAlarmModel.stopPlay(true);
    		}
    	});

    	findViewById(R.id.buttonSnooze5).setOnClickListener(mSnoozeClick);

    	findViewById(R.id.buttonSnooze15).setOnClickListener(mSnoozeClick);

    	findViewById(R.id.buttonSnooze30).setOnClickListener(mSnoozeClick);

    	findViewById(R.id.buttonSnooze60).setOnClickListener(mSnoozeClick);

    	findViewById(R.id.buttonSnooze180).setOnClickListener(mSnoozeClick);

    	findViewById(R.id.buttonSnoozeDay).setOnClickListener(mSnoozeClick);

    	findViewById(R.id.buttonSnoozeTo).setOnClickListener(mSnoozeToClick);

    	ImageButton buttonDelete = findViewById(R.id.buttonDelete);
    	buttonDelete.setOnClickListener(mDeleteClick);
    	// The model decides whether delete is allowed; lockButtons applies the same rule when it
    	// unlocks.
    	buttonDelete.setEnabled(mShowAlarmModel.isDeleteButtonEnabled());

    	findViewById(R.id.imageViewUnlock).setOnTouchListener(mUnlockOnTouch);

    	// Kept for updateTime, which runs later from the handler.
    	mTimeLabel = findViewById(R.id.TextViewTime);
	}
	
	@Override 
	public void onPause(){
		
		// The alarm may be null if no alarm was ever bound to this window.
		if(mShowAlarmModel.getAlarm()!=null)
			mShowAlarmModel.getAlarm().setLastHideDate(Calendar.getInstance().getTime());

		MyLog.appendLogApp(Type.INFORMATION, mWindowId +" ShowAlarm activity is pausing");
		
		super.onPause();
	}
	
	@Override 
	public void onResume(){
		
		if(mShowAlarmModel.getAlarm()!=null)
			mShowAlarmModel.getAlarm().setLastShowedDate(Calendar.getInstance().getTime());
		
		MyLog.appendLogApp(Type.INFORMATION, mWindowId +" ShowAlarm activity is resuming");
	
		super.onResume();
	
		// The model is notified only after the framework's resume has run.
		mShowAlarmModel.onResumeWindow();
	}
	
	@Override
	public void onStop(){

		MyLog.appendLogApp(Type.INFORMATION, mWindowId +" ShowAlarm activity is stoping");
		if(mShowAlarmModel != null)
			mShowAlarmModel.onStopWindow(isFinishing());
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		
		MyLog.appendLogApp(Type.INFORMATION, mWindowId + " ShowAlarm activity is destroying");
		
		// Ends the self-rescheduling clock so it stops touching this window's views.
		mHandler.removeCallbacks(mUpdateTimeTask);
	
		if(mShowAlarmModel != null){
			mShowAlarmModel.onDestroyWindow();
			mShowAlarmModel.release();
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Back is swallowed while locked; otherwise the model may consume it, and only if it
        	// declines does the default handling run.
        	if(mLocked)
        		return true;
        	
        	if(mShowAlarmModel.keyBackClick())
        		return true;
	        
        }
	        
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    switch (event.getKeyCode()) {
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	        case KeyEvent.KEYCODE_VOLUME_UP:
	            // Both volume keys are consumed on down and up alike, so they never change the
	            // volume here; each down event is forwarded to the model.
	            if (event.getAction() == KeyEvent.ACTION_DOWN)
	            	mShowAlarmModel.keyVolumeClick();
	            return true;
	    }
	    return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super is not called, so every result goes only to the model.
		mShowAlarmModel.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		
		switch (id) {
		
		case DIALOG_ALARM_TEXT:
			// Managed dialogs are created once per id and then reused, so the message is the alarm
			// name at the first showDialog; processNewIntent removes it when another alarm comes.
			return new AlertDialog.Builder(this)
					.setMessage( mShowAlarmModel.getAlarm().getName())
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							})
					.create();
			
		default:	
			break;
		}

		// Any other id yields no dialog.
		return null;
	}

    private void updateTime(){

        Date d = new Date();
    	// Local 24-hour time padded to two digits, e.g. 7:05 becomes "07:05".
    	mTimeLabel.setText(String.format("%02d:%02d", d.getHours(), d.getMinutes()));
    }
    
    void setUnlockPos(int pos){
		View v = findViewById(R.id.imageViewUnlock);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
		
		// The threshold is the lock area minus the image: with 400 px and 100 px, a drag past 300
		// px unlocks, hides the image and silences the sound. Shorter drags only move the image
		// down by pos.
		if(pos > findViewById(R.id.layout_lock).getHeight() - v.getHeight()){
	    	lockButtons(false);
			hide(v, AnimationUtils.loadAnimation(this, R.anim.hide));
			
			mShowAlarmModel.stopPlay(true);
		}
		else{
			params.topMargin = pos;
			v.setLayoutParams(params);
		}
    }
    
    /**
     * Sets the flag and the enabled state together; delete stays disabled even when unlocked if
     * the model disallows it.
     */
    void lockButtons(boolean lock){
    	mLocked = lock;
    	
    	findViewById(R.id.buttonStopPlay).setEnabled(!lock);
    	findViewById(R.id.buttonDismiss).setEnabled(!lock);
		findViewById(R.id.buttonSnooze5).setEnabled(!lock);
		findViewById(R.id.buttonSnooze15).setEnabled(!lock);
		findViewById(R.id.buttonSnooze30).setEnabled(!lock);
		findViewById(R.id.buttonSnooze60).setEnabled(!lock);
		findViewById(R.id.buttonSnooze180).setEnabled(!lock);
		findViewById(R.id.buttonSnoozeDay).setEnabled(!lock);
		findViewById(R.id.buttonSnoozeTo).setEnabled(!lock);
		findViewById(R.id.buttonDelete).setEnabled(mShowAlarmModel.isDeleteButtonEnabled() && !lock);
    }

    public void hide(final View view, 
    		final Animation animation) {
    	// Visibility becomes GONE only once the animation ends, so the view keeps its place until
    	// then.
    	animation.setAnimationListener(new Animation.AnimationListener() {
    		@Override public void onAnimationStart(Animation animation) { }
    		@Override public void onAnimationRepeat(Animation animation) { }
    		@Override public void onAnimationEnd(Animation animation) {
    			view.setVisibility(View.GONE);
    	}});
    	view.startAnimation(animation);                
    }
    

	/**
	 * Alarms come from the shared AlarmsModel singleton.
	 */
	private AlarmsModel getModel(){
		return AlarmsModel.getInstance();
	}
	
}
