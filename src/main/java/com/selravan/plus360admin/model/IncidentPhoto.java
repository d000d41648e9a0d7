package com.selravan.plus360admin.model;

/**
 * A photo file attached to an incident.
 */
public class IncidentPhoto extends Photo {

    @Override
    public String getTableName() {
        return "incidentPhoto";
    }
}
