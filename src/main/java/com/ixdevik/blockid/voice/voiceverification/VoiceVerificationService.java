/*
 * Runs a speaker-verification check on a background thread and reports the outcome to the caller.
 * It reads the fixed verifyVoice.wav file from getFilePathName() and sends that stream, with the
 * enrolled profile UUID, to SpeakerVerificationRestClient. The constructor stores the activity,
 * key, profile ID and callback that verifyVoice later reads. A call that completes delivers the
 * confidence and the accept flag on the UI thread. A VerificationException or IOException delivers
 * only the exception message.
 */
package com.ixdevik.blockid.voice.voiceverification;

import android.app.Activity;
import android.net.Uri;
import com.ixdevik.blockid.AppBlockIdSDK;
import com.ixdevik.blockid.voice.voiceenrollment.voicelegacycode.SpeakerVerificationRestClient;
import com.ixdevik.blockid.voice.voiceenrollment.voicelegacycode.contract.verification.Verification;
import com.ixdevik.blockid.voice.voiceenrollment.voicelegacycode.contract.verification.VerificationException;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Verifies a recorded voice sample against an enrolled voice profile and reports the result.
 */

public class VoiceVerificationService {
    /**
     * Implemented by the caller. voiceRecognitionMessage receives error text, and
     * getVoiceConfidenceLevel receives the confidence as a string plus whether the result was
     * ACCEPT.
     */
    public interface VoiceVerificationServiceCommunicator {
        public void voiceRecognitionMessage(String message);
        public void getVoiceConfidenceLevel(String confidenceLevel, boolean isVoiceVerified);
    }
    private static final String AUDIO_RECORDER_FILE_EXT_WAV = ".wav";
    private static final String AUDIO_RECORDER_FOLDER = "BlockIdAudio";
    /**
     * Written by the worker thread in verifyVoice and read later inside the UI-thread runnable.
     */
    private boolean isVoiceVerified = false;
    private VoiceVerificationServiceCommunicator communicator;
    private Activity activity;
    private UUID enrolledVoiceID;
    private String subscriptionKey, levelOfConfidence;

    /**
     * @param activity,subscriptionKey,enrolledVoiceID,communicator
     * Parameters used to call the voice verification service.
     */
    public VoiceVerificationService(Activity activity, String subscriptionKey, UUID enrolledVoiceID, VoiceVerificationServiceCommunicator communicator){
        this.activity = activity;
        this.enrolledVoiceID = enrolledVoiceID;
        this.subscriptionKey = subscriptionKey;
        this.communicator = communicator;

    }
    /**
     * Returns at once, and each call starts a separate thread.
     */
    public void verifyVoice() {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SpeakerVerificationRestClient verificationRestClient = new SpeakerVerificationRestClient(subscriptionKey);
                Verification verify;
                UUID verificationProfile = enrolledVoiceID;
                // Same path that getFilePathName builds, wrapped as a file Uri so the activity's
                // ContentResolver can open it. If the recording is missing, opening fails with an
                // IOException whose message goes to the communicator.
                Uri stream = Uri.fromFile(new File(getFilePathName()));
                try {
                    verify = verificationRestClient.verify(activity.getContentResolver().openInputStream(stream), verificationProfile);

                    // Only an ACCEPT result counts as verified. Any other result still reports its
                    // confidence, but with the flag false.
                    if (verify.result.name().equals("ACCEPT")) {
                        isVoiceVerified = true;
                        levelOfConfidence = String.valueOf(verify.confidence);
                    }
                    else {
                        isVoiceVerified = false;
                        levelOfConfidence = String.valueOf(verify.confidence);
                    }
                    // Posts the result through runOnUiThread so the callback runs on the main
                    // thread rather than on this worker.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            communicator.getVoiceConfidenceLevel(levelOfConfidence, isVoiceVerified);
                        }
                    });
                } catch (VerificationException e) {
                    communicator.voiceRecognitionMessage(e.getMessage());
                    e.printStackTrace();
                } catch (IOException e) {
                    communicator.voiceRecognitionMessage(e.getMessage());
                    e.printStackTrace();
                }

            }
        });
        thread.start();
    }

    /**
     * Returns the path of the .wav file used for verification, creating its folder if needed.
     */
    public static String getFilePathName() {

        // Uses the SDK instance's internal files folder, creating BlockIdAudio inside it if
        // absent, so the result is always filesDir/BlockIdAudio/verifyVoice.wav.
        File filepath = AppBlockIdSDK.getSDKInstance().getFilesDir();
        File file = new File(filepath, AUDIO_RECORDER_FOLDER);

        if (!file.exists()) {
            file.mkdirs();
        }
        return (file.getAbsolutePath() + "/" +  "verifyVoice" + AUDIO_RECORDER_FILE_EXT_WAV);
    }
}
