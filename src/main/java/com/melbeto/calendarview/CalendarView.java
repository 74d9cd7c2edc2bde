package com.melbeto.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

// SKELETON: to be written
public class CalendarView extends LinearLayout {
    public CalendarView(Context context, AttributeSet attrs) { super(context, attrs); }
    public long getDate() { return 0; }
    public void setDate(long date) { }
}
