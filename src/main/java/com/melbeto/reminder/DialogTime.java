/*
 * Hour and minute entry dialog. The caller sets mHour and mMinute before showing it, and onStart
 * copies them into the picker. OK copies the picker values back, sets mResult and dismisses, so
 * the caller reads the fields after dismissal.
 */
package com.melbeto.reminder;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

public class DialogTime extends Dialog {
    private TimePicker mTimePicker = null;

    public int mHour = 0;
    public int mMinute = 0;

    /**
     * Only the OK button sets this to true; cancelling leaves both it and the hour and minute
     * fields unchanged.
     */
    public boolean mResult = false;

    public DialogTime(Context context) {
        super(context);
        setContentView(R.layout.dialog_alarm_time);
    }

    @Override
    protected void onStart() {
        this.setCancelable(true);
        this.setTitle(R.string.dialog_time_title);

        mTimePicker = findViewById(R.id.timePicker);
        mTimePicker.setHours(mHour);
        mTimePicker.setMinutes(mMinute);

        findViewById(R.id.buttonOk).setOnClickListener(buttonOnClick);
    }

    private View.OnClickListener buttonOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mHour = mTimePicker.getHours();
            mMinute = mTimePicker.getMinutes();
            mResult = true;

            DialogTime.this.dismiss();
        }
    };
}
