/*
 * Holds a building's numeric id and name and writes them as a row of the building table, with the
 * id as _id.
 */
package com.selravan.plus360admin.model;

import android.content.ContentValues;

public class Building implements PersistableModel {

    private int buildingId;
    private String buildingName;

    public int getBuildingId() {
        return buildingId;
    }

    public void setBuildingId(int buildingId) {
        this.buildingId = buildingId;
    }

    public String getBuildingName() {
        return buildingName;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        // The int is boxed on put, so a building whose id was never set is written with _id 0, not
        // null.
        contentValues.put("_id", buildingId);
        contentValues.put("buildingName", buildingName);
        return contentValues;
    }

    @Override
    public String getTableName() {
        return "building";
    }
}
