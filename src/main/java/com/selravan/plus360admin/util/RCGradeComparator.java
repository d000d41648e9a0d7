/*
 * Orders marking periods newest first by parsing each start string as yyyyMMdd and comparing the
 * resulting epoch milliseconds in reverse.
 */
package com.selravan.plus360admin.util;

import com.selravan.plus360admin.model.dto.MarkingPeriod;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Locale;

/**
 * Comparator used to sort Marking Period in to descending.
 * 
 */
public class RCGradeComparator implements Comparator<MarkingPeriod>{

    /**
     * SimpleDateFormat is not thread-safe, so one comparator instance should not sort on several
     * threads at once.
     */
    private SimpleDateFormat mpDateFormat = new SimpleDateFormat(
            "yyyyMMdd", Locale.ENGLISH);
    
    @Override
    public int compare(MarkingPeriod lhs, MarkingPeriod rhs) {
        Long currentMp;
        Long nextMp;
        try {
            currentMp = mpDateFormat.parse(
                    lhs.getMpStart()).getTime();
            nextMp = mpDateFormat.parse(
                    rhs.getMpStart()).getTime();
        } catch (ParseException e) {
            // An unparseable start on either side makes the pair compare as equal.
            return 0;
        }
        // Comparing rhs to lhs reverses natural order, so the later start sorts first.
        return nextMp.compareTo(currentMp);
    }
}
