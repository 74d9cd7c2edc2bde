package com.melbeto.reminder;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * An int from 0 to 100, picked on a seek bar in a dialog and stored with putInt under the
 * preference's key. The summary shows the stored value, as a percentage unless the XML summary
 * gives a format such as "%d s".
 */
public class SeekBarPreference extends DialogPreference {
    private static final int MAX_VALUE = 100;

    private int mValue = 0;
    private SeekBar mSeekBar = null;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        mSeekBar = new SeekBar(getContext());
        mSeekBar.setMax(MAX_VALUE);
        mSeekBar.setProgress(mValue);
        return mSeekBar;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Stored only through OK; the change listener may refuse the value.
        if (positiveResult && callChangeListener(mSeekBar.getProgress()))
            setValue(mSeekBar.getProgress());
    }

    public void setValue(int value) {
        mValue = value;
        persistInt(value);
        notifyChanged();
    }

    @Override
    public CharSequence getSummary() {
        CharSequence format = super.getSummary();
        return format == null ? mValue + "%" : String.format(format.toString(), mValue);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        setValue(restoreValue ? getPersistedInt(mValue) : (Integer) defaultValue);
    }
}
