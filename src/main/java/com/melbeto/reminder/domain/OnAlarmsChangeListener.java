/*
 * Callback that receives the Alarm involved in a change.
 */
package com.melbeto.reminder.domain;

public interface OnAlarmsChangeListener
{
    void onAlarmsChange(Alarm notify);
}
