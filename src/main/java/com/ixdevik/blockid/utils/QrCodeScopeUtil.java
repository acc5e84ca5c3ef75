package com.ixdevik.blockid.utils;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.ixdevik.blockid.ecdsawapper.EcdsaWrapper;

/**
 * Builds the QR-login verify request from the scanned session (the decrypted QR payload): the
 * verify URL ("sessionid"), the tenant header ("clientid") and the body carrying the consented
 * scope data encrypted for the session's public key.
 */
public class QrCodeScopeUtil {

    private Activity activity;
    private JsonObject qrCodeResponseJsonObject;
    private JsonObject paramsJsonObject;
    private String bidID;
    private String publicKey;

    /**
     * @param qrCodeResponseJsonObject the saved QR payload
     * @param paramsJsonObject         the scope data the user consents to send
     * @param bidID                    the user's DID
     * @param publicKey                the session's public key ("ecdsapublickeya")
     */
    public QrCodeScopeUtil(Activity activity, JsonObject qrCodeResponseJsonObject, JsonObject paramsJsonObject, String bidID, String publicKey) {
        this.activity = activity;
        this.qrCodeResponseJsonObject = qrCodeResponseJsonObject;
        this.paramsJsonObject = paramsJsonObject;
        this.bidID = bidID;
        this.publicKey = publicKey;
    }

    /**
     * The session's verify URL, carried in the payload's "sessionid".
     */
    public String getDynamicBaseUrlFromQrCode() {
        // Gson's get returns null for a missing member, so a payload without "sessionid" throws
        // NullPointerException here.
        return qrCodeResponseJsonObject.get("sessionid").getAsString();
    }

    /**
     * The X-TenantID value: the payload's "clientid".
     */
    public String getHeaderFromQrCode() {
        // Likewise, a payload without "clientid" throws here.
        return qrCodeResponseJsonObject.get("clientid").getAsString();
    }

    /**
     * The request envelope whose data is the scope JSON encrypted with the QR shared secret.
     */
    public JsonObject getEncryptedScope() {
        EcdsaWrapper ecdsaWrapper = new EcdsaWrapper(activity);
        // Only the consented scope JSON is encrypted.
        String encryptedScope = ecdsaWrapper.encryptDataForQrCode(paramsJsonObject.toString(), activity, publicKey);
        JsonObject object = ecdsaWrapper.setObjectForAPI(activity, encryptedScope);
        // The DID is added after encryption as a plain field of the envelope. addProperty replaces
        // any "bid" the envelope already holds.
        object.addProperty("bid", bidID);
        return object;
    }
}
