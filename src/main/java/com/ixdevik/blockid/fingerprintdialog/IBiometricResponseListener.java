/*
 * Receives biometric prompt outcomes and names the request code for credential-screen results.
 */
package com.ixdevik.blockid.fingerprintdialog;

public interface IBiometricResponseListener {

    void onAuthError(int errorCode, String errString);

    void onAuthSuccess();

    void onAuthFailed();

    interface REQUEST_CODE {
        int KEYGUARD_RESPONSE = 4003;
    }
}
