/*
 * Compound view that pairs an hour and a minute NumberPicker, inflated from its own layout, with
 * two buttons that open single-choice dialogs of common values. Picking a dialog item parses its
 * text and sets the matching picker. getOrderNumber maps the picker's current value back to a
 * dialog index so that item is preselected. The setters and getters go straight to the pickers, so
 * values outside the dialog lists can still be held.
 */
package com.melbeto.reminder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;

import com.michaelnovakjr.numberpicker.NumberPicker;

public class TimePicker extends TableLayout 
{
	/**
	 * Quick choices cover only 7 through 22; any other hour is set only through the picker or
	 * setHours.
	 */
	private static final String[] mStringsHours = {"7","8","9","10","11","12","13","14","15","16","17","18","19","20","21","22"}; 
	/**
	 * These are five-minute steps, so a current minute such as 17 has no entry here.
	 */
	private static final String[] mStringsMinutes = new String[] {"0","5","10","15","20","25","30","35","40","45","50","55"};

	private NumberPicker mNumberPickerHour = null;
	private NumberPicker mNumberPickerMinute = null;

	public TimePicker(Context context) 
	{
		this(context, null);
	}

	public TimePicker(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}

	public TimePicker(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs);
		
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View view = layoutInflater.inflate(R.layout.time_picker, this, true);

		mNumberPickerHour = view.findViewById(R.id.numberPickerHour);
		mNumberPickerMinute = view.findViewById(R.id.numberPickerMinute);

		// In the layout editor preview the ranges and listeners are skipped, leaving just the
		// inflated views.
		if (view.isInEditMode())
			return;
		
		// These ranges match 24-hour clock hours and minutes, which is what SnoozeToActivity
		// passes in and reads back.
		mNumberPickerHour.setRange(0, 23);
		mNumberPickerMinute.setRange(0, 59);

		view.findViewById(R.id.buttonHours).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				AlertDialog alertDialog = new AlertDialog.Builder(getContext())
					.setTitle(R.string.ac_setup_alarm_hours)
					.setSingleChoiceItems(
							mStringsHours, 
							getOrderNumber(mNumberPickerHour.getCurrent(), mStringsHours),
							new DialogInterface.OnClickListener() 
							{
						        public void onClick(DialogInterface dialog, int which) 
						        {
									int hours = Integer.parseInt(mStringsHours[which]);
									mNumberPickerHour.setCurrent(hours);
									dialog.dismiss();
						        }
							})
					.create();
				alertDialog.show();
			}
		});
		
		view.findViewById(R.id.buttonMinutes).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				AlertDialog alertDialog = new AlertDialog.Builder(getContext())
					.setTitle(R.string.ac_setup_alarm_minutes)
					.setSingleChoiceItems(
							mStringsMinutes, 
							getOrderNumber(mNumberPickerMinute.getCurrent(), mStringsMinutes), 
							new DialogInterface.OnClickListener() 
							{
						        public void onClick(DialogInterface dialog, int which) 
						        {
									int minutes = Integer.parseInt(mStringsMinutes[which]);
									mNumberPickerMinute.setCurrent(minutes);
						        	dialog.dismiss();
						        }
							})
					.create();
				alertDialog.show();
			}
		});
	}
	
	/**
	 * Does a linear search by string equality and returns 0 when the value is absent. So hour 3
	 * preselects index 0, which is "7", and minute 17 preselects "0".
	 */
	private static int getOrderNumber(int value, String[] array)
	{
		int result = 0;
		
		String stringValue = Integer.toString(value);
		for (int i = 0; i < array.length; i++)
			if (array[i].compareTo(stringValue) == 0)
			{
				result = i;
				break;
			}
		
		return result;
	}
	
	public void setHours(int value)
	{
		mNumberPickerHour.setCurrent(value);
	}
	
	public int getHours()
	{
		return mNumberPickerHour.getCurrent();
	}
	
	public void setMinutes(int value)
	{
		mNumberPickerMinute.setCurrent(value);
	}
	
	public int getMinutes()
	{
		return mNumberPickerMinute.getCurrent();
	}
}
