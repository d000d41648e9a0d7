/*
 * Carries one course of a student's schedule, filled through setters and written by
 * toContentValues as a row of the scheduleItem table. Ten of its thirteen fields become columns;
 * homeBuilding, startTime and endTime have getters but no setters in this class and are left out
 * of the row.
 */
package com.selravan.plus360admin.model;

import android.content.ContentValues;

/**
 * One course of a student's schedule. Times are "HH:mm" strings. startTime, endTime and
 * homeBuilding come only from the server and are not stored.
 */
public class ScheduleItem implements PersistableModel {

    private String courseSection;
    private String building;
    /**
     * Separate from building: only building has a setter, and only building is written to the row.
     */
    private String homeBuilding;
    private String courseDesc;
    private String studentId;
    private String cycles;
    /**
     * mps has a setter but no getter, so it leaves this object only through toContentValues.
     */
    private String mps;
    private String period;
    private String room;
    private String staffName;
    private String staffEmail;
    /**
     * Both times stay null unless they are set without a setter, so callers of getStartTime and
     * getEndTime must allow null.
     */
    private String startTime;
    private String endTime;

    public String getCourseSection() {
        return courseSection;
    }

    public void setCourseSection(String courseSection) {
        this.courseSection = courseSection;
    }

    public String getBuilding() {
        return building;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    public String getHomeBuilding() {
        return homeBuilding;
    }

    public String getCourseDesc() {
        return courseDesc;
    }

    public void setCourseDesc(String courseDesc) {
        this.courseDesc = courseDesc;
    }

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }

    public String getCycles() {
        return cycles;
    }

    public void setCycles(String cycles) {
        this.cycles = cycles;
    }

    public void setMps(String mps) {
        this.mps = mps;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getStaffName() {
        return staffName;
    }

    public void setStaffName(String staffName) {
        this.staffName = staffName;
    }

    public String getStaffEmail() {
        return staffEmail;
    }

    public void setStaffEmail(String staffEmail) {
        this.staffEmail = staffEmail;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    @Override
    public ContentValues toContentValues() {
        // A new ContentValues is built on each call, so changing this object afterwards does not
        // alter a row already built.
        ContentValues contentValues = new ContentValues();
        // _id is the course section, shared by every student in that section.
        contentValues.put("_id", courseSection);
        // Because _id is the section code, the rows of two students in one section carry the same
        // _id and differ only in studentId.
        contentValues.put("studentId", studentId);
        contentValues.put("period", period);
        contentValues.put("cycles", cycles);
        contentValues.put("courseDesc", courseDesc);
        contentValues.put("staffEmail", staffEmail);
        contentValues.put("staffName", staffName);
        contentValues.put("room", room);
        contentValues.put("building", building);
        contentValues.put("mps", mps);
        return contentValues;
    }

    @Override
    public String getTableName() {
        return "scheduleItem";
    }
}
