package com.ixdevik.blockid.voice.voiceenrollment.voiceabstraction;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.ixdevik.blockid.R;
import com.ixdevik.blockid.licensing.LicenseMangement;
import com.ixdevik.blockid.voice.voiceenrollment.ui.VoiceDetectionActivity;

/**
 * Developer initializes the object of this class to call the Voice Enrollment SDK.
 */
public class VoiceEnrollingSdk {

    private String apiSubscriptionKEY;

    /**
     * @param apiKey
     * pass API Key to Initialize the class constructor to call the sdk.
     */
    public VoiceEnrollingSdk(String apiKey) {
        this.apiSubscriptionKEY = apiKey;
    }

    /**
     * This method starts the Voice Enrollment UI Module for result with the given request code.
     */
    public void callVoiceEnrollingSdk(@NonNull Activity activity, int voiceRequestCode) {
        // Without the voice-enroll license no activity starts, so the caller's onActivityResult
        // gets nothing for this request code. Only the toast shows.
        if (LicenseMangement.isEnableVoiceEnroll()) {
            Intent intent = new Intent(activity, VoiceDetectionActivity.class);
            intent.putExtra("apiKey", apiSubscriptionKEY);
            activity.startActivityForResult(intent, voiceRequestCode);
        } else {
            Toast.makeText(activity, R.string.license_not_valid, Toast.LENGTH_LONG).show();
        }
    }
}
