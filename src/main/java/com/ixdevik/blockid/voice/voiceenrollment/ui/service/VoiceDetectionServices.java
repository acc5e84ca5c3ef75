/*
 * Drives voice enrollment and verification against a remote speaker-verification REST service and
 * reports every outcome to the caller's VoiceServiceCommunicator. The shared verificationProfileId
 * comes from preferences at construction, or from callServiceForGettingProfileID, which creates a
 * profile, saves its id and then checks that profile's status. Audio recorded to the fixed path
 * from getFilePathName is then sent by callServiceForUpLoadVoiceRecord for enrollment, or by
 * calllServiceForVerifiedVoiceRecord for verification, which saves the result to preferences. So a
 * profile id must exist and the audio file must be written before either upload is called. REST
 * calls run through Retrofit callbacks, while the two uploads use a blocking client on a new
 * thread and post their results back with runOnUiThread.
 */
package com.ixdevik.blockid.voice.voiceenrollment.ui.service;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixdevik.blockid.AppBlockIdSDK;
import com.ixdevik.blockid.CommonUtils.Utils;
import com.ixdevik.blockid.R;
import com.ixdevik.blockid.voice.voiceenrollment.model.PhraseListResponse;
import com.ixdevik.blockid.voice.voiceenrollment.model.VeryfiedProfileResponse;
import com.ixdevik.blockid.voice.voiceenrollment.network.ApiHelper;
import com.ixdevik.blockid.voice.voiceenrollment.network.BlockIdServiceCommunicator;
import com.ixdevik.blockid.voice.voiceenrollment.voicelegacycode.SpeakerVerificationRestClient;
import com.ixdevik.blockid.voice.voiceenrollment.voicelegacycode.contract.EnrollmentException;
import com.ixdevik.blockid.voice.voiceenrollment.voicelegacycode.contract.verification.Enrollment;
import com.ixdevik.blockid.voice.voiceenrollment.voicelegacycode.contract.verification.Verification;
import com.ixdevik.blockid.voice.voiceenrollment.voiceutils.VoiceSharedPreffUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One instance is bound to one Activity and one communicator; its methods only start asynchronous
 * work and return at once.
 */
public class VoiceDetectionServices {

    /**
     * Used for preference reads and writes and for runOnUiThread, so results reach the
     * communicator on the UI thread.
     */
    private Activity context;
    /**
     * Last verification outcome; it is written on the worker thread and read inside the Runnable
     * it posts.
     */
    private boolean isVoiceVerified = false;
    /**
     * Passed as the client secret to SpeakerVerificationRestClient; the Retrofit calls in this
     * class do not use it.
     */
    private String enrollVoiceApiKey;
    /**
     * verificationProfileId is shared by every call and reassigned by profile creation and by
     * getProfiles; the other two are filled only by verification.
     */
    private String verificationProfileId, enrolledVoicePhrase, enrolledVoiceAudioPath;
    private VoiceServiceCommunicator communicator;

    /**
     * Combined with the app files directory by getFilePathName to form the one audio path that
     * enrollment and verification read.
     */
    private static final String AUDIO_RECORDER_FOLDER = "BlockIdAudio";
    private static final String AUDIO_RECORDER_FILE_EXT_WAV = ".wav";
    private static final String TAG = "voice";

    public VoiceDetectionServices(Activity context, VoiceServiceCommunicator communicator, String voiceMasterKey) {
        this.context = context;
        this.communicator = communicator;
        this.enrollVoiceApiKey = voiceMasterKey;
        // Restores the id saved by an earlier profile creation, so enrollment or verification can
        // go on without creating a new profile.
        this.verificationProfileId = VoiceSharedPreffUtils.getStringPreference(this.context, "ENROLLED_VOICE_PROFILE_ID");
    }

    /**
     * Results come back only through these callbacks; phrase lists, enrollment counts,
     * verification results and most error messages are posted with runOnUiThread.
     */
    public interface VoiceServiceCommunicator {
        void getPhraseListResponse(List<PhraseListResponse> response);

        void getVerifiedProfileResponse(VeryfiedProfileResponse profileResponse);

        void isVoiceHasVerified(boolean isVerified);

        void profileNotFound();

        void voiceRecognitionMessage(String message);

        void updateEnrollmentCounter(Enrollment enrollmentResult);
    }

    //--------------------------Service API Method for Creating Voice Enrollment Profile---------------

    public void callServiceForGettingProfileID() {

        // JSON body for createProfile; the locale chosen here fixes the language of the phrases
        // the profile accepts.
        JsonObject params = new JsonObject();
        params.addProperty("locale", "en-us");
        ApiHelper.getInstance(context, "https://westus.api.cognitive.microsoft.com/spid/v1.0/").getService(BlockIdServiceCommunicator.class).createProfile(params).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    // An error status leaves the body null, so the get below throws and the catch
                    // reports the message.
                    JsonObject profileResponse = response.body();
                    // String.valueOf on a JsonElement gives its JSON text, quotes included; for
                    // example "abc-123" in quotes becomes abc-123 in plain text after the replace
                    // below.
                    verificationProfileId = String.valueOf(profileResponse.get("verificationProfileId"));
                    if (verificationProfileId != null) {
                        verificationProfileId = verificationProfileId.replace("\"", "");
                        // Saved before the status check, so later enrollment and verification
                        // calls, and new instances, use this id.
                        VoiceSharedPreffUtils.setStringPreference(context, "ENROLLED_VOICE_PROFILE_ID", verificationProfileId);
                        // A new profile is checked at once, so the caller gets
                        // getVerifiedProfileResponse or profileNotFound without a separate call.
                        callServiceForProfileVerificationBasedOnProfileID(verificationProfileId);
                    }
                } catch (Exception ee) {
                    ee.getMessage();
                    Log.d(TAG, "" + ee.getMessage());
                    // The message is posted to the UI thread like the other results, since the
                    // communicator may touch views.
                    context.runOnUiThread(new Runnable() {
                        public void run() {
                            communicator.voiceRecognitionMessage(ee.getMessage());
                        }
                    });
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Timeouts only show a toast; connection errors and other Exceptions also call
                // Utils.callAppSplashActivity, and non-Exception throwables such as Errors are
                // only logged.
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

    //--------------------------Service API Method for Get Profiles and Delete Profile ID--------------

     /*-----------  Note: we can get the list of profile from this method and pass the profile id to the Delete Api for deleting the profile
                       currently we are deleting profile in response of get Profile --------------       */

    public void getProfiles() {
        JsonObject jsonParams = new JsonObject();
        jsonParams.addProperty("locale", "en-us");
        // Deletes every profile returned by the service, one request per entry; an empty array
        // deletes nothing, and an error status (null body) is reported as a message.
        ApiHelper.getInstance(context, "https://westus.api.cognitive.microsoft.com/spid/v1.0/").getService(BlockIdServiceCommunicator.class).getProfiles().enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                JsonArray profileArray = response.body();
                // The early return keeps the loop from running on a failed listing.
                if (profileArray == null) {
                    communicator.voiceRecognitionMessage(response.message());
                    return;
                }

                for (int i = 0; i < profileArray.size(); i++) {
                    // Each array element must be a JSON object, since the cast fails otherwise.
                    JsonObject jsonObject = (JsonObject) profileArray.get(i);
                    // The field is overwritten on each pass, so after the loop it holds the last
                    // listed id.
                    verificationProfileId = String.valueOf(jsonObject.get("verificationProfileId")).replace("\"", "");
                    // Deletes are started one after another without waiting, so they can finish in
                    // any order.
                    callServiceForDeletingProfileID(verificationProfileId);
                }

            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                // Same classification as profile creation, except that other throwables are also
                // sent to the communicator as a message.
                if (t instanceof SocketTimeoutException) {
                    Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_LONG).show();
                } else if (t instanceof ConnectException) {
                    Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.slow_Connection_detected, Toast.LENGTH_LONG).show();
                    Utils.callAppSplashActivity();
                } else if (t instanceof Exception) {
                    Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.something_Went_wrong, Toast.LENGTH_LONG).show();
                    Utils.callAppSplashActivity();
                } else {
                    t.getMessage();
                    Log.d(TAG, "" + t.getMessage());
                    communicator.voiceRecognitionMessage(t.getMessage());
                }
            }
        });
    }

    //--------------------------Service API Method for Delete Profile ID----------------------------

    public void callServiceForDeletingProfileID(String verificationProfileId) {
        JsonObject deleteParms = new JsonObject();
        deleteParms.addProperty("locale", "en-us");
        ApiHelper.getInstance(context, "https://westus.api.cognitive.microsoft.com/spid/v1.0/").getService(BlockIdServiceCommunicator.class).deleteProfile(verificationProfileId).enqueue(new Callback<JsonObject>() {
            // Every HTTP status, errors included, ends here with no callback; only transport
            // failures reach onFailure.
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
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


    //--------------------------Service API Method for Verify Profile----------------------------

    public void callServiceForProfileVerificationBasedOnProfileID(String verificationProfileId) {

        // The parameter shadows the field, so the id passed in is queried, not the stored one.
        ApiHelper.getInstance(context, "https://westus.api.cognitive.microsoft.com/spid/v1.0/").getService(BlockIdServiceCommunicator.class).getProfileVerificaton(verificationProfileId).enqueue(new Callback<VeryfiedProfileResponse>() {
            @Override
            public void onResponse(Call<VeryfiedProfileResponse> call, Response<VeryfiedProfileResponse> response) {
                try {
                    // Only status 200 counts as found; any other status, such as 404 for a deleted
                    // id, goes to profileNotFound.
                    if (response.code() == 200) {
                        VeryfiedProfileResponse profileResponse = response.body();
                        communicator.getVerifiedProfileResponse(profileResponse);
                    } else {
                        communicator.profileNotFound();
                    }
                } catch (Exception e) {
                    // Exceptions thrown by the communicator callbacks stop here and are not passed
                    // on.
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
                }
                // Runs for every failure, so a timeout or connection error is logged as well as
                // shown in a toast.
                Log.e(TAG, t.toString());


            }
        });
    }

    //--------------------------Service API Method for Voice Phase List-----------------------------

    public void callServiceForVoicePhrase() {
        // Sent as query parameters; the LinkedHashMap keeps insertion order in the request.
        LinkedHashMap<String, String> paramMap = new LinkedHashMap<>();
        paramMap.put("locale", "en-us");
        ApiHelper.getInstance(context, "https://westus.api.cognitive.microsoft.com/spid/v1.0/").getService(BlockIdServiceCommunicator.class).getPhraseResponse(paramMap).enqueue(new Callback<List<PhraseListResponse>>() {
            @Override
            public void onResponse(Call<List<PhraseListResponse>> call, Response<List<PhraseListResponse>> response) {
                try {
                    // An error status gives a null body, which is handed to the communicator as it
                    // is.
                    final List<PhraseListResponse> voicePhraseList = response.body();
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            communicator.getPhraseListResponse(voicePhraseList);
                        }
                    });
                } catch (Exception ee) {
                    ee.printStackTrace();
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            communicator.voiceRecognitionMessage(ee.getMessage());
                        }
                    });
                }

            }

            @Override
            public void onFailure(Call<List<PhraseListResponse>> call, Throwable t) {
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


    //---------- Upload Audio File for Enrollment ---------

    public void callServiceForUpLoadVoiceRecord() {
        // Copied into a final local so the worker thread's Runnable can capture it.
        final String clientSecret = enrollVoiceApiKey; //api key of the service
        // The legacy client blocks on network I/O, which Android forbids on the main thread, so
        // each upload gets its own thread.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                SpeakerVerificationRestClient client = new SpeakerVerificationRestClient(clientSecret);
                try {
                    // Reads whatever was last recorded to the shared path, so the recording must
                    // be finished before this is called.
                    File file = new File(getFilePathName());
                    Uri filePath = Uri.fromFile(file);
                    // UUID.fromString throws an unchecked exception when the profile id is null or
                    // malformed; it is caught below and reported like the other failures.
                    final Enrollment enrollResult = client.enroll(context.getContentResolver().openInputStream(filePath), UUID.fromString(verificationProfileId));
                    // Each call enrolls one sample; the caller tracks progress through the
                    // Enrollment passed to updateEnrollmentCounter.
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            communicator.updateEnrollmentCounter(enrollResult);

                        }
                    });

                } catch (final FileNotFoundException e) {
                    e.printStackTrace();
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            communicator.voiceRecognitionMessage(e.getMessage());

                        }
                    });
                } catch (final IOException e) {
                    e.printStackTrace();
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            communicator.voiceRecognitionMessage(e.getMessage());

                        }
                    });
                } catch (final EnrollmentException | RuntimeException e) {
                    e.printStackTrace();
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            communicator.voiceRecognitionMessage(e.getMessage());
                        }
                    });
                }


            }
        });
        // The method returns once the thread starts; every result or error arrives later through
        // the communicator.
        thread.start();
    }


    //---------- Verify Audio File ---------

    public void calllServiceForVerifiedVoiceRecord() {
        final String clientSecret = enrollVoiceApiKey; //api key of the service
        Thread thread = new Thread(new Runnable() {
            public void run() {
                SpeakerVerificationRestClient client = new SpeakerVerificationRestClient(clientSecret);
                try {
                    File file = new File(getFilePathName());
                    Uri verificationFilePath = Uri.fromFile(file);
                    // Stored as a file URI string, and saved to preferences only if the voice is
                    // accepted.
                    enrolledVoiceAudioPath = verificationFilePath.toString();
                    // The parsing of verificationProfileId throws the same way it does in
                    // enrollment, and the catch below reports it.
                    final Verification verifyResult = client.verify(context.getContentResolver().openInputStream(verificationFilePath), UUID.fromString(verificationProfileId));
                    // The enum is compared by name, so only ACCEPT counts as verified; every other
                    // result takes the reject branch.
                    if (verifyResult.result.name().equals("ACCEPT")) {
                        isVoiceVerified = true;
                        enrolledVoicePhrase = verifyResult.phrase;
                        // Path, phrase and enrolled flag are saved together, so preferences
                        // describe the same accepted sample.
                        VoiceSharedPreffUtils.setStringPreference(context, "ENROLLED_VOICE_PATH", enrolledVoiceAudioPath);
                        VoiceSharedPreffUtils.setStringPreference(context, "ENROLLED_VOICE_PHRASE", verifyResult.phrase);
                        VoiceSharedPreffUtils.setBooleanPreference(context, "IS_VOICE_ENROLLED", isVoiceVerified);
                        context.runOnUiThread(new Runnable() {
                            public void run() {
                                communicator.isVoiceHasVerified(isVoiceVerified);
                            }
                        });
                    } else {
                        isVoiceVerified = false;
                        // A rejection clears the saved path and phrase and sets the enrolled flag
                        // to false, dropping any earlier accepted sample.
                        VoiceSharedPreffUtils.setStringPreference(context, "ENROLLED_VOICE_PATH", "");
                        VoiceSharedPreffUtils.setStringPreference(context, "ENROLLED_VOICE_PHRASE", null);
                        VoiceSharedPreffUtils.setBooleanPreference(context, "IS_VOICE_ENROLLED", isVoiceVerified);

                        context.runOnUiThread(new Runnable() {
                            public void run() {
                                communicator.isVoiceHasVerified(isVoiceVerified);
                            }
                        });
                    }

                } catch (final Exception ee) {
                    // Log.e rejects a null message, and exceptions such as NullPointerException
                    // can have one, so the message is logged as text.
                    Log.e(TAG, "" + ee.getMessage());
                    // The message goes to the UI thread; the saved preferences may be half-updated
                    // if the failure came after the first write.
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            communicator.voiceRecognitionMessage(ee.getMessage());
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Static and fixed, so every recording replaces the last; for example it gives
     * <filesDir>/BlockIdAudio/myEnrolledVoice.wav.
     */
    public static String getFilePathName() {
        String filepath = AppBlockIdSDK.getSDKInstance().getFilesDir().getAbsolutePath();
        File file = new File(filepath, AUDIO_RECORDER_FOLDER);
        // Creates the folder on first use; the mkdirs result is ignored and the path is returned
        // in either case.
        if (!file.exists()) {
            file.mkdirs();
        }
        return (file.getAbsolutePath() + "/myEnrolledVoice"
                + AUDIO_RECORDER_FILE_EXT_WAV);
    }

}
