/*
 * Column names for the local student image table, storing each image's file path and its
 * resolution.
 */
package com.selravan.plus360admin.dao.tables;

import android.provider.BaseColumns;

public interface StudentImageTable extends BaseColumns {
    String TABLE_NAME = "studentImage";
    String PATH = "path";
    String RESOLUTION = "resolution";
}
