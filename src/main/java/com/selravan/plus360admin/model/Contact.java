/*
 * Models one contact person for a student, filled from JSON and saved as a row in the
 * studentContact table. The address arrives as a nested JSON object and is kept in a private
 * PhysicalAddress instance. Contact exposes that address only through flat street1, street2 and
 * cityStateZip getters and setters, and toContentValues writes it as three plain columns. The
 * phones collection is held alongside but written separately, since ContactPhone has its own
 * table.
 */
package com.selravan.plus360admin.model;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;

import java.util.Collection;

public class Contact implements PersistableModel {

    private String studentId;
    private String firstName;
    private String middleName;
    private String lastName;
    private String email;
    /**
     * As a primitive int, priority is 0 when never set or absent from the JSON, and it is always
     * written to the row.
     */
    private int priority;
    private String contactType;
    private String livingWith;
    private String relationshipDesc;
    private Collection<ContactPhone> phones;
    /**
     * The JSON key is spelled physicalAddrress, and Gson matches it exactly, so the spelling has
     * to stay in step with the incoming data.
     */
    @SerializedName("physicalAddrress")
    private PhysicalAddress physicalAddress = new PhysicalAddress();
    private String additionalEmail;
    /**
     * These flags are Boolean wrappers, so they stay null when the JSON omits them, and null is
     * what gets put into the row.
     */
    private Boolean allowStudent;
    private Boolean allowContact;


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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getContactType() {
        return contactType;
    }

    public void setContactType(String contactType) {
        this.contactType = contactType;
    }

    public String getLivingWith() {
        return livingWith;
    }

    public void setLivingWith(String livingWith) {
        this.livingWith = livingWith;
    }

    public String getRelationshipDesc() {
        return relationshipDesc;
    }

    public void setRelationshipDesc(String relationshipDesc) {
        this.relationshipDesc = relationshipDesc;
    }

    public Collection<ContactPhone> getPhones() {
        return phones;
    }

    public void setPhones(Collection<ContactPhone> phones) {
        this.phones = phones;
    }

    /**
     * The address accessors read and write the nested object in place. The initializer above gives
     * a Contact an empty address, so these calls work even before any address data is set.
     */
    public String getStreet1() {
        return physicalAddress.street1;
    }

    public void setStreet1(String street1) {
        this.physicalAddress.street1 = street1;
    }

    public String getStreet2() {
        return physicalAddress.street2;
    }

    public void setStreet2(String street2) {
        this.physicalAddress.street2 = street2;
    }

    public String getCityStateZip() {
        return physicalAddress.cityStateZip;
    }

    public void setCityStateZip(String cityStateZip) {
        this.physicalAddress.cityStateZip = cityStateZip;
    }

    public String getAdditionalEmail() {
        return additionalEmail;
    }

    public void setAdditionalEmail(String additionalEmail) {
        this.additionalEmail = additionalEmail;
    }

    public Boolean getAllowStudent() {
        return allowStudent;
    }

    public void setAllowStudent(Boolean allowStudent) {
        this.allowStudent = allowStudent;
    }

    public Boolean getAllowContact() {
        return allowContact;
    }

    public void setAllowContact(Boolean allowContact) {
        this.allowContact = allowContact;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        // The _id column carries the student id, not a key of its own for each contact.
        contentValues.put("_id", studentId);
        contentValues.put("firstName", firstName);
        contentValues.put("middleName", middleName);
        contentValues.put("lastName", lastName);
        contentValues.put("email", email);
        contentValues.put("priority", priority);
        contentValues.put("contactType", contactType);
        contentValues.put("livingWith", livingWith);
        contentValues.put("relationshipDesc", relationshipDesc);
        // The nested address is flattened into three columns here, so the table has street1,
        // street2 and cityStateZip rather than one address value.
        contentValues.put("street1", physicalAddress.street1);
        contentValues.put("street2", physicalAddress.street2);
        contentValues.put("cityStateZip", physicalAddress.cityStateZip);
        contentValues.put("additionalEmail", additionalEmail);
        contentValues.put("allowStudent", allowStudent);
        contentValues.put("allowContact", allowContact);
        return contentValues;
    }

    @Override
    public String getTableName() {
        return "studentContact";
    }

    /**
     * Contact reads and writes these private fields directly, which Java allows for members of an
     * inner class.
     */
    private class PhysicalAddress {
        private String street1;
        private String street2;
        private String cityStateZip;
    }
}
