/*
 * Column names for the local student emergency contact table: insurance company and id, group name
 * and id, subscriber, physician with phone, and hospital.
 */
package com.selravan.plus360admin.dao.tables;

import android.provider.BaseColumns;

public interface StudentEmergencyContactTable extends BaseColumns {
    String TABLE_NAME = "studentEmergencyContact";
    String INSURANCE_CO = "insuranceCo";
    String INSURANCE_ID= "insuranceId";
    String PHYSICIAN = "physician";
    String PHYSICIAN_PHONE = "physicianPhone";
    String HOSPITAL_DESC = "hospitalDesc";
    String GROUP_NAME = "groupName";
    String GROUP_ID = "groupId";
    String SUBSCRIBER = "subscriber";
}
