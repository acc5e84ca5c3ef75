/*
 * Builds the phone-number request body by passing the caller's data string and the Activity to
 * EcdsaWrapper.setObjectForAPI. GetPhoneNumberRestService calls it with a bidID.
 */
package com.ixdevik.blockid.api.phonedetail.getphonenumber;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.ixdevik.blockid.ecdsawapper.EcdsaWrapper;

public class GetPhoneNumberFactory {

    private JsonObject getPhoneNumberJsonObject = null;
    private Activity activity;
    private EcdsaWrapper ecdsaWrapper = null;
    private String bidID, stringToEncrypt;


    public GetPhoneNumberFactory(Activity activity) {
        this.activity = activity;
        getPhoneNumberJsonObject = new JsonObject();
        ecdsaWrapper = new EcdsaWrapper(this.activity);
    }

    /**
     * Each call overwrites the field with the new result, so the empty JsonObject from the
     * constructor is never returned.
     */
    public JsonObject createUserPhoneNumerJson(String data) {
        getPhoneNumberJsonObject = ecdsaWrapper.setObjectForAPI(this.activity, data);
        return getPhoneNumberJsonObject;
    }
}
