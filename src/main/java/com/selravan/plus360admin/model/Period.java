/*
 * Holds one period of a bell schedule, tied to a calendar id and house/team, with its start and
 * end times. It saves these as a row in the calendarPeriod table.
 */
package com.selravan.plus360admin.model;

import android.content.ContentValues;

public class Period implements PersistableModel {

    private String calendarId;
    private String houseTeam;
    private String per;
    /**
     * The start and end times are kept as strings and never parsed here, so their format is
     * whatever the source supplies.
     */
    private String startTime;
    private String endTime;

    public String getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
    }

    public String getHouseTeam() {
        return houseTeam;
    }

    public void setHouseTeam(String houseTeam) {
        this.houseTeam = houseTeam;
    }

    public String getPer() {
        return per;
    }

    public void setPer(String per) {
        this.per = per;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        // The _id is the calendar id, shared with the owning BellSchedule row, so a single period
        // is told apart only by the houseTeam and per columns written with it.
        contentValues.put("_id", calendarId);
        contentValues.put("houseTeam", houseTeam);
        contentValues.put("per", per);
        contentValues.put("startTime", startTime);
        contentValues.put("endTime", endTime);
        return contentValues;
    }

    @Override
    public String getTableName() {
        return "calendarPeriod";
    }
}
