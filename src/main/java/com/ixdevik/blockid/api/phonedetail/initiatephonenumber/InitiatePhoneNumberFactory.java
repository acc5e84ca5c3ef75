/*
 * Builds the JSON request body for the initiate-phone-number call. The given string is first
 * encrypted with EcdsaWrapper.encryptData, and the result is then wrapped by setObjectForAPI.
 */
package com.ixdevik.blockid.api.phonedetail.initiatephonenumber;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixdevik.blockid.api.restoreuserdata.RestoreUser;
import com.ixdevik.blockid.ecdsawapper.EcdsaWrapper;

public class InitiatePhoneNumberFactory {
    private JsonObject initiateUserPhoneObject= null;
    private EcdsaWrapper mEcdsaWrapper =null;
    private RestoreUser initiateUserPhone = null;
    private Gson restoreGson =null;
    private String stringToEncrypt,tenantID;
    private Activity activity;

    public InitiatePhoneNumberFactory(Activity activity){
        this.activity = activity;
        initiateUserPhoneObject =new JsonObject();
        mEcdsaWrapper =new EcdsaWrapper(activity);
        restoreGson =new Gson();
        initiateUserPhone=new RestoreUser();
    }

    public JsonObject createInitiatePhoneNumberJson(String uniquePublicKey){
        String encryptedData = mEcdsaWrapper.encryptData(uniquePublicKey,activity);
        // The ciphertext, not the raw key, is what gets wrapped. The object returned here replaces
        // the empty one made in the constructor, so each call returns whatever the wrapper builds.
        initiateUserPhoneObject = mEcdsaWrapper.setObjectForAPI(activity,encryptedData);
        return initiateUserPhoneObject;
    }

}
