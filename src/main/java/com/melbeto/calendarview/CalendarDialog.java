/*
 * Shows a CalendarView as the whole content of a dialog and turns its day taps into year, month
 * and day callbacks. The constructor builds the view, hooks the tap handler and selects the
 * starting day. The dialog's date setters turn year, month and day into local-midnight
 * milliseconds through toMillis before handing them to the view. On a tap, the handler reads the
 * view's selected moment back with getDate and splits it with a local Calendar.
 */
package com.melbeto.calendarview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.Calendar;

/**
 * A CalendarView in a dialog. Picking a day calls the listener with it (month 0-based); the
 * listener closes the dialog.
 */
public class CalendarDialog extends Dialog {
    public interface OnDateSetListener {
        void onDateSet(DialogInterface dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private CalendarView mCalendarView = null;
    private OnDateSetListener mListener = null;

    private View.OnClickListener mDayClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a listener a tap still selects the day in the view, but nobody is told.
            if (mListener == null)
                return;
            Calendar day = Calendar.getInstance();
            // The view keeps the time of day it was given, and setDate here always passes
            // midnight. Calendar.MONTH is 0-based, like the month parameters of setDate.
            day.setTimeInMillis(mCalendarView.getDate());
            mListener.onDateSet(CalendarDialog.this, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        }
    };

    public CalendarDialog(Context context, int year, int month, int day, OnDateSetListener listener) {
        super(context);
        mCalendarView = new CalendarView(context, null);
        mCalendarView.setOnDayClickListener(mDayClick);
        setContentView(mCalendarView);
        setDate(year, month, day);
        mListener = listener;
    }

    /**
     * Days after this one cannot be picked.
     */
    public void setMaxDate(int year, int month, int day) {
        mCalendarView.setMaxDate(toMillis(year, month, day));
    }

    public void setDate(int year, int month, int day) {
        mCalendarView.setDate(toMillis(year, month, day));
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        mListener = listener;
    }

    // Midnight of the day in local time.
    private static long toMillis(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time of day, so the result is 00:00. Otherwise the time at
        // which the dialog was created would be kept. The default lenient Calendar rolls an
        // out-of-range month such as 12 into January of the next year.
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTimeInMillis();
    }
}
