package com.selravan.plus360admin.model;

import android.content.ContentValues;

/**
 * A photo file linked to its note or incident only by date and time. No _id is written, so
 * SQLite assigns one.
 */
public abstract class Photo implements PersistableModel {

    private String date;
    private String time;
    private String path;

    public void setDate(String date) {
        this.date = date;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("date", date);
        contentValues.put("time", time);
        contentValues.put("path", path);
        return contentValues;
    }
}
