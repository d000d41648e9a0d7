/*
 * Defines the permission resource codes and access-level letters as constants. Each instance pairs
 * one resource code with an access level and is saved as a row in the permissions table.
 */
package com.selravan.plus360admin.model;

import android.content.ContentValues;

public class Permission implements PersistableModel {

    /**
     * These are the two values a Permission's readWrite field is given through its two-argument
     * constructor or setter.
     */
    public static final String READ = "R";
    public static final String READ_WRITE = "W";

    // basic permissions
    public static final String PERM_STUDENT = "REG-MAINT-DEMOGRAPH";
    /**
     * PERM_STUDENT_ATTENDANCE and PERM_BUILDING_ATTENDANCE both hold ATT-REPORTS-RUNRPT, so a
     * check against either constant matches the same stored permission.
     */
    public static final String PERM_STUDENT_ATTENDANCE = "ATT-REPORTS-RUNRPT";
    public static final String PERM_STUDENT_DISCIPLINE = "DISC-MAINT-INCIDENT";
    public static final String PERM_SCHEDULE = "SCHD-MAINT-STUSCHD";
    public static final String PERM_MEDICAL = "REG-MAINT-EMERGENCY";
    public static final String PERM_CONTACT = "REG-MAINT-ADDRESS";
    public static final String PERM_CALENDAR = "REG-REPORTS-RUNRPT";
    public static final String PERM_BUILDING_ATTENDANCE = "ATT-REPORTS-RUNRPT";
    public static final String PERM_DISCIPLINE_ENTRY = "DISC-MAINT-REFERRAL";
    public static final String PERM_IPR_GRADES = "MR-MAINT-IPRSTU";
    public static final String PERM_RC_GRADES = "MR-MAINT-STUMARKS";

    // notifications permissions
    public static final String PERM_NOTIFICATIONS = "NOTIFICATIONS";

    // note permissions
    public static final String PERM_REG_MAINT_NOTES = "REG-MAINT-NOTES";
    public static final String PERM_REG_PRIVATE_FLDNOTE = "REG-PRIVATE-FLDNOTE";
    public static final String PERM_REG_PRIVATE_FLDPRIVATE = "REG-PRIVATE-FLDPRIVATE";
    public static final String PERM_REG_MAINT_OTHERNOTE = "REG-MAINT-OTHERNOTE";

    /**
     * The field is named resource, but its accessors call it ResourceId; anything that maps by
     * field name sees resource.
     */
    private String resource;
    private String readWrite;

    /**
     * The empty constructor lets code create an instance and fill it through the setters.
     */
    public Permission() {
    }

    public Permission(String resource, String readWrite) {
        this.resource = resource;
        this.readWrite = readWrite;
    }

    public String getResourceId() {
        return resource;
    }

    public void setResourceId(String resource) {
        this.resource = resource;
    }

    public String getReadWrite() {
        return readWrite;
    }

    public void setReadWrite(String readWrite) {
        this.readWrite = readWrite;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        // The resource code is written as _id, so the table holds one row per resource code,
        // carrying its access level.
        contentValues.put("_id", resource);
        contentValues.put("readWrite", readWrite);
        return contentValues;
    }

    @Override
    public String getTableName() {
        return "permissions";
    }
}
