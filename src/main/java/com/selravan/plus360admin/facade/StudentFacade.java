/*
 * Answers student queries by combining two sources. Searches, counts, basic student records and
 * image paths come from the cache DAO; details, alerts, schedules, contacts, notes, grades and
 * attendance come from the student DAO. Most methods pass their results through unchanged.
 * getStudentWithDetails joins both sources on one object, and getAlerts merges alerts that share a
 * code. Both DAOs are injected and can be replaced through setters.
 */
package com.selravan.plus360admin.facade;

import com.google.inject.Inject;
import com.selravan.plus360admin.dao.CacheDao;
import com.selravan.plus360admin.dao.StudentDao;
import com.selravan.plus360admin.model.Alert;
import com.selravan.plus360admin.model.Contact;
import com.selravan.plus360admin.model.EmergencyContact;
import com.selravan.plus360admin.model.ScheduleItem;
import com.selravan.plus360admin.model.Student;
import com.selravan.plus360admin.model.StudentCarouselItem;
import com.selravan.plus360admin.model.dto.AttendanceRecord;
import com.selravan.plus360admin.model.dto.MarkingPeriod;
import com.selravan.plus360admin.model.dto.Note;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StudentFacade {
    private StudentDao dao;
    private CacheDao cache;

    @Inject
    public StudentFacade(StudentDao dao, CacheDao cache) {
        this.dao = dao;
        this.cache = cache;

    }

    public int getStudentCount(){
        return cache.getStudentCount();
    }

    public List<StudentCarouselItem> findStudents(String studentId, String firstName, String lastName, String grade, String gender, String activeStatus, String houseTeam){
        return cache.findStudents(studentId, firstName, lastName, grade, gender, activeStatus, houseTeam);
    }

    public List<StudentCarouselItem> findStudentsByName(String name){
        return cache.findStudentsByName(name);
    }

    public Student getStudent(String studentId){
        return cache.getStudent(studentId);
    }

    /**
     * The details are set on the object the cache returned; there is no null check, so if the
     * cache returns null for the id this throws.
     */
    public Student getStudentWithDetails(String studentId){
        Student s = cache.getStudent(studentId);
        s.setStudentDetails(dao.getStudentDetails(studentId));
        return s;
    }

    public String getStudentImagePath(String studentId){
        return cache.getStudentImagePath(studentId);
    }

    /**
     * Merges alerts by code: the first alert seen for a code is kept, and later ones only add to
     * its description. Two non-null descriptions are joined with a newline, a null kept
     * description takes the later text, and a later null changes nothing. For example, alerts X
     * "a", X null and X "b" give one X alert reading "a\nb". The result's order follows the
     * HashMap, not the DAO.
     */
    public List<Alert> getAlerts(String studentId) {
        List<Alert> alerts = dao.getAlerts(studentId);
        Map<String, Alert> map = new HashMap<String, Alert>();
        for(Alert a : alerts){
            if(map.containsKey(a.getCode())){
                Alert keptAlert = map.get(a.getCode());
                if(keptAlert.getDesc() != null && a.getDesc() != null){
                    keptAlert.setDesc(keptAlert.getDesc()+"\n"+a.getDesc());
                } else if(keptAlert.getDesc() == null && a.getDesc() != null) {
                    keptAlert.setDesc(a.getDesc());
                }
                map.put(keptAlert.getCode(), keptAlert);
            } else {
                map.put(a.getCode(), a);
            }
        }
        return new ArrayList<Alert>(map.values());

    }

    public Collection<ScheduleItem> getScheduleForToday(String studentId) {
        return dao.getScheduleForToday(studentId);
    }

    public Collection<ScheduleItem> getFullSchedule(String studentId) {
        return dao.getFullSchedule(studentId);
    }

    public EmergencyContact getMedicalInformation(String studentId) {
       return dao.getMedicalInformation(studentId);
    }

    public Collection<Contact> getContacts(String studentId) {
       return dao.getContacts(studentId);
    }

    public Collection<Note> getNotes(String studentId){
        return dao.getNotes(studentId);
    }

    public void addNote(final Note note, final List<String> photoPaths) {
        dao.addNote(note, photoPaths);
    }

    public void updateNote(final Note note, List<String> newAttachments) {
        dao.updateNote(note, newAttachments);
    }

    /**
     * A note to delete is identified by the student id, the note type code and the date-time
     * string together.
     */
    public void deleteNote(String studentId, String noteTypeCode, String noteDateTime) {
        dao.deleteNote(studentId, noteTypeCode, noteDateTime);
    }

    /**
     * Photos are looked up only by note date and time; no student id is passed to the DAO.
     */
    public List<String> getNotePhotoPaths(final String noteDate, final String noteTime){
        return dao.getNotePhotos(noteDate, noteTime);
    }

    public Collection<MarkingPeriod> getRcGrades(String studentId) {
        return dao.getRcGrades(studentId);
    }

    public Collection<MarkingPeriod> getIprGrades(String studentId) {
        return dao.getIprGrades(studentId);
    }

    public Collection<AttendanceRecord> getAttendance(String studentId) {
        return dao.getAttendance(studentId);
    }

    public StudentDao getDao() {
        return dao;
    }

    public void setDao(StudentDao dao) {
        this.dao = dao;
    }

    public CacheDao getCache() {
        return cache;
    }

    public void setCache(CacheDao cache) {
        this.cache = cache;
    }

}
