/*
 * Plain holder for one attendance entry: a date, a period description and an attendance code, each
 * kept as an unparsed String.
 */
package com.selravan.plus360admin.model.dto;

public class AttendanceRecord {
	private String attDate;
	private String periodDesc;
	private String attCode;
	
	public String getAttDate() {
		return attDate;
	}
	public void setAttDate(String attDate) {
		this.attDate = attDate;
	}
	public String getPeriodDesc() {
		return periodDesc;
	}
	public void setPeriodDesc(String periodDesc) {
		this.periodDesc = periodDesc;
	}
	public String getAttCode() {
		return attCode;
	}
	public void setAttCode(String attCode) {
		this.attCode = attCode;
	}
}
