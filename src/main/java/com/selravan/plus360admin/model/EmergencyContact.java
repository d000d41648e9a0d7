/*
 * Holds one student's medical and insurance details (physician, hospital, insurer, policy and
 * group data) and saves them as a single row in the studentEmergencyContact table. Every field is
 * a string and is copied into a column of the same name, with the student id as _id.
 */
package com.selravan.plus360admin.model;

import android.content.ContentValues;

public class EmergencyContact implements PersistableModel {

    /**
     * The student id becomes the row's _id, so this object maps to one row for each student id.
     */
    private String studentId;
    private String physician;
    /**
     * The phone is kept as text, so its formatting is stored as given.
     */
    private String physicianPhone;
    private String hospitalDesc;
    private String insuranceCo;
    /**
     * The insurance and group identifiers are strings, so values with leading zeros or letters
     * survive unchanged.
     */
    private String insuranceId;
    private String groupId;
    private String groupName;
    private String subscriber;


    public String getStudentId() {
        return studentId;
    }

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }

    public String getPhysician() {
        return physician;
    }

    public void setPhysician(String physician) {
        this.physician = physician;
    }

    public String getPhysicianPhone() {
        return physicianPhone;
    }

    public void setPhysicianPhone(String physicianPhone) {
        this.physicianPhone = physicianPhone;
    }

    public String getHospitalDesc() {
        return hospitalDesc;
    }

    public void setHospitalDesc(String hospitalDesc) {
        this.hospitalDesc = hospitalDesc;
    }

    public String getInsuranceCo() {
        return insuranceCo;
    }

    public void setInsuranceCo(String insuranceCo) {
        this.insuranceCo = insuranceCo;
    }

    public String getInsuranceId() {
        return insuranceId;
    }

    public void setInsuranceId(String insuranceId) {
        this.insuranceId = insuranceId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getSubscriber() {
        return subscriber;
    }

    public void setSubscriber(String subscriber) {
        this.subscriber = subscriber;
    }

    @Override
    public ContentValues toContentValues() {
        // The order of these puts does not matter because ContentValues is keyed by column name.
        // The studentEmergencyContact table must have columns spelled exactly like these keys.
        // Null fields are put as null values.
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", studentId);
        contentValues.put("physician", physician);
        contentValues.put("physicianPhone", physicianPhone);
        contentValues.put("hospitalDesc", hospitalDesc);
        contentValues.put("insuranceCo", insuranceCo);
        contentValues.put("insuranceId", insuranceId);
        contentValues.put("groupId", groupId);
        contentValues.put("groupName", groupName);
        contentValues.put("subscriber", subscriber);
        return contentValues;
    }

    @Override
    public String getTableName() {
        return "studentEmergencyContact";
    }
}
