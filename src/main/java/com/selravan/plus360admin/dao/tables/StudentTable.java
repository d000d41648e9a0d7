/*
 * Column names for the local student table, one row per student, holding identity, building,
 * grade, counselor, house team, homerooms, language, status and locker details.
 */
package com.selravan.plus360admin.dao.tables;

import android.provider.BaseColumns;

public interface StudentTable extends BaseColumns {
    String TABLE_NAME = "student";
    String FIRST_NAME = "firstName";
    String MIDDLE_NAME = "middleName";
    String LAST_NAME ="lastName";
    String NICKNAME = "nickname";
    String BUILDING_ID = "buildingId";
    String GRADE = "grade";
    String COUNSELOR_NAME = "counselorName";
    String HOUSE_TEAM = "houseTeam";
    String HOUSE_TEAM_DESC = "houseTeamDesc";
    String RESIDENCY_DESC = "residencyDesc";
    String HOME_BUILDING = "homeBuilding";
    /**
     * Holds the row id of the student's entry in the emergency contact table.
     */
    String STUDENT_EMERGENCY_CONTACT_ID = "studentEmergencyContactId";
    String PRIMARY_HRM_ROOM ="primaryHrmRoom";
    String PRIMARY_HRM_TEA ="primaryHrmTea";
    String SECONDARY_HRM_ROOM ="secondaryHrmRoom";
    String SECONDARY_HRM_TEA ="secondaryHrmTea";
    String BIRTHDAY = "birthday";
    String HOME_LANG_DESC = "homeLangDesc";
    String ACTIVE_STATUS = "activeStatus";
    String GENDER = "gender";
    String LOCKER_NUM = "lockerNum";
    String LOCKER_COMBO = "lockerCombo";
}
