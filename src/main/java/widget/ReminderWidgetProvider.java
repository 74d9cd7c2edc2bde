/*
 * Widget provider for the 4x1 size; every entry point hands off to ReminderWidgetProviderBase with
 * the widget_4x1 layout id. The system calls onUpdate, while the static updateWidget overloads let
 * other code refresh these widgets, either reloading alarms from storage or rendering a list it
 * already holds.
 */
package widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.melbeto.reminder.R;
import com.melbeto.reminder.domain.Alarm;
import com.melbeto.reminder.domain.AlarmsModel;

import java.util.ArrayList;

// Widget for 4x1
public class ReminderWidgetProvider extends AppWidgetProvider
{

    private static final int mLayoutId=R.layout.widget_4x1;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // always send app context if we have one
        ReminderWidgetProviderBase.updateWidget(
                AlarmsModel.getAppContext()!=null?AlarmsModel.getAppContext():context,
                appWidgetManager,
                appWidgetIds,
                mLayoutId);
    }

    /**
     * Without an alarm list, the base reloads alarms from AlarmsXML before rendering.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        ReminderWidgetProviderBase.updateWidget(context, appWidgetManager, appWidgetIds, mLayoutId);
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, ArrayList<Alarm> alarms)
    {
        ReminderWidgetProviderBase.updateWidget(context, appWidgetManager, appWidgetIds, alarms, mLayoutId);
    }
}
