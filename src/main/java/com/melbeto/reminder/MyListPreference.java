package com.melbeto.reminder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.michaelnovakjr.numberpicker.NumberPickerDialog;

/**
 * ListPreference where the entry value "-1" opens a number picker for a custom value. It can store
 * the value as an int instead of a string.
 */
public class MyListPreference extends ListPreference
{
	// XML attributes
	private static final String MELBETO_NS="http://melbeto.com";

	private boolean mStoreIntValue = false;

	private int mCustomValueInitial;
	private int mCustomValueMin;
	private int mCustomValueMax;
	private String mCustomSummary;

	public MyListPreference(Context context) {
		this(context, null);
	}

	private GetCustomSummaryListener mGetCustomSummaryListener;

	public MyListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Read from the XML attribute in the MELBETO_NS namespace. When it is set, the preference
		// keeps an int in SharedPreferences. A preference made in code has no attributes.
		mStoreIntValue = attrs != null && attrs.getAttributeBooleanValue(MELBETO_NS, "storeIntValue", false);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyListPreference, 0, 0);
		mCustomSummary = a.getString(R.styleable.MyListPreference_customSummary);
		// Custom value defaults: starts at 30 and ranges from 1 to 100.
		mCustomValueInitial   = a.getInt(R.styleable.MyListPreference_customValueInitial, 30);
		mCustomValueMin   = a.getInt(R.styleable.MyListPreference_customValueMin, 1);
		mCustomValueMax   = a.getInt(R.styleable.MyListPreference_customValueMax, 100);
		a.recycle();
	}

	@Override
	public CharSequence getSummary()
	{
		// A value that matches an entry formats the normal summary with that entry's text. A
		// custom value uses mCustomSummary with the raw value; for example, "%s minutes" with "45"
		// gives "45 minutes". The listener is used only when neither produces a summary.
		CharSequence entry = getEntry();
		CharSequence summary = null;

		if (null != entry)
		{
			summary = super.getSummary();
			if (summary != null)
				summary = String.format(summary.toString(), entry);
		}
		else
			if (mCustomSummary != null)
				summary = String.format(mCustomSummary, getValue());

		if(summary == null && mGetCustomSummaryListener != null)
			summary = mGetCustomSummaryListener.onGetCustomSummary();

		return summary;
	}

	/*
	 * IMPORTANT ==============================================================
	 *
	 * In super class values retrieved from entries and
	 * we compare here value to "-1". If android will decide to change inner
	 * implementation of ListPreference or create a common class for ListPreference
	 * and DialogPreference with shared value processing logic the following code
	 * must be modified accordingly
	 *
	 * */
	@Override
	public void setValue(String value)
	{
		if ((null != value) && (0 == value.compareTo("-1")))
		{
			NumberPickerDialog numberPickerDialog = new NumberPickerDialog(getContext(), 0, mCustomValueInitial, mCustomValueMin, mCustomValueMax, false);

			numberPickerDialog.setTitle(mCustomSummary == null ? getContext().getString(R.string.my_list_custom_value_dialog_caption) :
				String.format(mCustomSummary, "N"));

			numberPickerDialog.setIcon(android.R.drawable.ic_menu_more);

			// Only OK stores the picked number; Back or a cancel keeps the old value.
			numberPickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    NumberPickerDialog npd = (NumberPickerDialog) dialog;
                    // The picked number goes back through setValue. It is not "-1", so this time
                    // it is stored normally.
                    setValue(Integer.toString(npd.getCurrentValue()));
                }
            });

			numberPickerDialog.show();
		}
		else
		{
			super.setValue(value);
			// Refreshes the displayed summary after the value changes.
			notifyChanged();
		}
	}


	@Override
	protected boolean persistString(String value)
	{
		boolean returnValue;

		if(mStoreIntValue)
		{
			if(value == null)
				returnValue = false;
			else
				returnValue = persistInt(Integer.valueOf(value));
		}
		else
			returnValue = super.persistString(value);

		return returnValue;
	}

	@Override
	protected String getPersistedString(String defaultReturnValue)
	{
		String returnValue;

		if(mStoreIntValue)
		{
			// Checked first because getPersistedInt(0) would otherwise turn a missing value into
			// "0" instead of the given default.
			if(getSharedPreferences().contains(getKey()))
				returnValue = String.valueOf(getPersistedInt(0));
			else
				returnValue = defaultReturnValue;
		}
		else
			returnValue = super.getPersistedString(defaultReturnValue);

		return returnValue;
	}

	public void setGetCustomSummaryListener(GetCustomSummaryListener getCustomSummaryListener)
	{
		mGetCustomSummaryListener = getCustomSummaryListener;
	}

	public interface GetCustomSummaryListener
	{
		String onGetCustomSummary();
	}
}
