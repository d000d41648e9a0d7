/*
 * Holds one incident involving a student: where it happened, its code and description, date and
 * time as Strings, comments, the student's role, and the actions taken.
 */
package com.selravan.plus360admin.model.dto;

import java.util.Collection;

public class IncidentResponse {
	/**
	 * One-letter codes that can be compared against studentRole; the field itself keeps whatever
	 * String it is given.
	 */
	public static final String ROLE_OFFENDER = "O";
	public static final String ROLE_VICITIM = "V";
	public static final String ROLE_WITNESS = "W";
	
	private String comments;
	/**
	 * Exposed through getBuildingId and setBuildingId even though the field is named building; an
	 * int, so it reads 0 when unset.
	 */
	private int building;
	private String buildingDesc;
	private String incidentCode;
	private String incidentDesc;
	private String incidentDate;
	private String incidentTime;
	private String studentRole;
	/**
	 * Holds whatever collection is set, with no copy, and stays null until set.
	 */
	private Collection<Action> actions;
	
	public int getBuildingId() {
		return building;
	}
	
	public void setBuildingId(int buildingId) {
		this.building = buildingId;
	}
	
	public String getBuildingDesc() {
		return buildingDesc;
	}
	
	public void setBuildingDesc(String buildingDesc) {
		this.buildingDesc = buildingDesc;
	}
	
	public String getIncidentCode() {
		return incidentCode;
	}
	
	public void setIncidentCode(String incidentCode) {
		this.incidentCode = incidentCode;
	}
	
	public String getIncidentDesc() {
		return incidentDesc;
	}
	
	public void setIncidentDesc(String incidentDesc) {
		this.incidentDesc = incidentDesc;
	}

	public String getIncidentDate() {
		return incidentDate;
	}

	public void setIncidentDate(String incidentDate) {
		this.incidentDate = incidentDate;
	}

	public String getIncidentTime() {
		return incidentTime;
	}

	public void setIncidentTime(String incidentTime) {
		this.incidentTime = incidentTime;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getStudentRole() {
		return studentRole;
	}

	public void setStudentRole(String studentRole) {
		this.studentRole = studentRole;
	}

	public Collection<Action> getActions() {
		return actions;
	}

	public void setActions(Collection<Action> actions) {
		this.actions = actions;
	}
}
