/*
 * Builds the encrypted restore-user request body and hands it to a new RestoreUserDataRestService,
 * which starts the request while it is being constructed. In create(), a RestoreUser carrying the
 * bid is serialized to JSON with Gson and encrypted through EcdsaWrapper. The ciphertext is then
 * wrapped by setObjectForAPI into the JsonObject the service sends.
 */
package com.ixdevik.blockid.api.restoreuserdata;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixdevik.blockid.ecdsawapper.EcdsaWrapper;

public class RestoreUserDataFactory implements ViewModelProvider.Factory{

    private Activity activity;
    private JsonObject restoreUserJsonObject = null;
    private EcdsaWrapper ecdsaWrapper = null;
    private RestoreUser restoreUser = null;
    private Gson restoreGson = null;
    private String encryptedData = null;
    private String bidID;

    public RestoreUserDataFactory(Activity activity, String bid) {
        this.activity = activity;
        this.bidID = bid;
        restoreUserJsonObject = new JsonObject();
        ecdsaWrapper = new EcdsaWrapper(this.activity);
        restoreGson = new Gson();
        restoreUser = new RestoreUser();
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // The return value is ignored: this call replaces the restoreUserJsonObject field, and the
        // next line reads that field. Without the call, the service would send the empty object
        // made in the constructor.
        createRestoreUserJson(activity,bidID,ecdsaWrapper);
        return (T) new RestoreUserDataRestService(activity,restoreUserJsonObject);
    }

    private JsonObject createRestoreUserJson(Activity activity, String bid, EcdsaWrapper ecdsaWrapper) {
        this.restoreUser.setBid(bid);

        // encryptedData first holds the plain Gson JSON of the RestoreUser and is then overwritten
        // with the encrypted string.
        this.encryptedData = restoreGson.toJson(restoreUser);
        this.encryptedData = ecdsaWrapper.encryptData(this.encryptedData,activity);
        this.restoreUserJsonObject = ecdsaWrapper.setObjectForAPI(activity,encryptedData);
        return this.restoreUserJsonObject;
     }

}
