/*
 * Opens a face enrolling screen with the API key and an image, but only when both the passport and
 * driving-licence licences are enabled. The three-argument form opens DLppFaceEnrollingActivity;
 * the form with a drawable and a color opens FaceEnrollingActivity and adds those as extras.
 * Either way the screen's outcome comes back to the caller's onActivityResult under the given
 * requestCode.
 */
package com.ixdevik.blockid.dlppfaceenrolling;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.ixdevik.blockid.AppBlockIdSDK;
import com.ixdevik.blockid.R;
import com.ixdevik.blockid.face.faceidenrollment.ui.FaceEnrollingActivity;
import com.ixdevik.blockid.licensing.LicenseMangement;

public class DLPPFaceEnrollingSDK {
    private String apiSubscriptionKEY;

    public DLPPFaceEnrollingSDK(String apiSubscriptionKEY) {
        this.apiSubscriptionKEY = apiSubscriptionKEY;
    }

    public void callDLppFaceEnrollingSdk(@NonNull Activity activity, int requestCode, byte[] image) {

        // If either licence flag is off, no screen opens and the caller gets no result for
        // requestCode, only a toast.
        if (LicenseMangement.isEnablePassport() && LicenseMangement.isEnableDrivingLicense()) {

            Intent dLSdkIntent = new Intent(activity, DLppFaceEnrollingActivity.class);
            dLSdkIntent.putExtra("apiKey", apiSubscriptionKEY);
            // Without an "imageDrawable" extra, DLppFaceEnrollingActivity sets no background
            // image.
            dLSdkIntent.putExtra("imageInByteArray", image);
            activity.startActivityForResult(dLSdkIntent, requestCode);
        } else {
            Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.license_not_valid, Toast.LENGTH_LONG).show();
        }

    }

    public void callDLppFaceEnrollingSdk(@NonNull Activity activity, int requestCode, byte[] image, int drawableImage, String color) {

        if (LicenseMangement.isEnablePassport() && LicenseMangement.isEnableDrivingLicense()) {

            Intent dLSdkIntent = new Intent(activity, FaceEnrollingActivity.class);
            dLSdkIntent.putExtra("apiKey", apiSubscriptionKEY);
            dLSdkIntent.putExtra("imageInByteArray", image);
            // The drawable id is put as decimal text, because the enrolling screens read
            // "imageDrawable" with getStringExtra and parse it.
            dLSdkIntent.putExtra("colorCode", color);
            dLSdkIntent.putExtra("imageDrawable", String.valueOf(drawableImage));
            activity.startActivityForResult(dLSdkIntent, requestCode);
        } else {
            Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.license_not_valid, Toast.LENGTH_LONG).show();
        }

    }
}
