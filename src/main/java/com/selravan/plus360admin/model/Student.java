/*
 * Holds one student's record for local storage: identity, name, grade and status fields live
 * directly on the object, while homeroom, counselor, locker, alert, emergency-contact and
 * home-building data live in a nested StudentDetail. The accessors for those nested values read
 * and write through the studentDetail reference, so every one of them needs that reference to be
 * non-null. toContentValues flattens both levels into one row for the "student" table, keyed by
 * the trimmed student id that getId also returns. Contacts, schedule, alerts and the emergency
 * contact are held in memory only and are not written to that row.
 */
package com.selravan.plus360admin.model;

import android.content.ContentValues;

import java.util.Collection;

public class Student implements UpdatableModel {

	private String studentId;	
	private String studentEmergencyContactId;
	private String firstName;
	private String lastName;
	private String middleName;
	private String nickname;
	private String gender;
	private String grade;
	private String birthday;
	private int building;
	private String homeLangDesc;
	private String activeStatus;
	/**
	 * Separate from studentDetail.houseTeam: this value is written under the "houseTeam" column,
	 * while the detail's value goes under "houseTeamDesc".
	 */
	private String houseTeam;
	/**
	 * Every delegating getter and setter below dereferences this, so a null here makes each of
	 * them throw NullPointerException.
	 */
	private StudentDetail studentDetail;
	private Collection<Contact> contacts;
	private Collection<ScheduleItem> studentSchedule;

	/**
	 * Starts with an empty detail so the delegating setters can be called right away, for example
	 * when filling the object field by field.
	 */
	public Student() {
		studentDetail = new StudentDetail();
	}
	
	/**
	 * The given detail is used as is, with no copy; passing null leaves the delegating accessors
	 * throwing until setStudentDetails supplies one.
	 */
	public Student(StudentDetail studentDetail) {		
		this.studentDetail = studentDetail;
	}

	/**
	 * Trims surrounding whitespace on each read, so an id stored as " 123 " comes back as "123";
	 * throws NullPointerException if no id was ever set.
	 */
	public String getStudentId() {
		return studentId.trim();
	}

	public void setStudentId(String studentId) {
		this.studentId = studentId;
	}

	public String getStudentEmergencyContactId() {
		return studentEmergencyContactId;
	}

	public void setStudentEmergencyContactId(String studentEmergencyContactId) {
		this.studentEmergencyContactId = studentEmergencyContactId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	/**
	 * Backed by the field named building; a primitive int, so it reads 0 when never set.
	 */
	public int getBuildingId() {
		return building;
	}

	public void setBuildingId(int building) {
		this.building = building;
	}

	public String getHomeLangDesc() {
		return homeLangDesc;
	}

	public void setHomeLangDesc(String homeLangDesc) {
		this.homeLangDesc = homeLangDesc;
	}

	public String getActiveStatus() {
		return activeStatus;
	}

	public void setActiveStatus(String activeStatus) {
		this.activeStatus = activeStatus;
	}

	public String getPrimaryHrmRoom() {
		return studentDetail.primaryHrmRoom;
	}

	public void setPrimaryHrmRoom(String primaryHrmRoom) {
		studentDetail.primaryHrmRoom = primaryHrmRoom;
	}

	public String getPrimaryHrmTea() {
		return studentDetail.primaryHrmTea;
	}

	public void setPrimaryHrmTea(String primaryHrmTea) {
		studentDetail.primaryHrmTea = primaryHrmTea;
	}

	public String getSecondaryHrmRoom() {
		return studentDetail.secondaryHrmRoom;
	}

	public void setSecondaryHrmRoom(String secondaryHrmRoom) {
		studentDetail.secondaryHrmRoom = secondaryHrmRoom;
	}

	public String getSecondaryHrmTea() {
		return studentDetail.secondaryHrmTea;
	}

	public void setSecondaryHrmTea(String secondaryHrmTea) {
		studentDetail.secondaryHrmTea = secondaryHrmTea;
	}

	public String getCounselorName() {
		return studentDetail.counselorName;
	}

	public void setCounselorName(String counselorName) {
		studentDetail.counselorName = counselorName;
	}

	public String getResidencyDesc() {
		return studentDetail.residencyDesc;
	}

	public void setResidencyDesc(String residencyDesc) {
		studentDetail.residencyDesc = residencyDesc;
	}

	/**
	 * Reads the detail's houseTeam, not this class's own houseTeam field; the two can hold
	 * different values.
	 */
	public String getHouseTeamDesc() {
		return studentDetail.houseTeam;
	}

	public void setHouseTeamDesc(String houseTeam) {
		studentDetail.houseTeam = houseTeam;
	}

	public String getLockerNum() {
		return studentDetail.lockerNum;
	}

	public void setLockerNum(String lockerNum) {
		studentDetail.lockerNum = lockerNum;
	}

	public String getLockerCombo() {
		return studentDetail.lockerCombo;
	}

	public void setLockerCombo(String lockerCombo) {
		studentDetail.lockerCombo = lockerCombo;
	}

	public Collection<Alert> getAlerts() {
		return studentDetail.alerts;
	}

	public void setAlerts(Collection<Alert> alerts) {
		studentDetail.alerts = alerts;
	}

	public EmergencyContact getEmergencyContact() {
		return studentDetail.emergency;
	}

	public void setEmergencyContact(EmergencyContact emergency) {
		studentDetail.emergency = emergency;
	}

	public Collection<Contact> getContacts() {
		return contacts;
	}

	public void setContacts(Collection<Contact> contacts) {
		this.contacts = contacts;
	}

	/**
	 * Replaces the whole detail object, so later delegating calls see the new detail and values
	 * set on the old one are no longer visible here.
	 */
	public void setStudentDetails(StudentDetail studentDetail) {
		this.studentDetail = studentDetail;
	}

	public StudentDetail getStudentDetails() {
		return this.studentDetail;
	}
	
	public String getHomeBuilding() {
		return studentDetail.homeBuilding;
	}
	
	public void setHomeBuilding(String homeBuilding) {
		studentDetail.homeBuilding = homeBuilding;
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		// Uses the same trimmed id that getId returns, so the stored key and the update key agree.
		values.put("_id", studentId.trim());
		values.put("studentEmergencyContactId", studentEmergencyContactId);
		values.put("firstName", firstName);
		values.put("middleName", middleName);
		values.put("lastName", lastName);
		values.put("nickname", nickname);
		values.put("gender", gender);
		values.put("grade", grade);
		values.put("birthday", birthday);
		values.put("buildingId", building);
		values.put("homeLangDesc", homeLangDesc);
		values.put("activeStatus", activeStatus);
		values.put("primaryHrmRoom", studentDetail.primaryHrmRoom);
		values.put("primaryHrmTea", studentDetail.primaryHrmTea);
		values.put("secondaryHrmRoom", studentDetail.secondaryHrmRoom);
		values.put("secondaryHrmTea", studentDetail.secondaryHrmTea);
		values.put("counselorName", studentDetail.counselorName);
		values.put("residencyDesc", studentDetail.residencyDesc);
		// The detail's houseTeam lands in "houseTeamDesc"; the outer houseTeam field is written
		// separately under "houseTeam" further down.
		values.put("houseTeamDesc", studentDetail.houseTeam);
		values.put("lockerNum", studentDetail.lockerNum);
		values.put("lockerCombo", studentDetail.lockerCombo);
		values.put("houseTeam", houseTeam);
		values.put("homeBuilding", studentDetail.homeBuilding);
		return values;
	}

	@Override
	public Object getId() {
		return this.studentId.trim();
	}

	public Collection<ScheduleItem> getStudentSchedule() {
		return studentSchedule;
	}

	public void setStudentSchedule(Collection<ScheduleItem> studentSchedule) {
		this.studentSchedule = studentSchedule;
	}

	public String getHouseTeam() {
		return houseTeam;
	}

	public void setHouseTeam(String houseTeam) {
		this.houseTeam = houseTeam;
	}

	@Override
	public String getTableName() {
		return "student";
	}

	/**
	 * An inner, non-static class with private fields and no accessors of its own; Student reaches
	 * those fields directly, so its delegating methods are the only way other code can read or
	 * change them.
	 */
	public class StudentDetail {
		private String primaryHrmRoom;
		private String primaryHrmTea;
		private String secondaryHrmRoom;
		private String secondaryHrmTea;
		private String counselorName;
		private String residencyDesc;
		private String houseTeam;
		private String lockerNum;
		private String lockerCombo;
		private Collection<Alert> alerts;
		private EmergencyContact emergency;
		private String homeBuilding;
	}

}
