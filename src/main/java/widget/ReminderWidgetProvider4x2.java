/*
 * Widget provider for the 4x2 size, built on the same layout resource as the 4x4 provider; each
 * entry point passes R.layout.widget to ReminderWidgetProviderBase. onUpdate prefers the app
 * context from AlarmsModel when one is set and falls back to the context the system supplies.
 */
package widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.melbeto.reminder.R;
import com.melbeto.reminder.domain.Alarm;
import com.melbeto.reminder.domain.AlarmsModel;

import java.util.ArrayList;

// Widget for 4x2
public class ReminderWidgetProvider4x2 extends AppWidgetProvider
{
    private static final int mLayoutId=R.layout.widget;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        ReminderWidgetProviderBase.updateWidget(
                AlarmsModel.getAppContext()!=null?AlarmsModel.getAppContext():context,
                appWidgetManager,
                appWidgetIds,
                mLayoutId);
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        ReminderWidgetProviderBase.updateWidget(context, appWidgetManager, appWidgetIds, mLayoutId);
    }

    /**
     * Renders the given list; the base sorts and filters a copy, so the caller's list keeps its
     * order.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, ArrayList<Alarm> alarms)
    {
        ReminderWidgetProviderBase.updateWidget(context, appWidgetManager, appWidgetIds, alarms, mLayoutId);
    }
}
