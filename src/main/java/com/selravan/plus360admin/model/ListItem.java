package com.selravan.plus360admin.model;

import android.content.ContentValues;

/**
 * One code and description of a lookup list. type says which list (see CacheDao.TYPE_*).
 */
public class ListItem implements PersistableModel {

    private String code;
    private String desc;
    private String type;
    /**
     * A primitive, so lists that are not per building are stored under building 0, which every
     * building's query includes.
     */
    private int buildingId;
    private int listOrder;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setBuildingId(int buildingId) {
        this.buildingId = buildingId;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", code);
        contentValues.put("type", type);
        contentValues.put("buildingId", buildingId);
        contentValues.put("listOrder", listOrder);
        contentValues.put("desc", desc);
        return contentValues;
    }

    @Override
    public String getTableName() {
        return "listValue";
    }
}
