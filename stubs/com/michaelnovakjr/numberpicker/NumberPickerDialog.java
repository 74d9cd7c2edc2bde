package com.michaelnovakjr.numberpicker;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Stand-in for the com.michaelnovakjr.numberpicker NumberPickerDialog library, which no registry
 * serves: a dialog holding one NumberPicker and an OK button. The caller sets its own OK button
 * listener and reads getCurrentValue there. The last constructor flag is taken for the caller's
 * signature only.
 */
public class NumberPickerDialog extends AlertDialog {
    private NumberPicker mNumberPicker;

    public NumberPickerDialog(Context context, int theme, int initialValue, int min, int max, boolean b) {
        super(context, theme);
        mNumberPicker = new NumberPicker(context, null);
        mNumberPicker.setRange(min, max);
        mNumberPicker.setCurrent(initialValue);
        setView(mNumberPicker);
        // The button dismisses the dialog; no listener is needed.
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (OnClickListener) null);
    }

    public int getCurrentValue() {
        return mNumberPicker.getCurrent();
    }
}
