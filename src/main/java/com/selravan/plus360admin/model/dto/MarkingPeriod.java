package com.selravan.plus360admin.model.dto;

import java.util.Collection;

/**
 * A marking period with its courses. Dates are yyyyMMdd strings; courses may be null.
 */
public class MarkingPeriod {
	private String mpName;
	private String mpStart;
	private String runDate;
	private Collection<Course> courses;

	public String getMpName() {
		return mpName;
	}

	public String getMpStart() {
		return mpStart;
	}

	public String getRunDate() {
		return runDate;
	}

	public Collection<Course> getCourses() {
		return courses;
	}
}
