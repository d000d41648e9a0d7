package com.selravan.plus360admin.model;

import org.springframework.util.StringUtils;

/**
 * A student's id, name and cached photo path, as shown in student lists. Not stored.
 */
public class StudentCarouselItem {

    private String studentId;
    private String firstName;
    private String middleName;
    private String lastName;
    /**
     * Path of the cached photo, or null when there is none.
     */
    private String image;

    public String getStudentId() {
        return studentId;
    }

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * "Last, First", followed by " Middle" when there is a middle name.
     */
    @Override
    public String toString() {
        String name = lastName + ", " + firstName;
        if (StringUtils.hasText(middleName)) {
            name += " " + middleName;
        }
        return name;
    }
}
