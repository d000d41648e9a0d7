/*
 * Column names for the local permissions table, which pairs a row id with a read/write value.
 */
package com.selravan.plus360admin.dao.tables;

import android.provider.BaseColumns;

public interface PermissionsTable extends BaseColumns {
    String TABLE_NAME = "permissions";
    String READ_WRITE = "readWrite";
}
