/*
 * Runs biometric authentication for an Activity, first asking BiometricManager what the device
 * supports and choosing a path from the answer. A usable biometric leads to a BiometricPrompt
 * whose callbacks go to the listener. Missing or unavailable hardware leads to the lock-screen
 * credential screen, or to the screen for setting a lock when none exists. No enrolled biometric
 * opens the enrollment settings. Only the prompt path reports through the listener: the credential
 * screen's result returns to the activity's onActivityResult under KEYGUARD_RESPONSE, and the
 * settings screens report nothing.
 */
package com.ixdevik.blockid.fingerprintdialog;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

public class BiometricUtility {

    private Activity mActivity;
    private IBiometricResponseListener mBiometricResponseListener;

    /**
     * The activity must be a FragmentActivity, because showBiometricPrompt casts it to build the
     * BiometricPrompt.
     */
    public BiometricUtility(Activity activity, IBiometricResponseListener biometricResponseListener) {
        this.mActivity = activity;
        this.mBiometricResponseListener = biometricResponseListener;
    }

    /**
     * Loading Finger Print Dialog
     */
    public void showFingerprintDialog() {

        BiometricManager biometricManager = BiometricManager.from(mActivity);
        // Status codes other than the four handled here match no case, so the call then does
        // nothing and the listener is never called.
        switch (biometricManager.canAuthenticate()) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                Log.e("MY_APP_TAG", "App can authenticate using biometrics.");
                showBiometricPrompt();
                break;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                Log.e("MY_APP_TAG", "No biometric features available on this device.");
                showKeyGuard();
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Log.e("MY_APP_TAG", "Biometric features are currently unavailable.");
                showKeyGuard();
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                // Prompts the user to create credentials that your app accepts.
                Log.e("MY_APP_TAG", "The user hasn't associated " +
                    "any biometric credentials with their account.");
                openFingerPrintEnrollmentSettings();
                break;
        }
    }

    /**
     * Showing Biometric Prompt
     */
    private void showBiometricPrompt() {
        Executor newExecutor = ContextCompat.getMainExecutor(mActivity);
        // A new prompt is built on each call, bound to the activity, with its callbacks run on the
        // main thread.
        final BiometricPrompt myBiometricPrompt = new BiometricPrompt((FragmentActivity) mActivity, newExecutor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NotNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Error code 13 is the negative button code in BiometricPrompt, the Cancel button
                // set below; it reaches the listener like any other error.
                mBiometricResponseListener.onAuthError(errorCode, String.valueOf(errString));
            }

            @Override
            public void onAuthenticationSucceeded(@NotNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                mBiometricResponseListener.onAuthSuccess();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                mBiometricResponseListener.onAuthFailed();
            }
        });
        final BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Authentication prompt!")
                .setNegativeButtonText("Cancel")
                .build();
        myBiometricPrompt.authenticate(promptInfo);

    }

    /**
     * Showing Key Guard
     */
    private void showKeyGuard() {
        String title = "Authentication prompt!";
        String description = "";

        KeyguardManager keyguardManager =
            (KeyguardManager) mActivity.getSystemService(Context.KEYGUARD_SERVICE);

        // isDeviceSecure is true only when a PIN, pattern or password is set; without one there is
        // no credential to confirm, so the user is sent to set one instead.
        boolean secureStatus = keyguardManager.isDeviceSecure();
        if (!secureStatus) {
            openPinPatternPasswordSettings();
        } else {
            Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(
                title, description);
            // The result comes back to the activity's onActivityResult with request code 4003, not
            // through the listener.
            mActivity.startActivityForResult(intent,
                IBiometricResponseListener.REQUEST_CODE.KEYGUARD_RESPONSE);
        }
    }

    private void openPinPatternPasswordSettings() {
        Intent intent =
            new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        mActivity.startActivity(intent);
    }

    /**
     * Open Fingerprint settings
     */
    private void openFingerPrintEnrollmentSettings() {
        // API 28 and up opens fingerprint enrollment directly, API 23 to 27 falls back to the
        // general settings screen, and below 23 nothing opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Intent intent = new Intent(Settings.ACTION_FINGERPRINT_ENROLL);
            mActivity.startActivity(intent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            mActivity.startActivity(intent);
        }
    }
}
