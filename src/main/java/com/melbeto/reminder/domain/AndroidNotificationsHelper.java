/*
 * Posts and cancels status-bar notifications for missed alarms and posts one for a failed alarm
 * load. showNotification and hideNotification use the alarm id as the notification tag and its
 * hashCode as the numeric id, so hiding with the same id cancels what showing posted. On Android O
 * and later, showNotification puts each LED color in its own channel, whose id is channelIdPrefix
 * plus the color in hex. deleteNotificationsChannels removes all of the app's channels. When
 * NotificationManager cannot be obtained, the methods log an error, and the two boolean ones
 * return false.
 */
package com.melbeto.reminder.domain;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;

import com.melbeto.log.MyLog;
import com.melbeto.log.MyLog.Type;
import com.melbeto.reminder.R;
import com.melbeto.reminder.ShowAlarmActivity;

import java.util.List;

public class AndroidNotificationsHelper
{
    // показывает уведомление
    public static boolean showNotification(final Context contextAlarm, final Context contextApp,
                                    String description, String alarmId)
    {
        boolean complete = false;

        // The same string serves as the notification title and, on O and later, as the channel's
        // visible name.
        String title = contextAlarm.getString(R.string.alarm_is_missed);

        Intent notifyIntent = new Intent(contextAlarm, ShowAlarmActivity.class);
        // These extras reach ShowAlarmActivity when the notification is tapped.
        notifyIntent.putExtra("showAlarmId", alarmId);
        notifyIntent.putExtra("isNotification", true);

        //при нажатии на уведоиление будет открыт этот активити
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //новая задача

        PendingIntent onAlarmNotification;
        // From Android S a PendingIntent must state its mutability. FLAG_UPDATE_CURRENT replaces
        // the extras of an existing pending intent with the same request code. Using
        // alarmId.hashCode() as that code gives one pending intent per alarm id, and ids with
        // equal hashes share it.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            onAlarmNotification = PendingIntent.getActivity(contextApp, alarmId.hashCode(), notifyIntent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            onAlarmNotification = PendingIntent.getActivity(contextApp, alarmId.hashCode(), notifyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        //синглтон класс
        NotificationManager notificationManager = (NotificationManager)contextAlarm.
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
        {
            Notification.Builder notificationBuilder = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The LED color comes from the default shared preferences and is yellow when no
                // value is stored.
                int ledColor = PreferenceManager.getDefaultSharedPreferences(contextAlarm).
                        getInt(contextApp.getString(R.string.pref_notifications_light_color_key), Color.YELLOW);
                // A channel's light color cannot change after the channel is created, so the color
                // is part of the id. For example, Color.YELLOW (0xFFFFFF00) gives
                // "MissedAlarmsffffff00". A new color in the preferences therefore creates a new
                // channel.
                String channelId = channelIdPrefix + Integer.toHexString(ledColor);
                MyLog.appendLogApp(Type.INFORMATION, "Notification channel id: " + channelId);
                NotificationChannel channel = new NotificationChannel(channelId, title,
                        NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);
                channel.setLightColor(ledColor);
                // Creating a channel whose id already exists does not reset its settings, so this
                // call can run on every notification.
                notificationManager.createNotificationChannel(channel);
                notificationBuilder = new Notification.Builder(contextApp, channelId);
            } else {
                notificationBuilder = new Notification.Builder(contextApp);
            }

            // getNotification is the older name for building the notification. Auto-cancel removes
            // it once it is tapped.
            final Notification notification = notificationBuilder
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_notification)
                    .setTicker("Melbeto Reminder")
                    .setContentTitle(title)
                    .setContentText(description)
                    .setContentIntent(onAlarmNotification).getNotification();
            // показать уведомление
            notificationManager.notify(alarmId, alarmId.hashCode(), notification);
            complete = true;
        } else {
            MyLog.appendLogApp(Type.ERROR, "Error getting NotificationManager");
        }

        return complete;
    }

    /**
     * The channel APIs used here exist only from Android O, so callers must run this on O or
     * later. The manager is used without a null check.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void deleteNotificationsChannels(Context context)
    {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // This removes every color channel and the load-error "Default channel". showNotification
        // and showNotificationLoadError create their channel again on the next call.
        List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();
        for (NotificationChannel notificationChannel : notificationChannels)
        {
            String id = notificationChannel.getId();
            MyLog.appendLogApp(Type.INFORMATION, "Delete notification channel id: " + id);
            notificationManager.deleteNotificationChannel(id);
        }
    }

    //скрыть уведомление
    public static boolean hideNotification(final Context contextAlarm, String alarmId)
    {
        boolean complete = false;
        final NotificationManager notificationManager = (NotificationManager)
                contextAlarm.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Uses the same tag and id pair as showNotification, so it cancels only that alarm's
            // notification.
            notificationManager.cancel(alarmId, alarmId.hashCode());
            complete = true;
        } else {
            MyLog.appendLogApp(Type.ERROR, "Error getting NotificationManager");
        }

        return complete;
    }

    /**
     * Uses a fixed channel, no content intent, and no per-alarm tag, so it is independent of any
     * alarm's notification.
     */
    static public void showNotificationLoadError(final Context contextAlarm, final Context context)
    {
        final NotificationManager notificationManager = (NotificationManager)
                contextAlarm.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
        {
            Notification.Builder notificationBuilder = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                String channelId = "Default channel";
                NotificationChannel channel = new NotificationChannel(channelId, "Error load alarms",
                        NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
                notificationBuilder = new Notification.Builder(context, channelId);
            } else {
                notificationBuilder = new Notification.Builder(context);
            }

            Notification notification = notificationBuilder
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_notification)
                    .setTicker("Melbeto Reminder")
                    .setContentTitle("Error load alarms")
                    .setContentText("Use Options -> Export command to see corrupted file.")
                    .getNotification();
            // A null tag with the fixed id -1 means each new load-error notification replaces the
            // previous one instead of stacking.
            notificationManager.notify(null, -1, notification);
        } else {
            MyLog.appendLogApp(Type.ERROR, "Error getting NotificationManager");
        }
    }

    /**
     * Public, static and not final, so any change to it affects the channel ids created after that
     * change.
     */
    public static String channelIdPrefix = "MissedAlarms";
}
