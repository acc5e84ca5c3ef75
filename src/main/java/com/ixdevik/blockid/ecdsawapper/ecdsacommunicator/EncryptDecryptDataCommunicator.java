package com.ixdevik.blockid.ecdsawapper.ecdsacommunicator;

/**
 * Encryption with the server's or the app's key.
 */
public interface EncryptDecryptDataCommunicator {
}
