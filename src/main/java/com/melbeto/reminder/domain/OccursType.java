/*
 * Five repeat kinds for an alarm: Once, Dayly, Weekly, Monthly and Annually.
 */
package com.melbeto.reminder.domain;

public enum OccursType
{
    Once,
    Dayly,
    Weekly,
    Monthly,
    Annually
}
