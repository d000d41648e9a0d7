/*
 * Holds one phone number for a student contact and saves it as a row in the studentContactPhone
 * table. It stores the student id and the contact's priority along with the number, extension,
 * code and description.
 */
package com.selravan.plus360admin.model;

import android.content.ContentValues;

public class ContactPhone implements PersistableModel {

    /**
     * The number is kept as a string, so leading zeros and formatting characters pass through
     * unchanged.
     */
    private String phoneNum;
    private String studentId;
    /**
     * As a primitive int, contactPriority defaults to 0 when never set and is always written to
     * the row.
     */
    private int contactPriority;
    private String phoneExt;
    private String phoneCode;
    private String phoneDesc;


    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getStudentId() {
        return studentId;
    }

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }

    public int getContactPriority() {
        return contactPriority;
    }

    public void setContactPriority(int contactPriority) {
        this.contactPriority = contactPriority;
    }

    public String getPhoneExt() {
        return phoneExt;
    }

    public void setPhoneExt(String phoneExt) {
        this.phoneExt = phoneExt;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }

    public String getPhoneDesc() {
        return phoneDesc;
    }

    public void setPhoneDesc(String phoneDesc) {
        this.phoneDesc = phoneDesc;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        // The _id column holds the student id, so phones for the same student share that value;
        // contactPriority is written next to it. The string fields are put exactly as held, nulls
        // included.
        contentValues.put("_id", studentId);
        contentValues.put("contactPriority", contactPriority);
        contentValues.put("phoneNum", phoneNum);
        contentValues.put("phoneExt", phoneExt);
        contentValues.put("phoneCode", phoneCode);
        contentValues.put("phoneDesc", phoneDesc);
        return contentValues;
    }

    @Override
    public String getTableName() {
        return "studentContactPhone";
    }
}
