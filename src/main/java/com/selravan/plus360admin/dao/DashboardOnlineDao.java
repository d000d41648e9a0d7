/*
 * Fetches a building's bell schedule and its student attendance from the back end. It appends the
 * building ID to a fixed path and lets the injected RestHelper send the authenticated GET and
 * decode the JSON.
 */
package com.selravan.plus360admin.dao;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.selravan.plus360admin.model.Calendar;
import com.selravan.plus360admin.model.dto.StudentAttendanceRecord;

import java.util.List;

/**
 * Online implementation of {@link DashboardDao}.
 */
public class DashboardOnlineDao implements DashboardDao {

    private RestHelper helper;

    @Inject
    public DashboardOnlineDao(RestHelper helper) {
        this.helper = helper;
    }

    @Override
    public Calendar getBellSchedule(int buildingId) {
        return helper.getAuthenticatedObject("/building/calendar/" + buildingId, Calendar.class);
    }

    @Override
    public List<StudentAttendanceRecord> getAttendance(int buildingId) {
        // The anonymous TypeToken subclass keeps the full List<StudentAttendanceRecord> type at
        // run time, so Gson builds StudentAttendanceRecord elements instead of generic maps.
        return helper.getAuthenticatedList(
                "/building/attendance/" + buildingId,
                new TypeToken<List<StudentAttendanceRecord>>() {
                }
        );
    }
}
