/*
 * One course with its description, section, staff name and email, plus the grades recorded for it.
 */
package com.selravan.plus360admin.model.dto;

import com.google.gson.annotations.SerializedName;

import java.util.Collection;

public class Course {
	private String courseDesc;
	private String courseSection;
	
	/**
	 * The grades are read from the JSON key given here rather than one named after the field;
	 * renaming the field does not change the key.
	 */
	@SerializedName("SRCmd")
	private Collection<Grade> grades;
	private String staffEmail;
	private String staffName;
		
	public String getCourseDesc() {
		return courseDesc;
	}
	public void setCourseDesc(String courseDesc) {
		this.courseDesc = courseDesc;
	}
	public String getStaffName() {
		return staffName;
	}
	public void setStaffName(String staffName) {
		this.staffName = staffName;
	}
	public Collection<Grade> getGrades() {
		return grades;
	}
	public void setGrades(Collection<Grade> grades) {
		this.grades = grades;
	}
	public String getCourseSection() {
		return courseSection;
	}
	public void setCourseSection(String courseSection) {
		this.courseSection = courseSection;
	}
	public String getStaffEmail() {
		return this.staffEmail;
	}
	public void setStaffEmail(String staffEmail) {
		this.staffEmail = staffEmail;
	}
}
