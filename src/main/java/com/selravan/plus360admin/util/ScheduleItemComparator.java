/*
 * Sorts schedule items by their start time of day, turning each "hours:minutes" string into a
 * Calendar for the current day with that hour and minute.
 */
package com.selravan.plus360admin.util;

import com.selravan.plus360admin.model.ScheduleItem;

import java.util.Calendar;
import java.util.Comparator;

/**
 * Compares ScheduleItems by the start time
 * 
 */
public class ScheduleItemComparator implements Comparator<ScheduleItem> {

    @Override
    public int compare(ScheduleItem lhs, ScheduleItem rhs) {
        Calendar lhsTime = getCalendarFromTime(lhs.getStartTime());
        Calendar rhsTime = getCalendarFromTime(rhs.getStartTime());
        return lhsTime.compareTo(rhsTime);
    }
    
    private Calendar getCalendarFromTime(String time){
        // A string with no colon throws ArrayIndexOutOfBoundsException, and a non-numeric part
        // throws NumberFormatException; any parts after the minutes are ignored.
        String[] split = time.split(":");
        Integer hour = Integer.parseInt(split[0]);
        Integer minute = Integer.parseInt(split[1]);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        // Zeroing seconds and milliseconds makes two items with the same start compare equal,
        // instead of differing by when each getInstance call ran.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

}
