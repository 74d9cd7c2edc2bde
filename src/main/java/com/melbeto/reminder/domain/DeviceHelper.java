/*
 * Answers device-state questions with Android system services: whether a call is active, whether
 * the screen is on, whether the ringer is normal, and whether a package is installed. It also
 * applies the theme chosen in preferences. haveForegroundActivity asks getTopApp for the most
 * recent package, which comes from usage stats from Android 5.1 on and from the running-task list
 * before that. It reports another app as being in front when that name is not empty, not this app,
 * and not a launcher or home screen. If a system service is missing, the error is logged and the
 * answer is false or an empty name.
 */
package com.melbeto.reminder.domain;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.melbeto.log.MyLog;
import com.melbeto.log.MyLog.Type;
import com.melbeto.reminder.R;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public final class DeviceHelper {
    public static boolean isCallActive(Context context)
    {
        final AudioManager audioManager = (AudioManager)
                context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int callMode = audioManager.getMode();
            // Both a regular phone call and a VoIP or other communication session count as a call.
            boolean inCall = callMode == AudioManager.MODE_IN_CALL || callMode == AudioManager.MODE_IN_COMMUNICATION;
            if (inCall) {
                MyLog.appendLogApp(Type.INFORMATION, "In call");
            }
            return inCall;
        } else {
            MyLog.appendLogApp(Type.ERROR, "Error getting AUDIO_SERVICE");
            return false;
        }
    }

    static public boolean isScreenOn(Context context) {
        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            MyLog.appendLogApp(Type.INFORMATION, powerManager.isScreenOn() ? "Screen on" : "Screen off");
            // The screen state is read twice, once for the log and once for the return value.
            return powerManager.isScreenOn();
        } else {
            MyLog.appendLogApp(Type.ERROR, "Error getting POWER_SERVICE");
            return false;
        }
    }

    //на экране ОТКР активити??   у которого состояние является переднем плане
    public static boolean haveForegroundActivity(Context context) {
        String foregroundApp = getTopApp(context);
        MyLog.appendLogApp(Type.INFORMATION, "Foreground proc: " + foregroundApp);

        // For example, "com.android.launcher3" contains "launcher" and gives false. This app's own
        // package also gives false, and so does "", which is what getTopApp returns when usage
        // access is not granted or no stats exist.
        if (!foregroundApp.isEmpty() && foregroundApp.compareTo("com.melbeto.reminder") != 0
                && !foregroundApp.contains("launcher") && !foregroundApp.contains("home")) {
            MyLog.appendLogApp(Type.INFORMATION, "haveForegroundActivity = true");
            return true;
        } else {
            return false;
        }
    }

    // имя первого в списке активного процесса
    private static String getTopApp(Context context)
    {
        //Build. VERSION. SDK - текущая версия ОС
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // The usage-stats path is taken from Android 5.1 on and the running-task path below
            // it.
            return getTopAppNew(context);
        } else {
            return getTopAppOld(context);
        }
    }

    // новый метод через статистику использования
    private static String getTopAppNew(Context context)
    {
        String topApp = "";
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.
                getSystemService(Context.USAGE_STATS_SERVICE);
        if (usageStatsManager != null) {
            //текущая дата в миллисекундах
            long now = System.currentTimeMillis();
            // We get usage stats for the last 1000 seconds
            // список статистических данных использования предоставляются (запуска, переходов между активити и т.д.)
            List<UsageStats> stats = usageStatsManager.
                    queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 1000 * 1000, now);
            // Sort the stats by the last time used
            if (stats != null && stats.size() > 0) {
                //массив отсортирован по времени кончания
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                //добавляет в массив
                for (UsageStats usageStats : stats) {
                    // Entries are keyed by last-use time. When two apps share a timestamp, the one
                    // that comes later in the list replaces the earlier one.
                    mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                }

                if (!mySortedMap.isEmpty()) {
                    // Key -> Time stamp; Value -> UsageStats
                    // возвращает последний
                    topApp = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                }
            }
        } else {
            MyLog.appendLogApp(Type.ERROR, "Error getting USAGE_STATS_SERVICE");
        }

        return topApp;
    }

    // старый метод
    private static String getTopAppOld(Context context) {
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {

            // Only the topmost task is requested, and its top activity's package is returned.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            if (taskInfo.size() > 0) {
                return taskInfo.get(0).topActivity.getPackageName();
            } else {
                return "";
            }
        } else {
            MyLog.appendLogApp(Type.ERROR, "Error getting ACTIVITY_SERVICE");
            return "";
        }
    }

    /**
     * False in silent or vibrate mode, and also false when the audio service is missing.
     */
    static boolean isNormalAudioMode(Context context) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            return audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
        } else {
            MyLog.appendLogApp(Type.ERROR, "Error getting AUDIO_SERVICE");
            return false;
        }
    }

    static public boolean isPackageExists(Context context, String packageName)
    {
        PackageManager pm = context.getPackageManager();
        try {
            // Only the thrown NameNotFoundException matters; the returned info is not used.
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;

        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    //установк темы
    static public void setTheme(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is "Dark". Only the exact value "Light" changes the theme; any other value
        // keeps the theme the context already has. For an activity, this must run before its views
        // are inflated.
        String curTheme = settings.getString("Theme", "Dark");
        if (curTheme != null && curTheme.equals("Light")) {
            context.setTheme(R.style.AppThemeLight);
        }
    }
}
