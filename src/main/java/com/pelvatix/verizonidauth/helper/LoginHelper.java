package com.pelvatix.verizonidauth.helper;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.ixdevik.blockid.face.faceidenrollment.abstraction.FaceScanSDK;
import com.ixdevik.blockid.voice.voiceverification.VoiceVerificationSDK;
import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.ui.PinEnrollActivity;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;
import com.pelvatix.verizonidauth.utils.Utils;

/**
 * Starts the QR-login factors for QRLoginActivity. Each one answers in that activity's
 * onActivityResult: face under 500 ("qrloginImagePath"), voice under 200 ("isVoiceVerified") and
 * PIN under 1404 ("isPinQRLoginSuccess", "pinEnrollFailedCount").
 */
public class LoginHelper {

    private static final String FACE_SDK_LICENSE_KEY = "YOUR_FACE_SDK_LICENSE_KEY";
    private static final String VOICE_API_KEY = "YOUR_VOICE_ENROLL_API_KEY";
    /**
     * These must match the codes QRLoginActivity.onActivityResult dispatches on; changing one here
     * makes that factor's result go unhandled.
     */
    private static final int FACE_REQUEST_CODE = 500;
    private static final int VOICE_REQUEST_CODE = 200;
    private static final int PIN_REQUEST_CODE = 1404;

    private Activity activity;

    public LoginHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Captures a face to compare with the enrolled LiveID.
     */
    public void verifyFace() {
        // With no face enrolled no activity starts, so no result comes back; the user only sees
        // the alert.
        if (Utils.isFaceEnrolled(activity)) {
            new FaceScanSDK(FACE_SDK_LICENSE_KEY).callScanFaceSdk(activity, FACE_REQUEST_CODE);
        } else {
            enrollAlertQR(activity.getString(R.string.face_not_enrolled_alert));
        }
    }

    /**
     * Asks the user to speak the enrolled phrase for verification.
     */
    public void verifyVoice() {
        if (Utils.isVoiceEnrolled(activity)) {
            // Null when no phrase was saved, and passed on as is.
            String enrolledPhrase = SharedPrefsUtils.getStringPreference(activity, "ENROLLED_VOICE_PHRASE");
            new VoiceVerificationSDK(VOICE_API_KEY).callVoiceVerificationSdk(activity, VOICE_REQUEST_CODE, enrolledPhrase);
        } else {
            enrollAlertQR(activity.getString(R.string.voice_not_enrolled_alert));
        }
    }

    /**
     * Opens the PIN screen in its "enter your PIN" mode; with isFromQRcode it returns the outcome
     * instead of moving on.
     */
    public void callPinActivity(boolean isFromQRcode) {
        Intent intent = new Intent(activity, PinEnrollActivity.class);
        // With false, the PIN screen moves on instead of returning its outcome.
        intent.putExtra("isFromQRcode", isFromQRcode);
        activity.startActivityForResult(intent, PIN_REQUEST_CODE);
    }

    /**
     * Tells the user that a factor the QR login asks for is not enrolled.
     */
    public void enrollAlertQR(String message) {
        // The dialog is not cancelable, and OK only dismisses it, so the login flow does not
        // resume from here.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }
}
