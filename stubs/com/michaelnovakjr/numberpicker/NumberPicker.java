package com.michaelnovakjr.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

// SKELETON: to be written
public class NumberPicker extends LinearLayout {
    private int mCurrent;
    public NumberPicker(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setRange(int min, int max) { }
    public void setCurrent(int current) { mCurrent = current; }
    public int getCurrent() { return mCurrent; }
}
