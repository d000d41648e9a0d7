/*
 * Serves dashboard data from the local database cache. getBellSchedule reads the first calendar
 * row, and getBellSchedules then loads that calendar's bell schedules and collects their distinct
 * house teams. getPeriods fetches all periods for those teams in one query, grouped by house team,
 * and the groups are then attached to each schedule. Each step opens its own DatabaseHelper
 * database and closes it in finally. Attendance is not available offline, and getAttendance always
 * throws.
 */
package com.selravan.plus360admin.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Inject;
import com.selravan.plus360admin.model.BellSchedule;
import com.selravan.plus360admin.model.Calendar;
import com.selravan.plus360admin.model.Period;
import com.selravan.plus360admin.model.dto.StudentAttendanceRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DashboardOfflineDao implements DashboardDao {

    private Context context;

    @Inject
    public DashboardOfflineDao(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the calendar table is empty; otherwise it uses only the first row the
     * query returns and loads that calendar's schedules after its cursor is closed.
     */
    @Override
    public Calendar getBellSchedule(int buildingId) {
        Calendar calendar = null;
        String[] columns = new String[]{"_id", "cycleDay", "altCycleDay", "dayTypeCode", "mps"};
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        try {
            Cursor cursor = database.query("calendar", columns, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                calendar = new Calendar();
                calendar.setCalendarId(cursor.getString(cursor.getColumnIndex("_id")));
                calendar.setCycleDay(cursor.getString(cursor.getColumnIndex("cycleDay")));
                calendar.setAltCycleDay(cursor.getString(cursor.getColumnIndex("altCycleDay")));
                calendar.setDayTypeCode(cursor.getString(cursor.getColumnIndex("dayTypeCode")));
                calendar.setMps(cursor.getString(cursor.getColumnIndex("mps")));
            }
            cursor.close();
            if (calendar != null)
                calendar.setBellSchedules(getBellSchedules(calendar.getCalendarId()));
        } finally {
            database.close();
        }
        return calendar;
    }

    /**
     * Returns an empty list when the calendar has no bell schedule rows. House teams are gathered
     * into a set, so each one is sent to getPeriods once even when several schedules share it.
     */
    private List<BellSchedule> getBellSchedules(String calendarId) {
        List<BellSchedule> bellSchedules = null;
        String[] columns = new String[]{"_id", "houseTeam"};
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        try {
            Cursor cursor = database.query("calendarBellSchedule", columns, "_id = ?", new String[]{calendarId}, null, null, null);
            bellSchedules = new ArrayList<BellSchedule>();
            Set<String> houseTeams = new HashSet<String>();
            BellSchedule bellSchedule;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                bellSchedule = new BellSchedule();
                bellSchedule.setCalendarId(cursor.getString(cursor.getColumnIndex("_id")));
                bellSchedule.setHouseTeam(cursor.getString(cursor.getColumnIndex("houseTeam")));
                houseTeams.add(bellSchedule.getHouseTeam());
                bellSchedules.add(bellSchedule);
                cursor.moveToNext();
            }
            cursor.close();

            // Now bellSchedules has calendarId and houseTeam; the periods are still needed.

            Map<String, List<Period>> periods = getPeriods(calendarId, houseTeams);

            // A schedule whose house team has no period rows gets null from the map, not an empty
            // list.
            for (BellSchedule bellschedule : bellSchedules)
                bellschedule.setPeriods(periods.get(bellschedule.getHouseTeam()));

        } finally {
            database.close();
        }
        return bellSchedules;
    }

    /**
     * An empty set returns an empty map without querying, so the IN clause is never built without
     * placeholders. For teams {A, B} the clause is "_id = ? AND houseTeam IN (?,?)" with args
     * [calendarId, A, B]; the set's iteration order decides only the argument order, not the
     * results.
     */
    private Map<String, List<Period>> getPeriods(String calendarId, Set<String> houseTeams) {
        Map<String, List<Period>> allPeriodsMap;
        if (houseTeams.isEmpty())
            allPeriodsMap = new HashMap<String, List<Period>>();
        else {
            String[] columns = new String[]{"_id", "houseTeam", "per", "startTime", "endTime"};
            // The calendar id comes first, followed by one argument per house team.
            String[] selectionArgs = new String[houseTeams.size() + 1];
            selectionArgs[0] = calendarId;
            int index = 1;
            for (String houseTeam : houseTeams)
                selectionArgs[index++] = houseTeam;
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            try {
                Cursor cursor = database.query("calendarPeriod", columns, "_id = ? AND houseTeam IN (" + makePlaceholders(houseTeams.size()) + ")", selectionArgs, null, null, null);
                allPeriodsMap = new HashMap<String, List<Period>>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Period period = new Period();
                    period.setCalendarId(cursor.getString(cursor.getColumnIndex("_id")));
                    period.setHouseTeam(cursor.getString(cursor.getColumnIndex("houseTeam")));
                    period.setPer(cursor.getString(cursor.getColumnIndex("per")));
                    period.setStartTime(cursor.getString(cursor.getColumnIndex("startTime")));
                    period.setEndTime(cursor.getString(cursor.getColumnIndex("endTime")));
                    // Rows are grouped by house team, with each list created the first time its
                    // team appears; within a list, periods keep the cursor's order because no
                    // ORDER BY is given.
                    if (!allPeriodsMap.containsKey(period.getHouseTeam()))
                        allPeriodsMap.put(period.getHouseTeam(), new ArrayList<Period>());
                    allPeriodsMap.get(period.getHouseTeam()).add(period);
                    cursor.moveToNext();
                }
                cursor.close();
            } finally {
                database.close();
            }
        }
        return allPeriodsMap;
    }

    /**
     * Always throws, so offline callers of DashboardDao must not rely on attendance.
     */
    @Override
    public List<StudentAttendanceRecord> getAttendance(int buildingId) {
        throw new UnsupportedOperationException("getAttendance is not suported in offline mode.");
    }

    /**
     * Builds len comma-separated ? marks, so 3 gives "?,?,?", whose length 2*len-1 is exactly the
     * reserved capacity. A len below 1 returns "" before that capacity could go negative.
     */
    private static String makePlaceholders(int len) {
        if (len < 1)
            return "";
        StringBuilder sb = new StringBuilder(len * 2 - 1);
        sb.append("?");
        for (int i = 1; i < len; i++)
            sb.append(",?");
        return sb.toString();
    }

}
