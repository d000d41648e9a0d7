/*
 * Column names for the local student contact phone table: number, extension, code, description and
 * a priority that orders the phones.
 */
package com.selravan.plus360admin.dao.tables;

import android.provider.BaseColumns;

public interface StudentContactPhoneTable extends BaseColumns {
    String TABLE_NAME = "studentContactPhone";
    String PHONE_CODE = "phoneCode";
    String PHONE_DESC = "phoneDesc";
    String PHONE_NUM = "phoneNum";
    String PHONE_EXT = "phoneExt";
    String CONTACT_PRIORITY = "contactPriority";
}
