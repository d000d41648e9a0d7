/*
 * Models one calendar day, filled from JSON and saved as a row in the calendar table. It carries
 * cycle-day and day-type values plus the bell schedules for that day.
 */
package com.selravan.plus360admin.model;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;

import java.util.Collection;

public class Calendar implements PersistableModel {

    /**
     * Gson reads and writes this field under the JSON key calendarDate, so the Java name can
     * change freely but the annotation must match the feed.
     */
    @SerializedName("calendarDate")
    private String calendarId;
    private String cycleDay;
    private String altCycleDay;
    private String dayTypeCode;
    private String mps;
    /**
     * The bell schedules travel with the day in memory but are not part of this row; each
     * BellSchedule builds its own calendarBellSchedule row.
     */
    private Collection<BellSchedule> bellSchedules;

    public String getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
    }

    public String getCycleDay() {
        return cycleDay;
    }

    public void setCycleDay(String cycleDay) {
        this.cycleDay = cycleDay;
    }

    public String getAltCycleDay() {
        return altCycleDay;
    }

    public void setAltCycleDay(String altCycleDay) {
        this.altCycleDay = altCycleDay;
    }

    public String getDayTypeCode() {
        return dayTypeCode;
    }

    public void setDayTypeCode(String dayTypeCode) {
        this.dayTypeCode = dayTypeCode;
    }

    public String getMps() {
        return mps;
    }

    public void setMps(String mps) {
        this.mps = mps;
    }

    public Collection<BellSchedule> getBellSchedules() {
        return bellSchedules;
    }

    public void setBellSchedules(Collection<BellSchedule> bellSchedules) {
        this.bellSchedules = bellSchedules;
    }

    @Override
    public ContentValues toContentValues() {
        // Each column name is the exact field name except the id, which goes to _id, so the
        // calendar table's columns must use these spellings. Null fields are put as null values.
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", calendarId);
        contentValues.put("cycleDay", cycleDay);
        contentValues.put("altCycleDay", altCycleDay);
        contentValues.put("dayTypeCode", dayTypeCode);
        contentValues.put("mps", mps);
        return contentValues;
    }

    @Override
    public String getTableName() {
        return "calendar";
    }
}
