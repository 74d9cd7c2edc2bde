/*
 * Lets the user pick a day and time to snooze to and returns it to the caller as a result.
 * onCreate shows the window over the lock screen and presets the calendar and hour picker to one
 * hour from now. The OK listener merges the calendar's day with the picker's hours and minutes
 * into epoch milliseconds under EXTRA_TIME, then finishes with RESULT_OK.
 */
package com.melbeto.reminder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.melbeto.calendarview.CalendarView;
import com.melbeto.reminder.domain.DeviceHelper;

import java.util.Calendar;
import java.util.Date;

public class SnoozeToActivity extends Activity 
{
	public static final String EXTRA_TIME = "Time";
	
	private TimePicker mTimePicker = null;
	private CalendarView mCalendar = null;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		DeviceHelper.setTheme(this);
		
		super.onCreate(savedInstanceState);
		
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED 
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD); // for acquire windows on top of lock screen 

		setContentView(R.layout.ac_snooze_to);

		mTimePicker = findViewById(R.id.timePicker);
		
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		// Adding an hour can roll the date: at 23:30 the hour becomes 0, and the calendar below
		// gets the next day because both read the same Calendar.
		c.add(Calendar.HOUR_OF_DAY, 1);
		mTimePicker.setHours(c.get(Calendar.HOUR_OF_DAY));

		mCalendar = findViewById(R.id.calendarView);
		mCalendar.setDate(c.getTimeInMillis());
		findViewById(R.id.buttonOk).setOnClickListener(mOkClick);
	}

	private View.OnClickListener mOkClick = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{ 
			Intent intent = new Intent();
			Date selectedDay = new Date(mCalendar.getDate());
			
			// The deprecated Date fields read the calendar day in the local time zone, and seconds
			// come out as zero.
			intent.putExtra(EXTRA_TIME,
					new Date(selectedDay.getYear(),
							selectedDay.getMonth(),
							selectedDay.getDate(),
							mTimePicker.getHours(),
							mTimePicker.getMinutes())
					.getTime());
			
			setResult(RESULT_OK, intent);
			finish();
		}
	};
}
