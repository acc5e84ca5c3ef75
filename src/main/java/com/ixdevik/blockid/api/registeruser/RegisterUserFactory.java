/*
 * Builds the encrypted body for the register-user request. A CurrentUser with its bid set is
 * serialized to JSON with Gson, encrypted by EcdsaOperation with the app public key, and wrapped
 * by getObjectForAPI into the JsonObject that is returned.
 */
package com.ixdevik.blockid.api.registeruser;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixdevik.blockid.api.phonedetail.EcdsaOperation;
import com.ixdevik.blockid.model.CurrentUser;

public class RegisterUserFactory {

    private JsonObject registerUserObject = null;
    private CurrentUser user = null;
    private Activity activity;
    private Gson gson;
    private String bidID;
    private EcdsaOperation ecdsaOperation;

    public RegisterUserFactory(Activity activity) {
        this.activity = activity;
        user = new CurrentUser();
        gson = new Gson();
        ecdsaOperation = new EcdsaOperation(this.activity);
        registerUserObject = new JsonObject();
    }

    public JsonObject createRegisterUserJson(String bid) {
        // The same CurrentUser instance is reused across calls. Each call overwrites its bid and
        // keeps whatever other fields it holds.
        user.setBid(bid);
        String objectToString = gson.toJson(user);
        String encryptedData = ecdsaOperation.getEncryptedDataFromAppPublickey(objectToString);
        // The encrypted string is turned back into a JsonObject to form the request body.
        registerUserObject = ecdsaOperation.getObjectForAPI(encryptedData);
        return registerUserObject;
    }
}
