package com.ixdevik.blockid.api.qrcode;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.ixdevik.blockid.ecdsawapper.EcdsaWrapper;

public class QrCodeDataFactory {

    private JsonObject updateUserJsonObject = null;
    private EcdsaWrapper ecdsaWrapper = null;

    private Activity activity;

    public QrCodeDataFactory(Activity activity) {
        this.activity = activity;
        this.updateUserJsonObject = new JsonObject();
        ecdsaWrapper = new EcdsaWrapper(this.activity);
    }

    public JsonObject createUpdateQrCodeJson(String bid, String data) {


        // The payload built from data is placed in the body first, and then the plain bid is added
        // so the server can identify the user.
        updateUserJsonObject = ecdsaWrapper.setObjectForAPI(activity, data);

        updateUserJsonObject.addProperty("bid", bid);

        return updateUserJsonObject;
    }
}
