package com.melbeto.reminder.domain;

import android.content.Context;

import com.melbeto.reminder.BuildConfig;

/**
 * Small helpers shared by the screens and the model.
 */
public final class CommonUtils {
    private CommonUtils() {
    }

    /**
     * The version as About shows it, for example "1.4.14.0 (155)".
     */
    public static String getVersionString(Context context) {
        return BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")";
    }

    /**
     * The entry whose value is the given number; a custom value that no entry lists is shown as
     * the number itself.
     */
    public static String findEntryOfValue(String[] entries, String[] values, int value) {
        String valueString = Integer.toString(value);
        for (int i = 0; i < values.length && i < entries.length; i++) {
            if (values[i].compareTo(valueString) == 0)
                return entries[i];
        }
        return valueString;
    }
}
