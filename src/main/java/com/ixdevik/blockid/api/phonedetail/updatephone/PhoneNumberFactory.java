/*
 * Builds an update-phone request body. The number is encrypted with EcdsaWrapper.encryptData, then
 * wrapped by setObjectForAPI.
 */
package com.ixdevik.blockid.api.phonedetail.updatephone;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.ixdevik.blockid.ecdsawapper.EcdsaWrapper;

public class PhoneNumberFactory {
    private String bidID;
    private JsonObject updatePhoneNumberJsonObject =null;
    private EcdsaWrapper ecdsaWrapper =null;
    private Activity activity;

    public PhoneNumberFactory(Activity activity){
        this.activity = activity;
        updatePhoneNumberJsonObject =new JsonObject();
        ecdsaWrapper =new EcdsaWrapper(activity);
    }

    public JsonObject createUserPhoneNumberJson(String phoneNumber){
        String encryptedData = ecdsaWrapper.encryptData(phoneNumber, activity);
        // The ciphertext, not the raw number, is wrapped. The returned object replaces the empty
        // one created in the constructor.
        updatePhoneNumberJsonObject = ecdsaWrapper.setObjectForAPI(activity,encryptedData);
        return updatePhoneNumberJsonObject;
    }

}
