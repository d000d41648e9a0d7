/*
 * Holds the bell schedule for one calendar id and house/team together with its list of periods,
 * and maps the schedule itself to a row in the calendarBellSchedule table.
 */
package com.selravan.plus360admin.model;

import android.content.ContentValues;

import java.util.List;

public class BellSchedule implements PersistableModel {

    private String calendarId;
    private String houseTeam;
    private List<Period> periods;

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

    public List<Period> getPeriods() {
        return periods;
    }

    public void setPeriods(List<Period> periods) {
        this.periods = periods;
    }

    @Override
    public ContentValues toContentValues() {
        // Only the calendar id, written as _id, and houseTeam go into the row; the periods list is
        // not written here, since each Period maps to its own calendarPeriod table.
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", calendarId);
        contentValues.put("houseTeam", houseTeam);
        return contentValues;
    }

    @Override
    public String getTableName() {
        return "calendarBellSchedule";
    }
}
