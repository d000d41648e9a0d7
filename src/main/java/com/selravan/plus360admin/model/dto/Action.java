package com.selravan.plus360admin.model.dto;

/**
 * An action taken for a discipline incident.
 */
public class Action {
	private String actionCode;
	private String actionDescription;

	public String getActionCode() {
		return actionCode;
	}

	public String getActionDescription() {
		return actionDescription;
	}
}
