/*
 * Runs voice verification without user input and returns the outcome to the caller as an activity
 * result. On creation it reads the stored profile id. With no id it asks
 * EnrolledVoiceVerificationService to create and enroll a profile; otherwise it fetches the
 * existing profile. Once either path confirms the profile, a VoiceVerificationService is built
 * with the id converted to a UUID and verifyVoice is called. Its answer sets RESULT_OK with an
 * isVoiceVerified extra and an optional message, then finishes. The progress bar's visibility
 * doubles as a busy flag that blocks back navigation.
 */
package com.ixdevik.blockid.voice.voiceverification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixdevik.blockid.R;
import com.ixdevik.blockid.voice.voiceenrollment.model.VeryfiedProfileResponse;
import com.ixdevik.blockid.voice.voiceenrollment.voiceutils.VoiceSharedPreffUtils;

import java.math.BigInteger;
import java.util.UUID;

public class VerificationViaVoiceActivity extends AppCompatActivity {
    private Activity activity;
    private ProgressBar progressBar;
    private TextView txt_enrolling_label;

    private UUID detectedVoiceID;
    private VoiceVerificationService voiceVerificationService;
    String voiceEnrollApiKey;
    String enrolledPhrase, colorCode;
    private EnrolledVoiceVerificationService enrolledVoiceVerificationService;
    /**
     * Both callbacks end the screen with RESULT_OK, so success or failure is carried only by the
     * isVoiceVerified extra. A failure adds a message: Invalid phrase for a rejected voice, or the
     * passed text otherwise.
     */
    VoiceVerificationService.VoiceVerificationServiceCommunicator serviceCommunicator = new VoiceVerificationService.VoiceVerificationServiceCommunicator() {
        @Override
        public void getVoiceConfidenceLevel(String level, boolean isVoiceVerified) {

            progressBar.setVisibility(View.GONE);
            if (isVoiceVerified) {
                Intent voiceIntent = new Intent();
                voiceIntent.putExtra("isVoiceVerified", isVoiceVerified);
                activity.setResult(RESULT_OK, voiceIntent);
                activity.finish();
            } else if (!isVoiceVerified) {
                Intent voiceIntent = new Intent();
                voiceIntent.putExtra("isVoiceVerified", isVoiceVerified);
                voiceIntent.putExtra("message", "Invalid phrase");
                activity.setResult(RESULT_OK, voiceIntent);
                activity.finish();
            }
        }


        @Override
        public void voiceRecognitionMessage(String message) {

            Intent voiceIntent = new Intent();
            voiceIntent.putExtra("isVoiceVerified", false);
            voiceIntent.putExtra("message", message);
            activity.setResult(RESULT_OK, voiceIntent);
            activity.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_verification_enrolling);
        activity = this;
        setApiKeyData();
        // The service is built before the views are found, but its callbacks touch progressBar
        // only when a network reply arrives, which happens after onCreate has returned.
        enrolledVoiceVerificationService = new EnrolledVoiceVerificationService(activity, voiceEnrollApiKey, enrolledVoiceVerificationServiceCommunicator);
        progressBar = findViewById(R.id.progressBar);
        txt_enrolling_label = findViewById(R.id.txt_enrolling_label);
        txt_enrolling_label.setText(getString(R.string.voice_verification));

        progressBar.setVisibility(View.VISIBLE);
        // A null value means no profile id has been stored yet, since
        // callServiceForGettingProfileID is the only code shown that writes this key.
        String enrolledVoiceProfileID = VoiceSharedPreffUtils.getStringPreference(getApplicationContext(), "ENROLLED_VOICE_PROFILE_ID");
        if (enrolledVoiceProfileID == null) {
            enrolledVoiceVerificationService.callServiceForGettingProfileID();
        } else {
            enrolledVoiceVerificationService.callServiceForProfileVerificationBasedOnProfileID(enrolledVoiceProfileID);
        }
    }

    @Override
    public void onBackPressed() {

        // Back is ignored while the progress bar is visible, so the user cannot leave during a
        // network or verification step. Once a callback hides the bar, back works again.
        if (progressBar.getVisibility() == View.GONE) {
            super.onBackPressed();
        }
    }

    private void setApiKeyData() {

        Intent intent = getIntent();
        if (intent != null) {
            voiceEnrollApiKey = intent.getStringExtra("apiKey");
            enrolledPhrase = intent.getStringExtra("enrolledPhrase");
            if (colorCode != null) {
                colorCode = intent.getStringExtra("colorCode");
            }
        }
    }

    /**
     * Same conversion as the service's getDetectedVoiceID, with the result also kept in
     * detectedVoiceID. A null id throws NullPointerException inside the callback that passed it.
     */
    private UUID getDetectedVoiceID(String profileID) {
        // strip the dashes and build the UUID from the two 64-bit hex halves
        profileID = profileID.replace("-", "");
        detectedVoiceID = (new UUID(
                new BigInteger(profileID.substring(0, 16), 16).longValue(),
                new BigInteger(profileID.substring(16), 16).longValue()));

        return detectedVoiceID;
    }


    EnrolledVoiceVerificationService.EnrolledVoiceVerificationServiceCommunicator enrolledVoiceVerificationServiceCommunicator = new EnrolledVoiceVerificationService.EnrolledVoiceVerificationServiceCommunicator() {
        @Override
        public void getVerifiedProfileResponse(VeryfiedProfileResponse response) {

            // A response carrying an error finishes with a failed result and its error as the
            // message.
            if (response.getError() == null) {

                progressBar.setVisibility(View.VISIBLE);
                voiceVerificationService = new VoiceVerificationService(activity, voiceEnrollApiKey, getDetectedVoiceID(response.getVerificationProfileId()), serviceCommunicator);
                voiceVerificationService.verifyVoice();
            } else {
                serviceCommunicator.voiceRecognitionMessage(response.getError());
            }

        }

        @Override
        public void profileNotFound() {

            // An unknown profile ends the screen as a failed verification with this fixed message.
            serviceCommunicator.voiceRecognitionMessage("Voice profile not found");
        }

        // Unlike serviceCommunicator's version, this does not finish the screen. It only hides the
        // progress bar, which leaves the screen open and lets back work again.
        @Override
        public void voiceRecognitionMessage(String message) {

            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void isVoiceHasVerified(boolean isVerified, String VerificationProfileId) {

            // Only an accepted enrollment check proceeds to phrase verification; a rejected one
            // finishes as a rejected phrase.
            if (isVerified) {
                progressBar.setVisibility(View.VISIBLE);
                voiceVerificationService = new VoiceVerificationService(activity, voiceEnrollApiKey, getDetectedVoiceID(VerificationProfileId), serviceCommunicator);
                voiceVerificationService.verifyVoice();
            } else {
                serviceCommunicator.getVoiceConfidenceLevel(null, false);
            }
        }
    };
}
