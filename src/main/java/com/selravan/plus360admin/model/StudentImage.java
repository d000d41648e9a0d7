package com.selravan.plus360admin.model;

import android.content.ContentValues;

/**
 * The cached photo of a student. A row with no path marks a photo that could not be downloaded.
 */
public class StudentImage implements PersistableModel {

    private String studentId;
    private String resolution;
    private String path;

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", studentId);
        contentValues.put("resolution", resolution);
        contentValues.put("path", path);
        return contentValues;
    }

    @Override
    public String getTableName() {
        return "studentImage";
    }
}
