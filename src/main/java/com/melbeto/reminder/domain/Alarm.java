/*
 * Holds one reminder: whether it is on, how it recurs (once, daily, weekly, monthly or annually),
 * its date and time fields, an optional repeat window within a day, and its sound and display
 * options, and works out the next moment it should go off. That moment is cached in mGoOffDate,
 * where 0 means it must be worked out again. Most setters that affect scheduling zero it, and
 * getGoOffDate recomputes it through calculateGoOffTime only while the alarm is on and the cache
 * is 0. calculateGoOffTime prefers an explicit reminder date, otherwise dispatches on the
 * occurrence type, and runs again when the result falls on or before the skip date. The class also
 * builds display strings, compares and copies alarms field by field, and writes and reads itself
 * through a Parcel in one fixed field order.
 */
package com.melbeto.reminder.domain;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.melbeto.log.MyLog;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Alarm implements Parcelable {
    /**
     * Key names for the alarm's fields; none of them is read inside this class.
     */
    public static final String NEW_ITEM = "Alarm";
    public static final String ID = "id";
    public static final String CALENDAR_ID = "calendarId";
    public static final String ON = "on";
    public static final String OCCURS = "occurs";
    public static final String NAME = "name";
    public static final String SHORT_NAME = "shortName";
    public static final String MINUTE = "minute";
    public static final String HOUR = "hour";
    public static final String MINUTE_END = "minuteEnd";
    public static final String HOUR_END = "hourEnd";
    public static final String DAY = "day";
    public static final String MONTH = "month";
    public static final String YEAR = "year";
    public static final String MONTHS = "months";
    public static final String DAYS_OF_WEEK = "daysOfWeek";
    public static final String REMINDER_DATE = "reminderDate";
    public static final String REPEAT_AFTER = "repeatAfter";
    public static final String SKIP_DATE = "skipDate";
    public static final String GOOFF_DATE = "goOffDate";
    public static final String VOLUME_FROM = "volumeFrom";
    public static final String VOLUME_TO = "volumeTo";
    public static final String VOLUME_IN = "volumeIn";
    public static final String PLAYBACK_TIME = "playbackTime";
    public static final String COUNT_REPEAT = "countRepeat";
    public static final String REPEAT = "repeat";
    public static final String SOUND_FILE = "soundFile";
    public static final String SOUND_DEFAULT = "soundDefault";
    public static final String PERIOD_MINUTES = "periodMinutes";
    public static final String VIBRA = "vibra";
    public static final String PLAY_TIME = "playTime";
    public static final String REMOVE_AFTER_GO_OFF = "removeAfterGoOff";
    public static final String CLOSE_AFTER_FINISH_PLAY = "closeAfterFinishPlay";
    public static final String SHOW_IN_WIDGET = "showOnWidget";
    public static final String SHOW_AS_TIMER = "showAsTimer";
    public static final String TIMER_FORMAT = "timerFormat";

    /**
     * Marks an alarm with no calendar id, and is the starting value of mCalendarId, widened from
     * byte to long.
     */
    public final static byte CALENDAR_ID_NOT_DEF = -1;

    private static final int DATE_START_YEAR = 1900; // years 1900

    public static final int DAY_IN_WEEK_COUNT = 7; // 7 days
    private static final int HOUR_COUNT = 24; // 24 hours
    public static final int MINUTE_COUNT = 60;
    public static final int MONTH_COUNT = 12; // 12 months
    private static final int SECOND_COUNT = 60; // 60 seconds
    public static final int MILISECOND_COUNT = 1000;
    /**
     * formatPeriod treats every month as 30 days when it splits a day count into months and days.
     */
    private static final int DAY_COUNT = 30; // 30 days

    public final static int MILISECONDS_IN_DAY = 24 * 60 * 60 * 1000;

    /**
     * -1 is the starting value of the hour, minute, end hour and end minute fields before anything
     * is set.
     */
    public static final byte BYTE_VALUE_UNDEF = -1;

    /**
     * Shared formatters whose time zone is fixed when they are created; reinit applies the current
     * default zone to all four.
     */
    public static final DateFormat DateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final DateFormat UserDateTimeFormat = new SimpleDateFormat("dd.MM HH:mm", Locale.US);
    public static final DateFormat UserDateFormat = new SimpleDateFormat("dd.MM", Locale.US);
    private static final DateFormat UserTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);

    /**
     * Unit suffixes that formatPeriod(int, long) appends; they are public and non-final, and are
     * read again on every call.
     */
    public static String abbShortMinutes = "m";
    public static String abbShortHours = "h";
    public static String abbShortDays = "d";

    private String mId = "";
    private long mCalendarId = CALENDAR_ID_NOT_DEF;
    private boolean mOn;
    private OccursType mOccursType = OccursType.Once;
    private String mName = "";
    private String mShortName = "";

    private byte mHour = BYTE_VALUE_UNDEF;
    private byte mMinute = BYTE_VALUE_UNDEF;
    private byte mHourEnd = BYTE_VALUE_UNDEF;
    private byte mMinuteEnd = BYTE_VALUE_UNDEF;
    /**
     * Step in minutes for repeating within one day, from the start time up to mHourEnd:mMinuteEnd;
     * 0 or less turns the repeat off, see checkPeriod.
     */
    private int mPeriodMinutes = 0;

    /**
     * mYear is the full year, mMonth is 0-based as in Calendar.MONTH (0 = January), and mDay is
     * the day of the month; setReminderDate and the Calendar.set calls rely on these ranges.
     */
    private int mYear = -1;
    private byte mMonth = -1;
    private byte mDay = -1;

    /**
     * mDaysOfWeek is indexed Monday = 0 .. Sunday = 6 through calendarDayToIntDay; mMonths is
     * indexed by Calendar.MONTH.
     */
    private boolean[] mDaysOfWeek = new boolean[DAY_IN_WEEK_COUNT];
    private boolean[] mMonths = new boolean[MONTH_COUNT];

    /**
     * Explicit next time; when it is later than mMinDate it replaces the schedule computed from
     * the fields, and 0 means unset.
     */
    private Date mReminderDate = new Date(0L);

    private boolean mShowInWidget = true;
    private boolean mShowAsTimer = false;
    /**
     * Selects the layout used by formatPeriod(int, long): 1 shows minutes only, 2 shows hours and
     * minutes, and any other value, such as this default of 3, also shows days once the period
     * reaches a day.
     */
    private int mTimerFormat = 3;

    /**
     * For repeating alarms, a computed time on or before mSkipDate is moved on to the next
     * occurrence; mGoOffDate is the cache described above.
     */
    private Date mSkipDate = new Date(0L);
    private Date mGoOffDate = new Date(0L);

    private String mSoundFile;
    private int mVolumeFrom = -1;
    private int mVolumeTo = -1;
    private int mVolumeIn = -1;
    private int mPlaybackTime = -1;
    private int mCountRepeat = -1;
    private int mRepeatAfter = -1;
    private int mRepeat = 1;
    private boolean mSoundDefault = true;
    private boolean mVibra = false;
    private boolean mPlayTime = true;
    private boolean mRemoveAfterGoOff = false;
    private boolean mCloseAfterFinishPlay = false;

    /**
     * These two flags are compared in equals, but they are neither copied by copyEditableDataTo
     * nor written to a Parcel.
     */
    private boolean mSkipBecauseOnScreen = false;
    private boolean mOnScreen = false;

    private Date mLastShowedDate = new Date(0L);
    private Date mLastHideDate = new Date(0L);

    /**
     * The deprecated Date constructor adds 1900 to the year and counts months from 0, so this is 1
     * February 2000 in local time. Any reminder date up to that instant counts as unset.
     */
    private long mMinDate = (new Date(100, 1, 1)).getTime();

    /**
     * Every day and every month starts enabled, so a new weekly or monthly alarm has somewhere to
     * land.
     */
    public Alarm() {
        for (int i = 0; i < DAY_IN_WEEK_COUNT; i++)
            mDaysOfWeek[i] = true;
        for (int i = 0; i < MONTH_COUNT; i++)
            mMonths[i] = true;
    }

    /**
     * Copies the millis into the alarm's own Date, so the caller may go on changing its object.
     */
    public void setLastShowedDate(Date date) {
        mLastShowedDate.setTime(date.getTime());
    }

    /**
     * Returns the internal Date object, so changes the caller makes to it change this alarm.
     */
    public Date getLastShowedDate() {
        return mLastShowedDate;
    }

    public void setLastHideDate(Date date) {
        mLastHideDate.setTime(date.getTime());
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public long getCalendarId() {
        return mCalendarId;
    }

    public void setCalendarId(long calendarId) {
        mCalendarId = calendarId;
    }

    public boolean getOnScreen() {
        return mOnScreen;
    }

    public void setOnScreen(boolean onScreen) {
        mOnScreen = onScreen;
    }

    public boolean getSkipBecauseOnScreen() {
        return mSkipBecauseOnScreen;
    }

    public void setSkipBecauseOnScreen(boolean b) {
        mSkipBecauseOnScreen = b;
    }

    public boolean getOn() {
        return mOn;
    }

    /**
     * Any switch clears the cached time and both on-screen flags. Switching off also drops the
     * skip date and the explicit reminder date, so switching on again schedules from the date and
     * time fields.
     */
    public void setOn(boolean on) {
        mGoOffDate.setTime(0L);
        mOn = on;
        setOnScreen(false);
        setSkipBecauseOnScreen(false);
        if (!on) {
            mSkipDate.setTime(0L);
            mReminderDate.setTime(0L);
        }
    }

    public OccursType getOccurs() {
        return mOccursType;
    }

    /**
     * Only a real change of type clears the cached time.
     */
    public void setOccur(OccursType occurs) {
        if (mOccursType != occurs) {
            mGoOffDate.setTime(0L);
            mOccursType = occurs;
        }
    }

    public String getOccursString() {
        return mOccursType.toString();
    }

    /**
     * OccursType.valueOf throws IllegalArgumentException for a name that is not a constant.
     */
    public void setOccurString(String occuresStr) {
        setOccur(OccursType.valueOf(occuresStr));
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getShortName() {
        return mShortName;
    }

    public void setShortName(String shortName) {
        this.mShortName = shortName;
    }

    public byte getHour() {
        return mHour;
    }

    /**
     * Clears the cache even when the value is unchanged, unlike setHourEnd and setMinuteEnd, which
     * clear it only on a change.
     */
    public void setHour(byte hour) {
        mGoOffDate.setTime(0L);
        mHour = hour;
    }

    public byte getMinute() {
        return mMinute;
    }

    public void setMinute(byte minute) {
        mGoOffDate.setTime(0L);
        mMinute = minute;
    }

    public byte getHourEnd() {
        return mHourEnd;
    }

    public void setHourEnd(byte endHour) {
        if (mHourEnd != endHour) {
            mGoOffDate.setTime(0L);
            mHourEnd = endHour;
        }
    }

    public byte getMinuteEnd() {
        return mMinuteEnd;
    }

    public void setMinuteEnd(byte endMinute) {
        if (mMinuteEnd != endMinute) {
            mGoOffDate.setTime(0L);
            mMinuteEnd = endMinute;
        }
    }

    public int getYear() {
        return mYear;
    }

    public void setYear(int year) {
        mGoOffDate.setTime(0L);
        mYear = year;
    }

    public byte getMonth() {
        return mMonth;
    }

    public void setMonth(byte month) {
        mGoOffDate.setTime(0L);
        mMonth = month;
    }

    public byte getDay() {
        return mDay;
    }

    public void setDay(byte day) {
        mGoOffDate.setTime(0L);
        mDay = day;
    }

    public int getPeriodMinutes() {
        return mPeriodMinutes;
    }

    public void setPeriodMinutes(int periodMinutes) {
        if (mPeriodMinutes != periodMinutes) {
            mGoOffDate.setTime(0L);
            mPeriodMinutes = periodMinutes;
        }
    }

    /**
     * Returns the live array; writing into it does not reset mGoOffDate by itself, so the caller
     * calls resetGoOffDate or another clearing setter.
     */
    public boolean[] getDaysOfWeek() {
        return mDaysOfWeek;
    }

    public boolean[] getMonths() {
        return mMonths;
    }

    /**
     * Joins the platform's names of the enabled days with ", ", starting from Monday. For example,
     * Monday and Wednesday in an English locale give "Mon, Wed" in short form. Returns an empty
     * string when no day is enabled.
     */
    private String getDaysOfWeekUserString(boolean shortestFormat) {
        String result = "";

        for (int dayInt = 0; dayInt < DAY_IN_WEEK_COUNT; dayInt++) {
            if (mDaysOfWeek[dayInt]) {
                if (!TextUtils.isEmpty(result)) {
                    result += ", ";
                }
                result += (DateUtils.getDayOfWeekString(intDayToCalendarDay(dayInt), shortestFormat ?
                        DateUtils.LENGTH_SHORTEST : DateUtils.LENGTH_SHORT));

            }
        }

        return result;
    }

    public Date getReminderDate() {
        return mReminderDate;
    }

    /**
     * The date is split into the year, month, day, hour and minute fields only for a once-only
     * alarm with no period, when splitting is asked for and the date is not 0. For example, 14:30
     * on the 5th of month index 2 sets mHour 14, mMinute 30, mDay 5 and mMonth 2, and leaves
     * mReminderDate as it was. In every other case the millis are copied into mReminderDate.
     */
    public void setReminderDate(Date reminderDate, boolean splitByField) {
        mGoOffDate.setTime(0L);
        if (!splitByField || mOccursType != OccursType.Once || reminderDate.getTime() == 0L || mPeriodMinutes > 0)
            mReminderDate.setTime(reminderDate.getTime());
        else {
            Calendar cReminderTime = Calendar.getInstance();
            cReminderTime.setTime(reminderDate);
            mYear = cReminderTime.get(Calendar.YEAR);
            mMonth = (byte) cReminderTime.get(Calendar.MONTH);
            mDay = (byte) cReminderTime.get(Calendar.DAY_OF_MONTH);
            mHour = (byte) cReminderTime.get(Calendar.HOUR_OF_DAY);
            mMinute = (byte) cReminderTime.get(Calendar.MINUTE);
        }
    }

    public boolean getShowAsTimer() {
        return mShowAsTimer;
    }

    public void setShowAsTimer(boolean showAsTimer) {
        this.mShowAsTimer = showAsTimer;
    }

    public int getTimerFormat() {
        return mTimerFormat;
    }

    public void setTimerFormat(int timerFormat) {
        this.mTimerFormat = timerFormat;
    }

    public boolean getShowInWidget() {
        return mShowInWidget;
    }

    public void setShowInWidget(boolean showAsWidget) {
        this.mShowInWidget = showAsWidget;
    }

    public Date getSkipDate() {
        return mSkipDate;
    }

    /**
     * A reminder date that is not later than the new skip date is dropped, so the next time comes
     * from the computed schedule instead.
     */
    public void setSkipDate(Date skipDate) {
        if(mReminderDate.getTime() <= skipDate.getTime())
            mReminderDate.setTime(0L);
        mSkipDate.setTime(skipDate.getTime());
        mGoOffDate.setTime(0L);
    }

    public String getSoundFile() {
        return mSoundFile;
    }

    public void setSoundFile(String soundFile) {
        this.mSoundFile = soundFile;
    }

    /**
     * A path starting with "/" becomes a file URI, and any other string is parsed as a URI.
     * Returns null when no sound is set.
     */
    public Uri getSoundUri() {
        Uri uri = null;
        if (mSoundFile != null)
            uri = mSoundFile.startsWith("/") ? Uri.fromFile(new File(mSoundFile)) : Uri.parse(mSoundFile);
        return uri;
    }

    public Date getGoOffDate() {
        return getGoOffDate(Calendar.getInstance());
    }

    /**
     * Calculating replaces mGoOffDate with a new Date, so a Date returned earlier keeps its old
     * value. When the calculation yields 0, as for a weekly alarm with no day enabled, the cache
     * stays 0 and is worked out again on every call.
     */
    public Date getGoOffDate(Calendar currentTime) {
        if (!mOn)
            mGoOffDate.setTime(0L);
        else if (mGoOffDate.getTime() == 0L) {
            mGoOffDate = calculateGoOffTime(currentTime).getTime();
        }
        return mGoOffDate;
    }


    public String getGoOffDateString() {
        return getGoOffDateString(Calendar.getInstance().getTime());
    }

    /**
     * In timer mode the gap in seconds goes to formatPeriod. For example, a time 90 minutes ahead
     * gives 5400 s, which format 3 shows as "1h 30m". Otherwise the time is shown as day.month
     * hours:minutes, or "---" when there is no time. The go-off time itself is always looked up
     * against the present moment, not against todayTime.
     */
    public String getGoOffDateString(Date todayTime) {
        String goOffDateString = "";

        if (getGoOffDate().getTime() > 0) {
            if (mShowAsTimer) {
                long second = (getGoOffDate().getTime() - todayTime.getTime()) / MILISECOND_COUNT;
                goOffDateString = Alarm.formatPeriod(mTimerFormat, second);
            } else {
                goOffDateString = UserDateTimeFormat.format(mGoOffDate);
            }
        } else
            goOffDateString = "---";
        return goOffDateString;
    }

    /**
     * Formats the stored fields rather than the next go-off time. Daily alarms show only the time,
     * weekly alarms show the enabled days and then the time, and the other types show day, month
     * and time.
     */
    public String getSetupDateString(boolean shortestFormat) {
        Calendar calSetupTime = Calendar.getInstance();
        calSetupTime.set(mYear, mMonth, mDay, mHour, mMinute, 0);
        Date setupTime = calSetupTime.getTime();

        String setupDateString = "";

        switch (mOccursType) {
            case Once:
                setupDateString = UserDateTimeFormat.format(setupTime);
                break;
            case Dayly:
                setupDateString = UserTimeFormat.format(setupTime);
                break;
            case Weekly:
                setupDateString = getDaysOfWeekUserString(shortestFormat) + " " + UserTimeFormat.format(setupTime);
                break;
            case Monthly:
                setupDateString = UserDateTimeFormat.format(setupTime);
                break;
            case Annually:
                setupDateString = UserDateTimeFormat.format(setupTime);
                break;
        }

        return setupDateString;
    }

    public void resetGoOffDate() {
        mGoOffDate.setTime(0L);
    }

    public int getVolumeFrom() {
        return mVolumeFrom;
    }

    public void setVolumeFrom(int volumeFrom) {
        this.mVolumeFrom = volumeFrom;
    }

    public int getVolumeTo() {
        return mVolumeTo;
    }

    public void setVolumeTo(int volumeTo) {
        this.mVolumeTo = volumeTo;
    }

    public int getVolumeIn() {
        return mVolumeIn;
    }

    public void setVolumeIn(int volumeIn) {
        this.mVolumeIn = volumeIn;
    }

    public int getPlaybackTime() {
        return mPlaybackTime;
    }

    public void setPlaybackTime(int playbackTime) {
        this.mPlaybackTime = playbackTime;
    }

    public int getCountRepeat() {
        return mCountRepeat;
    }

    public void setCountRepeat(int countRepeat) {
        this.mCountRepeat = countRepeat;
    }

    public int getRepeatAfter() {
        return mRepeatAfter;
    }

    public void setRepeatAfter(int repeatAfter) {
        this.mRepeatAfter = repeatAfter;
    }

    public int getRepeat() {
        return mRepeat;
    }

    /**
     * mRepeat is the step in days for daily alarms; 1 or less counts from today rather than from
     * the stored date.
     */
    public void setRepeat(int repeat) {
        mGoOffDate.setTime(0L);

        this.mRepeat = repeat;
    }

    public boolean getSoundDefault() {
        return mSoundDefault;
    }

    public void setSoundDefault(boolean soundDefault) {
        this.mSoundDefault = soundDefault;
    }

    public boolean getVibra() {
        return mVibra;
    }

    public void setVibra(boolean vibra) {
        this.mVibra = vibra;
    }

    public boolean getPlayTime() {
        return mPlayTime;
    }

    public void setPlayTime(boolean playTime) {
        this.mPlayTime = playTime;
    }

    public boolean getRemoveAfterGoOff() {
        return mRemoveAfterGoOff;
    }

    public void setRemoveAfterGoOff(boolean removeAfterGoOff) {
        this.mRemoveAfterGoOff = removeAfterGoOff;
    }

    public boolean getCloseAfterFinishPlay() {
        return mCloseAfterFinishPlay;
    }

    public void setCloseAfterFinishPlay(boolean closeAfterFinishPlay) {
        this.mCloseAfterFinishPlay = closeAfterFinishPlay;
    }

    /**
     * month is 0-based as in Calendar.MONTH; each value is cast to byte.
     */
    public Alarm(String name, int year, int month, int day, int hour, int minute) {
        this();
        mName = name;

        mYear = year;
        mMonth = (byte) month;
        mDay = (byte) day;
        mHour = (byte) hour;
        mMinute = (byte) minute;
    }

    /**
     * Steps forward from remindTime by mPeriodMinutes while the step is not after currentTime, is
     * still on the same day and is before the end time. The step is accepted if it is after
     * currentTime, on the same day and not after the end. For example, start 09:00, period 30, end
     * 10:00 and now 09:40 goes 09:00, 09:30, 10:00 and returns true with 10:00. At 10:05 the loop
     * stops at 10:00, the slot is not after now, and the result is false. remindTime is changed
     * only when true is returned.
     */
    private boolean checkPeriod(Calendar remindTime, Calendar currentTime) {
        boolean needRetime = false;
        if (mPeriodMinutes > 0) {
            Calendar cPeriodRemindTime = (Calendar) remindTime.clone();
            while (cPeriodRemindTime.getTimeInMillis() <= currentTime.getTimeInMillis()
                    && cPeriodRemindTime.get(Calendar.DAY_OF_MONTH) == remindTime.get(Calendar.DAY_OF_MONTH)
                    && cPeriodRemindTime.get(Calendar.HOUR_OF_DAY) * 60 + cPeriodRemindTime.get(Calendar.MINUTE) < mHourEnd * 60 + mMinuteEnd) {
                cPeriodRemindTime.add(Calendar.MINUTE, mPeriodMinutes);
            }

            if (cPeriodRemindTime.getTimeInMillis() > currentTime.getTimeInMillis() &&
                    cPeriodRemindTime.get(Calendar.DAY_OF_MONTH) == remindTime.get(Calendar.DAY_OF_MONTH) &&
                    cPeriodRemindTime.get(Calendar.HOUR_OF_DAY) * 60 + cPeriodRemindTime.get(Calendar.MINUTE) <= mHourEnd * 60 + mMinuteEnd) {
                remindTime.setTime(cPeriodRemindTime.getTime());
                needRetime = true;
            } else
                needRetime = false;
        }
        return needRetime;
    }

    /**
     * A once-only alarm keeps its fields' time, moved to a later slot in its window if one exists,
     * and may lie in the past. When a repeating result falls on or before mSkipDate, the method
     * calls itself with that result as the new current time. The per-type calculators then return
     * an occurrence after it. A result of 0 means no valid time was found; it is not checked
     * against the skip date.
     */
    public Calendar calculateGoOffTime(Calendar currentTime) {

        Calendar calRemindTime = Calendar.getInstance();
        // clear() zeroes every field, including the milliseconds, so results compare exactly
        // against whole-minute times.
        calRemindTime.clear();
        if (mReminderDate.getTime() > mMinDate) {
            calRemindTime.setTime(mReminderDate);
        } else {
            switch (mOccursType) {
                case Once:
                    calRemindTime.set(mYear, mMonth, mDay, mHour, mMinute, 0);
                    checkPeriod(calRemindTime, currentTime);
                    break;
                case Dayly:
                    calRemindTime = calculateGoOffTimeDayly(currentTime);
                    break;
                case Weekly:
                    calRemindTime = calculateGoOffTimeWeekly(currentTime);
                    break;
                case Monthly:
                    calRemindTime = calculateGoOffTimeMonthly(currentTime);
                    break;
                case Annually:
                    calRemindTime = calculateGoOffTimeAnnually(currentTime);
                    break;
            }
        }

        if (calRemindTime.getTime().getTime() > 0
                && mOccursType != OccursType.Once
                && calRemindTime.getTimeInMillis() <= mSkipDate.getTime()) {
            calRemindTime = calculateGoOffTime(calRemindTime);
        }

        return calRemindTime;
    }

    /**
     * With mRepeat up to 1 it starts today at the set time; otherwise it starts at the stored date
     * and adds mRepeat days until the time is after now. For example, a start on the 1st at 08:00
     * with mRepeat 3 and now the 6th at 09:00 gives the 1st, 4th and 7th, so the 7th at 08:00.
     * Before each step checkPeriod may stop the loop at a later slot on the same day.
     */
    private Calendar calculateGoOffTimeDayly(Calendar currentTime) {

        Calendar remindTime = Calendar.getInstance();
        remindTime.clear();

        if (mRepeat <= 1)
            remindTime.set(currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH), currentTime.get(Calendar.DAY_OF_MONTH), mHour, mMinute, 0);
        else
            remindTime.set(mYear, mMonth, mDay, mHour, mMinute, 0);

        while (remindTime.getTimeInMillis() <= currentTime.getTimeInMillis()) {
            if (checkPeriod(remindTime, currentTime))
                break;

            remindTime.add(Calendar.DAY_OF_MONTH, mRepeat);
        }

        return remindTime;
    }

    /**
     * Starts today at the set time. If today is enabled and checkPeriod finds a later slot in the
     * window, that slot is returned at once. Otherwise the existing loop below finds the next
     * enabled day, without using the period window or mRepeat.
     */
    private Calendar calculateGoOffTimeWeekly(Calendar currentTime) {

        Calendar remindTime = Calendar.getInstance();
        remindTime.clear();
        remindTime.set(currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH), currentTime.get(Calendar.DAY_OF_MONTH), mHour, mMinute, 0);

        int passed = 0;
        if (mDaysOfWeek[calendarDayToIntDay(remindTime.get(Calendar.DAY_OF_WEEK))] && checkPeriod(remindTime, currentTime))
            return remindTime;
        // move forward past the current time, then to the next enabled day of week
        while (
                remindTime.getTimeInMillis() <= currentTime.getTimeInMillis()
                        || (!mDaysOfWeek[calendarDayToIntDay(remindTime.get(Calendar.DAY_OF_WEEK))]
                        && passed < DAY_IN_WEEK_COUNT)) {
            remindTime.add(Calendar.DAY_OF_MONTH, 1);
            passed++;
        }
        // The loop can stop on a disabled day after 7 steps only when every day of the week is
        // disabled; the result is then set to 0 millis to mean no time was found.
        if (!mDaysOfWeek[calendarDayToIntDay(remindTime.get(Calendar.DAY_OF_WEEK))]) {
            if (passed == DAY_IN_WEEK_COUNT) {
                MyLog.appendLogApp(MyLog.Type.ERROR, "error calculate week alarm time");
                remindTime.setTimeInMillis(0L);
            }
        }

        return remindTime;
    }

    /**
     * The period window and mRepeat are not used here. For example, with mDay 31, a set time of
     * 09:00 and now 30 April at 10:00, 30 April 09:00 has passed, so adding a month gives 30 May.
     * If May is enabled, the day is set back to 31, giving 31 May 09:00.
     */
    private Calendar calculateGoOffTimeMonthly(Calendar currentTime) {

        Calendar remindTime = Calendar.getInstance();
        remindTime.clear();

        // The day is clamped to the length of the month; for example, day 31 in April gives 30
        // April.
        remindTime.set(currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH), 1, mHour, mMinute, 0);
        remindTime.set(Calendar.DAY_OF_MONTH, Math.min(mDay, remindTime.getActualMaximum(Calendar.DAY_OF_MONTH)));
        if (remindTime.getTimeInMillis() <= currentTime.getTimeInMillis())
            remindTime.add(Calendar.MONTH, 1);

        int passed = 0;
        while (!mMonths[remindTime.get(Calendar.MONTH)] &&
                passed < MONTH_COUNT) {
            remindTime.add(Calendar.MONTH, 1);
            passed++;
        }
        // Adding months may have clamped the day, so the alarm's own day is set again, clamped to
        // the month reached.
        remindTime.set(Calendar.DAY_OF_MONTH, Math.min(mDay, remindTime.getActualMaximum(Calendar.DAY_OF_MONTH)));
        // passed reaches 12 only when no month is enabled, and the result is then set to 0 millis.
        if (passed == MONTH_COUNT) {
            MyLog.appendLogApp(MyLog.Type.ERROR, "error calculate month alarm time");
            remindTime.setTimeInMillis(0L);
        }
        return remindTime;
    }

    /**
     * Uses the stored month and day and moves to the next year once this year's moment has passed;
     * mMonths, the period window and mRepeat are not used.
     */
    private Calendar calculateGoOffTimeAnnually(Calendar currentTime) {
        Calendar remindTime = Calendar.getInstance();
        remindTime.clear();

        remindTime.set(currentTime.get(Calendar.YEAR), mMonth, mDay, mHour, mMinute, 0);
        if (remindTime.getTimeInMillis() <= currentTime.getTimeInMillis())
            remindTime.add(Calendar.YEAR, 1);

        return remindTime;
    }

    /**
     * Applies the current default time zone to each shared formatter, which otherwise keeps the
     * zone it was created with.
     */
    public static void reinit() {
        DateTimeFormat.setTimeZone(TimeZone.getDefault());
        UserDateTimeFormat.setTimeZone(TimeZone.getDefault());
        UserDateFormat.setTimeZone(TimeZone.getDefault());
        UserTimeFormat.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Every stored field takes part except mGoOffDate and the last shown and hidden dates; Date
     * fields are compared by millis.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = true;

        if (this == object)
            result = true;
        else if (!(object instanceof Alarm))
            result = false;
        else {
            Alarm alarm = (Alarm) object;
            result = !(!EqualsUtil.areEqual(mId, alarm.getId())
                    || mCalendarId != alarm.mCalendarId
                    || mOn != alarm.mOn
                    || mOccursType != alarm.mOccursType
                    || !EqualsUtil.areEqual(mName, alarm.mName)
                    || !EqualsUtil.areEqual(mShortName, alarm.mShortName)
                    || mHour != alarm.mHour
                    || mMinute != alarm.mMinute
                    || mHourEnd != alarm.mHourEnd
                    || mMinuteEnd != alarm.mMinuteEnd
                    || mYear != alarm.mYear
                    || mMonth != alarm.mMonth
                    || mDay != alarm.mDay
                    || mPeriodMinutes != alarm.mPeriodMinutes
                    || !Arrays.equals(mDaysOfWeek, alarm.mDaysOfWeek)
                    || !Arrays.equals(mMonths, alarm.mMonths)
                    || mReminderDate.getTime() != alarm.mReminderDate.getTime()
                    || mShowInWidget != alarm.mShowInWidget
                    || mShowAsTimer != alarm.mShowAsTimer
                    || mTimerFormat != alarm.mTimerFormat
                    || mSkipDate.getTime() != alarm.mSkipDate.getTime()
                    || !EqualsUtil.areEqual(mSoundFile, alarm.mSoundFile)
                    || mVolumeFrom != alarm.mVolumeFrom
                    || mVolumeTo != alarm.mVolumeTo
                    || mVolumeIn != alarm.mVolumeIn
                    || mPlaybackTime != alarm.mPlaybackTime
                    || mCountRepeat != alarm.mCountRepeat
                    || mRepeatAfter != alarm.mRepeatAfter
                    || mRepeat != alarm.mRepeat
                    || mSoundDefault != alarm.mSoundDefault
                    || mVibra != alarm.mVibra
                    || mPlayTime != alarm.mPlayTime
                    || mRemoveAfterGoOff != alarm.mRemoveAfterGoOff
                    || mSkipBecauseOnScreen != alarm.mSkipBecauseOnScreen
                    || mOnScreen != alarm.mOnScreen
                    || mCloseAfterFinishPlay != alarm.mCloseAfterFinishPlay);
        }
        return result;
    }

    /**
     * copyEditableDataTo runs first because its setOn call can clear dst's reminder and skip
     * dates. Those dates are then set here: the reminder date with splitting off, so the raw
     * millis are kept, and then the skip date. Setting the skip date last lets it drop a reminder
     * date that is not later than it.
     */
    public void copyTo(Alarm dst) {
        copyEditableDataTo(dst);
        dst.setId(this.getId());
        dst.setCalendarId(this.getCalendarId());
        dst.setReminderDate(this.getReminderDate(), false);
        dst.setSkipDate(this.getSkipDate());

    }

    /**
     * setOn runs first and clears dst's cache. The day and month flags are copied element by
     * element, so dst keeps its own arrays. The id, calendar id, reminder and skip dates and
     * on-screen flags are left as they are.
     */
    public void copyEditableDataTo(Alarm dst) {

        dst.setOn(this.getOn());
        dst.setOccur(this.getOccurs());
        dst.setName(this.getName());
        dst.setShortName(this.getShortName());
        dst.setHour(this.getHour());
        dst.setMinute(this.getMinute());
        dst.setHourEnd(this.getHourEnd());
        dst.setMinuteEnd(this.getMinuteEnd());

        dst.setYear(this.getYear());
        dst.setMonth(this.getMonth());
        dst.setDay(this.getDay());
        dst.setPeriodMinutes(this.getPeriodMinutes());

        for (int i = 0; i < DAY_IN_WEEK_COUNT; i++)
            dst.getDaysOfWeek()[i] = this.getDaysOfWeek()[i];

        for (int i = 0; i < MONTH_COUNT; i++)
            dst.getMonths()[i] = this.getMonths()[i];

        dst.setShowInWidget(this.getShowInWidget());
        dst.setShowAsTimer(this.getShowAsTimer());
        dst.setTimerFormat(this.getTimerFormat());

        dst.setSoundFile(this.getSoundFile());
        dst.setVolumeFrom(this.getVolumeFrom());
        dst.setVolumeTo(this.getVolumeTo());
        dst.setVolumeIn(this.getVolumeIn());
        dst.setPlaybackTime(this.getPlaybackTime());
        dst.setCountRepeat(this.getCountRepeat());
        dst.setRepeatAfter(this.getRepeatAfter());
        dst.setRepeat(this.getRepeat());
        dst.setVibra(this.getVibra());
        dst.setPlayTime(this.getPlayTime());
        dst.setSoundDefault(this.getSoundDefault());
        dst.setRemoveAfterGoOff(this.getRemoveAfterGoOff());
        dst.setCloseAfterFinishPlay(this.getCloseAfterFinishPlay());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here must match createFromParcel exactly. Booleans are written as bytes 1 or 0,
     * and the occurrence type as its ordinal, so reordering the OccursType constants changes how
     * stored parcels read back. The cache, on-screen flags and last shown and hidden dates are not
     * written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeLong(getCalendarId());
        dest.writeByte((byte) (getOn() ? 1 : 0));
        dest.writeInt(getOccurs().ordinal());
        dest.writeString(getName());
        dest.writeString(getShortName());
        dest.writeInt(getYear());
        dest.writeByte(getMonth());
        dest.writeByte(getDay());
        dest.writeByte(getHour());
        dest.writeByte(getMinute());
        dest.writeByte(getHourEnd());
        dest.writeByte(getMinuteEnd());
        dest.writeInt(getPeriodMinutes());
        dest.writeBooleanArray(getDaysOfWeek());
        dest.writeBooleanArray(getMonths());
        dest.writeByte((byte) (getShowInWidget() ? 1 : 0));
        dest.writeByte((byte) (getShowAsTimer() ? 1 : 0));
        dest.writeInt(getTimerFormat());
        dest.writeLong(getReminderDate().getTime());
        dest.writeLong(getSkipDate().getTime());
        dest.writeString(getSoundFile());
        dest.writeInt(getVolumeFrom());
        dest.writeInt(getVolumeTo());
        dest.writeInt(getVolumeIn());
        dest.writeInt(getPlaybackTime());
        dest.writeInt(getCountRepeat());
        dest.writeInt(getRepeatAfter());
        dest.writeInt(getRepeat());
        dest.writeByte((byte) (getVibra() ? 1 : 0));
        dest.writeByte((byte) (getPlayTime() ? 1 : 0));
        dest.writeByte((byte) (getSoundDefault() ? 1 : 0));
        dest.writeByte((byte) (getRemoveAfterGoOff() ? 1 : 0));
        dest.writeByte((byte) (getCloseAfterFinishPlay() ? 1 : 0));
    }

    /**
     * The reader follows the writer's order. setOn is applied before the dates, so switching off
     * cannot clear dates read later. The boolean arrays are read into the alarm's own 7- and
     * 12-entry arrays in place, so the written arrays must have the same lengths.
     */
    public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
        @Override
        public Alarm createFromParcel(Parcel in) {
            Alarm alarm = new Alarm();
            alarm.setId(in.readString());
            alarm.setCalendarId(in.readLong());
            alarm.setOn(in.readByte() > 0);
            alarm.setOccur(OccursType.values()[in.readInt()]);
            alarm.setName(in.readString());
            alarm.setShortName(in.readString());

            alarm.setYear(in.readInt());
            alarm.setMonth(in.readByte());
            alarm.setDay(in.readByte());

            alarm.setHour(in.readByte());
            alarm.setMinute(in.readByte());
            alarm.setHourEnd(in.readByte());
            alarm.setMinuteEnd(in.readByte());

            alarm.setPeriodMinutes(in.readInt());

            in.readBooleanArray(alarm.getDaysOfWeek());
            in.readBooleanArray(alarm.getMonths());

            alarm.setShowInWidget(in.readByte() > 0);
            alarm.setShowAsTimer(in.readByte() > 0);
            alarm.setTimerFormat(in.readInt());

            alarm.setReminderDate(new Date(in.readLong()), false);
            alarm.setSkipDate(new Date(in.readLong()));

            alarm.setSoundFile(in.readString());
            alarm.setVolumeFrom(in.readInt());
            alarm.setVolumeTo(in.readInt());
            alarm.setVolumeIn(in.readInt());
            alarm.setPlaybackTime(in.readInt());
            alarm.setCountRepeat(in.readInt());
            alarm.setRepeatAfter(in.readInt());
            alarm.setRepeat(in.readInt());
            alarm.setVibra(in.readByte() > 0);
            alarm.setPlayTime(in.readByte() > 0);
            alarm.setSoundDefault(in.readByte() > 0);
            alarm.setRemoveAfterGoOff(in.readByte() > 0);
            alarm.setCloseAfterFinishPlay(in.readByte() > 0);

            return alarm;
        }

        @Override
        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };

    /**
     * The template shows minutes only when format is 1 or the period is under 3600 s. It shows
     * hours and minutes when format is 2 or the period is under 86400 s, and days, hours and
     * minutes otherwise. For example, 90000 s with format 3 gives "1d 1h 0m".
     */
    private static String formatPeriod(int timerFormat, long second) {
        String format = timerFormat == 1 || second < 3600 ? "%tm%" + abbShortMinutes :
                (timerFormat == 2 || second < 86400 ? "%th%" + abbShortHours + " %m%" + abbShortMinutes :
                        "%tD%" + abbShortDays + " %h%" + abbShortHours + " %m%" + abbShortMinutes);

        return formatPeriod(formatPeriod(format, second), second);
    }

    /**
     * The "t" placeholders are whole totals, while the others are remainders: minutes within the
     * hour, hours within the day, days within a 30-day month, and months within 12. For example,
     * 93784 s gives 1563 total minutes, 26 total hours and 1 day, so "%hh%:%mm%" becomes "02:03"
     * and "%mmm%" becomes "1563". Triple placeholders use at least three digits, double ones two.
     */
    public static String formatPeriod(String format, long second) {
        long totalMinutes = second / SECOND_COUNT;
        long totalHours = totalMinutes / MINUTE_COUNT;
        long totalDays = totalHours / HOUR_COUNT;
        long minutes = totalMinutes >= MINUTE_COUNT ? totalMinutes % MINUTE_COUNT : totalMinutes;
        long hours = totalHours >= HOUR_COUNT ? totalHours % HOUR_COUNT : totalHours;
        long days = totalDays >= DAY_COUNT ? totalDays % DAY_COUNT : totalDays;
        long month = totalDays / DAY_COUNT;
        month = month >= MONTH_COUNT ? month % MONTH_COUNT : month;

        return format.replace("%mmm%", String.format(Locale.US, "%03d", totalMinutes)).
                replace("%hhh%", String.format(Locale.US, "%03d", totalHours)).
                replace("%mm%", String.format(Locale.US, "%02d", minutes)).
                replace("%hh%", String.format(Locale.US, "%02d", hours)).
                replace("%DD%", String.format(Locale.US, "%02d", days)).
                replace("%MM%", String.format(Locale.US, "%02d", month)).
                replace("%D%", Long.toString(days)).
                replace("%m%", Long.toString(minutes)).
                replace("%h%", Long.toString(hours)).
                replace("%tD%", Long.toString(totalDays)).
                replace("%tm%", Long.toString(totalMinutes)).
                replace("%th%", Long.toString(totalHours));
    }

    // Calendar day of week (SUNDAY = 1 .. SATURDAY = 7) to index with Monday = 0 .. Sunday = 6
    public static int calendarDayToIntDay(int day) {
        // For example, MONDAY (2) gives 0, SATURDAY (7) gives 5 and SUNDAY (1) gives 6.
        return day > Calendar.SUNDAY ? day - 2 : 6;
    }

    /**
     * Inverse of calendarDayToIntDay: 0 gives MONDAY (2), 5 gives SATURDAY (7), and 6 or more
     * gives SUNDAY.
     */
    public static int intDayToCalendarDay(int day) {
        return (day < 6) ? day + 2 : Calendar.SUNDAY;
    }

}
