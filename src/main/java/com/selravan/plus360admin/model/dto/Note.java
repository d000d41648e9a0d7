/*
 * Holds one student note: type code and description, timestamp, author, text, and Sensitive,
 * Private and publish flags kept as Strings. The shared static formats describe the date and time
 * text patterns that code working with notes can parse or produce.
 */
package com.selravan.plus360admin.model.dto;

import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Note {
	public static final DateFormat NOTE_TIME_FORMAT = new SimpleDateFormat(
			"HH:mm:ss", Locale.US);
	public static final DateFormat NOTE_DATE_FORMAT = new SimpleDateFormat(
			"MM-dd-yyyy", Locale.US);
	/**
	 * The input pattern uses a 12-hour clock with an AM/PM marker, while the output pattern puts
	 * the year first and uses a 24-hour clock. For example, "03:15:00 PM" read with the input
	 * pattern becomes "15:15:00" in the output pattern.
	 */
	public static final DateFormat NOTE_INPUT_FORMAT = new SimpleDateFormat(
			"MM-dd-yyyy hh:mm:ss aa", Locale.US);
	public static final DateFormat NOTE_OUTPUT_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.US);
	private String noteTypeCode;
	private String noteTypeDesc;
	private String noteDateTime;
	private String enteredBy;
	private String note;
	/**
	 * The JSON keys differ from the field names, so these annotations map "sensitive" and
	 * "privateFlag" onto the fields.
	 */
	@SerializedName("sensitive")
	private String isSensitive;
	@SerializedName("privateFlag")
	private String isPrivate;
	private String pubToWeb;
	
	private String studentId;

	public String getStudentId() {
		return studentId;
	}

	public void setStudentId(String studentId) {
		this.studentId = studentId;
	}

	public String getNoteTypeCode() {
		return noteTypeCode;
	}

	public void setNoteTypeCode(String noteTypeCode) {
		this.noteTypeCode = noteTypeCode;
	}

	public String getNoteTypeDesc() {
		return noteTypeDesc;
	}

	public void setNoteTypeDesc(String noteTypeDesc) {
		this.noteTypeDesc = noteTypeDesc;
	}

	public String getNoteDateTime() {
		return noteDateTime;
	}

	public void setNoteDateTime(String noteDateTime) {
		this.noteDateTime = noteDateTime;
	}

	public String getEnteredBy() {
		return enteredBy;
	}

	public void setEnteredBy(String enteredBy) {
		this.enteredBy = enteredBy;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	/**
	 * Despite the is prefix, these return the raw String flag, not a boolean, so callers compare
	 * the text themselves.
	 */
	public String isSensitive() {
		return isSensitive;
	}

	public void setSensitive(String isSensitive) {
		this.isSensitive = isSensitive;
	}

	public String isPrivate() {
		return isPrivate;
	}

	public void setPrivate(String isPrivate) {
		this.isPrivate = isPrivate;
	}

	public String isPubToWeb() {
		return pubToWeb;
	}

	public void setPubToWeb(String pubToWeb) {
		this.pubToWeb = pubToWeb;
	}
}
