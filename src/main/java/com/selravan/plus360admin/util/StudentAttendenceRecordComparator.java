/*
 * Orders attendance records by last name, then by first name when last names match, using
 * case-sensitive String.compareTo, so "de" sorts after "Z".
 */
package com.selravan.plus360admin.util;

import com.selravan.plus360admin.model.dto.StudentAttendanceRecord;

import java.util.Comparator;

/**
 * Compares student attendance records using lastname and firstname.
 */
public class StudentAttendenceRecordComparator implements Comparator<StudentAttendanceRecord>{
    
    @Override
    public int compare(StudentAttendanceRecord currentStudent,
            StudentAttendanceRecord nextStudent) {
        // A null last or first name throws NullPointerException.
        int lastCompare = currentStudent.getLastName()
                .compareTo(nextStudent.getLastName());
        if (lastCompare != 0) {
            return lastCompare;
        } else {
            return currentStudent.getFirstName().compareTo(
                    nextStudent.getFirstName());
        }
    }
}
