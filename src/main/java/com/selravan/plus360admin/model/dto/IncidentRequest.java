/*
 * Collects a new incident's building, date, time, issue code, location, note and students for
 * sending as JSON; of these, only date, time and the student list can be read back.
 */
package com.selravan.plus360admin.model.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A new discipline incident, sent as JSON. Date is yyyyMMdd and time HH:mm.
 */
public class IncidentRequest {
	private String buildingId;
	private String date;
	private String time;
	private String issueCode;
	private String issueLocn;
	private String issueNote;
	/**
	 * Created with the object, so getStudents never returns null; callers add students to the
	 * returned list rather than set one.
	 */
	private List<IncidentRequestStudent> students = new ArrayList<IncidentRequestStudent>();

	public void setBuildingId(String buildingId) {
		this.buildingId = buildingId;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setIssueCode(String issueCode) {
		this.issueCode = issueCode;
	}

	public void setIssueLocn(String issueLocn) {
		this.issueLocn = issueLocn;
	}

	public void setIssueNote(String issueNote) {
		this.issueNote = issueNote;
	}

	public List<IncidentRequestStudent> getStudents() {
		return students;
	}
}
