/*
 * Column names for the local student contact table: contact name, emails, relationship, contact
 * type, address lines and whether the student lives with them.
 */
package com.selravan.plus360admin.dao.tables;

import android.provider.BaseColumns;

public interface StudentContactTable extends BaseColumns {
    String TABLE_NAME = "studentContact";
    String FIRST_NAME = "firstName";
    String LAST_NAME = "lastName";
    String MIDDLE_NAME = "middleName";
    String EMAIL = "email";
    String PRIORITY = "priority";
    String RELATIONSHIP_DESC = "relationshipDesc";
    String ADDITIONAL_EMAIL = "additionalEmail";
    /**
     * The two lowercase constants map to the columns "allowStudent" and "allowContact" and are
     * used like the other column names.
     */
    String allow_multiple_student_email = "allowStudent";
    String allow_multiple_contact_email = "allowContact";
    String CONTACT_TYPE = "contactType";
    String STREET_1 = "street1";
    String STREET_2 = "street2";
    String CITY_STATE_ZIP = "cityStateZip";
    String LIVING_WITH = "livingWith";
}
