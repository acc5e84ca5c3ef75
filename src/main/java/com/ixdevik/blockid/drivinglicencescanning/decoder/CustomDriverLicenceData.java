/*
 * Serializable bean holding the details read from one driving licence, each as a String with a
 * plain getter and setter. Because it implements Serializable, one instance can be put into an
 * Intent or Bundle extra whole. No field is required, derived or checked against another.
 */
package com.ixdevik.blockid.drivinglicencescanning.decoder;

import java.io.Serializable;

public class CustomDriverLicenceData implements Serializable {

    public void setDlImageBytes(String dlImageBytes) {
        this.dlImageBytes = dlImageBytes;
    }

    public String getDlImageBytes() {
        return dlImageBytes;
    }

    /**
     * Kept as a String; nothing in this class converts it to or from bytes.
     */
    private String dlImageBytes;
    public String getDlImage() {
        return dlImage;
    }

    public void setDlImage(String dlImage) {
        this.dlImage = dlImage;
    }

    /**
     * Separate from dlImageBytes, and neither field is filled from the other.
     */
    private String dlImage;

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

    public String getDlAddress() {
        return dlAddress;
    }

    public void setDlAddress(String dlAddress) {
        this.dlAddress = dlAddress;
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
     * Every field starts null and no setter validates, trims or parses. Dates, height and sex keep
     * whatever format the caller supplies.
     */
    private String dlNumber;
    private String dlFirstName;
    private String dlLastName;
    private String dlMiddleName;
    private String dlCity;
    private String dlCountry;
    private String dlHeight;
    private String dlSex;
    private String dlState;
    /**
     * Held as text, so leading zeros and non-numeric codes survive unchanged.
     */
    private String dlPinCode;
    private String dlAddress;
    /**
     * No ordering or expiry check is made between these date strings.
     */
    private String dlDateOfBirth;
    private String dlDateOfExpiry;
    private String dlDateOfIssue;

}
