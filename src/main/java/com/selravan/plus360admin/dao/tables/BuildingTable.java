/*
 * Column names for the local building table; BaseColumns supplies the row id column.
 */
package com.selravan.plus360admin.dao.tables;

import android.provider.BaseColumns;

public interface BuildingTable extends BaseColumns {
    String TABLE_NAME = "building";
    String BUILDING_NAME = "buildingName";
}
