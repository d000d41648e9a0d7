package com.selravan.plus360admin.model.dto;

/**
 * A student in an incident request. The role is one of the IncidentResponse.ROLE_* letters.
 */
public class IncidentRequestStudent {
	private String role;
	private String studentId;

	public void setRole(String role) {
		this.role = role;
	}

	public void setStudentId(String studentId) {
		this.studentId = studentId;
	}
}
