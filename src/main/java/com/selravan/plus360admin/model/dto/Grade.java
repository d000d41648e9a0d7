/*
 * One mark as a type and value pair, both kept as Strings.
 */
package com.selravan.plus360admin.model.dto;

public class Grade {
	private String markType;
	private String markValue;
	
	public String getMarkType() {
		return markType;
	}
	public void setMarkType(String markType) {
		this.markType = markType;
	}
	public String getMarkValue() {
		return markValue;
	}
	public void setMarkValue(String markValue) {
		this.markValue = markValue;
	}
	
	
}
