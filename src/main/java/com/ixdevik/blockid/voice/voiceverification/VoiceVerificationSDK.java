package com.ixdevik.blockid.voice.voiceverification;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.ixdevik.blockid.R;
import com.ixdevik.blockid.licensing.LicenseMangement;

/**
 * Developer initializes the object of this class to calls Voice Verification SDK.
 */
public class VoiceVerificationSDK {

    private  String apiSubscriptionKEY;

    /**
     * @param apiKey
     * pass API Key to Initialize the class constructor to call the sdk.
     */
    public VoiceVerificationSDK(String apiKey) {
        this.apiSubscriptionKEY = apiKey;
    }

    /**
     *
     * @param activity
     * @param VoiceRequestCode
     * @param voiceId
     * This method starts the Voice Verification UI Module for result with the given request code.
     */
    public void callVoiceVerificationSdk(@NonNull Activity activity,int VoiceRequestCode ,String voiceId) {

        // Nothing is launched without the voice license; the caller then gets only a toast and no
        // activity result for this request code.
        if (LicenseMangement.isEnableVoiceEnroll()) {
            Intent intent = new Intent(activity, SelectedPhraseVerificationActivity.class);
            // The receiving activity finds these values only under these exact key strings, so
            // renaming a key here breaks the hand-off.
            intent.putExtra("apiKey",apiSubscriptionKEY);
            intent.putExtra("enrolledPhrase",voiceId);
            activity.startActivityForResult(intent, VoiceRequestCode);
        }else{
            Toast.makeText(activity,R.string.license_not_valid, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @param activity
     * @param VoiceRequestCode
     * @param voiceId
     * @param HexColorCode
     * This method starts the Voice Verification UI Module for result with the given request code.
     */
    public void callVoiceVerificationSdk(@NonNull Activity activity, int VoiceRequestCode , String voiceId, String HexColorCode) {

        if (LicenseMangement.isEnableVoiceEnroll()) {
            Intent intent = new Intent(activity, SelectedPhraseVerificationActivity.class);
            intent.putExtra("apiKey",apiSubscriptionKEY);
            intent.putExtra("enrolledPhrase",voiceId);
            // Same as the other overload, plus the colour code, which is passed on without any
            // format check.
            intent.putExtra("colorCode",HexColorCode);
            activity.startActivityForResult(intent, VoiceRequestCode);
        }else{
            Toast.makeText(activity,R.string.license_not_valid, Toast.LENGTH_LONG).show();
        }

    }

}
