package com.selravan.plus360admin.dao;

import com.selravan.plus360admin.model.Alert;
import com.selravan.plus360admin.model.Contact;
import com.selravan.plus360admin.model.EmergencyContact;
import com.selravan.plus360admin.model.ScheduleItem;
import com.selravan.plus360admin.model.Student;
import com.selravan.plus360admin.model.dto.AttendanceRecord;
import com.selravan.plus360admin.model.dto.MarkingPeriod;
import com.selravan.plus360admin.model.dto.Note;

import java.util.Collection;
import java.util.List;

/**
 * Performs data access operations for the "student" fragment and its
 * descendants.
 */
public interface StudentDao {


    /**
     * Retrieves a student's details. This will either come from either the
     * local database or the back-end service.
     *
     * @param studentId the ID of the student
     * @return the student details
     */
    public Student.StudentDetail getStudentDetails(String studentId);

    /**
     * Retrieves the student's attendance records and returns the collection.
     *
     * @param studentId the student ID
     * @return a collection of student attendance records
     */
    public Collection<AttendanceRecord> getAttendance(String studentId);

    /**
     * Retrieves a the student's IPR grades from the back-end service and
     * returns the collection.
     *
     * @param studentId the student ID
     * @return a collection of student grades
     */
    public Collection<MarkingPeriod> getIprGrades(String studentId);

    /**
     * Retrieves a the student's recently completed grades from the back-end
     * service and returns the collection.
     *
     * @param studentId the student ID
     * @return a collection of student grades
     */
    public Collection<MarkingPeriod> getRcGrades(String studentId);

    /**
     * Retrieves a student's alerts from the back-end service and returns the
     * collection.
     *
     * @param studentId the student ID
     * @return a collection of student alerts
     */
    public List<Alert> getAlerts(String studentId);

    /**
     * Retrieves a student's notes from the back-end service and returns the
     * collection.
     *
     * @param studentId the student ID
     * @return a collection of student notes
     */
    public Collection<Note> getNotes(String studentId);

    /**
     * Adds a note to the database. If the system is operating in
     * offline mode, this data is simply written to the database. If
     * the system is operating in online mode, the note is sent to the
     * back-end service.
     *
     * @param note       the note text
     * @param photoPaths the photo paths
     */
    public void addNote(Note note, List<String> photoPaths);

    /**
     * Updates a note in the database. If the system is operating in
     * offline mode, this data is simply updated in the database. If
     * the system is operating in online mode, the note changes are
     * sent to the back-end service.
     *
     * @param note       the note
     * @param photoPaths the photo paths
     */
    public void updateNote(final Note note, final List<String> photoPaths);

    /**
     * Deletes a note from the database. If the system is operating in
     * offline mode, this data is simply deleted from the database. If
     * the system is operating in online mode, the note deletion is
     * sent to the back-end service.
     *
     * @param studentId the student ID
     * @param noteTypeCode the note type code
     * @param noteDateTime the note date and time
     */
    public void deleteNote(String studentId, String noteTypeCode, String noteDateTime);

    /**
     * Retrieves a student's contacts from the back-end service and returns the
     * collection.
     *
     * @param studentId the student ID
     * @return a collection of student contacts
     */
    public Collection<Contact> getContacts(String studentId);

    /**
     * Retrieves a student's emergency information from the back-end service
     * and returns the collection.
     *
     * @param studentId the student ID
     * @return a collection of student medical info
     */
    public EmergencyContact getMedicalInformation(String studentId);

    /**
     * Retrieves a student's schedule from the back-end service and returns the
     * collection for current day.
     *
     * @param studentId the student ID
     * @return a collection of student schedule periods for the current day
     */
    public Collection<ScheduleItem> getScheduleForToday(String studentId);

    /**
     * Retrieves a student's full schedule from the back-end service and returns the
     * collection.
     *
     * @param studentId the student ID
     * @return a collection of the student's schedule items
     */
    public Collection<ScheduleItem> getFullSchedule(String studentId);

    /**
     * Retrieves the photo paths attached to a student's note.
     *
     * @param date the note date
     * @param time the note time
     * @return a list of photo paths
     */
    public List<String> getNotePhotos(String date, String time);

}
