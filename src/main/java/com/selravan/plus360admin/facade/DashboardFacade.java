/*
 * Serves dashboard data for one building: the bell schedule comes straight from the DAO, birthdays
 * come from the cache, and attendance records from the DAO get student names from the cache before
 * being sorted.
 */
package com.selravan.plus360admin.facade;

import com.google.inject.Inject;
import com.selravan.plus360admin.dao.CacheDao;
import com.selravan.plus360admin.dao.DashboardDao;
import com.selravan.plus360admin.model.Calendar;
import com.selravan.plus360admin.model.Student;
import com.selravan.plus360admin.model.StudentCarouselItem;
import com.selravan.plus360admin.model.dto.StudentAttendanceRecord;
import com.selravan.plus360admin.util.StudentAttendenceRecordComparator;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class DashboardFacade {
    private CacheDao cache;
    private DashboardDao dao;

    @Inject
    public DashboardFacade(CacheDao cache, DashboardDao dao){
        this.cache = cache;
        this.dao = dao;
    }

    public Calendar getBellSchedule(int buildingId) {
        return dao.getBellSchedule(buildingId);
    }

    public Collection<Student> getBirthdays(){
        return cache.getBirthdays();
    }

    /**
     * Works in three passes: it collects the distinct student ids, fetches their names from the
     * cache in one call and indexes them by id, then copies first, middle and last name onto each
     * record. For example, records for ids A, A and B make a single cache lookup for {A, B}, and
     * both A records get the same names. The list returned is the DAO's own list, edited and
     * sorted in place.
     */
    public Collection<StudentAttendanceRecord> getAttendance(int buildingId) {
        List<StudentAttendanceRecord> result = dao.getAttendance(buildingId);
        Collection<String> ids = new HashSet<String>();
        for(StudentAttendanceRecord rec : result){
            ids.add(rec.getStudentId());
        }
        Collection<StudentCarouselItem> names = cache.getStudentNamesForIds(ids);
        Map<String, StudentCarouselItem> map = new HashMap<String, StudentCarouselItem>();
        for(StudentCarouselItem item : names){
            map.put(item.getStudentId(), item);
        }
        for(StudentAttendanceRecord rec : result){
            StudentCarouselItem item = map.get(rec.getStudentId());
            // A student missing from the cache keeps the names the record came with.
            if (item == null) {
                continue;
            }
            rec.setFirstName(item.getFirstName());
            rec.setMiddleName(item.getMiddleName());
            rec.setLastName(item.getLastName());
        }
        Collections.sort(result, new StudentAttendenceRecordComparator());
        return result;
    }

}
