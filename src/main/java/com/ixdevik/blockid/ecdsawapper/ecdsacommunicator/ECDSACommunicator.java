/*
 * Declares a request-envelope builder and three encrypt/decrypt pairs of string-to-string methods,
 * one pair per key: default, app public key and wallet.
 */
package com.ixdevik.blockid.ecdsawapper.ecdsacommunicator;

import com.google.gson.JsonObject;

/**
 * Request envelope and encryption operations of the SDK.
 */
public interface ECDSACommunicator {

    JsonObject setObjectForAPI(String data);

    String encryptData(String data);

    String decryptData(String data);

    String encryptDataUsingAppPublicKey(String data);

    String decryptDataUsingAppPublicKey(String data);

    String encryptDataUsingWallet(String data);

    String decryptDataUsingWallet(String data);
}
