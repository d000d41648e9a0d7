/*
 * Column names for the local calendar period table: each row is one period, keyed by house team,
 * with a start and end time.
 */
package com.selravan.plus360admin.dao.tables;

import android.provider.BaseColumns;

public interface CalendarPeriodTable extends BaseColumns {
    String TABLE_NAME = "calendarPeriod";
    String HOUSE_TEAM = "houseTeam";
    String PER = "per";
    String START_TIME = "startTime";
    String END_TIME = "endTime";
}
