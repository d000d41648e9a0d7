/*
 * Column names for the local calendar bell schedule table, which is keyed by house team.
 */
package com.selravan.plus360admin.dao.tables;

import android.provider.BaseColumns;

public interface CalendarBellScheduleTable extends BaseColumns {
    String TABLE_NAME = "calendarBellSchedule";
    String HOUSE_TEAM = "houseTeam";
}
