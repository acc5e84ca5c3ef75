/*
 * Builds the EULA request body by handing the caller's data string and the Activity to
 * EcdsaWrapper.setObjectForAPI.
 */
package com.ixdevik.blockid.api.eula;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.ixdevik.blockid.ecdsawapper.EcdsaWrapper;

public class EuLaDataFactory {
    private JsonObject eulaJsonObject = null;
    private Activity activity;
    private EcdsaWrapper ecdsaWrapper = null;

    public EuLaDataFactory(Activity activity) {
        this.activity = activity;
        eulaJsonObject = new JsonObject();
        ecdsaWrapper = new EcdsaWrapper(this.activity);
    }

    /**
     * The empty JsonObject made in the constructor is replaced by whatever setObjectForAPI
     * returns, so the field holds the latest result.
     */
    public JsonObject createUpdateEULAJson(String data) {
        eulaJsonObject = ecdsaWrapper.setObjectForAPI(this.activity, data);

        return eulaJsonObject;
    }


}
