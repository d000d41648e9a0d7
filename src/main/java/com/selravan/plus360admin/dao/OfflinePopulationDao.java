package com.selravan.plus360admin.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.selravan.plus360admin.R;
import com.selravan.plus360admin.model.Calendar;
import com.selravan.plus360admin.model.Permission;
import com.selravan.plus360admin.model.PersistableModel;
import com.selravan.plus360admin.model.Student;
import com.selravan.plus360admin.model.dto.StudentPages;
import com.selravan.plus360admin.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Offline Data Access Object.
 */
public class OfflinePopulationDao {

    private RestHelper helper;
    private PreferenceHelper prefHelper;
    private Context context;

    /**
     * Creates a new offline population DAO with the provided dependencies.
     *
     * @param helper  helper for RESTful web service requests
     * @param context context helper for accessing preferences
     */
    @Inject
    public OfflinePopulationDao(RestHelper helper, Context context) {
        this.helper = helper;
        prefHelper = new PreferenceHelper(context);
        this.context = context;
    }

    /**
     * Retrieves the bell schedule for the building stored in the preferences.
     *
     * @return the bell schedule
     */
    public Collection<Calendar> getBellSchedule() {
        String buildingGuid = prefHelper.getString(R.string.pref_key_building_id);
        return helper.getAuthenticatedList(
                "/offline/building/" + buildingGuid,
                new TypeToken<List<Calendar>>() {
                }
        );
    }

    /**
     * Retrieves all students on the building's roster. The data is returned as
     * a list of {@link Student Student}s.
     *
     * @return the building's roster
     */
    public Collection<Student> getStudents() {
        String buildingGuid = prefHelper.getString(R.string.pref_key_building_id);

        // The summary reports only how many detail pages exist. Pages are then fetched by 1-based
        // number, so 3 pages means requests for pages 1, 2 and 3.
        StudentPages summary = helper.getAuthenticatedObject(
                "/offline/student/summary/" + buildingGuid,
                StudentPages.class
        );

        Collection<Student> results = new ArrayList<Student>();
        // Pages are fetched one after another. An exception on any page discards the pages already
        // collected.
        for (int i = 1; i <= summary.getNumberOfPkts(); i++) {
            results.addAll(helper.getAuthenticatedList(
                    "/offline/student/detail/" + buildingGuid + "/" + i,
                    new TypeToken<List<Student>>() {
                    }
            ));

        }

        return results;
    }

    /**
     * Populates the local database with the bell schedule for the building.
     * Any existing schedule is removed.
     *
     * @param schedules the bell schedule
     */
    public void populateBellSchedule(Collection<PersistableModel> schedules) {
        // The deletes commit and the connection closes before the inserts run in a separate
        // transaction. If the inserts fail, the tables stay empty.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        try {
            db.delete("calendar", null, null);
            db.delete("calendarBellSchedule", null, null);
            db.delete("calendarPeriod", null, null);
        } finally {
            db.close();
        }
        databaseHelper.addCollectionToDatabase(schedules);
    }

    /**
     * Populates the local database with the provided student data. Any
     * existing student data is removed.
     *
     * @param students the student data
     */
    public void populateOfflineData(Collection<PersistableModel> students) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        try {
            db.delete("studentContact", null, null);
            db.delete("studentContactPhone", null, null);
            db.delete("studentEmergencyContact", null, null);
            db.delete("studentAlert", null, null);
            db.delete("scheduleItem", null, null);
        } finally {
            db.close();
        }
        databaseHelper.addCollectionToDatabase(students);
    }

    /**
     * Updates the provided students.
     *
     * @param students the student data
     */
    public void updateStudents(Collection<Student> students) {
        // Students are matched on _id. Students not already in the database are not inserted.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        databaseHelper.updateCollectionInDatabase(students);
    }

    /**
     * Add the set of permissions to the local database.
     */
    public void populatePermissions() {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        try {
            db.delete("permissions", null, null);
        } finally {
            db.close();
        }

        // Every run replaces the table with these four fixed entries, each with the value W.
        List<Permission> permissions = new ArrayList<Permission>();
        permissions.add(new Permission("REG-MAINT-DEMOGRAPH", "W"));
        permissions.add(new Permission("REG-MAINT-ADDRESS", "W"));
        permissions.add(new Permission("SCHD-MAINT-STUSCHD", "W"));
        permissions.add(new Permission("REG-MAINT-EMERGENCY", "W"));

        databaseHelper.addCollectionToDatabase(permissions);
    }

}
