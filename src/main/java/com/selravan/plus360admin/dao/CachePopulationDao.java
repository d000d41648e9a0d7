/*
 * Fetches the data used to refill the local cache from authenticated REST endpoints through the
 * injected RestHelper: students for a school, permissions for a building, discipline and district
 * list values, and the building list. Each method only builds a path, appending any id argument as
 * given, and forwards the call.
 */
package com.selravan.plus360admin.dao;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.selravan.plus360admin.model.Building;
import com.selravan.plus360admin.model.Permission;
import com.selravan.plus360admin.model.Student;
import com.selravan.plus360admin.model.dto.ListValues;

import java.util.Collection;
import java.util.List;

public class CachePopulationDao {

    private RestHelper helper;

    @Inject
    public CachePopulationDao(RestHelper helper) {
        this.helper = helper;
    }

    public Collection<Student> getStudents(String schoolId) {
        // The anonymous TypeToken subclass keeps the List<Student> element type past erasure, so
        // the helper receives the full generic type.
        return helper.getAuthenticatedList("/student/students/" + schoolId, new TypeToken<List<Student>>() {
        });
    }

    public Collection<Permission> getPermissions(String buildingId) {
        return helper.getAuthenticatedList("/user/resource/" + buildingId, new TypeToken<List<Permission>>() {
        });
    }

    public ListValues getDiciplineListValues() {
        return helper.getAuthenticatedObject("/district/disciplineValidation", ListValues.class);
    }

    public ListValues getDistrictListValues(String districtId) {
        return helper.getAuthenticatedObject("/district/validation/" + districtId, ListValues.class);
    }

    public Collection<Building> getBuildings() {
        return helper.getAuthenticatedList("/building/buildings", new TypeToken<List<Building>>() {
        });
    }
}
