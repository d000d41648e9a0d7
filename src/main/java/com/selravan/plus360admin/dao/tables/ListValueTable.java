/*
 * Column names for the local list value table, where typed lookup entries are stored with a
 * building id and a display order.
 */
package com.selravan.plus360admin.dao.tables;

import android.provider.BaseColumns;

public interface ListValueTable extends BaseColumns {
    String TABLE_NAME = "listValue";
    String TYPE = "type";
    String BUILDING_ID = "buildingId";
    String ORDER = "listOrder";
    String DESC = "desc";
}
