/*
 * Fetches student notes, schedules, grades, attendance, contacts and detail records from a REST
 * service through RestHelper, and adds, updates or deletes notes there. Alerts and medical
 * information are taken out of the same student detail object that getStudentDetails returns.
 * Photo paths attached to a note are not part of any request body. They are stored in the local
 * notePhoto table, keyed by the note's date and time, and getNotePhotos later looks them up by
 * that same key.
 */
package com.selravan.plus360admin.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.selravan.plus360admin.model.Alert;
import com.selravan.plus360admin.model.Contact;
import com.selravan.plus360admin.model.EmergencyContact;
import com.selravan.plus360admin.model.NotePhoto;
import com.selravan.plus360admin.model.ScheduleItem;
import com.selravan.plus360admin.model.Student;
import com.selravan.plus360admin.model.dto.AttendanceRecord;
import com.selravan.plus360admin.model.dto.MarkingPeriod;
import com.selravan.plus360admin.model.dto.Note;
import com.selravan.plus360admin.util.DateHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StudentOnlineDao implements StudentDao {

    /**
     * Performs every server call in this class; each method passes it a path under /student.
     */
    private RestHelper helper;
    /**
     * Used only to open DatabaseHelper for the local notePhoto table.
     */
    private Context context;

    /**
     * Split a note's date-time into an 8-digit yyyyMMdd date and a 6-digit HHmmss time; these
     * strings form the key that getNotePhotos is later queried with.
     */
    private DateFormat noteDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    private DateFormat noteTimeFormat = new SimpleDateFormat("HHmmss", Locale.US);

    @Inject
    public StudentOnlineDao(Context context, RestHelper helper) {
        this.helper = helper;
        this.context = context;
    }

    @Override
    public Collection<Note> getNotes(String studentId) {
        return helper.getAuthenticatedList("/student/note/" + studentId, new TypeToken<List<Note>>() {
        });
    }

    @Override
    public void addNote(Note note, List<String> photoPaths) {
        // One NotePhoto row is built per path, and every row of one note gets the same date and
        // time, so an empty photoPaths list writes nothing locally.
        List<NotePhoto> photos = new ArrayList<>();
        for (String photoPath: photoPaths) {
            NotePhoto np = new NotePhoto();

            String date = null;
            String time = null;
            try {
                // Reparses the note's date-time, which is in Note.NOTE_OUTPUT_FORMAT, into the two
                // key parts; a value that does not parse falls through to the catch.
                date = DateHelper.translateDateString(note.getNoteDateTime(),
                        Note.NOTE_OUTPUT_FORMAT, noteDateFormat);
                time = DateHelper.translateDateString(note.getNoteDateTime(),
                        Note.NOTE_OUTPUT_FORMAT, noteTimeFormat);
            } catch (ParseException e) {
                // On a parse failure the photo is keyed by the device's current date and time
                // instead of the note's.
                date = noteDateFormat.format(new Date());
                time = noteTimeFormat.format(new Date());
            }
            np.setDate(date);
            np.setTime(time);
            np.setPath(photoPath);
            photos.add(np);
        }
        // Photo rows are written before the request, so they are already stored if the POST below
        // throws.
        if (!photos.isEmpty()) {
            DatabaseHelper databaseHelper = new DatabaseHelper(context);
            databaseHelper.addCollectionToDatabase(photos);
        }

        // The body keys differ from the getter names: the type code goes out as noteType, the text
        // as noteText, and the private and sensitive flags in lowercase.
        Map<String, Object> entity = new HashMap<String, Object>();
        entity.put("studentId", note.getStudentId());
        entity.put("noteDateTime", note.getNoteDateTime());
        entity.put("noteType", note.getNoteTypeCode());
        entity.put("noteText", note.getNote());
        entity.put("privateflag", note.isPrivate());
        entity.put("sensitiveflag", note.isSensitive());
        entity.put("pubToWeb", note.isPubToWeb());

        helper.postAuthenticatedObject("/student/note", entity);
    }

    @Override
    public void updateNote(Note note, List<String> photoPaths) {
        List<NotePhoto> photos = new ArrayList<>();
        for (String photoPath: photoPaths) {
            NotePhoto np = new NotePhoto();

            String date = null;
            String time = null;
            try {
                date = DateHelper.translateDateString(note.getNoteDateTime(),
                        Note.NOTE_OUTPUT_FORMAT, noteDateFormat);
                time = DateHelper.translateDateString(note.getNoteDateTime(),
                        Note.NOTE_OUTPUT_FORMAT, noteTimeFormat);
            } catch (ParseException e) {
                date = noteDateFormat.format(new Date());
                time = noteTimeFormat.format(new Date());
            }
            np.setDate(date);
            np.setTime(time);
            np.setPath(photoPath);
            photos.add(np);
        }
        if (!photos.isEmpty()) {
            DatabaseHelper databaseHelper = new DatabaseHelper(context);
            databaseHelper.addCollectionToDatabase(photos);
        }

        Map<String, Object> entity = new HashMap<String, Object>();
        entity.put("studentId", note.getStudentId());
        entity.put("noteDateTime", note.getNoteDateTime());
        entity.put("noteType", note.getNoteTypeCode());
        entity.put("noteText", note.getNote());
        entity.put("privateflag", note.isPrivate());
        entity.put("sensitiveflag", note.isSensitive());
        entity.put("pubToWeb", note.isPubToWeb());

        // Same body and path as addNote; only the HTTP method differs, PUT here.
        helper.putAuthenticatedObject("/student/note", entity);
    }

    @Override
    public List<String> getNotePhotos(String date, String time) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("notePhoto");
            // Matches the date and time strings that addNote or updateNote stored, so the caller
            // must pass the yyyyMMdd and HHmmss forms.
            String sql = "date = ? AND time = ?";
            Cursor c = qb.query(db, new String[] {"notePhoto._id", "date", "time", "path"}, sql,
                    new String[] {String.valueOf(date), String.valueOf(time)}, null, null, null);

            List<String> result = new ArrayList<>();
            // The cursor starts before the first row, so moveToNext visits every row, and an empty
            // result returns an empty list.
            while (c.moveToNext()) {
                // Index 3 is path, the fourth entry of the projection above; reordering that array
                // changes what is returned.
                result.add(c.getString(3));
            }
            c.close();
            return result;
        } finally {
            db.close();
        }
    }

    @Override
    public void deleteNote(String studentId, String noteTypeCode, String noteDateTime) {
        // The URL order is student, date-time, type code, while the parameter order is type code,
        // date-time. Only the type code is trimmed.
        helper.deleteAuthenticatedObject("/student/note/" + studentId + "/" + noteDateTime
                + "/" + noteTypeCode.trim());
    }

    @Override
    public Collection<ScheduleItem> getScheduleForToday(String studentId) {
        // The list endpoints below all follow /student/kind/studentId and rely on the anonymous
        // TypeToken subclass to keep the element type for parsing.
        return helper.getAuthenticatedList("/student/scheduleToday/" + studentId,
                new TypeToken<List<ScheduleItem>>() {
                });
    }

    @Override
    public Collection<ScheduleItem> getFullSchedule(String studentId) {
        return helper.getAuthenticatedList("/student/scheduleFull/" + studentId,
                new TypeToken<List<ScheduleItem>>() {
                });
    }

    @Override
    public Collection<MarkingPeriod> getRcGrades(String studentId) {
        return helper.getAuthenticatedList("/student/rc/" + studentId,
                new TypeToken<List<MarkingPeriod>>() {
                });
    }

    @Override
    public Collection<MarkingPeriod> getIprGrades(String studentId) {
        return helper.getAuthenticatedList("/student/ipr/" + studentId,
                new TypeToken<List<MarkingPeriod>>() {
                });
    }

    @Override
    public Collection<AttendanceRecord> getAttendance(String studentId) {
        return helper.getAuthenticatedList("/student/attendance/" + studentId,
                new TypeToken<List<AttendanceRecord>>() {
                });
    }

    @Override
    public List<Alert> getAlerts(String studentId) {
        // Alerts come from the full student detail, so this makes the same request as
        // getStudentDetails; the alerts are copied into a new ArrayList before being returned.
        Student student = new Student(helper.getAuthenticatedObject("/student/student/" + studentId,
                Student.StudentDetail.class));
        List<Alert> alerts = new ArrayList<Alert>(student.getAlerts());

        return alerts;
    }

    @Override
    public EmergencyContact getMedicalInformation(String studentId) {
        // Also fetches the whole student detail and keeps only its emergency contact.
        Student student = new Student(helper.getAuthenticatedObject("/student/student/" + studentId,
                Student.StudentDetail.class));
        return student.getEmergencyContact();
    }

    @Override
    public Collection<Contact> getContacts(String studentId) {
        return helper.getAuthenticatedList("/student/contact/" + studentId,
                new TypeToken<List<Contact>>() {
                });
    }

    @Override
    public Student.StudentDetail getStudentDetails(String studentId) {
        return helper.getAuthenticatedObject("/student/student/" + studentId,
                Student.StudentDetail.class);
    }

}
