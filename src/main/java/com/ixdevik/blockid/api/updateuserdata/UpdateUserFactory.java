/*
 * Builds the body of the update-user request: EcdsaWrapper turns the given string into an API
 * object, and the bid ID is added to it under "bid".
 */
package com.ixdevik.blockid.api.updateuserdata;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.ixdevik.blockid.api.phonedetail.EcdsaOperation;
import com.ixdevik.blockid.ecdsawapper.EcdsaWrapper;

public class UpdateUserFactory {

    private JsonObject updateUserJsonObject = null;
    private Activity activity;
    private EcdsaOperation ecdsaOperation;
    private String bidID;
    private String stringToEncrypt;
    private EcdsaWrapper ecdsaWrapper;

    public UpdateUserFactory(Activity activity) {
        updateUserJsonObject = null;
        ecdsaWrapper = null;
        this.activity = activity;
        updateUserJsonObject = new JsonObject();
        ecdsaWrapper = new EcdsaWrapper(activity);
        ecdsaOperation = new EcdsaOperation(activity);
    }

    public JsonObject createUpdateUserJson(String bidID, String stringToEncrypt) {
        updateUserJsonObject = null;
        // This replaces the object made in the constructor, so that object is never returned. A
        // "bid" already present in the wrapper's result is overwritten by the next line.
        updateUserJsonObject = ecdsaWrapper.setObjectForAPI(activity, stringToEncrypt);
        updateUserJsonObject.addProperty("bid", bidID);
        return updateUserJsonObject;
    }
}
