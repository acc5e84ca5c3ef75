/*
 * Implements ECDSACommunicator by forwarding each call to one EcdsaWrapper built with the context
 * given at construction, so callers pass only the data. The encrypt and decrypt pairs map onto the
 * wrapper's server-key, app-key and wallet variants. Creating an instance also creates the app key
 * pair when none is stored.
 */
package com.ixdevik.blockid.ecdsawapper;

import android.content.Context;

import com.google.gson.JsonObject;
import com.ixdevik.blockid.ecdsawapper.ecdsacommunicator.ECDSACommunicator;
import com.ixdevik.blockid.ecdsawapper.ecdsacommunicator.EncryptDecryptDataCommunicator;
import com.ixdevik.blockid.ecdsawapper.ecdsacommunicator.EncryptDecryptWalletCommunicator;

public class I_GlobalECDSA implements ECDSACommunicator {

    private EcdsaWrapper ecdsaWrapper;
    private Context context;
    private ECDSACommunicator ecdsaCommunicator;
    private EncryptDecryptDataCommunicator dataCommunicator;
    private EncryptDecryptWalletCommunicator walletCommunicator;


    public I_GlobalECDSA(Context context) {
        // Locking on the context makes constructions that share this context object run one at a
        // time, including the wrapper's key check and generation.
        synchronized (context) {
            this.context = context;
            ecdsaWrapper = new EcdsaWrapper(context);
        }
    }

    @Override
    public JsonObject setObjectForAPI(String data) {
        return ecdsaWrapper.setObjectForAPI(context, data);
    }

    @Override
    public String encryptData(String data) {
        return ecdsaWrapper.encryptData(data, context);
    }

    @Override
    public String decryptData(String data) {
        return ecdsaWrapper.decryptData(data, context);
    }

    /**
     * The app-public-key pair uses the same cached server secret as encryptData and decryptData.
     */
    @Override
    public String encryptDataUsingAppPublicKey(String data) {
        return ecdsaWrapper.encryptDataFromAppPublicKey(data, context);
    }

    @Override
    public String decryptDataUsingAppPublicKey(String data) {
        return ecdsaWrapper.decryptDataUsingAppPublicKey(data, context);
    }

    @Override
    public String encryptDataUsingWallet(String data) {
        return ecdsaWrapper.encryptDataUsingWallet(data, context);
    }

    @Override
    public String decryptDataUsingWallet(String data) {
        return ecdsaWrapper.decryptDataUsingWallet(data, context);
    }

}
