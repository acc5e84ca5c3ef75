/*
 * Serializable holder for the passport fields, with Gson names that match the field names. The
 * three name setters strip spaces, turn 0 into O and drop 1. Their getters strip spaces and map 0
 * to O and 1 to I, then write the result back into the field. The full-name methods join the
 * cleaned first and last names.
 */
package com.ixdevik.blockid.passportscanning.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PassportDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Getters and setters
     */

    public void setMiddleName(String middleName) {
        // For example, "J0 HN1" is stored as "JOHN". A null argument throws before the field is
        // assigned.
        this.middleName = middleName.replace(" ", "").replace("0", "O").replace("1","");
    }

    public void setLastName(String lastName) {
        this.lastName = lastName.replace(" ", "").replace("0", "O").replace("1","");
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName.replace(" ", "").replace("0", "O").replace("1","");
    }

    @SerializedName("middleName")
    private String middleName;

    public String getMiddleName() {
        // The getter rewrites the field as well as returning it, and it needs the field to be
        // non-null. Gson fills fields directly without calling the setters, so a deserialized "1"
        // reaches this point and is turned into "I".
        middleName = middleName.replace(" ", "");
        middleName = middleName.replace("0", "O");
        middleName = middleName.replace("1", "I");
        return middleName;
    }

    public String getLastName() {
        lastName = lastName.replace(" ", "");
        lastName = lastName.replace("0", "O");
        lastName = lastName.replace("1", "I");
        return lastName;
    }

    public String getFirstName() {
        firstName = firstName.replace(" ", "");
        firstName = firstName.replace("0", "O");
        firstName = firstName.replace("1", "I");
        return firstName;
    }

    @SerializedName("lastName")
    private String lastName;

    @SerializedName("firstName")
    private String firstName;

    @SerializedName("dateOfBirth")
    private String dateOfBirth;

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getDateOfExpiry() {
        return dateOfExpiry;
    }

    public void setDateOfExpiry(String dateOfExpiry) {
        this.dateOfExpiry = dateOfExpiry;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    @SerializedName("dateOfExpiry")
    private String dateOfExpiry;

    @SerializedName("nationality")
    private String nationality;

    @SerializedName("gender")
    private String gender;


    public String getGender() {
        return gender;
    }


    public void setGender(String gender) {
        this.gender = gender;
    }


    @SerializedName("documentType")
    private String documentType;

    @SerializedName("documentNumber")
    private String documentNumber;



    /**
     * This joins only first and last name, for example "JOHN SMITH"; the middle name is left out.
     * Both full-name methods produce the same string.
     */
    public String getFullName() {
         return getFirstName() + " "+getLastName();
    }
    public String getFullNameForComparing() {
        return getFirstName() + " " + getLastName();
    }

    private String secondaryIdentifierComponent;
    
    /**
     * This holds the exact string set by MrzInfoBusinessLogic from shared preferences.
     */
    @SerializedName("imageInBase64")
    private String imageInBase64;
    
    public void setImageInBase64(String imageInBase64){
    	this.imageInBase64 = imageInBase64;
    }
    
    public String getImageInBase64() {
    	return imageInBase64;
    }

}
