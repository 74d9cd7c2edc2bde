package com.melbeto.calendarview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

// SKELETON: to be written
public class CalendarDialog extends Dialog {
    public interface OnDateSetListener {
        void onDateSet(DialogInterface dialog, int year, int monthOfYear, int dayOfMonth);
    }
    public CalendarDialog(Context context, int year, int month, int day, OnDateSetListener listener) { super(context); }
    public void setMaxDate(int year, int month, int day) { }
    public void setDate(int year, int month, int day) { }
    public void setOnDateSetListener(OnDateSetListener listener) { }
}
