/*
 * Sorts alarms by go-off time when built with the field name "goOffDate"; with any other name
 * every pair compares equal, so a stable sort keeps the input order. directOrder true gives
 * ascending order, false descending.
 */
package com.melbeto.reminder.domain;

import java.util.Comparator;

//сравнивает 2 alarms
public class AlarmComparator implements Comparator<Alarm>
{
    private String m_fieldName = "";
    private boolean m_directOrder = true;

    //1 аргумент поле, 2 направление
    public AlarmComparator(final String fieldName, final boolean directOrder) {
        m_fieldName = fieldName;
        m_directOrder = directOrder;
    }

    // нулевая дата срабатывания считается самой поздней
    @Override
    public int compare(final Alarm lhs, final Alarm rhs) {
        if (m_fieldName.compareTo("goOffDate") == 0)
        {
            Long lhsGoOff = lhs.getGoOffDate().getTime();
            // For example, times 0 and 1000 become Long.MAX_VALUE and 1000, so in direct order the
            // zero one sorts after.
            if (lhsGoOff == 0) lhsGoOff = Long.MAX_VALUE;
            Long rhsGoOff = rhs.getGoOffDate().getTime();
            if (rhsGoOff == 0) rhsGoOff = Long.MAX_VALUE;

            //                       получит (0 или 1 или -1)
            return m_directOrder ? lhsGoOff.compareTo(rhsGoOff) : rhsGoOff.compareTo(lhsGoOff);
        }

        return 0;
    }
}
