/*
 * Holds action name strings as public static final constants; the private constructor means the
 * class is never instantiated.
 */
package com.melbeto.reminder.services;

final public class Consts {
    private Consts() {
    }

    public static final String ACTION_SNOOZE="Snooze";

    public static final String ACTION_DO_NOTHING="DoNothing";
    public static final String ACTION_SAY_TIME = "SayTime";
    public static final String SHAKE_ACTION="ShakeAction";
    public static final String FLIP_ACTION="FlipAction";
    public static final String DO_SYNC_WITH_CALENDAR="DoSyncWithCalendar";
}
