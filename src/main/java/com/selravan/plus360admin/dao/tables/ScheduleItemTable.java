/*
 * Column names for the local schedule item table: one row per student course placement, with its
 * period, cycles, staff, room, building and mps.
 */
package com.selravan.plus360admin.dao.tables;

import android.provider.BaseColumns;

public interface ScheduleItemTable extends BaseColumns {
    String TABLE_NAME = "scheduleItem";
    String STUDENT_ID = "studentId";
    String PERIOD = "period";
    String CYCLES = "cycles";
    String COURSE_DESC = "courseDesc";
    String STAFF_EMAIL = "staffEmail";
    String STAFF_NAME = "staffName";
    String ROOM = "room";
    String BUILDING = "building";
    String MPS = "mps";
}
