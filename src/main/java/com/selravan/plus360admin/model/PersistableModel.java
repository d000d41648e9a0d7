package com.selravan.plus360admin.model;

import android.content.ContentValues;

/**
 * Any domain object that can be saved to the database should implement this interface
 */
public interface PersistableModel {

    /**
     * Keys become column names in getTableName()'s table. Every model here puts its identifier
     * under "_id".
     */
    ContentValues toContentValues();
    String getTableName();

}
