/*
 * Serializable holder of driver-licence fields, all kept as strings, including the address parts
 * and the image. Setters store values without any checks. Two methods derive a display name and a
 * comparison name from the first and last names, treating commas in them as separators.
 */
package com.pelvatix.verizonidauth.model.dldatamodel;

import java.io.Serializable;

public class DriverLicenceFormatedData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * There are no Gson annotations and no validation here; date, height and pin-code formats are
     * whatever the caller stored.
     */
    private String dlNumber, dlFirstName, dlMiddleName, dlLastName, dlAddress, dlCity, dlState, dlPinCode, dlCountry, dlDateOfBirth, dlDateOfExpiry, dlDateOfIssue, dlSex, dlHeight, dlImageBytes;

    public void setDlAddress(String dlAddress) {
        this.dlAddress = dlAddress;
    }

    public String getDlAddress() {
        return dlAddress;
    }

    /**
     * The image accessors are named getDlImage and setDlImage but read and write dlImageBytes,
     * which is a String rather than a byte array.
     */
    public String getDlImage() { return dlImageBytes; }

    public void setDlImage(String dlImageBytes) {
        this.dlImageBytes = dlImageBytes;
    }

    public String getDlNumber() {
        return dlNumber;
    }

    public void setDlNumber(String dlNumber) {
        this.dlNumber = dlNumber;
    }

    public String getDlFirstName() {
        return dlFirstName;
    }

    public void setDlFirstName(String dlFirstName) {
        this.dlFirstName = dlFirstName;
    }

    public String getDlLastName() {
        return dlLastName;
    }

    public void setDlLastName(String dlLastName) {
        this.dlLastName = dlLastName;
    }

    public String getDlMiddleName() {
        return dlMiddleName;
    }

    public void setDlMiddleName(String dlMiddleName) {
        this.dlMiddleName = dlMiddleName;
    }

    public String getDlCity() {
        return dlCity;
    }

    public void setDlCity(String dlCity) {
        this.dlCity = dlCity;
    }

    public String getDlCountry() {
        return dlCountry;
    }

    public void setDlCountry(String dlCountry) {
        this.dlCountry = dlCountry;
    }

    public String getDlHeight() {
        return dlHeight;
    }

    public void setDlHeight(String dlHeight) {
        this.dlHeight = dlHeight;
    }

    public String getDlSex() {
        return dlSex;
    }

    public void setDlSex(String dlSex) {
        this.dlSex = dlSex;
    }

    public String getDlState() {
        return dlState;
    }

    public void setDlState(String dlState) {
        this.dlState = dlState;
    }

    public String getDlPinCode() {
        return dlPinCode;
    }

    public void setDlPinCode(String dlPinCode) {
        this.dlPinCode = dlPinCode;
    }

    public String getDlDateOfBirth() {
        return dlDateOfBirth;
    }

    public void setDlDateOfBirth(String dlDateOfBirth) {
        this.dlDateOfBirth = dlDateOfBirth;
    }

    public String getDlDateOfExpiry() {
        return dlDateOfExpiry;
    }

    public void setDlDateOfExpiry(String dlDateOfExpiry) {
        this.dlDateOfExpiry = dlDateOfExpiry;
    }

    public String getDlDateOfIssue() {
        return dlDateOfIssue;
    }

    public void setDlDateOfIssue(String dlDateOfIssue) {
        this.dlDateOfIssue = dlDateOfIssue;
    }
    /**
     * Commas in either name become spaces, e.g. first "JOHN,PAUL" and last "DOE" give "JOHN PAUL
     * DOE". Spaces are not collapsed, so "A, B" gives "A  B", and a null name throws
     * NullPointerException.
     */
    public String getFullName() {
        String firstName = getDlFirstName();
        String lastName = getDlLastName();
        if(firstName.contains(",")){
            firstName = firstName.replace(",", " ");
        }
        if(lastName.contains(",")){
            lastName = lastName.replace(",", " ");
            }
        return firstName + " " + lastName;
    }
    public String getDlFullNameForComparing() {
        // Keeps only the text before the first comma, so a first name of "JOHN,PAUL" becomes
        // "JOHN"; an empty first name splits to a single empty element and stays "".
        String firstName = getDlFirstName().split(",")[0];
        String lastName = getDlLastName();
        if(firstName.contains(",")){
            firstName = firstName.replace(",", " ");
        }
        // The last name keeps all its parts, so "DOE,JR" becomes "DOE JR".
        if(lastName.contains(",")){
            lastName = lastName.replace(",", " ");
        }
        String fullName = firstName+" "+lastName;
        // The result is empty only when both parts are empty; if one side alone is empty, a
        // leading or trailing space is left in the name.
        if(firstName.equals("") && lastName.equals(""))
        {
            return "";
        }
        else {
            return fullName;
        }
    }
}
