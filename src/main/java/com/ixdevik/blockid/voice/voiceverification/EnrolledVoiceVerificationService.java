/*
 * Drives the remote speaker-verification steps for a new or stored voice profile and reports each
 * outcome to the EnrolledVoiceVerificationServiceCommunicator passed in. For a new profile, a
 * profile is created with the en-us locale and its id is saved in shared preferences. The enrolled
 * WAV file is then submitted on worker threads until the server counts at least three enrollments,
 * and after that the verify WAV file is checked against the same profile. For an existing profile,
 * the profile is looked up by id and handed back whole. Worker-thread results reach the
 * communicator through runOnUiThread of the activity given to the constructor, and both WAV files
 * sit in one folder under the SDK instance's private files directory.
 */
package com.ixdevik.blockid.voice.voiceverification;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.ixdevik.blockid.AppBlockIdSDK;
import com.ixdevik.blockid.CommonUtils.Utils;
import com.ixdevik.blockid.R;
import com.ixdevik.blockid.voice.voiceenrollment.model.VeryfiedProfileResponse;
import com.ixdevik.blockid.voice.voiceenrollment.network.ApiHelper;
import com.ixdevik.blockid.voice.voiceenrollment.network.BlockIdServiceCommunicator;
import com.ixdevik.blockid.voice.voiceenrollment.voicelegacycode.SpeakerVerificationRestClient;
import com.ixdevik.blockid.voice.voiceenrollment.voicelegacycode.contract.EnrollmentException;
import com.ixdevik.blockid.voice.voiceenrollment.voicelegacycode.contract.verification.Result;
import com.ixdevik.blockid.voice.voiceenrollment.voicelegacycode.contract.verification.Verification;
import com.ixdevik.blockid.voice.voiceenrollment.voiceutils.VoiceSharedPreffUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EnrolledVoiceVerificationService {
    private static final String TAG = EnrolledVoiceVerificationService.class.getSimpleName();
    private Activity context;
    /**
     * Holds the latest accept or reject outcome; it is written on the verification worker thread
     * just before the runnable that passes it to isVoiceHasVerified is posted.
     */
    private boolean isVoiceVerified = false;
    /**
     * Set only by the profile-creation reply, after the JSON quotes around the id have been
     * removed.
     */
    private String verificationProfileId;
    private EnrolledVoiceVerificationServiceCommunicator communicator;
    /**
     * Passed to every SpeakerVerificationRestClient built on the enrollment and verification
     * worker threads.
     */
    private String enrollVoiceApiKey;
    /**
     * Subfolder of the app files directory that holds both recordings; each path getter creates it
     * on demand.
     */
    private static final String AUDIO_RECORDER_FOLDER = "BlockIdAudio";
    private static final String AUDIO_RECORDER_FILE_EXT_WAV = ".wav";


    /**
     * The activity serves as the toast context, as the content resolver that opens the WAV files,
     * and as the thread that receives posted results.
     */
    public EnrolledVoiceVerificationService(Activity context, String enrollVoiceApiKey, EnrolledVoiceVerificationServiceCommunicator communicator) {
        this.context = context;
        this.communicator = communicator;
        this.enrollVoiceApiKey = enrollVoiceApiKey;
    }

    /**
     * Fetches the profile with the given id. On HTTP 200 the parsed body goes to
     * getVerifiedProfileResponse; every other status goes to profileNotFound.
     */
    public void callServiceForProfileVerificationBasedOnProfileID(String profileID) {
        ApiHelper apiHelper = ApiHelper.getInstance(context, "https://westus.api.cognitive.microsoft.com/spid/v1.0/");
        Call<VeryfiedProfileResponse> verifiedProfileResponseCall = apiHelper.getService(BlockIdServiceCommunicator.class).getProfileVerificaton(profileID);
        verifiedProfileResponseCall.enqueue(new Callback<VeryfiedProfileResponse>() {
            @Override
            public void onResponse(Call<VeryfiedProfileResponse> call, Response<VeryfiedProfileResponse> response) {

                try {

                    // Only exactly 200 counts as found, so another success code such as 201 or 204
                    // is still reported as profileNotFound.
                    if (response.code() == 200) {
                        VeryfiedProfileResponse profileResponse = response.body();
                        communicator.getVerifiedProfileResponse(profileResponse);
                    } else {
                        communicator.profileNotFound();
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
            }

            @Override
            public void onFailure(Call<VeryfiedProfileResponse> call, Throwable t) {

                // Retrofit on Android delivers callbacks on the main thread, so the toasts are
                // shown directly. A timeout only shows a toast. A refused connection or any other
                // Exception also sends the app back to its splash screen through Utils, and an
                // Error is only logged. No communicator method runs on any failure.
                if (t instanceof SocketTimeoutException) {
                    Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_LONG).show();
                } else if (t instanceof ConnectException) {
                    Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.slow_Connection_detected, Toast.LENGTH_LONG).show();
                    Utils.callAppSplashActivity();

                } else if (t instanceof Exception) {
                    Toast.makeText(AppBlockIdSDK.getSDKInstance(),R.string.something_Went_wrong, Toast.LENGTH_LONG).show();
                    Utils.callAppSplashActivity();
                } else {
                    Log.e(TAG, t.toString());
                }
            }
        });
    }

    /**
     * Creates a new en-us profile, stores its id under ENROLLED_VOICE_PROFILE_ID and starts
     * enrollment with it. The stored id is what makes the next VerificationViaVoiceActivity look
     * the profile up instead of creating another one.
     */
    public void callServiceForGettingProfileID() {
        JsonObject gsonObject = new JsonObject();
        gsonObject.addProperty("locale", "en-us");
        ApiHelper apiHelper = ApiHelper.getInstance(context, "https://westus.api.cognitive.microsoft.com/spid/v1.0/");
        Call<JsonObject> getProfileIDResponse = apiHelper.getService(BlockIdServiceCommunicator.class).createProfile(gsonObject);
        getProfileIDResponse.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                try {
                    // A non-2xx reply gives a null body, so the next line throws a
                    // NullPointerException; the catch turns that into a voiceRecognitionMessage.
                    JsonObject gsonObject = response.body();
                    // String.valueOf on a JsonElement yields the JSON form with surrounding
                    // quotes, which the next line strips. A missing field gives the text "null",
                    // and UUID.fromString then fails in enrollment, which reports it.
                    verificationProfileId = String.valueOf(gsonObject.get("verificationProfileId"));
                    verificationProfileId = verificationProfileId.replace("\"", "");
                    // The id is saved before enrollment starts, so it stays stored even if the
                    // enrollment or verification that follows fails.
                    VoiceSharedPreffUtils.setStringPreference(context, "ENROLLED_VOICE_PROFILE_ID", verificationProfileId);
                    callServiceForEnrollVoiceRecord(verificationProfileId);
                } catch (Exception e) {
                    e.getMessage();
                    Log.d(TAG, "" + e.getMessage());
                    // Posted to the UI thread so that this callback, like the worker-thread error
                    // paths, reaches the communicator on the main thread.
                    context.runOnUiThread(new Runnable() {//send to main
                        @Override
                        public void run() {
                            communicator.voiceRecognitionMessage(e.getMessage());
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                // Same failure handling as the profile lookup: toasts or a splash restart, but no
                // communicator call, so the waiting screen gets no result.
                if (t instanceof SocketTimeoutException) {
                    Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_LONG).show();
                } else if (t instanceof ConnectException) {
                    Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.slow_Connection_detected, Toast.LENGTH_LONG).show();
                    Utils.callAppSplashActivity();
                } else if (t instanceof Exception) {
                    Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.something_Went_wrong, Toast.LENGTH_LONG).show();
                    Utils.callAppSplashActivity();
                } else {
                    Log.e(TAG, t.toString());
                }
            }
        });
    }

    /**
     * Callbacks to the hosting screen. Each one arrives on the main thread, either through
     * Retrofit's callback or through runOnUiThread.
     */
    public interface EnrolledVoiceVerificationServiceCommunicator {
        void getVerifiedProfileResponse(VeryfiedProfileResponse response);

        void profileNotFound();

        void voiceRecognitionMessage(String message);

        /**
         * Receives the accept or reject outcome of checking the verify recording against the given
         * profile id.
         */
        void isVoiceHasVerified(boolean isVerified, String VerificationProfileId);


    }

    private void callServiceForProfileVerificationBasedOnProfileIDold(String profileID) {
        ApiHelper apiHelper = ApiHelper.getInstance(context, "https://westus.api.cognitive.microsoft.com/spid/v1.0/");
        Call<VeryfiedProfileResponse> verifiedProfileResponseCall = apiHelper.getService(BlockIdServiceCommunicator.class).getProfileVerificaton(profileID);
        verifiedProfileResponseCall.enqueue(new Callback<VeryfiedProfileResponse>() {
            @Override
            public void onResponse(Call<VeryfiedProfileResponse> call, Response<VeryfiedProfileResponse> response) {

                try {

                    if (response.code() == 200) {
                        VeryfiedProfileResponse profileResponse = response.body();
                        callServiceForEnrollVoiceRecord(profileResponse.getVerificationProfileId());
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
            }

            @Override
            public void onFailure(Call<VeryfiedProfileResponse> call, Throwable t) {

                if (t instanceof SocketTimeoutException) {
                    Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_LONG).show();
                } else if (t instanceof ConnectException) {
                    Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.slow_Connection_detected, Toast.LENGTH_LONG).show();
                    Utils.callAppSplashActivity();
                } else if (t instanceof Exception) {
                    Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.something_Went_wrong, Toast.LENGTH_LONG).show();
                    Utils.callAppSplashActivity();
                } else {
                    Log.e(TAG, t.toString());
                }
            }
        });
    }

    /**
     * Runs one enrollment round on a new thread, streaming the enrolled WAV file to the server.
     * Once the returned enrollmentsCount is 3 or more, verification starts; below that the method
     * calls itself, so each round uploads the same file on a fresh thread. For example, counts of
     * 1, then 2, then 3 give three uploads followed by one verification call.
     */
    public void callServiceForEnrollVoiceRecord(String profileId) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                SpeakerVerificationRestClient speakerVerificationRestClient = new SpeakerVerificationRestClient(enrollVoiceApiKey);

                try {
                    // The file is opened through the content resolver with a file Uri, so a
                    // missing recording surfaces as a FileNotFoundException.
                    File audioFile = new File(getEnrolledVoiceFilePathName());
                    Uri audioURI = Uri.fromFile(audioFile);
                    // three enrollments are needed before the profile can be verified
                    if (speakerVerificationRestClient.enroll(context.getContentResolver().openInputStream(audioURI), UUID.fromString(profileId)).enrollmentsCount >= 3) {
                        callServiceForVerifiedVoiceRecord(profileId);
                    } else {
                        callServiceForEnrollVoiceRecord(profileId);
                    }
                } catch (FileNotFoundException fileNotFoundException) {
                    // Caught ahead of its superclass IOException, but reported the same way: its
                    // message goes to voiceRecognitionMessage on the UI thread.
                    fileNotFoundException.printStackTrace();
                    context.runOnUiThread(new Runnable() {//send to main
                        @Override
                        public void run() {

                            communicator.voiceRecognitionMessage(fileNotFoundException.getMessage());
                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                    context.runOnUiThread(new Runnable() {//send to main
                        @Override
                        public void run() {

                            communicator.voiceRecognitionMessage(e.getMessage());
                        }
                    });
                } catch (EnrollmentException | RuntimeException e) {
                    // RuntimeException: UUID.fromString rejects a null or malformed profile id
                    // (such as the text "null" when the server reply lacked the id).
                    e.printStackTrace();
                    context.runOnUiThread(new Runnable() {//send to main
                        @Override
                        public void run() {

                            communicator.voiceRecognitionMessage(e.getMessage());
                        }
                    });
                }
            }
        });
        thread.start();

    }

    /**
     * Verifies the verify WAV file against the profile on a new thread, converting the string id
     * with getDetectedVoiceID. An ACCEPT or REJECT result is sent to isVoiceHasVerified with the
     * id as it was given. Any other result calls no communicator method. Any exception, including
     * one from a malformed id, goes to voiceRecognitionMessage.
     */
    public void callServiceForVerifiedVoiceRecord(String mVerificationProfileId) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                SpeakerVerificationRestClient speakerVerificationRestClient = new SpeakerVerificationRestClient(enrollVoiceApiKey);

                try {

                    File audioFile = new File(getverifyFilePathName());
                    Uri audioURI = Uri.fromFile(audioFile);
                    Verification verification = speakerVerificationRestClient.verify(context.getContentResolver().openInputStream(audioURI), getDetectedVoiceID(mVerificationProfileId));
                    if (verification.result == Result.ACCEPT) {
                        isVoiceVerified = true;
                        context.runOnUiThread(new Runnable() {//send to main
                            @Override
                            public void run() {

                                communicator.isVoiceHasVerified(isVoiceVerified, mVerificationProfileId);
                            }
                        });

                    } else if (verification.result == Result.REJECT) {
                        isVoiceVerified = false;
                        context.runOnUiThread(new Runnable() {//send to main
                            @Override
                            public void run() {

                                communicator.isVoiceHasVerified(isVoiceVerified, mVerificationProfileId);
                            }
                        });

                    }
                } catch (Exception e) {
                    Log.e(TAG, "" + e.getMessage());
                    context.runOnUiThread(new Runnable() {//send to main
                        @Override
                        public void run() {

                            communicator.voiceRecognitionMessage(e.getMessage());
                        }
                    });

                }
            }
        });
        thread.start();
    }

    /**
     * Returns the path of the enrollment recording, creating the BlockIdAudio folder first if it
     * is absent; the file itself is neither created nor checked here.
     */
    public static String getEnrolledVoiceFilePathName() {

        String baseStorageDirectory = AppBlockIdSDK.getSDKInstance().getFilesDir().getAbsolutePath();
        File folder = new File(baseStorageDirectory, AUDIO_RECORDER_FOLDER);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder.getAbsolutePath() + "/myEnrolledVoice" + AUDIO_RECORDER_FILE_EXT_WAV);
        return file.getAbsolutePath();
    }

    /**
     * Uses the same folder rule as the enrollment path but the file name verifyVoice.wav, so the
     * two recordings never share a file.
     */
    public static String getverifyFilePathName() {

        String baseStorageDirectory = AppBlockIdSDK.getSDKInstance().getFilesDir().getAbsolutePath();
        File folder = new File(baseStorageDirectory, AUDIO_RECORDER_FOLDER);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder.getAbsolutePath() + "/verifyVoice" + AUDIO_RECORDER_FILE_EXT_WAV);
        return file.getAbsolutePath();
    }

    /**
     * Parses a 32-hex-digit id into a UUID. For 12345678-9abc-def0-1234-56789abcdef0, each half is
     * 123456789abcdef0. longValue keeps the low 64 bits, so a half such as f000000000000000
     * becomes a negative long, which is how UUID holds the top bit. Fewer than 17 digits throw
     * StringIndexOutOfBoundsException, and non-hex text throws NumberFormatException.
     */
    private UUID getDetectedVoiceID(String voiceIdStr) {
        // strip the dashes and build the UUID from the two 64-bit hex halves
        voiceIdStr = voiceIdStr.replace("-", "");

        return new UUID(
                new BigInteger(voiceIdStr.substring(0, 16), 16).longValue(),
                new BigInteger(voiceIdStr.substring(16), 16).longValue());
    }


}
