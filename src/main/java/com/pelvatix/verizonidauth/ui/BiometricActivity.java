/*
 * Base activity that subclasses extend to get a biometric prompt. displayLogin shows a
 * BiometricDialog, and the listener turns the dialog's callbacks into the overridable hooks
 * authenticationSuccessful and authenticationFailed, which do nothing here. An error first shows a
 * toast and is then treated as a failure, so subclasses see a user cancel through
 * authenticationFailed; this class never calls authenticationCancel.
 */
package com.pelvatix.verizonidauth.ui;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;

import com.ixdevik.blockid.fingerprintdialog.BiometricDialog;
import com.ixdevik.blockid.fingerprintdialog.IBiometricResponseListener;
import com.pelvatix.verizonidauth.R;

public class BiometricActivity extends AppCompatActivity {

    IBiometricResponseListener iBiometricResponseListener = new IBiometricResponseListener() {
        @Override
        public void onAuthSuccess() {
            authenticationSuccessful();
        }

        @Override
        public void onAuthFailed() {
            authenticationFailed();
        }

        @Override
        public void onAuthError(int errorCode, String error) {
            // 13: the user dismissed the prompt with its negative button
            if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                Toast.makeText(getApplicationContext(), getString(R.string.biometric_cancelled), Toast.LENGTH_LONG).show();
            } else {
                // For any other error, the text supplied by the dialog is shown as is.
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
            }
            // Every error, including a user cancel, ends in authenticationFailed.
            authenticationFailed();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * A new dialog is built on each call, with the shared listener attached.
     */
    protected void displayLogin() {
        new BiometricDialog(this, iBiometricResponseListener).showFingerprintDialog();
    }

    /**
     * Empty hooks; subclasses override them to react to the prompt's outcome.
     */
    public void authenticationSuccessful() {
    }
    public void authenticationCancel() {
    }
    public void authenticationFailed() {
    }
}
