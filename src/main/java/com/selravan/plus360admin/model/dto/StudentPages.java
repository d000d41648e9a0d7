/*
 * Carries two counts, a number of students and a number of packets, as boxed Integers that stay
 * null when absent.
 */
package com.selravan.plus360admin.model.dto;

public class StudentPages {
	private Integer numberOfStudents;
	private Integer numberOfPkts;
	
	public Integer getNumberOfPkts() {
		return numberOfPkts;
	}

	public void setNumberOfPkts(Integer numberOfPkts) {
		this.numberOfPkts = numberOfPkts;
	}

	public Integer getNumberOfStudents() {
		return numberOfStudents;
	}

	public void setNumberOfStudents(Integer numberOfStudents) {
		this.numberOfStudents = numberOfStudents;
	}

}
