/*
 * Holds one notification read from JSON keys named in the annotations: ids, read status, category,
 * short and long messages, source application and a server timestamp. The timestamp is kept as
 * text and parsed into internalDate, which feeds getDateString and getTimeString. Parsing happens
 * when setTimestamp is called or lazily on the first formatted read. The constants list category
 * and status codes to compare against the String fields.
 */
package com.selravan.plus360admin.model.dto;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Notification {
	private static final String TAG = Notification.class.getName();
	
	public static final String TYPE_PERFORMANCE = "PP";
	public static final String TYPE_SCHOOL = "ESP";
	public static final String TYPE_FINANCE = "EFP";
	public static final String TYPE_IEP = "IEP";
	
	public static final String STATUS_UNREAD = "U";
	public static final String STATUS_READ = "R";
	public static final String STATUS_INSTANT = "I";
	public static final String STATUS_DELETED = "D";
	
	/**
	 * Display uses an abbreviated weekday with a period and a two-digit year, plus a 12-hour time
	 * with an AM/PM marker; PARSE_STRING is the 24-hour layout the timestamp text is read with.
	 */
	private static final String DATE_STRING = "EEE. MM/dd/yy";
	private static final String TIME_STRING = "hh:mm a";	
	private static final String PARSE_STRING = "yyyy-MM-dd HH:mm:ss";
	
	@SerializedName("PAM_ID") 
	private String pamId;
	@SerializedName("PAMU_ID") 
	private int id;
	@SerializedName("PAMU_UserStatus") 
	private String userStatus;
	@SerializedName("PAM_Category") 
	private String category;
	@SerializedName("PAM_LongMessageRemote") 
	private String longMessage;
	@SerializedName("PAM_ShortMessage") 
	private String shortMessage;
	@SerializedName("PAM_TStamp") 
	private String timestamp;
	@SerializedName("PZA_SourceApplication")
	private String sourceApplication;
	
	/**
	 * Cache of the parsed timestamp. Gson fills timestamp directly without calling setTimestamp,
	 * so after deserializing this stays null until a formatted getter parses it.
	 */
	private Date internalDate;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getUserStatus() {
		return userStatus;
	}
	public void setUserStatus(String userStatus) {
		this.userStatus = userStatus;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public String getLongMessage() {
		return longMessage;
	}
	public void setLongMessage(String longMessage) {
		this.longMessage = longMessage;
	}
	public String getShortMessage() {
		return shortMessage;
	}
	public void setShortMessage(String shortMessage) {
		this.shortMessage = shortMessage;
	}
	
	public String getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
		// Reparses right away so the cached date never lags behind a newly set timestamp.
		this.initializeInternalDate();
	}
	
	public String getSourceApplication() {
		return sourceApplication;
	}
	
	public void setSourceApplication(String sourceApplication) {
		this.sourceApplication = sourceApplication;
	}
	
	/**
	 * Parses on first use, then formats in the device's default time zone. For example, a
	 * timestamp of 18:30 GMT read on a device two hours ahead shows "08:30 PM" from getTimeString.
	 */
	public String getDateString() {
		if(this.internalDate == null) {
			this.initializeInternalDate();
		}
		// A new formatter is built on each call rather than kept in a shared field.
		SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_STRING, Locale.US);
		dateFormatter.setTimeZone(TimeZone.getDefault());
		return dateFormatter.format(this.internalDate);
	}
	
	public String getTimeString() {
		if(this.internalDate == null) {
			this.initializeInternalDate();
		}
		SimpleDateFormat timeFormatter = new SimpleDateFormat(TIME_STRING, Locale.US);
		timeFormatter.setTimeZone(TimeZone.getDefault());
		return timeFormatter.format(this.internalDate);
	}
	
	// The server timestamp is in GMT; unparseable values fall back to the epoch.
	private void initializeInternalDate() {
		try {
			SimpleDateFormat internalFormat = new SimpleDateFormat(PARSE_STRING, Locale.US);
			internalFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			this.internalDate = internalFormat.parse(this.timestamp);
		} catch (ParseException e) {
			this.internalDate = new Date(0);
			Log.e(TAG, "Error parsing notification date.");
		}
	}
	
	public String getPamId() {
		return pamId;
	}
	
	public void setPamId(String pamId) {
		this.pamId = pamId;
	}
}
