/*
 * Follows an alarm under Robolectric from the moment AlarmManager fires it. fire finds the
 * scheduled alarm by action in the AlarmManager shadow, cancels it and hands over its saved
 * intent, which goes to ShowAlarmService or to SysIntentReceiver; goOff then builds the
 * ShowAlarmActivity that the service started through the application. setUp hooks into every
 * MediaPlayer: each player created and each data source set on one is recorded, and the duration
 * given to a source lets tests run the main looper clock past the end of playback. Checks read
 * player states and sources, scheduled alarms, notifications, wake locks, vibration, stream volume
 * and the model's dates; where work runs on another thread a test polls with short sleeps before
 * idling.
 */
package com.melbeto.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.melbeto.calendarview.CalendarView;
import com.melbeto.reminder.domain.Alarm;
import com.melbeto.reminder.domain.AlarmsModel;
import com.melbeto.reminder.domain.OccursType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * An alarm going off: AlarmManager's intent through ShowAlarmService or SysIntentReceiver
 * to the ShowAlarmActivity window, its buttons, timers, sensors and the spoken time.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowAlarmTest {
    /**
     * The URI the first test expects the player to be given when no system sound can be opened.
     */
    private static final Uri RAW_ALARM = Uri.parse("android.resource://com.melbeto.reminder/2131427328");
    /**
     * Package name of the voice pack the flip test installs; its clip URIs are built on it.
     */
    private static final String VOICE = "com.melbeto.reminderrussianvoice";

    private AlarmsModel mApp;
    /**
     * The app's AlarmManager, whose shadow holds every scheduled alarm.
     */
    private AlarmManager mAlarmManager;
    // Filled from the voice thread too.
    private final List<MediaPlayer> mPlayers = new CopyOnWriteArrayList<>();
    /**
     * Every data source set on any player, in order; tests check their count and order.
     */
    private final List<DataSource> mSources = new CopyOnWriteArrayList<>();
    /**
     * Sources to report as one-second clips, filled on the test thread before the alarm goes off.
     */
    private final List<DataSource> mClips = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The model object is also the application whose services and started activities are read.
        mApp = TestSupport.resetApp();
        mAlarmManager = mApp.getSystemService(AlarmManager.class);
        // Voice clips last a second; ringtones longer than any test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
        // Called for each source set on a player, which also puts it in mSources; the durations
        // are in milliseconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            mSources.add(source);
            return new ShadowMediaPlayer.MediaInfo(mClips.contains(source) ? 1000 : 3600000, 0);
        });
    }

    /**
     * Builds a one-off alarm due one minute from now, switched on and saved.
     */
    private Alarm once(String name) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, 1);
        Alarm alarm = AlarmsModel.getInstance().createNewAlarm();
        alarm.setName(name);
        alarm.setOn(true);
        alarm.setReminderDate(c.getTime(), true);
        AlarmsModel.getInstance().saveAlarm(alarm);
        return alarm;
    }

    /**
     * First scheduled alarm whose pending intent carries the action, or null when none does, which
     * tests use to show nothing is pending.
     */
    private ShadowAlarmManager.ScheduledAlarm scheduled(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(mAlarmManager).getScheduledAlarms())
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                return alarm;
        return null;
    }

    // AlarmManager fires the alarm of this action: it drops it and hands over its intent.
    private Intent fire(String action) {
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled(action);
        // An alarm of that action must be scheduled, else alarm is null here. Cancelling removes
        // it, so later lookups find only alarms scheduled after this.
        mAlarmManager.cancel(alarm.operation);
        return shadowOf(alarm.operation).getSavedIntent();
    }

    private void startService(Intent intent) {
        // Creates the service and delivers one start command with flags 0 and start id 1.
        Robolectric.buildService(ShowAlarmService.class, intent).create().startCommand(0, 1);
    }

    // The nearest alarm goes off through the service, and the window it starts opens.
    private ActivityController<ShowAlarmActivity> goOff() {
        // Reschedules from the model so the nearest alarm is in AlarmManager before it is fired.
        AlarmsModel.getInstance().restartAlarms();
        startService(fire(ShowAlarmService.ACTION_SHOWALARM));
        // The service starts the window through the application, so the intent is on the
        // application's shadow.
        Intent window = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ShowAlarmActivity.class.getName(), window.getComponent().getClassName());
        ActivityController<ShowAlarmActivity> controller = Robolectric.buildActivity(ShowAlarmActivity.class, window).setup();
        // A tenth of a second of looper time lets start-up work run without reaching the end of
        // any playback.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return controller;
    }

    private MediaPlayer lastPlayer() {
        // The newest player created; nothing removes players from the list.
        return mPlayers.get(mPlayers.size() - 1);
    }

    private static void assertNear(long expected, long actual) {
        // Up to 61 seconds either way, so a minute boundary passing between the action and the
        // check does not fail it.
        assertTrue(Math.abs(expected - actual) <= 61000);
    }

    private static long minutesFromNow(int minutes) {
        return System.currentTimeMillis() + minutes * 60000L;
    }

    private static String clock() {
        // Hour and minute of now, zero-padded, the form the window's time label is compared with.
        Calendar c = Calendar.getInstance();
        return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    private SharedPreferences.Editor prefs() {
        // Callers commit, so values are stored before the alarm goes off.
        return PreferenceManager.getDefaultSharedPreferences(mApp).edit();
    }

    // A Once alarm with no system sound on the device rings the app's own sound and vibrates,
    // turns off, and its Delete button removes it
    @Test
    public void onceAlarmRingsTheBundledSoundVibratesTurnsOffAndDeleteRemovesIt() throws Exception {
        // Opening the default alarm or ringtone sound throws, so the device offers no system
        // sound.
        for (int type : new int[] {RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_RINGTONE})
            shadowOf(mApp.getContentResolver()).registerInputStreamSupplier(RingtoneManager.getDefaultUri(type),
                    () -> { throw new SecurityException("no system sound"); });
        prefs().putBoolean("Vibra", true).commit();
        AudioManager audio = mApp.getSystemService(AudioManager.class);
        // Volume before the alarm, which Delete must restore.
        int volume = audio.getStreamVolume(AudioManager.STREAM_ALARM);
        Alarm alarm = once("Take pills");
        // Read before going off, so the shown time may equal it or the time a minute later.
        String before = clock();

        ActivityController<ShowAlarmActivity> window = goOff();
        Activity activity = window.get();
        assertEquals("Take pills", ((TextView) activity.findViewById(R.id.textViewAlarmText)).getText().toString());
        String shown = ((TextView) activity.findViewById(R.id.TextViewTime)).getText().toString();
        assertTrue(shown.equals(before) || shown.equals(clock()));
        assertEquals(DataSource.toDataSource(mApp, RAW_ALARM), shadowOf(lastPlayer()).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(lastPlayer()).getState());
        // The URI the player was given can itself be opened and read.
        assertTrue(mApp.getContentResolver().openInputStream(RAW_ALARM).read() >= 0);
        // The fade starts at 20% of the alarm stream.
        assertEquals(20 * audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) / 100, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        Vibrator vibrator = mApp.getSystemService(Vibrator.class);
        // Vibration starts off the test thread, so this waits up to five seconds (100 times 50 ms)
        // for a duration to be recorded.
        for (int i = 0; i < 100 && shadowOf(vibrator).getMilliseconds() == 0; i++)
            Thread.sleep(50);
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        // A Once alarm is switched off as it goes off.
        assertFalse(alarm.getOn());

        assertTrue(activity.findViewById(R.id.buttonDelete).isEnabled());
        activity.findViewById(R.id.buttonDelete).performClick();
        assertTrue(activity.isFinishing());
        // Delete ends the player and puts the alarm stream volume back.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(lastPlayer()).getState());
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(AlarmsModel.getInstance().getAlarms().isEmpty());
        window.pause().stop().destroy();
        // With the only alarm removed, nothing is left to show.
        assertNull(scheduled(ShowAlarmService.ACTION_SHOWALARM));
    }

    // A daily alarm moves to tomorrow, keeps Delete off, Stop silences it and Back closes it
    @Test
    public void dailyAlarmMovesToTomorrowStopSilencesAndBackCloses() {
        Calendar now = Calendar.getInstance();
        Alarm alarm = AlarmsModel.getInstance().createNewAlarm();
        alarm.setName("Walk");
        alarm.setOccur(OccursType.Dayly);
        // Daily at the current hour and minute, so it is due now.
        alarm.setHour((byte) now.get(Calendar.HOUR_OF_DAY));
        alarm.setMinute((byte) now.get(Calendar.MINUTE));
        alarm.setOn(true);
        AlarmsModel.getInstance().saveAlarm(alarm);
        // Its time has come: the go-off date was worked out a minute ago.
        Calendar minuteAgo = (Calendar) now.clone();
        minuteAgo.add(Calendar.MINUTE, -1);
        // Worked out from a minute ago, the go-off is today at this minute; a day is added for the
        // date expected once it rings, so due today at 14:37 gives tomorrow at 14:37.
        Date due = alarm.getGoOffDate(minuteAgo);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTime(due);
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);

        ActivityController<ShowAlarmActivity> window = goOff();
        Activity activity = window.get();
        // A repeating alarm stays on and has already moved to its next day.
        assertTrue(alarm.getOn());
        assertEquals(tomorrow.getTime(), alarm.getGoOffDate());
        // Delete is off for a repeating alarm.
        assertFalse(activity.findViewById(R.id.buttonDelete).isEnabled());

        activity.findViewById(R.id.buttonStopPlay).performClick();
        // Stop ends the player but leaves the window open; Back then finishes it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(lastPlayer()).getState());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        window.pause().stop().destroy();
        // After the window is gone, tomorrow's time is what AlarmManager holds.
        assertEquals(tomorrow.getTimeInMillis(), scheduled(ShowAlarmService.ACTION_SHOWALARM).getTriggerAtMs());
    }

    // A window showing an alarm keeps it, ringing, when handed an alarm that is gone or the
    // one already on screen
    @Test
    public void windowKeepsItsAlarmWhenHandedAGoneOrShownOne() {
        Alarm alarm = once("Soup");
        ActivityController<ShowAlarmActivity> window = goOff();
        // An id of no alarm and then the id on screen; neither replaces the alarm nor stops it
        // ringing.
        window.newIntent(new Intent().putExtra("showAlarmId", "gone"));
        window.newIntent(new Intent().putExtra("showAlarmId", alarm.getId()));
        assertFalse(window.get().isFinishing());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(lastPlayer()).getState());
        // The snooze still acts on the first alarm, five minutes ahead.
        window.get().findViewById(R.id.buttonSnooze5).performClick();
        assertNear(minutesFromNow(5), alarm.getGoOffDate().getTime());
        window.pause().stop().destroy();
    }

    // The service's wake lock, timed out before the release command came, does not keep the
    // next alarm from taking its own
    @Test
    public void nextAlarmTakesANewWakeLockAfterTheLastTimedOut() {
        // a lock that an earlier alarm left
        startService(new Intent(ShowAlarmService.ACTION_RELEASE_WAKEUP_LOCK));
        once("Nap");
        AlarmsModel.getInstance().restartAlarms();
        Intent show = fire(ShowAlarmService.ACTION_SHOWALARM);
        startService(show);
        // The show command took a wake lock, held at this point.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        assertTrue(first.isHeld());
        // Six minutes of looper time pass the lock's timeout, so it is already released before the
        // release command below.
        ShadowLooper.idleMainLooper(6, TimeUnit.MINUTES);
        assertFalse(first.isHeld());
        startService(new Intent(ShowAlarmService.ACTION_RELEASE_WAKEUP_LOCK));

        // The same show intent with a different showAlarmUniqueData value: a second delivery that
        // must take a lock of its own.
        startService(new Intent(show).putExtra("showAlarmUniqueData", "next"));
        assertNotSame(first, ShadowPowerManager.getLatestWakeLock());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    // Each snooze button puts the alarm off by its minutes and closes the window
    @Test
    public void snoozeButtonsPutTheAlarmOffByTheirMinutes() {
        Alarm alarm = once("Call mum");
        // Button id and minutes; the day button is 24 × 60 = 1440 minutes.
        int[][] buttons = {{R.id.buttonSnooze5, 5}, {R.id.buttonSnooze15, 15}, {R.id.buttonSnooze30, 30},
                {R.id.buttonSnooze60, 60}, {R.id.buttonSnooze180, 180}, {R.id.buttonSnoozeDay, 24 * 60}};
        for (int[] button : buttons) {
            // Each pass makes the alarm go off again from its snoozed time, since goOff
            // reschedules and fires the nearest alarm.
            ActivityController<ShowAlarmActivity> window = goOff();
            window.get().findViewById(button[0]).performClick();
            assertTrue(window.get().isFinishing());
            window.pause().stop().destroy();
            assertTrue(alarm.getOn());
            assertNear(minutesFromNow(button[1]), alarm.getGoOffDate().getTime());
            // After the window is destroyed, AlarmManager holds exactly the snoozed time.
            assertEquals(alarm.getGoOffDate().getTime(), scheduled(ShowAlarmService.ACTION_SHOWALARM).getTriggerAtMs());
        }
    }

    // "Snooze to" a time already gone today puts the alarm off to that time tomorrow
    @Test
    public void snoozeToAGoneTimeMovesItToTomorrow() {
        Alarm alarm = once("Doctor");
        ActivityController<ShowAlarmActivity> window = goOff();
        window.get().findViewById(R.id.buttonSnoozeTo).performClick();
        Intent pick = shadowOf(window.get()).getNextStartedActivityForResult().intent;

        // The picker screen is built from the intent the window started for a result.
        SnoozeToActivity snoozeTo = Robolectric.buildActivity(SnoozeToActivity.class, pick).setup().get();
        ((CalendarView) snoozeTo.findViewById(R.id.calendarView)).setDate(System.currentTimeMillis());
        ((TimePicker) snoozeTo.findViewById(R.id.timePicker)).setHours(0);
        ((TimePicker) snoozeTo.findViewById(R.id.timePicker)).setMinutes(0);
        // Today at 00:00, already gone, is picked; OK finishes the picker with its result.
        snoozeTo.findViewById(R.id.buttonOk).performClick();
        assertTrue(snoozeTo.isFinishing());
        // The picker's own code and data go back to the window under the original request.
        shadowOf(window.get()).receiveResult(pick, shadowOf(snoozeTo).getResultCode(), shadowOf(snoozeTo).getResultIntent());

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Tomorrow at 00:00:00.000, where the gone midnight moves.
        tomorrow.set(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        assertEquals(tomorrow.getTime(), alarm.getGoOffDate());
        // The window closes once the new time is taken.
        assertTrue(window.get().isFinishing());
        window.pause().stop().destroy();
        assertEquals(tomorrow.getTimeInMillis(), scheduled(ShowAlarmService.ACTION_SHOWALARM).getTriggerAtMs());
    }

    // A play-once alarm that only vibrates (vibrate-mode setting, phone on vibrate) still
    // stops and repeats
    @Test
    public void playOnceAlarmThatOnlyVibratesStopsAndRepeats() {
        // Vibrate mode in the settings with the ringer on vibrate, so no player is made.
        prefs().putBoolean("UseVibrateMode", true).commit();
        mApp.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        once("Stretch").setPlaybackTime(1);
        ActivityController<ShowAlarmActivity> window = goOff();
        assertTrue(mPlayers.isEmpty());
        // A minute of looper time ends the vibrate-only ringing; the repeat is then scheduled five
        // minutes ahead.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertNear(minutesFromNow(5), scheduled(ShowAlarmService.ACTION_REPEATALARM).getTriggerAtMs());
        window.pause().stop().destroy();
    }

    // A volume key rings a stopped alarm again, and the repeat then sets its sound anew on
    // that player, which checks its state as a device's does
    @Test
    public void repeatWhileAVolumeKeyReplayRingsSetsTheSoundAgain() {
        // Replaces setUp's listener; players are still recorded, and each now treats calls in a
        // wrong state as a device would.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            mPlayers.add(player);
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
        once("Tea");
        ActivityController<ShowAlarmActivity> window = goOff();
        // A minute of looper time ends the first playback before the volume key rings it again.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        window.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(lastPlayer()).getState());

        startService(fire(ShowAlarmService.ACTION_REPEATALARM));
        ShadowLooper.idleMainLooper();
        // Three sources set in all; the last is the one the repeat set on the replaying player.
        assertEquals(3, mSources.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(lastPlayer()).getState());
        window.pause().stop().destroy();
    }

    // Unanswered, the alarm stops after its playback time, rings again once on REPEATALARM,
    // and when the window goes to the background the missed-alarm notification opens it again
    @Test
    public void unansweredAlarmRepeatsItsCountThenTheNotificationOpensTheWindow() {
        Alarm alarm = once("Meeting");
        // One repeat only, so the second playback is the last.
        alarm.setCountRepeat(1);
        ActivityController<ShowAlarmActivity> window = goOff();
        // The first playback ends after a minute, and the repeat is scheduled five minutes ahead.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(lastPlayer()).getState());
        assertNear(minutesFromNow(5), scheduled(ShowAlarmService.ACTION_REPEATALARM).getTriggerAtMs());

        // Both the service and the broadcast deliver the repeat; the window hears it once.
        startService(fire(ShowAlarmService.ACTION_REPEATALARM));
        // The same repeat also arrives through the receiver's broadcast action.
        new SysIntentReceiver().onReceive(mApp, fire(SysIntentReceiver.ACTION_BC_REPEATALARM));
        // Counts the repeat broadcasts the application sent; one means the second delivery was
        // dropped.
        int heard = 0;
        for (Intent broadcast : shadowOf(mApp).getBroadcastIntents())
            if (ShowAlarmService.ACTION_REPEATALARM.equals(broadcast.getAction()))
                heard++;
        assertEquals(1, heard);
        ShadowLooper.idleMainLooper();
        // The original player and one for the repeat.
        assertEquals(2, mPlayers.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(lastPlayer()).getState());
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(lastPlayer()).getState());
        // The single repeat is used up, so none is scheduled again.
        assertNull(scheduled(ShowAlarmService.ACTION_REPEATALARM));

        // The screen goes off: the window stops without being answered.
        window.pause().stop();
        // Five seconds after the window stopped unanswered, the missed-alarm notification is
        // posted.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        List<Notification> notifications = shadowOf(mApp.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals(mApp.getString(R.string.alarm_is_missed), notifications.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Meeting", notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        // The notification's intent marks the window as opened from the notification.
        assertTrue(open.getBooleanExtra(ShowAlarmActivity.EXTRAS_IS_NOTIF, false));
        window.destroy();

        // Opened again from that intent, the window shows the alarm with Dismiss on and starts no
        // new player.
        ActivityController<ShowAlarmActivity> again = Robolectric.buildActivity(ShowAlarmActivity.class, open).setup();
        Activity shown = again.get();
        assertFalse(shown.isFinishing());
        assertEquals("Meeting", ((TextView) shown.findViewById(R.id.textViewAlarmText)).getText().toString());
        assertTrue(shown.findViewById(R.id.buttonDismiss).isEnabled());
        assertEquals(2, mPlayers.size());
        again.pause().stop().destroy();
    }

    // In soft mode during a call the alarm becomes a notification and a one-minute snooze
    @Test
    public void softModeDuringACallNotifiesAndSnoozesWithoutAWindow() {
        prefs().putBoolean(mApp.getString(R.string.pref_soft_mode_key), true).commit();
        // Soft mode is set and the phone is in a call.
        mApp.getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_CALL);
        Alarm alarm = once("Pay rent");
        AlarmsModel.getInstance().restartAlarms();

        // The show broadcast goes through the receiver; no window opens and nothing plays.
        new SysIntentReceiver().onReceive(mApp, fire(SysIntentReceiver.ACTION_BC_SHOWALARM));
        assertNull(shadowOf(mApp).getNextStartedActivity());
        assertTrue(mPlayers.isEmpty());
        List<Notification> notifications = shadowOf(mApp.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("Pay rent", notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The alarm stays on and is put off by about a minute instead.
        assertTrue(alarm.getOn());
        assertNear(minutesFromNow(1), scheduled(ShowAlarmService.ACTION_SHOWALARM).getTriggerAtMs());
    }

    // With the screen off and both keyguard settings on, the buttons stay locked until the
    // handle is dragged past the lock area
    @Test
    public void screenOffLocksTheButtonsUntilTheHandleIsDragged() {
        // Screen off with both keyguard settings on, so the window opens locked.
        shadowOf(mApp.getSystemService(PowerManager.class)).turnScreenOn(false);
        prefs().putBoolean(mApp.getString(R.string.pref_gooff_remove_keyguard_key), true).commit();
        prefs().putBoolean(mApp.getString(R.string.pref_gooff_own_keyguard_key), true).commit();
        Alarm alarm = once("Train");
        // Set to be removed after going off, which Dismiss shows at the end.
        alarm.setRemoveAfterGoOff(true);
        ActivityController<ShowAlarmActivity> window = goOff();
        Activity activity = window.get();
        int[] buttons = {R.id.buttonDismiss, R.id.buttonStopPlay, R.id.buttonSnooze5, R.id.buttonSnoozeTo, R.id.buttonDelete};
        for (int id : buttons)
            assertFalse(activity.findViewById(id).isEnabled());
        // Back is consumed while locked, and the window stays.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());

        View handle = activity.findViewById(R.id.imageViewUnlock);
        int lockHeight = activity.findViewById(R.id.layout_lock).getHeight();
        // Pressed at the top, then moved to half of the lock area's height less the handle's
        // height: not far enough to unlock.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, (lockHeight - handle.getHeight()) / 2, 0));
        assertFalse(activity.findViewById(R.id.buttonDismiss).isEnabled());
        // A move to the full height of the lock area unlocks; a second of looper time lets the
        // unlock finish.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 10, lockHeight, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (int id : buttons)
            assertTrue(activity.findViewById(id).isEnabled());
        assertEquals(View.GONE, handle.getVisibility());
        // Once unlocked, the handle is hidden and the ringing has ended.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(lastPlayer()).getState());

        // Dismiss closes the window and removes a Once alarm set to go after going off.
        activity.findViewById(R.id.buttonDismiss).performClick();
        assertTrue(activity.isFinishing());
        // Dismiss on this Once alarm, set to be removed, leaves the model empty.
        assertTrue(AlarmsModel.getInstance().getAlarms().isEmpty());
        window.pause().stop().destroy();
    }

    // Shaking the phone while it rings snoozes by the minutes that ShakeAction names
    @Test
    public void shakeSnoozesPerShakeAction() throws Exception {
        // FlipAction DoNothing keeps any flip from acting during the shake.
        prefs().putString("ShakeAction", "Snooze30").commit();
        prefs().putString("FlipAction", "DoNothing").commit();
        SensorManager sensors = mApp.getSystemService(SensorManager.class);
        // Added before the window opens, so the window can listen to it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Alarm alarm = once("Oven");
        ActivityController<ShowAlarmActivity> window = goOff();

        // Shakes a tenth of a second apart, each against the last.
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // At most ten events alternating +20 and -20 on the x axis, stopping as soon as the window
        // finishes; real sleeps put real time between them.
        for (int i = 0; i < 10 && !window.get().isFinishing(); i++) {
            Thread.sleep(120);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {i % 2 == 0 ? 20 : -20, 0, 0}).build());
        }
        assertTrue(window.get().isFinishing());
        // Snooze30 put the alarm off by 30 minutes.
        assertNear(minutesFromNow(30), alarm.getGoOffDate().getTime());
        window.pause().stop().destroy();
    }

    // With the voice package installed, flipping the phone (FlipAction SayTime) stops the
    // ringtone, says the time from the package's clips, then rings again
    @Test
    public void flipSaysTheTimeFromTheVoicePackageThenRingsAgain() throws Exception {
        prefs().putString("ShakeAction", "DoNothing").commit();
        prefs().putString("FlipAction", "SayTime").commit();
        SensorManager sensors = mApp.getSystemService(SensorManager.class);
        // The flip is read from the orientation sensor.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        PackageInfo voice = new PackageInfo();
        voice.packageName = VOICE;
        // The package also gets application info naming it.
        voice.applicationInfo = new ApplicationInfo();
        voice.applicationInfo.packageName = VOICE;
        shadowOf(mApp.getPackageManager()).installPackage(voice);
        // The package's resources: each string names one clip of the same name; ids in order.
        final List<String> lookups = new ArrayList<>();
        Resources own = mApp.getResources();
        // Registered as the voice package's resources: getIdentifier records each name and hands
        // out 1, 2, 3 and on in call order; getString returns the name recorded under that id.
        ShadowPackageManager.resources.put(VOICE, new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String defPackage) {
                lookups.add(name);
                return lookups.size();
            }

            @Override
            public String getString(int id) {
                return lookups.get(id - 1);
            }
        });
        // Each name is looked up twice, so the second lookup of intro, the hour and the minute
        // gets ids 2, 4 and 6; those raw URIs are marked as one-second clips.
        for (int id = 2; id <= 6; id += 2)
            mClips.add(DataSource.toDataSource(mApp, Uri.parse("android.resource://" + VOICE + "/raw/" + id)));
        once("Bus");
        ActivityController<ShowAlarmActivity> window = goOff();
        // The first source set is the alarm's ringtone.
        DataSource ringtone = mSources.get(0);

        Calendar now = Calendar.getInstance();
        Sensor orientation = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // Flat (pitch 0) then turned over (pitch 170) makes one flip, which ends the ringtone.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] {0, 0, 0}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] {0, 170, 0}).build());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mPlayers.get(0)).getState());
        // Speech runs on another thread; this waits up to five seconds for the second player to
        // start.
        for (int i = 0; i < 100 && (mPlayers.size() < 2 || shadowOf(mPlayers.get(1)).getState() != ShadowMediaPlayer.State.STARTED); i++)
            Thread.sleep(50);
        // Three seconds of looper time play out the three one-second clips.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        String hour = "h" + now.get(Calendar.HOUR_OF_DAY);
        String minute = "m" + now.get(Calendar.MINUTE);
        // Names asked for in order: intro, hour and minute, twice each.
        assertEquals(Arrays.asList("intro", "intro", hour, hour, minute, minute), lookups);
        List<DataSource> expected = new ArrayList<>(mClips);
        expected.add(0, ringtone);
        expected.add(ringtone);
        // Ringtone, the three clips, then the ringtone again.
        assertEquals(expected, mSources);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(lastPlayer()).getState());
        assertFalse(window.get().isFinishing());

        // Flipped again with the hour clip (id 10) damaged: it is skipped and the ringtone comes back.
        mClips.add(DataSource.toDataSource(mApp, Uri.parse("android.resource://" + VOICE + "/raw/8")));
        // The second flip's ids go on from 7: the clips are 8 and 12, while 10, the hour, throws
        // when set.
        mClips.add(DataSource.toDataSource(mApp, Uri.parse("android.resource://" + VOICE + "/raw/12")));
        ShadowMediaPlayer.addException(DataSource.toDataSource(mApp, Uri.parse("android.resource://" + VOICE + "/raw/10")), new IOException("damaged"));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] {0, 0, 0}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] {0, 170, 0}).build());
        // Waits for the fourth player to start before running the clips out.
        for (int i = 0; i < 100 && (mPlayers.size() < 4 || shadowOf(mPlayers.get(3)).getState() != ShadowMediaPlayer.State.STARTED); i++)
            Thread.sleep(50);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(5, mPlayers.size());
        // With the damaged clip passed over, the ringtone plays again.
        assertEquals(ringtone, shadowOf(lastPlayer()).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(lastPlayer()).getState());
        // Dismiss ends the ringing before teardown.
        window.get().findViewById(R.id.buttonDismiss).performClick();
        window.pause().stop().destroy();
    }

    // Snooze to: a time still ahead today is kept as picked
    @Test
    public void snoozeToATimeStillAheadKeepsIt() {
        Alarm alarm = once("Lunch");
        ActivityController<ShowAlarmActivity> window = goOff();
        window.get().findViewById(R.id.buttonSnoozeTo).performClick();
        Intent pick = shadowOf(window.get()).getNextStartedActivityForResult().intent;
        // Two hours ahead, cut down to a whole minute: 10:15:42 becomes 12:15:00.
        long ahead = minutesFromNow(120) / 60000 * 60000;
        // The result goes straight to the window under the picker's extra, without building the
        // picker.
        shadowOf(window.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(SnoozeToActivity.EXTRA_TIME, ahead));
        // A time still ahead is kept to the millisecond.
        assertEquals(ahead, alarm.getGoOffDate().getTime());
        window.pause().stop().destroy();
    }

    // A Once alarm with a period stays on after going off while another slot fits before its end
    @Test
    public void onceAlarmWithPeriodStaysOnUntilItsLastSlot() {
        Alarm alarm = once("Drops");
        // Every 15 minutes until 18:00.
        alarm.setPeriodMinutes(15);
        alarm.setHourEnd((byte) 18);
        alarm.setMinuteEnd((byte) 0);
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 17);
        at.set(Calendar.MINUTE, 45);
        // Went off at 17:45: the next slot, 18:00, is not past the end, so it stays on.
        AlarmsModel.getInstance().alarmWentOff(alarm, at);
        assertTrue(alarm.getOn());
        at.set(Calendar.MINUTE, 50);
        // At 17:50 the next slot would be 18:05, past 18:00, so it turns off.
        AlarmsModel.getInstance().alarmWentOff(alarm, at);
        assertFalse(alarm.getOn());
    }

    // Repeat count: an alarm on the default playback takes the count from the settings, and 0 there
    // means the alarm is not repeated
    @Test
    public void repeatCountFromTheSettingsZeroMeansNoRepeat() {
        // A repeat count of 0 stored in the settings.
        prefs().putInt(mApp.getString(R.string.pref_playback_count_repeat_key), 0).commit();
        Alarm alarm = once("Plants");
        // -1 makes the alarm take its count from the settings.
        alarm.setCountRepeat(-1);
        ActivityController<ShowAlarmActivity> window = goOff();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(lastPlayer()).getState());
        // After the one playback ends, no repeat is scheduled.
        assertNull(scheduled(ShowAlarmService.ACTION_REPEATALARM));
        window.pause().stop().destroy();
    }
}
