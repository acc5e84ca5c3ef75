/*
 * Starts the licence tutorial screen for a result, but only while license management enables
 * driving-licence scanning. Otherwise it shows a long "license not valid" toast. Both overloads
 * send the subscription key given at construction under the "apiKey" extra.
 */
package com.ixdevik.blockid.drivinglicencescanning.absraction;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.ixdevik.blockid.AppBlockIdSDK;
import com.ixdevik.blockid.R;
import com.ixdevik.blockid.drivinglicencescanning.ui.DLtutorialOneActivity;
import com.ixdevik.blockid.licensing.LicenseMangement;

public class DLscanSDK {
    /**
     * Attached to every launch; a null key is passed through as is.
     */
    private String apiSubscriptionKEY;


    public DLscanSDK( String apiSubscriptionKEY){
        this.apiSubscriptionKEY = apiSubscriptionKEY;
    }


    public void callDLscanSdk(@NonNull Activity activity, int startActivityCode, byte[] licenseKey) {
        if (LicenseMangement.isEnableDrivingLicense()) {
                Intent mIntent = new Intent(activity, DLtutorialOneActivity.class);
                mIntent.putExtra("apiKey",apiSubscriptionKEY);
                // The outcome comes back to the caller's onActivityResult tagged with
                // startActivityCode.
                activity.startActivityForResult(mIntent,startActivityCode);
        } else {
            // Uses the SDK instance as the context; no activity starts, so the caller gets no
            // result callback.
            Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.license_not_valid, Toast.LENGTH_LONG).show();
        }
    }

    public void callDLscanSdk(@NonNull Activity activity,int startActivityCode) {
        if (LicenseMangement.isEnableDrivingLicense()) {
            Intent mIntent = new Intent(activity, DLtutorialOneActivity.class);
            mIntent.putExtra("apiKey",apiSubscriptionKEY);
            activity.startActivityForResult(mIntent,startActivityCode);
        } else {
            Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.license_not_valid, Toast.LENGTH_LONG).show();
        }
    }



}
