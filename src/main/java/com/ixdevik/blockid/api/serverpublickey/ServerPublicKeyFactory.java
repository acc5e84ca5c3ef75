/*
 * Builds the request body for the server public key lookup and passes it to a new
 * ServerPublicKeyRestService, whose construction starts the request. The body holds a single
 * "vertical" property with the string "3".
 */
package com.ixdevik.blockid.api.serverpublickey;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.JsonObject;
import com.ixdevik.blockid.ecdsawapper.EcdsaWrapper;

public class ServerPublicKeyFactory implements ViewModelProvider.Factory{

    private Activity activity;
    private JsonObject publicKeyObject = null;
    private EcdsaWrapper ecdsaWrapper = null;

    public ServerPublicKeyFactory(Activity activity) {
        this.activity = activity;
        publicKeyObject = new JsonObject();
        ecdsaWrapper = new EcdsaWrapper(this.activity);
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // This fills the publicKeyObject field in place. A repeated create() replaces the same
        // property, so the body stays unchanged.
        createPublicKeyJson(activity);
        return (T) new ServerPublicKeyRestService(activity,publicKeyObject);
    }

    private JsonObject createPublicKeyJson(Activity activity) {
        this.publicKeyObject.addProperty("vertical", "3");
        return this.publicKeyObject;
    }

}
