/*
 * Turns a string into a request body through EcdsaWrapper.setObjectForAPI, without calling
 * encryptData, so the string reaches the wrapper exactly as given.
 */
package com.ixdevik.blockid.api.phonedetail.sendphonenumber;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixdevik.blockid.ecdsawapper.EcdsaWrapper;

public class SendPhoneNumberFactory {
    private String bidID;
    private JsonObject phoneObject = null;
    private EcdsaWrapper mEcdsaWrapper = null;
    private Gson restoreGson = null;
    private String encryptedData = null;
    private String mStringToEncrypt =null;
    private JsonObject jsonObject;
    private Activity activity;

    public SendPhoneNumberFactory(Activity activity){
        this.activity = activity;
        // This assigns the field to itself, so it stays null; the string used is the one passed to
        // createPhoneNumberJson.
        this.mStringToEncrypt = mStringToEncrypt;
        phoneObject =new JsonObject();
        mEcdsaWrapper =new EcdsaWrapper(activity);
    }

    public JsonObject createPhoneNumberJson(String mStringToEncrypt){
        // The object returned by setObjectForAPI replaces the empty one built in the constructor,
        // so that constructor object is never returned.
        phoneObject = mEcdsaWrapper.setObjectForAPI(activity,mStringToEncrypt);
        return phoneObject;
    }

}
