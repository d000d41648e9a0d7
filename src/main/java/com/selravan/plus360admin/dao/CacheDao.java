/*
 * Reads and rewrites the app's local SQLite cache of students, student image records, list values,
 * permissions and buildings. Every public method builds a fresh DatabaseHelper from the injected
 * context. It opens a database, runs its query or delete, closes the cursor and the database, and
 * maps the rows into model objects. The populate methods empty a table, close that connection, and
 * then hand the new collection to DatabaseHelper.addCollectionToDatabase. After repopulating,
 * populateStudents starts ImageCacheService through downloadMissingStudentImages, but only when
 * the show-photos preference is on. List lookups are filtered by the building id held in
 * preferences.
 */
package com.selravan.plus360admin.dao;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.google.inject.Inject;
import com.selravan.plus360admin.R;
import com.selravan.plus360admin.model.Building;
import com.selravan.plus360admin.model.ListItem;
import com.selravan.plus360admin.model.Permission;
import com.selravan.plus360admin.model.Student;
import com.selravan.plus360admin.model.StudentCarouselItem;
import com.selravan.plus360admin.model.StudentImage;
import com.selravan.plus360admin.service.ImageCacheService;
import com.selravan.plus360admin.util.PreferenceHelper;
import com.selravan.plus360admin.util.WhereClauseBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * DAO for reading and repopulating the local database cache.
 * See {@link DatabaseHelper} for all access to the actual native database.
 */
public class CacheDao {

    /**
     * Type codes matched against the type column of listValue by getListItem, one per getter
     * below, so a new list kind needs its own code here and rows stored with that code.
     */
    public static final String TYPE_GRADE = "G";
    public static final String TYPE_NOTE = "N";
    public static final String TYPE_HOUSETEAM = "H";
    public static final String TYPE_ISSUE = "I";
    public static final String TYPE_ISSUE_LOCATION = "L";

    /**
     * Formats a date as month and day only, two digits each, so 5 March becomes "0305"; the fixed
     * Locale.ENGLISH keeps the output independent of the device locale.
     */
    private static final SimpleDateFormat birthdayQueryDateFormat = new SimpleDateFormat("MMdd", Locale.ENGLISH);

    /**
     * Used to open DatabaseHelper, read preferences, locate the external files directory and start
     * ImageCacheService; no database handle is kept between calls.
     */
    private Context context;

    @Inject
    public CacheDao(Context context) {
        this.context = context;
    }

    /**
     * COUNT(*) always yields exactly one row, so moveToFirst cannot land on an empty cursor and an
     * empty student table returns 0.
     */
    public int getStudentCount() {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("student");
        String[] columns = {"COUNT(*) AS students"};
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = queryBuilder.query(database, columns, null, null, null, null, null);
        cursor.moveToFirst();
        int studentCount = cursor.getInt(0);
        cursor.close();
        database.close();
        return studentCount;
    }

    /**
     * Returns a list of student ids that have records in the student table but no
     * records in the studentImage table.
     */
    public List<String> findStudentsWithoutImages() {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        // A student is left out as soon as any studentImage row shares its _id, including a row
        // made by addImage(studentId) that carries no path, so such a student is not returned
        // again.
        String sql = "SELECT _ID FROM student s WHERE NOT EXISTS (SELECT _ID FROM studentImage i WHERE s._ID = i._ID)";
        Cursor cursor = database.rawQuery(sql, null);
        List<String> list = new ArrayList<String>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            list.add(cursor.getString(0));
        }
        cursor.close();
        database.close();
        return list;
    }

    /**
     * Both name columns are matched against the query wrapped in % on each side, so "an" becomes
     * "%an%" and matches "Jordan" or "Anna", since SQLite LIKE ignores ASCII case by default. A
     * null or blank query leaves both the where clause and the args null, which returns every
     * student, sorted by last name and then first name.
     */
    public List<StudentCarouselItem> findStudentsByName(String query) {

        String[] columns = new String[]{"_id", "firstName", "middleName", "lastName"};
        String whereClause = null;

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("student");

        String[] selectionArgs = null;
        if (StringUtils.hasText(query)) {
            selectionArgs = new String[]{"%" + query + "%", "%" + query + "%"};
            whereClause = "lastName LIKE ? OR firstName LIKE ?";
        }

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = queryBuilder.query(database, columns, whereClause, selectionArgs, null, null, "lastName, firstName");
        List<StudentCarouselItem> students = new ArrayList<StudentCarouselItem>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            StudentCarouselItem student = new StudentCarouselItem();
            student.setStudentId(cursor.getString(0));
            student.setFirstName(cursor.getString(1));
            student.setMiddleName(cursor.getString(2));
            student.setLastName(cursor.getString(3));

            students.add(student);

            cursor.moveToNext();
        }

        cursor.close();
        database.close();

        return students;
    }

    public List<StudentCarouselItem> getStudentNamesForIds(Collection<String> studentIds) {
        String[] columns = new String[]{"_id", "firstName", "middleName", "lastName"};
        // The ids are bound in iteration order to the placeholders built below, one ? per id, so
        // three ids give "_id IN (?, ?, ?)". Results come back in the database's order rather than
        // the order of studentIds, and ids with no student row are simply absent.
        String[] selectionArgs = studentIds.toArray(new String[studentIds.size()]);

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("student");

        StringBuilder stringBuilder = new StringBuilder("_id IN (");
        for (int i = 0; i < studentIds.size(); i++) {
            if (i > 0)
                stringBuilder.append(", ");
            stringBuilder.append("?");
        }
        stringBuilder.append(")");
        String whereClause = stringBuilder.toString();

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = queryBuilder.query(database, columns, whereClause, selectionArgs, null, null, null);
        List<StudentCarouselItem> students = new ArrayList<StudentCarouselItem>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            StudentCarouselItem student = new StudentCarouselItem();
            student.setStudentId(cursor.getString(0));
            student.setFirstName(cursor.getString(1));
            student.setMiddleName(cursor.getString(2));
            student.setLastName(cursor.getString(3));
            students.add(student);
            cursor.moveToNext();
        }

        cursor.close();
        database.close();

        return students;
    }

    /**
     * Returns null when the student has no studentImage row; otherwise it returns that row's
     * stored path, which addImage(studentId) never sets.
     */
    public String getStudentImagePath(String studentId) {
        String[] columns = new String[]{"path"};
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.query("studentImage", columns, "_id = ?", new String[]{String.valueOf(studentId)}, null, null, null);
        String path = null;
        if (cursor.moveToFirst())
            path = cursor.getString(0);
        cursor.close();
        database.close();
        return path;
    }

    /**
     * Each non-blank argument adds one filter through WhereClauseBuilder. Name and id use its
     * case-insensitive trailing-wildcard method, while grade, gender, active status and house team
     * use its equality method. The LEFT OUTER JOIN keeps students without a studentImage row, and
     * they get a null image.
     */
    public List<StudentCarouselItem> findStudents(String studentId, String firstName, String lastName, String grade, String gender, String activeStatus, String houseTeam) {
        // The id is written as student._id because both joined tables have an _id column, and an
        // unqualified name would be ambiguous.
        String[] columns = new String[]{"student._id", "firstName", "middleName", "lastName", "studentImage.path"};

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("student LEFT OUTER JOIN studentImage ON student._id = studentImage._id");

        WhereClauseBuilder whereClauseBuilder = new WhereClauseBuilder();
        if (StringUtils.hasText(firstName))
            whereClauseBuilder.appendCaseInsensitiveTrailingWilcard("firstName", firstName);
        if (StringUtils.hasText(lastName))
            whereClauseBuilder.appendCaseInsensitiveTrailingWilcard("lastName", lastName);
        if (StringUtils.hasText(studentId))
            whereClauseBuilder.appendCaseInsensitiveTrailingWilcard("student._id", studentId);
        if (StringUtils.hasText(grade))
            whereClauseBuilder.appendEquals("grade", grade);
        if (StringUtils.hasText(gender))
            whereClauseBuilder.appendEquals("gender", gender);
        if (StringUtils.hasText(activeStatus))
            whereClauseBuilder.appendEquals("activeStatus", activeStatus);
        if (houseTeam != null && StringUtils.hasText(houseTeam))
            whereClauseBuilder.appendEquals("houseTeam", houseTeam);

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = queryBuilder.query(database, columns, whereClauseBuilder.getWhereClause(), whereClauseBuilder.getWhereParams(), null, null, "lastName, firstName");

        List<StudentCarouselItem> students = new ArrayList<StudentCarouselItem>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            StudentCarouselItem student = new StudentCarouselItem();
            student.setStudentId(cursor.getString(0));
            student.setFirstName(cursor.getString(1));
            student.setMiddleName(cursor.getString(2));
            student.setLastName(cursor.getString(3));
            student.setImage(cursor.getString(4));
            students.add(student);
            cursor.moveToNext();
        }
        cursor.close();
        database.close();
        return students;
    }

    /**
     * Reads every column of the matching student row and maps each one by name; returns null when
     * no row has this id. A NULL houseTeam is turned into an empty string. Other NULL text columns
     * come back as null, and a NULL buildingId reads as 0 through getInt.
     */
    public Student getStudent(String studentId) {
        Student student = null;
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.query("student", null, "_id = ?", new String[]{String.valueOf(studentId)}, null, null, null);
        if (cursor.moveToFirst()) {
            student = new Student();
            student.setStudentId(cursor.getString(cursor.getColumnIndex("_id")));
            student.setStudentEmergencyContactId(cursor.getString(cursor.getColumnIndex("studentEmergencyContactId")));
            student.setFirstName(cursor.getString(cursor.getColumnIndex("firstName")));
            student.setMiddleName(cursor.getString(cursor.getColumnIndex("middleName")));
            student.setLastName(cursor.getString(cursor.getColumnIndex("lastName")));
            student.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
            student.setGender(cursor.getString(cursor.getColumnIndex("gender")));
            student.setGrade(cursor.getString(cursor.getColumnIndex("grade")));
            student.setBirthday(cursor.getString(cursor.getColumnIndex("birthday")));
            student.setBuildingId(cursor.getInt(cursor.getColumnIndex("buildingId")));
            student.setHomeLangDesc(cursor.getString(cursor.getColumnIndex("homeLangDesc")));
            student.setActiveStatus(cursor.getString(cursor.getColumnIndex("activeStatus")));
            if (cursor.isNull(cursor.getColumnIndex("houseTeam")))
                student.setHouseTeam("");
            else
                student.setHouseTeam(cursor.getString(cursor.getColumnIndex("houseTeam")));
        }
        cursor.close();
        database.close();
        return student;
    }

    public List<Student> getBirthdays() {
        List<Student> students = null;

        String[] columns = new String[]{"_id", "firstName", "middleName", "lastName", "birthday", "grade"};
        WhereClauseBuilder whereClauseBuilder = new WhereClauseBuilder();
        // The birthday filter is built from today's "MMdd" string, for example "0305" on 5 March,
        // through the builder's leading-wildcard method; the year is not part of the value.
        whereClauseBuilder.appendCaseInsensitiveLeadingWilcard("birthday", birthdayQueryDateFormat.format(new Date()));

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.query("student", columns, whereClauseBuilder.getWhereClause(), whereClauseBuilder.getWhereParams(), null, null, null);
        students = new ArrayList<Student>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Student student = new Student();
            student.setStudentId(cursor.getString(cursor.getColumnIndex("_id")));
            student.setFirstName(cursor.getString(cursor.getColumnIndex("firstName")));
            student.setMiddleName(cursor.getString(cursor.getColumnIndex("middleName")));
            student.setLastName(cursor.getString(cursor.getColumnIndex("lastName")));
            student.setBirthday(cursor.getString(cursor.getColumnIndex("birthday")));
            student.setGrade(cursor.getString(cursor.getColumnIndex("grade")));
            students.add(student);
            cursor.moveToNext();
        }
        cursor.close();
        database.close();

        return students;
    }

    public Collection<ListItem> getGrades() {
        return getListItem(TYPE_GRADE, null);
    }

    public Collection<ListItem> getNoteTypes() {
        return getListItem(TYPE_NOTE, null);
    }

    /**
     * House teams are ordered by _id instead of the default listOrder ordering used by the other
     * list getters.
     */
    public Collection<ListItem> getHouseTeams() {
        return getListItem(TYPE_HOUSETEAM, "_id");
    }

    public Collection<ListItem> getDisciplineIssueTypes() {
        return getListItem(TYPE_ISSUE, null);
    }

    public Collection<ListItem> getDisciplineIssueLocations() {
        return getListItem(TYPE_ISSUE_LOCATION, null);
    }

    /**
     * Returns the listValue rows of one type whose buildingId is either the building id stored in
     * preferences or "0"; for type "G" and stored building "12", the bound args are ["G", "12",
     * "0"]. A null orderBy falls back to listOrder, then desc, then _id.
     */
    private Collection<ListItem> getListItem(String type, String orderBy) {
        if (orderBy == null)
            orderBy = "listOrder,desc, _id";
        String[] columns = new String[]{"_id", "desc"};

        PreferenceHelper preferenceHelper = new PreferenceHelper(context);
        String buildingId = preferenceHelper.getString(R.string.pref_key_building_id);

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.query("listValue", columns, "type = ? AND buildingId IN (?, ?)", new String[]{type, buildingId, "0"}, null, null, orderBy);
        Collection<ListItem> codeList = new ArrayList<ListItem>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ListItem item = new ListItem();
            item.setCode(cursor.getString(cursor.getColumnIndex("_id")));
            item.setDesc(cursor.getString(cursor.getColumnIndex("desc")));
            codeList.add(item);
            cursor.moveToNext();
        }
        cursor.close();
        database.close();
        return codeList;
    }

    /**
     * Maps each resource id to its readWrite value, building a Permission per row only to carry
     * the two fields. When an id repeats, the later row overwrites the earlier one, and an empty
     * table gives an empty map.
     */
    public Map<String, String> getPermissions() {
        String[] columns = new String[]{"_id", "readWrite"};
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.query("permissions", columns, null, null, null, null, null);
        Map<String, String> permissions = new HashMap<String, String>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Permission permission = new Permission();
            permission.setResourceId(cursor.getString(cursor.getColumnIndex("_id")));
            permission.setReadWrite(cursor.getString(cursor.getColumnIndex("readWrite")));
            permissions.put(permission.getResourceId(), permission.getReadWrite());
            cursor.moveToNext();
        }
        cursor.close();
        database.close();
        return permissions;
    }

    /**
     * Returns every cached building sorted by _id, or an empty collection when the table is empty.
     */
    public Collection<Building> getBuildings() {
        String[] columns = new String[]{"_id", "buildingName"};
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.query("building", columns, null, null, null, null, "_id");
        Collection<Building> buildingList = new ArrayList<Building>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Building building = new Building();
            building.setBuildingId(cursor.getInt(cursor.getColumnIndex("_id")));
            building.setBuildingName(cursor.getString(cursor.getColumnIndex("buildingName")));
            buildingList.add(building);
            cursor.moveToNext();
        }
        cursor.close();
        database.close();
        return buildingList;
    }

    /**
     * Returns null when no building row matches; the id is handed as text to the builder's
     * equality filter.
     */
    public Building getBuilding(String buildingId) {
        Building building = null;
        String[] columns = new String[]{"_id", "buildingName"};
        WhereClauseBuilder whereClauseBuilder = new WhereClauseBuilder();
        whereClauseBuilder.appendEquals("_id", buildingId);
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.query("building", columns, whereClauseBuilder.getWhereClause(), whereClauseBuilder.getWhereParams(), null, null, null);
        if (cursor.moveToFirst()) {
            building = new Building();
            building.setBuildingId(cursor.getInt(cursor.getColumnIndex("_id")));
            building.setBuildingName(cursor.getString(cursor.getColumnIndex("buildingName")));
        }
        cursor.close();
        database.close();
        return building;
    }

    /**
     * Replaces the whole student table. The delete runs on its own connection, which is closed in
     * finally even if the delete throws, and only after that is the collection inserted through
     * addCollectionToDatabase. The studentImage table is not touched, so images already cached for
     * students in the new list keep their rows.
     */
    public void populateStudents(Collection<Student> students) {

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        try {
            database.delete("student", null, null);
        } finally {
            database.close();
        }

        dbHelper.addCollectionToDatabase(students);

        downloadMissingStudentImages(); // After repopulating the database, download pictures for only those students that don't already have them.
    }

    /**
     * Clear the image database table and delete the files in the image cache directory.
     * Then kick off background tasks to start downloading all student images.
     */
    public void downloadAllStudentImages() {
        // Unlike downloadMissingStudentImages, this starts ImageCacheService without checking the
        // show-photos preference. Rows are removed before the files, so no studentImage row points
        // at a file after it is deleted.
        SQLiteDatabase database = new DatabaseHelper(context).getWritableDatabase();
        try {
            database.delete("studentImage", null, null);
        } finally {
            database.close();
        }

        File imageDirectory = context.getExternalFilesDir(null);
        String[] imageFileNames = imageDirectory.list();
        for (int i = 0; i < imageFileNames.length; i++)
            new File(imageDirectory, imageFileNames[i]).delete();

        Intent intent = new Intent(context, ImageCacheService.class);
        context.startService(intent);
    }

    /**
     * If photos are enabled, kick off background tasks to start downloading only the student
     * images which do not already have entries in the studentImage table.
     */
    public void downloadMissingStudentImages() {
        // When the show-photos preference is off, nothing is started, so a student reload leaves
        // images as they are.
        PreferenceHelper preferenceHelper = new PreferenceHelper(context);
        if (preferenceHelper.getBoolean(R.string.pref_key_show_photos)) {
            Intent intent = new Intent(context, ImageCacheService.class);
            context.startService(intent);
        }
    }

    /**
     * Empties listValue. populateListValues deletes nothing itself, so this is the call that
     * removes old values before a reload.
     */
    public void clearAllListValues() {
        SQLiteDatabase database = new DatabaseHelper(context).getWritableDatabase();
        database.delete("listValue", null, null);
        database.close();
    }

    public void populateListValues(Collection<ListItem> listItems) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        dbHelper.addCollectionToDatabase(listItems);
    }

    /**
     * Same delete-then-insert sequence as populateStudents, applied to the permissions table that
     * getPermissions reads.
     */
    public void populatePermissions(Collection<Permission> permissions) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        try {
            database.delete("permissions", null, null);
        } finally {
            database.close();
        }
        dbHelper.addCollectionToDatabase(permissions);
    }

    /**
     * Same delete-then-insert sequence, applied to the building table that getBuildings and
     * getBuilding read.
     */
    public void populateBuildingList(Collection<Building> buildings) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        try {
            database.delete("building", null, null);
        } finally {
            database.close();
        }
        dbHelper.addCollectionToDatabase(buildings);
    }

    /**
     * Stores one studentImage row linking a student to a cached file path and resolution; once it
     * exists, findStudentsWithoutImages no longer returns that student.
     */
    public void addImage(String studentId, String resolution, String path) {
        StudentImage studentImage = new StudentImage();
        studentImage.setStudentId(studentId);
        studentImage.setResolution(resolution);
        studentImage.setPath(path);

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        dbHelper.addObjectToDatabase(studentImage);
    }

    /**
     * Manually input record for missing image
     * */
    public void addImage(String studentId) {
        // Only the student id is set, yet the row still keeps this student out of
        // findStudentsWithoutImages.
        StudentImage studentImage = new StudentImage();
        studentImage.setStudentId(studentId);

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        dbHelper.addObjectToDatabase(studentImage);
    }

}
