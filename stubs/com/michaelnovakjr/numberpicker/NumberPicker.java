package com.michaelnovakjr.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the com.michaelnovakjr.numberpicker NumberPicker library, which no registry serves:
 * a number picker inflatable from XML with setRange, setCurrent and getCurrent, which is all the
 * app calls. The platform picker does the work.
 */
public class NumberPicker extends android.widget.NumberPicker {
    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRange(int min, int max) {
        // Max first, so a new min is never above the old max.
        setMaxValue(max);
        setMinValue(min);
    }

    public void setCurrent(int current) {
        setValue(current);
    }

    public int getCurrent() {
        return getValue();
    }
}
