/*
 * Quick alarm entry screen that opens with the picker at the current hour and minute and the
 * calendar on today. Four buttons shift the picker time by plus or minus 5 or 15 minutes. OK
 * combines the calendar day with the picker time and returns the result with RESULT_OK: the epoch
 * milliseconds under EXTRA_TIME and the typed name under EXTRA_NAME. The shift buttons change only
 * the picker, never the calendar date.
 */
package com.melbeto.reminder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.melbeto.calendarview.CalendarView;
import com.melbeto.reminder.domain.DeviceHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class FastAlarmActivity extends Activity {
    /**
     * Keys the caller uses to read the result Intent.
     */
    public static final String EXTRA_TIME = "Time";
    public static final String EXTRA_NAME = "Name";
    private TimePicker mTimePicker = null;
    private CalendarView mCalendar = null;

    private View.OnClickListener mOkClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent data = new Intent();

            Date day = new Date(mCalendar.getDate());
            // Built in the local time zone with seconds at zero, taking only the year, month and
            // day from the calendar selection.
            Date alarmTime = new Date(day.getYear(), day.getMonth(), day.getDate(), mTimePicker.getHours(), mTimePicker.getMinutes());

            data.putExtra(EXTRA_TIME, alarmTime.getTime());

            EditText editTextName = findViewById(R.id.editTextName);
            String name = editTextName.getText().toString();
            data.putExtra(EXTRA_NAME, name);

            setResult(RESULT_OK, data);
            finish();
        }
    };

    private View.OnClickListener mPlus5Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            adjustTime(TimeUnit.MINUTES.toMillis(5));
        }
    };

    private View.OnClickListener mPlus15Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            adjustTime(TimeUnit.MINUTES.toMillis(15));
        }
    };

    private View.OnClickListener mMinus5Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            adjustTime(-TimeUnit.MINUTES.toMillis(5));
        }
    };

    private View.OnClickListener mMinus15Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            adjustTime(-TimeUnit.MINUTES.toMillis(15));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views use
        // it.
        DeviceHelper.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_fast_alarm);

        mTimePicker = findViewById(R.id.timePicker);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        mTimePicker.setHours(calendar.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setMinutes(calendar.get(Calendar.MINUTE));

        mCalendar = findViewById(R.id.calendarView);
        mCalendar.setDate(calendar.getTimeInMillis());

        View btnPlus5 = findViewById(R.id.plus5);
        btnPlus5.setOnClickListener(mPlus5Click);

        View btnPlus15 = findViewById(R.id.plus15);
        btnPlus15.setOnClickListener(mPlus15Click);

        View btnMinus5 = findViewById(R.id.minus5);
        btnMinus5.setOnClickListener(mMinus5Click);

        View btnMinus15 = findViewById(R.id.minus15);
        btnMinus15.setOnClickListener(mMinus15Click);

        View btnOkButton = findViewById(R.id.buttonOk);
        btnOkButton.setOnClickListener(mOkClick);
    }

    /**
     * Works in milliseconds since midnight and wraps within one day. Example: 23:50 plus 15
     * minutes is 86,700,000, which becomes 300,000 after the modulo, so 00:05 on the same date.
     * For 00:10 minus 15 minutes, Java's % keeps the sign of -300,000. Adding 86,400,000 and
     * taking the modulo again gives 86,100,000, so 23:55.
     */
    private void adjustTime(long interval) {
        long timeMs = TimeUnit.HOURS.toMillis(mTimePicker.getHours()) + TimeUnit.MINUTES.toMillis(mTimePicker.getMinutes());
        timeMs += interval;
        // wrap around midnight so that subtracting never yields negative time
        long dayMs = TimeUnit.DAYS.toMillis(1);
        timeMs = (timeMs % dayMs + dayMs) % dayMs;

        long hours = TimeUnit.MILLISECONDS.toHours(timeMs);
        // Minutes left over after removing the whole hours, in the range 0 to 59.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(timeMs) - TimeUnit.HOURS.toMinutes(hours);

        mTimePicker.setHours((int) (hours) % 24);
        mTimePicker.setMinutes((int) minutes);
    }
}
