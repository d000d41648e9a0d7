/*
 * Carries one alert of a student and turns it into a row of the studentAlert table:
 * toContentValues copies each field into the column of the same name, except alertId, which
 * becomes the _id key.
 */
package com.selravan.plus360admin.model;

import android.content.ContentValues;

/**
 * A student alert. The code is one letter: A academic, M medical, P personal comment, S special ed.
 */
public class Alert implements PersistableModel {

    /**
     * Has only a setter, so it is read back solely as the _id value in toContentValues.
     */
    private String alertId;
    private String code;
    private String desc;
    private String studentId;

    public void setAlertId(String alertId) {
        this.alertId = alertId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", alertId);
        contentValues.put("code", code);
        contentValues.put("desc", desc);
        contentValues.put("studentId", studentId);
        return contentValues;
    }

    @Override
    public String getTableName() {
        return "studentAlert";
    }
}
