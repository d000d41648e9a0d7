/*
 * Column names for the local student alert table, linking an alert code and description to a
 * student id.
 */
package com.selravan.plus360admin.dao.tables;

import android.provider.BaseColumns;

public interface StudentAlertTable extends BaseColumns{
    String TABLE_NAME = "studentAlert";
    String CODE = "code";
    String DESC = "desc";
    String STUDENT_ID = "studentId";
}
