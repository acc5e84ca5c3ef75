/*
 * Shows a BiometricPrompt at once, without checking whether the device can authenticate, and
 * passes each of its three callbacks to the IBiometricResponseListener given at construction. For
 * hardware and enrollment checks first, with a device-credential fallback, callers use
 * BiometricUtility instead.
 */
package com.ixdevik.blockid.fingerprintdialog;

import android.content.Context;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

public class BiometricDialog {

    private IBiometricResponseListener iBiometricResponseListener;
    private Context mContext;

    public BiometricDialog(Context mContext, IBiometricResponseListener iBiometricResponseListener) {
        this.mContext = mContext;
        this.iBiometricResponseListener = iBiometricResponseListener;
    }

    public void showFingerprintDialog() {
        // Callbacks run on the main thread, so the listener may touch views directly.
        Executor newExecutor = ContextCompat.getMainExecutor(mContext);
        // The cast requires the stored context to be a FragmentActivity; any other Context throws
        // ClassCastException here.
        final BiometricPrompt myBiometricPrompt = new BiometricPrompt((FragmentActivity) mContext, newExecutor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NotNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                iBiometricResponseListener.onAuthError(errorCode, String.valueOf(errString));
            }

            @Override
            public void onAuthenticationSucceeded(@NotNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                iBiometricResponseListener.onAuthSuccess();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // This fires when a biometric was read but did not match; the prompt stays open,
                // so it may fire several times before a success or an error ends the session.
                iBiometricResponseListener.onAuthFailed();
            }
        });
        final BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Authentication prompt!")
                .setNegativeButtonText("Cancel")
                .build();

        // Returns right away; the outcome arrives later through the callback above.
        myBiometricPrompt.authenticate(promptInfo);

    }
}
