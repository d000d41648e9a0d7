/*
 * Contract for loading a building's bell-schedule calendar and its student attendance records.
 */
package com.selravan.plus360admin.dao;

import com.selravan.plus360admin.model.Calendar;
import com.selravan.plus360admin.model.dto.StudentAttendanceRecord;

import java.util.List;

public interface DashboardDao {

    public Calendar getBellSchedule(int buildingId);

    public List<StudentAttendanceRecord> getAttendance(int buildingId);

}
