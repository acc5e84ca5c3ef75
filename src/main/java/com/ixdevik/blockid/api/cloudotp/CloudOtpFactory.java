/*
 * Builds the encrypted request body for the cloud OTP session call. createCloudOtpJson pairs the
 * given bid with the current time in whole seconds, serializes both as JSON with Gson, encrypts
 * that string through EcdsaWrapper and returns the object EcdsaWrapper wraps it in for the API.
 * Each call rebuilds the calendar, wrapper and result fields.
 */
package com.ixdevik.blockid.api.cloudotp;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixdevik.blockid.ecdsawapper.EcdsaWrapper;
import com.ixdevik.blockid.model.CurrentUser;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CloudOtpFactory {

    private Activity activity;
    private JsonObject cloudOtpObject = null;
    private GregorianCalendar calendar;
    private TimeZone utc = null;
    private JsonObject jsonObject = null;
    private EcdsaWrapper ecdsaWrapper = null;
    private String bidID;

    public CloudOtpFactory(Activity activity) {
        this.activity = activity;
        this.cloudOtpObject = new JsonObject();
    }

    public JsonObject createCloudOtpJson(String id) {
        cloudOtpObject = getEncryptedBidInJsonFormat(id);
        return cloudOtpObject;
    }

    private JsonObject getEncryptedBidInJsonFormat(String id) {
        utc = TimeZone.getTimeZone("UTC");
        calendar = new GregorianCalendar(utc);
        // Epoch milliseconds do not depend on the UTC zone; integer division drops the fraction,
        // so 5432 ms becomes 5 and the stamp "5.000000".
        Long timeInSecs = calendar.getTimeInMillis() / 1000;
        Gson gson = new Gson();
        CurrentUser currentUser = new CurrentUser();
        currentUser.setBid(id);
        currentUser.setTimeStamp(timeInSecs.toString() + ".000000");
        String value = gson.toJson(currentUser);
        ecdsaWrapper = new EcdsaWrapper(activity);
        String encryptedUser = ecdsaWrapper.encryptData(value, activity);
        jsonObject = ecdsaWrapper.setObjectForAPI(activity, encryptedUser);
        return jsonObject;
    }

}
