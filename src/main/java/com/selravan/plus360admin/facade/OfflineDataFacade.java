/*
 * Copies data into offline storage in a fixed order: permissions first, then bell schedules, then
 * per-student child records, then the students themselves. Each nested model tree is flattened
 * into one list of persistable models per DAO call. On the way, each child is stamped with its
 * parent's key, so every row still carries that key once the list is flat.
 */
package com.selravan.plus360admin.facade;

import com.google.inject.Inject;
import com.selravan.plus360admin.dao.OfflinePopulationDao;
import com.selravan.plus360admin.model.Alert;
import com.selravan.plus360admin.model.BellSchedule;
import com.selravan.plus360admin.model.Calendar;
import com.selravan.plus360admin.model.Contact;
import com.selravan.plus360admin.model.ContactPhone;
import com.selravan.plus360admin.model.Period;
import com.selravan.plus360admin.model.PersistableModel;
import com.selravan.plus360admin.model.ScheduleItem;
import com.selravan.plus360admin.model.Student;

import java.util.ArrayList;
import java.util.Collection;

public class OfflineDataFacade {
    private OfflinePopulationDao offlinePopulationDao;

    @Inject
    public OfflineDataFacade(OfflinePopulationDao offlinePopulationDao){
        this.offlinePopulationDao = offlinePopulationDao;
    }

    public void populateOfflineData(){
        offlinePopulationDao.populatePermissions();
        Collection<PersistableModel> pModel = new ArrayList<PersistableModel>();
        // Each calendar goes into the list before its bell schedules, and each schedule before its
        // periods. Periods take the calendar id and also the house team of their schedule.
        for(Calendar cal : offlinePopulationDao.getBellSchedule()){
            pModel.add(cal);
            for(BellSchedule sched : cal.getBellSchedules()){
                sched.setCalendarId(cal.getCalendarId());
                pModel.add(sched);
                for(Period per: sched.getPeriods()){
                    per.setCalendarId(cal.getCalendarId());
                    per.setHouseTeam(sched.getHouseTeam());
                    pModel.add(per);
                }
            }
        }
        offlinePopulationDao.populateBellSchedule(pModel);

        // A new list is started so the bell schedule models are not passed again with the student
        // records.
        pModel = new ArrayList<PersistableModel>();
        Collection<Student> students = offlinePopulationDao.getStudents();
        for(Student student : students){
            for(Alert alert : student.getAlerts()){
                alert.setStudentId(student.getStudentId());
                pModel.add(alert);
            }

            for(Contact contact : student.getContacts()){
                contact.setStudentId(student.getStudentId());
                pModel.add(contact);
                for(ContactPhone phone : contact.getPhones()){
                    phone.setStudentId(student.getStudentId());
                    phone.setContactPriority(contact.getPriority());
                    pModel.add(phone);
                }
            }

            for(ScheduleItem item : student.getStudentSchedule()){
                item.setStudentId(student.getStudentId());
                pModel.add(item);
            }

            // The emergency contact is used with no null check, so a student without one throws
            // here and nothing from the student pass is saved. The bell schedules, saved earlier,
            // stay saved.
            student.getEmergencyContact().setStudentId(student.getStudentId());
            pModel.add(student.getEmergencyContact());
        }
        offlinePopulationDao.populateOfflineData(pModel);
        // The students go last, after every child record has been saved.
        offlinePopulationDao.updateStudents(students);
    }
}
