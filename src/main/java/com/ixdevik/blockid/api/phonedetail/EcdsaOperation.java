/*
 * Wraps one EcdsaWrapper and forwards decryption, encryption with the app public key, plain
 * encryption and API body building to it. Most of these come as a pair of methods that differ only
 * in passing the Activity or the Context.
 */
package com.ixdevik.blockid.api.phonedetail;

import android.app.Activity;
import android.content.Context;

import com.google.gson.JsonObject;
import com.ixdevik.blockid.ecdsawapper.EcdsaWrapper;

public class EcdsaOperation {
    private Activity activity;
    private Context context;
    private EcdsaWrapper ecdsaWrapper = null;

    public EcdsaOperation(Activity activity) {
        this.activity = activity;
        ecdsaWrapper = new EcdsaWrapper(this.activity);

    }

    /**
     * Only context is set here; the Activity variants, including getObjectForAPI, would
     * then pass a null activity.
     */
    public EcdsaOperation(Context context) {
        this.context = context;
        ecdsaWrapper = new EcdsaWrapper(this.context);
    }

    /**
     * Methods without the Context suffix pass activity, which only the Activity constructor sets.
     * The Context variants pass context, which only the Context constructor sets.
     */
    public String getDeCryptedData(String data) {
        return ecdsaWrapper.decryptData(data, activity);
    }

    public String getDeCryptedDataContext(String data) {
        return ecdsaWrapper.decryptData(data, context);
    }

    public String getEncryptedDataFromAppPublickey(String data) {
        return ecdsaWrapper.encryptDataFromAppPublicKey(data, activity);
    }

    public String getEncryptedDataFromAppPublickeyContext(String data) {
        return ecdsaWrapper.encryptDataFromAppPublicKey(data, context);
    }

    public String getEncryptedData(String data) {
        return ecdsaWrapper.encryptData(data, activity);
    }

    public String getEncryptedDataContext(String data) {
        return ecdsaWrapper.encryptData(data, context);
    }

    public JsonObject getObjectForAPI(String data) {
        return ecdsaWrapper.setObjectForAPI(this.activity, data);
    }
}
