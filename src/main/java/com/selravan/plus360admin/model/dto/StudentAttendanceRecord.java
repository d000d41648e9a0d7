package com.selravan.plus360admin.model.dto;

/**
 * An attendance record for one student of a building. The names are copied in from the student
 * cache; a record whose student the cache lacks keeps the names it came with.
 */
public class StudentAttendanceRecord extends AttendanceRecord {
	private String studentId;
	private String firstName;
	private String middleName;
	private String lastName;

	public String getStudentId() {
		return studentId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
}
