/*
 * Wraps the data a QR-code login needs in a QrCodeScopeUtil. VerifyLoginRestService then reads the
 * target URL, the header and the encrypted scope from it.
 */
package com.ixdevik.blockid.api.verifylogin;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.ixdevik.blockid.ecdsawapper.EcdsaWrapper;
import com.ixdevik.blockid.utils.QrCodeScopeUtil;

public class VerifyLoginFactory {

    private JsonObject verifyLoginJsonObject = null;
    private Activity activity;
    private EcdsaWrapper ecdsaWrapper;
    private JsonObject qrCodeResponseJsonObject;
    private JsonObject paramsJsonObject;
    private String bidID;
    private String publicKey;
    private QrCodeScopeUtil qrCodeScopeUtil;

    public VerifyLoginFactory(Activity activity) {
        verifyLoginJsonObject = null;
        ecdsaWrapper = null;
        qrCodeResponseJsonObject = null;
        paramsJsonObject = null;
        qrCodeScopeUtil = null;
        verifyLoginJsonObject = new JsonObject();
        this.activity = activity;
        ecdsaWrapper = new EcdsaWrapper(activity);
    }

    /**
     * Builds a new QrCodeScopeUtil on each call from the constructor's activity and the four
     * arguments as given. It is kept in qrCodeScopeUtil until the next call.
     */
    public QrCodeScopeUtil createVerifyLoginJson(JsonObject qrCodeResponseJsonObject, JsonObject paramsJsonObject, String bidID, String publicKey) {
        qrCodeScopeUtil = null;
        qrCodeScopeUtil = new QrCodeScopeUtil(activity, qrCodeResponseJsonObject, paramsJsonObject, bidID, publicKey);
        return qrCodeScopeUtil;
    }
}
