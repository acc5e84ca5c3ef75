/*
 * Holds identity-document fields (names, birth and expiry dates, document number, nationality,
 * type, gender and a Base64 image) that Gson fills from the same-named JSON keys. Name fields are
 * normalized by removing spaces and turning the digits 0 and 1 into the letters O and I. Gson
 * writes fields directly rather than through setters, so the getters repeat that normalization and
 * write the result back. Both full-name methods build on those getters, so they only ever see
 * normalized names.
 */
package com.pelvatix.verizonidauth.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UsersPassportDetail implements Serializable {

    /**
     * Notes: if you get any exception then make sure that variable name same as you have used in your json
     * structure or you can use Annotation @SerializedName("student_first_name") private String firstName;
     */
    private static final long serialVersionUID = 1L;

    @SerializedName("firstName")
    private String firstName;

    public void setFirstName(String firstName) {
        // Setters, like the getters, read the digits "0" and "1" as the letters "O" and "I"; for
        // example "J0HN 1" is stored as "JOHNI". A null argument throws.
        this.firstName = firstName.replace(" ", "").replace("0", "O").replace("1","I");
    }

    public void setLastName(String lastName) {
        this.lastName = lastName.replace(" ", "").replace("0", "O").replace("1","I");
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName.replace(" ", "").replace("0", "O").replace("1","I");
    }

    private String secondaryIdentifierComponent;

    @SerializedName("middleName")
    private String middleName;

    @SerializedName("lastName")
    private String lastName;

    @SerializedName("dateOfBirth")
    private String dateOfBirth;

    @SerializedName("dateOfExpiry")
    private String dateOfExpiry;

    @SerializedName("documentNumber")
    private String documentNumber;

    @SerializedName("nationality")
    private String nationality;

    @SerializedName("documentType")
    private String documentType;

    @SerializedName("gender")
    private String gender;

    @SerializedName("imageInBase64")
    private String imageInBase64;

    /**
     * Normalizes and stores back on every read, so a value Gson set is cleaned on first access;
     * the steps are idempotent, so later reads return the same text. A name absent from the JSON
     * leaves the field null, and this then throws NullPointerException.
     */
    public String getMiddleName() {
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
    public String getGender() {
        return gender;
    }
    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * Joins the two names with a single space; because the getters strip inner spaces, first "MARY
     * ANN" and last "SMITH" give "MARYANN SMITH".
     */
    public String getFullName(){
        return getFirstName()+" "+getLastName();
    }

    public String getFullNameForComparing() {
        // Returns "" only when both names are empty; if just one is empty the separator remains,
        // e.g. first "" and last "SMITH" give " SMITH".
        if(getFirstName().equals("") && getLastName().equals(""))
        {
            return "";
        }
        else {
            return getFirstName() + " " + getLastName();
        }
    }
    public void setImageInBase64(String imageInBase64) {
        this.imageInBase64 = imageInBase64;
    }

    public String getImageInBase64() {
        return imageInBase64;
    }
}
