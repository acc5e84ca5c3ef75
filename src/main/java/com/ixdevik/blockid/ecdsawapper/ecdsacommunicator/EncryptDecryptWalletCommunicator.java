package com.ixdevik.blockid.ecdsawapper.ecdsacommunicator;

/**
 * Encryption with the wallet key.
 */
public interface EncryptDecryptWalletCommunicator {
}
