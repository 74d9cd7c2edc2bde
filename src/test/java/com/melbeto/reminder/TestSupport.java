package com.melbeto.reminder;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import com.melbeto.log.MyLog;
import com.melbeto.reminder.dataaccess.AlarmsXML;
import com.melbeto.reminder.domain.AlarmsModel;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields between tests while each test gets a new Application and data
 * folder; this points the app's statics at the current test's Application, as a new process would.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static AlarmsModel resetApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AlarmsModel.setAppContext(app);
        MyLog.mContext = app;
        Field path = AlarmsXML.class.getDeclaredField("mPathToFile");
        path.setAccessible(true);
        path.set(null, null);
        return (AlarmsModel) app;
    }

    /** The first view of the type in the tree. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
