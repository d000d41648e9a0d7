/*
 * Column names for the local incident photo table, storing each photo's file path with its date
 * and time.
 */
package com.selravan.plus360admin.dao.tables;

import android.provider.BaseColumns;

public interface IncidentPhotoTable extends BaseColumns {
    String TABLE_NAME = "incidentPhoto";
    String DATE = "date";
    String TIME = "time";
    String PATH = "path";
}
