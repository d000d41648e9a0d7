/*
 * Column names for the local calendar table, holding a day-type code and a cycle day plus an
 * alternate cycle day per row.
 */
package com.selravan.plus360admin.dao.tables;

import android.provider.BaseColumns;

public interface CalendarTable extends BaseColumns {
    String TABLE_NAME = "calendar";
    String MPS = "mps";
    String DAY_TYPE_CODE = "dayTypeCode";
    String CYCLE_DAY = "cycleDay";
    String ALT_CYCLE_DAY = "altCycleDay";
}
