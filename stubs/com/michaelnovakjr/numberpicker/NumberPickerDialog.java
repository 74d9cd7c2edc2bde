package com.michaelnovakjr.numberpicker;

import android.app.AlertDialog;
import android.content.Context;

// SKELETON: to be written
public class NumberPickerDialog extends AlertDialog {
    public NumberPickerDialog(Context context, int theme, int initialValue, int min, int max, boolean b) { super(context); }
    public int getCurrentValue() { return 0; }
}
