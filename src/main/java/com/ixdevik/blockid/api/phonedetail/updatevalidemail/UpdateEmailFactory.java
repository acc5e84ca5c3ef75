/*
 * Builds the JSON body for the email update request. The email is passed to
 * EcdsaWrapper.setObjectForAPI, and a "bid" property carrying the same email is added to the
 * object it returns.
 */
package com.ixdevik.blockid.api.phonedetail.updatevalidemail;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.ixdevik.blockid.ecdsawapper.EcdsaWrapper;

public class UpdateEmailFactory {

    private JsonObject updateEmailObject = null;
    private EcdsaWrapper ecdsaWrapper = null;
    private Activity activity;
    private String bidID;
    private String stringToEncrypt;

    public UpdateEmailFactory(Activity activity) {
        this.activity = activity;
        this.updateEmailObject = new JsonObject();
        ecdsaWrapper = new EcdsaWrapper(this.activity);

    }

    public JsonObject createEmailJson(String email) {
        // The empty object made in the constructor is replaced on each call, so the "bid" property
        // lands on the object that setObjectForAPI returned.
        updateEmailObject = ecdsaWrapper.setObjectForAPI(activity, email);
        updateEmailObject.addProperty("bid", email);
        return updateEmailObject;
    }
}
