/*
 * Callback that receives a list position and its new checked state.
 */
package com.melbeto.reminder.domain;

public interface OnItemCheckedChangeListener
{
    void onItemCheckedChange(int position, boolean isChecked);
}
