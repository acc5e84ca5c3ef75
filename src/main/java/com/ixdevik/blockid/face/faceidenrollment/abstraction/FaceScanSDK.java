package com.ixdevik.blockid.face.faceidenrollment.abstraction;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.ixdevik.blockid.AppBlockIdSDK;
import com.ixdevik.blockid.R;
import com.ixdevik.blockid.face.faceidenrollment.ui.FaceEyeBlinkDetectionSDK;
import com.ixdevik.blockid.licensing.LicenseMangement;

/**
 * Starts face enrollment (blink, then smile, then enrolling) when the face enroll licence is enabled.
 */
public class FaceScanSDK {
    /**
     * Passed on to the enrolment screens under the extra "apiKey".
     */
    private String apiSubscriptionKEY;

    public FaceScanSDK(String apiSubscriptionKEY) {
        this.apiSubscriptionKEY = apiSubscriptionKEY;
    }

    /**
     * The result of FaceEnrollingActivity comes back to the caller under requestCode; without the
     * licence only a toast shows.
     */
    public void callScanFaceSdk(@NonNull Activity activity, int requestCode) {
        if (LicenseMangement.isEnableFaceEnroll()) {
            Intent faceIntent = new Intent(activity, FaceEyeBlinkDetectionSDK.class);
            // The extra name "apiKey" must match the name the receiving screen reads.
            faceIntent.putExtra("apiKey", apiSubscriptionKEY);
            activity.startActivityForResult(faceIntent, requestCode);
        } else {
            // Uses the context held by AppBlockIdSDK. That context is null until the SDK is
            // constructed or applyURLFromApplication has run.
            Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.license_not_valid, Toast.LENGTH_LONG).show();
        }
    }
}
