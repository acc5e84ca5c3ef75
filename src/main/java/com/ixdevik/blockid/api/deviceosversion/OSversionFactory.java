/*
 * Supplies view models to ViewModelProvider. create ignores the requested class and always builds
 * a new OSVersionRestService for the stored Activity, which starts the OS version request at once.
 */
package com.ixdevik.blockid.api.deviceosversion;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.JsonObject;
import com.ixdevik.blockid.ecdsawapper.EcdsaWrapper;

/**
 * <h>OSversionFactory</h>
 * <p>To Generate Factory Class Model for OS VERSION</p>
 *
 */
public class OSversionFactory implements ViewModelProvider.Factory {
    private Activity activity;
    private JsonObject osVersionObject = null;
    private EcdsaWrapper ecdsaWrapper = null;

    public OSversionFactory(Activity activity) {
        this.activity = activity;
        this.osVersionObject = new JsonObject();
        this.ecdsaWrapper = new EcdsaWrapper(activity);
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // createOsVersionJson clears the field and returns null, so jsonObject is always null
        // here.
        JsonObject jsonObject = createOsVersionJson(activity);
        // The cast is unchecked, so asking for any other ViewModel class fails with a
        // ClassCastException where the caller uses the result.
        return (T) new OSVersionRestService(activity);
    }

    private JsonObject createOsVersionJson(Activity activity) {
        osVersionObject = null;
        return osVersionObject;
    }
}
