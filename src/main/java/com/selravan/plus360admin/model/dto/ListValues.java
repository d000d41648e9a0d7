/*
 * Groups the lists of choices for issue locations, issue types, grades, note types and house
 * teams, each a List of ListItem. Each list stays null until its setter is called.
 */
package com.selravan.plus360admin.model.dto;

import com.selravan.plus360admin.model.ListItem;

import java.util.List;

public class ListValues {
	private List<ListItem> issueLocations;
	private List<ListItem> issueTypes;
	private List<ListItem> grades;
	private List<ListItem> noteType;
	private List<ListItem> houseTeam;

	public List<ListItem> getIssueLocations() {
		return issueLocations;
	}
	
	public void setIssueLocations(List<ListItem> issueLocations) {
		this.issueLocations = issueLocations;
	}
	
	public List<ListItem> getIssueTypes() {
		return issueTypes;
	}
	
	public void setIssueTypes(List<ListItem> issueTypes) {
		this.issueTypes = issueTypes;
	}
	
	public List<ListItem> getGrades() {
		return grades;
	}
	
	public void setGrades(List<ListItem> grades) {
		this.grades = grades;
	}

	public List<ListItem> getNoteType() {
		return noteType;
	}

	public void setNoteType(List<ListItem> noteType) {
		this.noteType = noteType;
	}

	public List<ListItem> getHouseTeam() {
		return houseTeam;
	}

	public void setHouseTeam(List<ListItem> houseTeam) {
		this.houseTeam = houseTeam;
	}
}
