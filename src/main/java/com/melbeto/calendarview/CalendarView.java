package com.melbeto.calendarview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * A month of days in a week grid, with the month and year and buttons for the previous and next
 * month. A tap selects a day. Under each day the number of its events is shown, asked from the
 * application when it is a CountEventsProvider.
 */
public class CalendarView extends LinearLayout {
    // Selected day: white text on this colour. Today: a frame of it around the theme's text.
    private static final int COLOR_MARK = 0xFF1976D2;

    private TextView mTitle = null;
    private final LinearLayout[] mRows = new LinearLayout[6];
    private final TextView[] mDays = new TextView[42];
    private ColorStateList mDayTextColors = null;

    // Keeps the time of day that setDate was given; a tap changes only the day.
    private final Calendar mSelected = Calendar.getInstance();
    // Midnight of the first day of the shown month.
    private final Calendar mMonth = Calendar.getInstance();
    private long mMaxDate = Long.MAX_VALUE;
    private View.OnClickListener mOnDayClickListener = null;

    private View.OnClickListener mDayClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the day of the shown month; blank cells have none and are disabled.
            mSelected.set(mMonth.get(Calendar.YEAR), mMonth.get(Calendar.MONTH), (Integer) v.getTag());
            updateDays();
            if (mOnDayClickListener != null)
                mOnDayClickListener.onClick(CalendarView.this);
        }
    };

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout header = new LinearLayout(context);
        Button prev = new Button(context, null, android.R.attr.borderlessButtonStyle);
        prev.setText("<");
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMonth.add(Calendar.MONTH, -1);
                updateDays();
            }
        });
        mTitle = new TextView(context);
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setTypeface(Typeface.DEFAULT_BOLD);
        Button next = new Button(context, null, android.R.attr.borderlessButtonStyle);
        next.setText(">");
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMonth.add(Calendar.MONTH, 1);
                updateDays();
            }
        });
        header.addView(prev);
        header.addView(mTitle, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        header.addView(next);
        addView(header);

        // Week day names, starting at the locale's first day of the week.
        LinearLayout names = new LinearLayout(context);
        int firstDay = mMonth.getFirstDayOfWeek();
        for (int i = 0; i < 7; i++) {
            TextView name = new TextView(context);
            name.setGravity(Gravity.CENTER);
            name.setText(DateUtils.getDayOfWeekString((firstDay - 1 + i) % 7 + 1, DateUtils.LENGTH_SHORT));
            names.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(names);

        int minHeight = (int) (40 * getResources().getDisplayMetrics().density);
        for (int r = 0; r < mRows.length; r++) {
            mRows[r] = new LinearLayout(context);
            for (int c = 0; c < 7; c++) {
                TextView day = new TextView(context);
                day.setGravity(Gravity.CENTER);
                day.setMinHeight(minHeight);
                day.setOnClickListener(mDayClick);
                mRows[r].addView(day, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                mDays[r * 7 + c] = day;
            }
            addView(mRows[r]);
        }
        mDayTextColors = mDays[0].getTextColors();

        setDate(System.currentTimeMillis());
    }

    public long getDate() {
        return mSelected.getTimeInMillis();
    }

    /**
     * Selects the day of the given moment and shows its month.
     */
    public void setDate(long date) {
        mSelected.setTimeInMillis(date);
        mMonth.clear();
        mMonth.set(mSelected.get(Calendar.YEAR), mSelected.get(Calendar.MONTH), 1);
        updateDays();
    }

    /**
     * Days that start after this moment cannot be selected.
     */
    public void setMaxDate(long maxDate) {
        mMaxDate = maxDate;
        updateDays();
    }

    /**
     * Called with this view after a tap has selected a day.
     */
    public void setOnDayClickListener(View.OnClickListener listener) {
        mOnDayClickListener = listener;
    }

    private void updateDays() {
        mTitle.setText(DateUtils.formatDateTime(getContext(), mMonth.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY));

        Context app = getContext().getApplicationContext();
        Calendar today = Calendar.getInstance();
        Calendar day = (Calendar) mMonth.clone();
        // Blank cells before the 1st. Example: with Sunday first, a month that starts on a
        // Wednesday has 3.
        int offset = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7;
        int daysInMonth = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int r = 0; r < mRows.length; r++)
            mRows[r].setVisibility(r * 7 < offset + daysInMonth ? VISIBLE : GONE);

        for (int i = 0; i < mDays.length; i++) {
            TextView cell = mDays[i];
            int dayOfMonth = i - offset + 1;
            cell.setBackground(null);
            cell.setTextColor(mDayTextColors);
            if (dayOfMonth < 1 || dayOfMonth > daysInMonth) {
                cell.setText("");
                cell.setTag(null);
                cell.setEnabled(false);
                continue;
            }
            day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            cell.setTag(dayOfMonth);
            cell.setEnabled(day.getTimeInMillis() <= mMaxDate);

            // The number of events goes on a smaller second line.
            int events = app instanceof CountEventsProvider ? ((CountEventsProvider) app).getCountEvents(day) : 0;
            String text = Integer.toString(dayOfMonth);
            SpannableString spannable = new SpannableString(events > 0 ? text + "\n" + events : text);
            if (events > 0)
                spannable.setSpan(new RelativeSizeSpan(0.7f), text.length(), spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            cell.setText(spannable);

            GradientDrawable mark = new GradientDrawable();
            mark.setCornerRadius(cell.getMinHeight() / 8f);
            if (isSameDay(day, mSelected)) {
                mark.setColor(COLOR_MARK);
                cell.setTextColor(Color.WHITE);
                cell.setBackground(mark);
            } else if (isSameDay(day, today)) {
                mark.setStroke(Math.max(1, cell.getMinHeight() / 20), COLOR_MARK);
                cell.setBackground(mark);
            }
            // Later days are faded.
            cell.setAlpha(cell.isEnabled() ? 1f : 0.4f);
        }
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
