/*
 * Holds the subscription key and, when the passport licence flag is on, starts the scan activity
 * for a result, passing the key as the "apiKey" extra.
 */
package com.ixdevik.blockid.passportscanning.abstraction;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.ixdevik.blockid.AppBlockIdSDK;
import com.ixdevik.blockid.R;
import com.ixdevik.blockid.licensing.LicenseMangement;
import com.ixdevik.blockid.passportscanning.ui.PassportScanActivity;

/**
 * Entry point of the passport scan (licence module OK1). The scanned passport comes back as JSON
 * in PP_DataHolder under startActivityCode.
 */
public class PassportSDK {

    private String apiSubscriptionKEY;

    public PassportSDK(String apiSubscriptionKEY) {
        this.apiSubscriptionKEY = apiSubscriptionKEY;
    }

    public void callPassportScanSdk(@NonNull Activity activity, int startActivityCode) {
        if (LicenseMangement.isEnablePassport()) {
            Intent mIntent = new Intent(activity, PassportScanActivity.class);
            mIntent.putExtra("apiKey", apiSubscriptionKEY);
            activity.startActivityForResult(mIntent, startActivityCode);
        } else {
            // With the licence off nothing is started, so no result arrives for startActivityCode.
            Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.license_not_valid, Toast.LENGTH_LONG).show();
        }
    }
}
