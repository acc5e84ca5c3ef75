/*
 * Holds one verification profile as Gson parses it from JSON, filling each field from the key
 * named in its SerializedName annotation. The fields carry the profile's id, enrollment status and
 * counts, locale, timestamps and an error string. All are set through plain setters and read
 * through getters, with no checks.
 */
package com.ixdevik.blockid.voice.voiceenrollment.model;

import com.google.gson.annotations.SerializedName;

public class VeryfiedProfileResponse{

    @SerializedName("enrollmentStatus")
    private String enrollmentStatus;

    @SerializedName("verificationProfileId")
    private String verificationProfileId;

    /**
     * A key missing from the JSON leaves this int at 0, the same as a real count of zero.
     */
    @SerializedName("remainingEnrollmentsCount")
    private int remainingEnrollmentsCount;

    /**
     * Timestamps stay as the raw strings from the response, and nothing here parses them.
     */
    @SerializedName("createdDateTime")
    private String createdDateTime;

    @SerializedName("locale")
    private String locale;

    @SerializedName("enrollmentsCount")
    private int enrollmentsCount;

    /**
     * Filled only when the response carries an error key; otherwise it stays null.
     */
    @SerializedName("error")
    private String error;

    public void setEnrollmentStatus(String enrollmentStatus){
        this.enrollmentStatus = enrollmentStatus;
    }

    public String getEnrollmentStatus(){
        return enrollmentStatus;
    }

    public void setError(String error){
        this.error = error;
    }

    public String getError(){
        return error;
    }


    public void setVerificationProfileId(String verificationProfileId){
        this.verificationProfileId = verificationProfileId;
    }

    public String getVerificationProfileId(){
        return verificationProfileId;
    }

    public void setRemainingEnrollmentsCount(int remainingEnrollmentsCount){
        this.remainingEnrollmentsCount = remainingEnrollmentsCount;
    }

    public int getRemainingEnrollmentsCount(){
        return remainingEnrollmentsCount;
    }

    public void setCreatedDateTime(String createdDateTime){
        this.createdDateTime = createdDateTime;
    }

    public String getCreatedDateTime(){
        return createdDateTime;
    }

    public void setLocale(String locale){
        this.locale = locale;
    }

    public String getLocale(){
        return locale;
    }

    public void setEnrollmentsCount(int enrollmentsCount){
        this.enrollmentsCount = enrollmentsCount;
    }

    public int getEnrollmentsCount(){
        return enrollmentsCount;
    }

    /**
     * Gson reads fields by annotation, not by where they sit, so this late field is filled like
     * the others.
     */
    @SerializedName("lastActionDateTime")
    private String lastActionDateTime;


    public void setLastActionDateTime(String lastActionDateTime){
        this.lastActionDateTime = lastActionDateTime;
    }

    public String getLastActionDateTime(){
        return lastActionDateTime;
    }

}
