/*
 * Null-tolerant string comparison: two nulls are equal, a single null is not, and otherwise
 * compareTo decides, giving the same result as equals.
 */
package com.melbeto.reminder.domain;

public final class EqualsUtil
{
    private EqualsUtil() {
    }

    //true если = строки
    public static boolean areEqual(String str1, String str2)
    {
        if (str1 == null) {
            return str2 == null;
        }
        else
        {
            if (str2 == null) {
                return false;
            }
            return str1.compareTo(str2) == 0;
        }
    }
}
