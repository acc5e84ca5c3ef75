/*
 * Builds the QR code request body. The data string goes through EcdsaWrapper.setObjectForAPI, and
 * a "bid" property holding the caller's id is added to the object it returns.
 */
package com.ixdevik.blockid.api.qrcode;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.ixdevik.blockid.ecdsawapper.EcdsaWrapper;

public class QrCodeDataFactory {

    private JsonObject qrCodeJsonObject = null;
    private EcdsaWrapper ecdsaWrapper = null;

    private Activity activity;

    public QrCodeDataFactory(Activity activity) {
        this.activity = activity;
        this.qrCodeJsonObject = new JsonObject();
        ecdsaWrapper = new EcdsaWrapper(this.activity);
    }

    public JsonObject createUpdateQrCodeJson(String bid, String data) {


        // Each call replaces the empty object made in the constructor with the wrapper's result.
        qrCodeJsonObject = ecdsaWrapper.setObjectForAPI(activity, data);

        qrCodeJsonObject.addProperty("bid", bid);

        return qrCodeJsonObject;
    }
}
