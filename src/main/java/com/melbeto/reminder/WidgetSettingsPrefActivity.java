/*
 * Configuration screen shown when a widget is placed, built from a preference XML plus a layout
 * with an OK button. It starts with a cancelled result and reads the widget id from the launching
 * intent. On OK it redraws all widgets of both providers before returning that id with RESULT_OK.
 * The show-for-N-days preference gets its summary text from getShowForNDaysSummary.
 */
package com.melbeto.reminder;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;

import com.melbeto.reminder.domain.AlarmsModel;
import com.melbeto.reminder.domain.DeviceHelper;

import widget.ReminderWidgetProvider;
import widget.ReminderWidgetProvider4x2;

public class WidgetSettingsPrefActivity extends PreferenceActivity
{
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		DeviceHelper.setTheme(this);
		
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.widget_preferences);
		setContentView(R.layout.widget_settings);

		// If the user backs out, this cancelled result stays, and the widget host treats it as not
		// adding the widget.
		setResult(RESULT_CANCELED);

		Bundle extras = getIntent().getExtras();
		if (extras != null) 
		{
			// With no extras or no id, the field stays INVALID_APPWIDGET_ID, and that value is
			// returned on OK.
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		final Button configOkButton = findViewById(R.id.buttonOk);
		configOkButton.setOnClickListener(configOkButtonOnClickListener);
		
		MyListPreference preferenceShowForNDays = (MyListPreference) findPreference(getString(R.string.pref_widget_showforndays_key));
		preferenceShowForNDays.setGetCustomSummaryListener(new MyListPreference.GetCustomSummaryListener()
		{
			@Override
			public String onGetCustomSummary()
			{
				return getShowForNDaysSummary();
			}
		});
	}

	private View.OnClickListener configOkButtonOnClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			updateWidget();
			
			Intent intent = new Intent();
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	/**
	 * Redraws every placed widget of each size, not only mAppWidgetId, and skips a provider that
	 * has no ids.
	 */
	private void updateWidget() 
	{
		int[] widgetIds = AlarmsModel.getWidget4x1Ids();
		if (widgetIds.length > 0)
		{   
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
			ReminderWidgetProvider.updateWidget(AlarmsModel.getAppContext(), appWidgetManager, widgetIds);
		}
		
		widgetIds = AlarmsModel.getWidgetOthersIds();
		if (widgetIds.length > 0)
		{   
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
			ReminderWidgetProvider4x2.updateWidget(AlarmsModel.getAppContext(), appWidgetManager, widgetIds);
		}
	}
	
	private String getShowForNDaysSummary()
	{
		SharedPreferences sharePreferences = getPreferenceManager().getSharedPreferences();
		
		String number = sharePreferences.getString(getString(R.string.pref_widget_showforndays_key), "0");
		
		String result = "";
		// Chooses among four summary strings by the stored text's last digit: "0" gives summary0;
		// "1" or "21" give summary1; "3" or "22" give summary2; "5", "11" or "13" give summary5.
		// All comparisons are on strings, so the value is never parsed.
		if (number.compareTo("0") == 0)
			result = getString(R.string.pref_widget_showforndays_summary0);
		else
		if (number.endsWith("1") && (number.compareTo("11") != 0))
			result = String.format(getString(R.string.pref_widget_showforndays_summary1), number);
		else
		if ((number.endsWith("2") || number.endsWith("3") || number.endsWith("4"))
				&& ((number.compareTo("12") != 0) && (number.compareTo("13") != 0) && (number.compareTo("14") != 0)))
			result = String.format(getString(R.string.pref_widget_showforndays_summary2), number);
		else
			result = String.format(getString(R.string.pref_widget_showforndays_summary5), number);
		
		return result;
	}

}
