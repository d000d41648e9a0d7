/*
 * Holds one day of attendance as a yyyyMMdd date string, with parallel lists of course names and
 * attendance codes. The date is parsed only when it is needed. getFormattedDate turns it into
 * MM/dd/yyyy for display, and compareTo parses both rows to order them by time.
 */
package com.selravan.plus360admin.ui;

import com.selravan.plus360admin.util.DateHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Model object pair course with code (present, tardy, etc) used by attendance tab
 */
public class AttendanceRow implements Comparable<AttendanceRow> {
    private String date;
    private List<String> courses;
    private List<String> codes;

    /**
     * compareTo and getFormattedDate both read the stored date string with this pattern.
     */
    private DateFormat recordDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    private DateFormat printableRecordDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

    public AttendanceRow(final String date, final List<String> courses, final List<String> codes) {
        this.date = date;
        this.courses = courses;
        this.codes = codes;
    }

    public List<String> getCourses() {
        return courses;
    }

    public void setCourses(final List<String> courses) {
        this.courses = courses;
    }

    public List<String> getCodes() {
        return codes;
    }

    public void setCodes(final List<String> codes) {
        this.codes = codes;
    }

    public String getDate() {
        return date;
    }

    public String getFormattedDate() {
        // This fallback is returned when the stored date cannot be translated, because any
        // exception from the conversion is swallowed below.
        String dateString = "--/--/--";
        try {
            dateString = DateHelper.translateDateString(date, recordDateFormat, printableRecordDateFormat);
        } catch (Exception e) {
            // Do nothing
        }
        return dateString;
    }

    @Override
    public int compareTo(final AttendanceRow rhs) {
        Long lhsTime;
        Long rhsTime;

        try {
            Date lhsDate = recordDateFormat.parse(date);
            lhsTime = lhsDate.getTime();
            Date rhsDate = recordDateFormat.parse(rhs.getDate());
            rhsTime = rhsDate.getTime();
        } catch (Exception e) {
            // we should always have valid dates. just assign as equal so we can determine the
            // correct date for all other attendance rows
            return 0;
        }
        // The arguments are reversed from natural order, so a later date sorts before an earlier
        // one and a sorted list starts with the newest day.
        return rhsTime.compareTo(lhsTime);
    }

}
