/*
 * Builds the RemoteViews for the reminder widgets and pushes them to AppWidgetManager; the three
 * provider classes share it and differ only in layout id. The first updateWidget loads alarms
 * through AlarmsXML and passes them to the second. That one wires the New and App buttons and the
 * list's empty-space click, draws the background and tinted icons, then adds one row per alarm
 * that passes the visibility filter, with optional separators. Colours, alpha, text size and click
 * choices all come from default shared preferences read through AlarmsModel.getAppContext(), so
 * that context must be set before any method here runs.
 */
package widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.melbeto.log.MyLog;
import com.melbeto.reminder.MainListActivity;
import com.melbeto.reminder.R;
import com.melbeto.reminder.dataaccess.AlarmsXML;
import com.melbeto.reminder.domain.Alarm;
import com.melbeto.reminder.domain.AlarmComparator;
import com.melbeto.reminder.domain.AlarmsModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class ReminderWidgetProviderBase
{

    /**
     * Every member is static, and the private constructor keeps instances from being made.
     */
    private ReminderWidgetProviderBase() {
        super();
    }

    /**
     * Reads the stored alarms afresh on every call, for callers that hold no current list; the
     * rendering itself is done by the overload below.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, int layoutId)
    {
        AlarmsXML alarmsXML = new AlarmsXML(context);
        ArrayList<Alarm> alarms = new ArrayList<Alarm>();
        alarmsXML.loadAlarms(alarms);

        updateWidget(context, appWidgetManager, appWidgetIds, alarms, layoutId);
    }

    /**
     * All ids in appWidgetIds receive the same RemoteViews, built once here, with layoutId
     * choosing the frame.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, ArrayList<Alarm> alarms, int layoutId)
    {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AlarmsModel.getAppContext());

        //
        // Option "New" button
        Intent intentButtonNew = new Intent(
                "com.melbeto.reminder.ACTION_NEW",
                Uri.EMPTY,
                context,
                MainListActivity.class);

        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is launched from outside any
        // existing activity task, through the widget host.
        intentButtonNew.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntentButtonNew;
        // FLAG_IMMUTABLE exists only from API 23 (M), hence the version check; older builds pass
        // no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            pendingIntentButtonNew = PendingIntent.getActivity(context, 0, intentButtonNew, PendingIntent.FLAG_IMMUTABLE);
        }
        else
        {
            pendingIntentButtonNew = PendingIntent.getActivity(context, 0, intentButtonNew, 0);
        }

        // attach an on-click listener to the button
        remoteViews.setOnClickPendingIntent(R.id.buttonNew, pendingIntentButtonNew);

        //
        // Option "App" button
        Intent intentButtonApp = new Intent(context, MainListActivity.class);

        intentButtonApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntentButtonApp;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Also request code 0, yet this does not match the New intent, since PendingIntent
            // matching compares actions and this intent has none.
            pendingIntentButtonApp = PendingIntent.getActivity(context, 0, intentButtonApp, PendingIntent.FLAG_IMMUTABLE);
        } else
        {
            pendingIntentButtonApp = PendingIntent.getActivity(context, 0, intentButtonApp, 0);
        }

        // attach an on-click listener to the button
        remoteViews.setOnClickPendingIntent(R.id.buttonApp, pendingIntentButtonApp);

        // attach intent to list view to avoid run activity inside widget.
        Intent intentDummy = new Intent("");

        // now options are avoid run activity on clicks inside list view
        if (prefs.getInt("WidgetClickOnEmptySpace", 1)==1)
        {
            // WidgetClickOnEmptySpace: 1 (the default) opens the main list, 2 starts a new alarm,
            // and any other value attaches the dummy intent with its empty action.
            remoteViews.setOnClickPendingIntent(R.id.listAlarms, pendingIntentButtonApp);
        }
        else if (prefs.getInt("WidgetClickOnEmptySpace", 1)==2)
        {
            remoteViews.setOnClickPendingIntent(R.id.listAlarms, pendingIntentButtonNew);
        }
        else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                remoteViews.setOnClickPendingIntent(R.id.listAlarms, PendingIntent.getActivity(context, 0, intentDummy, PendingIntent.FLAG_IMMUTABLE));
            }
            else
            {
                remoteViews.setOnClickPendingIntent(R.id.listAlarms, PendingIntent.getActivity(context, 0, intentDummy, 0));
            }
        }

        // set bitmap as background
        remoteViews.setImageViewBitmap(R.id.imageView1, getBackgroundBitmap());

        // update icon bitmap
        if (prefs.getBoolean("WidgetShowButtons", true))
        {
            // Buttons are shown by default, and their icons are retinted to the current fore
            // colour on every update; hiding uses GONE so they take no space.
            remoteViews.setViewVisibility(R.id.buttonApp, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.buttonNew, View.VISIBLE);
            remoteViews.setImageViewBitmap(R.id.buttonApp, changeColorBitmap(context, R.drawable.alarm_app));
            remoteViews.setImageViewBitmap(R.id.buttonNew, changeColorBitmap(context, R.drawable.alarm_add));
        }
        else
        {
            remoteViews.setViewVisibility(R.id.buttonApp, View.GONE);
            remoteViews.setViewVisibility(R.id.buttonNew, View.GONE);
        }

        // empty list from old data
        remoteViews.removeAllViews(R.id.listAlarms);

        // widget just for active alarms that occurring in the next ... days.
        long delta = Long.parseLong(prefs.getString(context.getResources().getString(
                R.string.pref_widget_showforndays_key), "0"));

        // Days to milliseconds at 86,400,000 per day, so a preference of "3" gives 259,200,000;
        // the 60L keeps the product in long arithmetic. Zero, the default, means no time limit in
        // the filter below. The stored string must be a whole number, or parseLong throws.
        delta *= 24*60L*60*1000;

        // sort by goOffDate
        ArrayList<Alarm> sortedAlarms = new ArrayList<>(alarms);
        // Sorts a copy, so the caller's list keeps its order.
        Collections.sort(sortedAlarms, new AlarmComparator("goOffDate", true));

        Calendar calendar = Calendar.getInstance();

        // WidgetClick decides what a tap on an alarm row does, with 2 (edit that alarm) as the
        // default; see createViewForAlarm.
        int clickOptionOnAlarm = prefs.getInt("WidgetClick", 2);

        boolean showAllText = prefs.getBoolean("WidgetShowAllText", false);
        // bFirst lets a separator go only between rows, so three shown alarms get two separators.
        boolean bFirst = true;
        boolean showItemsSeparator = prefs.getBoolean("WidgetShowItemsSeparator", false);
        boolean showOffAlarms = prefs.getBoolean("WidgetShowOffAlarms", true);
        for (Alarm alarm : sortedAlarms)
        {
            // A row appears only if the alarm is flagged for the widget and is either off with
            // showOffAlarms set, on with no day limit, or on and due in less than delta ms. With a
            // delta of one day, an alarm due in 30 hours is left out and one due in 5 hours is
            // shown; one whose goOffDate is already past also passes, since the difference is
            // negative.
            if (alarm.getShowInWidget() &&
                    (!alarm.getOn() && showOffAlarms ||
                    alarm.getOn() && delta == 0 ||
                    alarm.getOn() && alarm.getGoOffDate().getTime() - calendar.getTimeInMillis() < delta)
                    )
            {
                if (showItemsSeparator)
                {
                    if (!bFirst)
                        remoteViews.addView(R.id.listAlarms, createSeparator(context));
                    bFirst = false;
                }

                // Each row gets the shared App pending intent and dummy intent, so its click
                // option can reuse them.
                remoteViews.addView(R.id.listAlarms,
                    createViewForAlarm(context, alarm, showAllText, clickOptionOnAlarm, pendingIntentButtonApp, intentDummy));
            }
        }

        // Both log blocks build their id list only when MyLog.mEnabled is set.
        if (MyLog.mEnabled)
        {
            StringBuilder s = new StringBuilder();
            for (int id : appWidgetIds)
            {
                if (s.length() != 0)
                    s.append(", ");
                s.append(id);
            }
            MyLog.appendLogApp(MyLog.Type.INFORMATION, "updateWidgets: " + s.toString());
        }

        if (MyLog.mEnabled)
        {
            StringBuilder s = new StringBuilder();
            for (int id : appWidgetIds)
            {
                if (s.length() != 0)
                    s.append(", ");
                s.append(id);
            }
            MyLog.appendLogApp(MyLog.Type.INFORMATION, "widgets to update: " + s.toString());
        }

        // Exceptions from the widget update are logged here and do not reach onUpdate or other
        // callers.
        try {
            appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
        } catch (Exception e) {
            MyLog.appendLogApp(MyLog.Type.ERROR, "Unhandled error in updateAppWidget: " + e.getMessage()+
                    " trace: " + Log.getStackTraceString(e));
        }
    }

    /**
     * Builds one divider row from the fore colour's RGB at alpha 0x33, about 20% opaque; with the
     * default fore colour 0xFFFFFFFF this gives 0x33FFFFFF.
     */
    private static
    RemoteViews createSeparator(Context context)
    {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_list_item_separator);
        rv.setInt(R.id.widgetItemsSeparator, "setBackgroundColor", 0x33000000|(getForeColor() & 0xFFFFFF));

        return rv;
    }

    /**
     * Builds one alarm row: name and next-time labels in the fore colour and the configured size,
     * an on/off icon, and click targets for both labels chosen by clickOptionOnAlarm. Text size is
     * read from preferences for each row, default 14.
     */
    private static
    RemoteViews createViewForAlarm(Context context, Alarm alarm, boolean showAllText, int clickOptionOnAlarm,
                                   PendingIntent pendingIntentAppMainActivity, Intent intentDummy)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AlarmsModel.getAppContext());
        int textSize = prefs.getInt("WidgetTextSize", 14);

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_list_item);

        // Limits the name to one line unless WidgetShowAllText is set.
        if (!showAllText)
            rv.setInt(R.id.labelName, "setMaxLines", 1);

        // The short name is used when non-empty, otherwise the full name; getShortName must not
        // return null here.
        rv.setTextViewText(R.id.labelName, alarm.getShortName().length() > 0 ? alarm.getShortName() : alarm.getName());
        rv.setTextColor(R.id.labelName, getForeColor());
        rv.setFloat(R.id.labelName, "setTextSize", textSize);
        // When goOffDate's time is 0, the setup date string is shown instead.
        rv.setTextViewText(R.id.labelNextShow, alarm.getGoOffDate().getTime()!=0?alarm.getGoOffDateString():alarm.getSetupDateString(true));
        rv.setTextColor(R.id.labelNextShow, getForeColor());
        rv.setFloat(R.id.labelNextShow, "setTextSize", textSize);

        // update icon bitmap
        if (alarm.getOn())
            rv.setImageViewBitmap(R.id.imageState, changeColorBitmap(context, R.drawable.ic_alarm_on));
        else
            rv.setImageViewBitmap(R.id.imageState, changeColorBitmap(context, R.drawable.ic_alarm_off));

        PendingIntent pendingIntentOnAlarm;

        // 1 reuses the main-list intent, 2 builds an edit intent for this alarm, and anything else
        // falls back to the dummy intent.
        if (clickOptionOnAlarm == 1)
            pendingIntentOnAlarm = pendingIntentAppMainActivity;
        else if (clickOptionOnAlarm == 2)
        {
            pendingIntentOnAlarm = getEditIntent(alarm);
        }
        else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                pendingIntentOnAlarm = PendingIntent.getActivity(context, 0, intentDummy, PendingIntent.FLAG_IMMUTABLE);
            else
                pendingIntentOnAlarm = PendingIntent.getActivity(context, 0, intentDummy, 0);
        }

        rv.setOnClickPendingIntent(R.id.labelName, pendingIntentOnAlarm);

        // the edit intent from above is reused for option 2
        if (clickOptionOnAlarm == 1)
            pendingIntentOnAlarm = pendingIntentAppMainActivity;
        else if (clickOptionOnAlarm != 2)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                pendingIntentOnAlarm = PendingIntent.getActivity(context, 0, intentDummy, PendingIntent.FLAG_IMMUTABLE);
            else
                pendingIntentOnAlarm = PendingIntent.getActivity(context, 0, intentDummy, 0);
        }

        rv.setOnClickPendingIntent(R.id.labelNextShow, pendingIntentOnAlarm);

        return rv;
    }

    private static
    PendingIntent getEditIntent(Alarm alarm)
    {
        // Uses the app context rather than the caller's context, so AlarmsModel must hold one.
        Context context = AlarmsModel.getAppContext();

        Intent intentEdit = new Intent(
                "com.melbeto.reminder.ACTION_EDIT",
                Uri.EMPTY,
                context,
                MainListActivity.class);

        intentEdit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentEdit.putExtra("showAlarmId",alarm.getId());

        // Edit intents share action and component, and PendingIntent matching ignores extras, so
        // the request code from the alarm id's hash gives each alarm its own pending intent;
        // FLAG_UPDATE_CURRENT refreshes the showAlarmId extra of a matching one.
        return PendingIntent.getActivity(context, alarm.getId().hashCode(), intentEdit,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Draws a 300 by 100 rounded rectangle with corner radius 5, filled with the back colour's RGB
     * and the alpha from getBackAlpha; the alpha byte of the stored colour is discarded.
     */
    private static
    Bitmap getBackgroundBitmap()
    {
        int backColor = getBackColor();

        int backAlpha = getBackAlpha();
        int dw = 300;
        int dh = 100;

        Bitmap b = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);

        Paint paint = new Paint();
        paint.setDither(true);
        // With the default transparency of 40, backAlpha is 153, so the fill's alpha byte is 0x99.
        paint.setColor((backColor & 0xFFFFFF) | (backAlpha << 24));
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(backAlpha);
        float corner = 5;
        canvas.drawRoundRect(new RectF(0, 0, dw, dh), corner, corner, paint);

        return b;
    }

    /**
     * Returns a mutable ARGB copy of a bitmap drawable, with each RGB channel scaled by the
     * matching fore colour channel over 255 and alpha kept. resId must name a BitmapDrawable, or
     * the cast throws.
     */
    private static
    Bitmap changeColorBitmap(Context context, int resId)
    {
        @SuppressWarnings("deprecation")
        Bitmap b = ((BitmapDrawable)context.getResources().getDrawable(resId)).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
        // When copy returns null, the error is logged and null goes back to the caller.
        if (b!=null)
        {
            int col = getForeColor();
            // A fore colour of 0xFF808080 gives a factor of 128/255 for each channel, so a white
            // pixel becomes grey 128 and black stays black; the default white leaves the icon
            // unchanged.
            float[] newColors =
                    {
                            ((col >> 16)&0xFF)/255.f, 0, 0, 0,0,
                            0, ((col >> 8)&0xFF)/255.f, 0, 0,0,
                            0, 0, (col&0xFF)/255.f, 0, 0,
                            0, 0, 0, 1, 0
                    };

            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0);
            colorMatrix.set(newColors);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
            Paint paint = new Paint();
            paint.setColorFilter(filter);

            // Drawing the bitmap onto its own canvas applies the filter in place; the copy was
            // made mutable for this, and the resource's bitmap is not altered.
            Canvas canvas = new Canvas(b);
            canvas.drawBitmap(b, 0,0, paint);
        }
        else
            MyLog.appendLogApp(MyLog.Type.ERROR, "Error load bitmap: "+resId);

        return b;
    }

    private static
    int getBackColor()
    {
        // Back colour preference, default 0xBB1E47FF; getBackgroundBitmap uses only its low 24
        // bits.
        return PreferenceManager.getDefaultSharedPreferences(AlarmsModel.getAppContext()).getInt(AlarmsModel.getAppContext().getResources().getString(R.string.pref_widget_back_color_key), 0xBB1E47FF);
    }

    private static
    int getForeColor()
    {
        // Fore colour preference, default opaque white 0xFFFFFFFF, read afresh on each call, so
        // every icon, row and separator re-reads preferences.
        return PreferenceManager.getDefaultSharedPreferences(AlarmsModel.getAppContext()).getInt(AlarmsModel.getAppContext().getResources().getString(R.string.pref_widget_fore_color_key), 0xFFFFFFFF);
    }

    private static
    int getBackAlpha()
    {
        // The preference stores transparency as a percentage, turned here into an opacity byte as
        // 255 - pct*255/100 with integer division. The default 40 gives 255 - 102 = 153; 0 gives
        // 255 (opaque) and 100 gives 0.
        return 255 - PreferenceManager.getDefaultSharedPreferences(AlarmsModel.getAppContext()).getInt(AlarmsModel.getAppContext().getResources().getString(R.string.pref_widget_back_alpha_key), 40)*255/100;
    }
}
