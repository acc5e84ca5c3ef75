/*
 * Drives a voice enrollment toggle on a screen: the five-argument constructor binds the switch
 * views, paints their state from the stored enrollment flag and routes every tap to clickVoice. An
 * unenrolled but registered user gets an audio permission request on Android M and above, or a
 * direct launch of the voice SDK with request code 200 below it. The caller then hands the SDK's
 * result Intent to setVoiceData, which merges the voice fields into the stored registration JSON,
 * encrypts it and uploads it. The fields encodedJSON and voiceEnrollStatus carry that upload's
 * payload and purpose to the response observer, which saves the data and notifies the
 * VoiceStatusCommunicator on success.
 */
package com.pelvatix.verizonidauth.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.google.gson.JsonObject;
import com.ixdevik.blockid.api.updateuserdata.UpdateUserDataRestService;
import com.ixdevik.blockid.voice.voiceenrollment.voiceabstraction.VoiceEnrollingSdk;
import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.utils.AppLogger;
import com.pelvatix.verizonidauth.utils.InternetNetworkUtil;
import com.pelvatix.verizonidauth.utils.RuntimePermissionUtils;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;
import com.pelvatix.verizonidauth.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceHelper {

    /**
     * Stays null when the SDK constructor throws in setSdkKeys, and is never created by the
     * two-argument constructor.
     */
    private VoiceEnrollingSdk voiceEnrollingSdk = null;
    private static final String voiceEnrollApiKey = "YOUR_VOICE_ENROLL_API_KEY";
    private Context context;
    private Activity activity;
    private View v, mSwitch_btn_voice_recognition, mSwitch_btn_voice_recognitionON;
    private ProgressDialog progressDialog;
    private UpdateUserDataRestService updateUserDataRestServiceModel;
    private TextView txtVoice;
    /**
     * Set in setVoiceData and read again by the response observer, so the string saved locally on
     * success is the same one that was uploaded.
     */
    private String encodedJSON = "";
    private JSONObject storedRegistrationJSON = null;
    private VoiceStatusCommunicator voiceStatusCommunicator = null;
    /**
     * The observer picks isRemoved or isEnrolled on the communicator from this value; while it is
     * null, neither callback runs.
     */
    private VoiceEnrollStatus voiceEnrollStatus = null;

    private enum VoiceEnrollStatus{
        isEnrolled,
        isRemoved
    }

    /**
     * Only prepares the progress dialog; the views and SDK stay null, so switchON, switchOFF and
     * clickVoice need the five-argument constructor.
     */
    public VoiceHelper(Context context,Activity activity){
        this.activity = activity;
        this.context = context;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
    }

    /**
     * v must be assigned before setVoiceSwitch, which looks up every switch view inside it, and
     * the SDK is created first so a tap can launch it.
     */
    public VoiceHelper(View v, Context context, Activity activity, VoiceStatusCommunicator voiceStatusCommunicator, boolean isEnrolledVoice) {
        this.v = v;
        this.activity = activity;
        this.context = context;
        this.voiceStatusCommunicator = voiceStatusCommunicator;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        setSdkKeys(this.activity);
        setVoiceSwitch();
    }

    /**
     * On failure the exception message is shown as a toast and the SDK reference is left null.
     */
    private void setSdkKeys(Activity activity) {
        try {
            voiceEnrollingSdk = new VoiceEnrollingSdk(voiceEnrollApiKey);
        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The visible switch is set from the stored flag before the listeners are attached; the row
     * and both switch views all lead to the same clickVoice.
     */
    private void setVoiceSwitch() {
        View dlVoice = v.findViewById(R.id.dl_voice);
        mSwitch_btn_voice_recognition = v.findViewById(R.id.switch_btn_voice_recognition);
        mSwitch_btn_voice_recognitionON = v.findViewById(R.id.switch_btn_voice_recognition_on);
        txtVoice = (TextView) v.findViewById(R.id.txtVoice);
        txtVoice.setTypeface(Utils.setIdentityRowText(context));
        setVoiceEnrollment();

        dlVoice.setOnClickListener(view -> clickVoice());

        mSwitch_btn_voice_recognition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickVoice();
            }
        });

        mSwitch_btn_voice_recognitionON.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickVoice();
            }
        });
    }

    /**
     * When offline, the message is shown and the switch is forced to the off view; openSettings is
     * called in both branches.
     */
    public void clickVoice(){
        if (InternetNetworkUtil.isInternetConnected(activity)) {
            callEnrollVoice(isVoiceEnrolled());
        } else {
            InternetNetworkUtil.showInternetMessage(activity);
            switchOFF();
        }
        InternetNetworkUtil.openSettings(activity);
    }

    /**
     * toggle action for enroll voice
     *
     * @param isVoiceEnrolled - status of voice enrolled
     */
    private void callEnrollVoice(boolean isVoiceEnrolled) {
        if (InternetNetworkUtil.isInternetConnected(activity)) {
            if (isVoiceEnrolled) {
                voiceEnrollAlert();
            } else {
                //Check for Registration status - Scan QR Code
                if (Utils.isRegistrationComplete(activity)) {
                    // From Android M the audio permission is asked at runtime, and the outcome
                    // arrives later through permissionCommunicator rather than on this call stack.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        RuntimePermissionUtils runtimePermission = new RuntimePermissionUtils(activity, permissionCommunicator);
                        runtimePermission.requestUsersPermission(RuntimePermissionUtils.AUDIO_REQUEST_CODE);
                    } else {
                        try {
                            // Uses the same request code 200 as the permission callback, so the
                            // result handler sees one code whichever path launched the SDK.
                            voiceEnrollingSdk.callVoiceEnrollingSdk(activity, 200);
                        } catch (Exception e) {
                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(activity, "Please complete your registration by scanning QR code first", Toast.LENGTH_SHORT).show();
                }

            }

        } else {
            InternetNetworkUtil.showInternetMessage(activity);
        }
        InternetNetworkUtil.openSettings(activity);
    }


    /**
     * Shows exactly one of the two switch views, matching the flag read through Utils.
     */
    private void setVoiceEnrollment() {
        if(isVoiceEnrolled()){
            switchON();
        } else {
            switchOFF();
        }
    }

    private boolean isVoiceEnrolled(){
        return Utils.isVoiceEnrolled(context);
    }

    private void voiceEnrollAlert() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Voice is already enrolled.");
        builder.setIcon(R.drawable.logo);
        builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing with Ok keeps the switch in the on view, since enrollment is
                // unchanged.
                switchON();
            }
        });

        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Only the audio result is acted on: granted launches the SDK with code 200, denied resets the
     * switch and offers the settings dialog; the camera callback does nothing.
     */
    private RuntimePermissionUtils.PermissionCommunicator permissionCommunicator = new RuntimePermissionUtils.PermissionCommunicator() {
        @Override
        public void isCameraPermissionAllowed(boolean status) {

        }

        @Override
        public void isAudioPermissionAllowed(boolean status) {
            if (status)
                voiceEnrollingSdk.callVoiceEnrollingSdk(activity, 200);
            else {
                switchOFF();
                showPermissionsAlertForVoice();
            }
        }
    };

    private void showPermissionsAlertForVoice() {
        // Either choice is offered: open the app settings, or cancel and reset the switch to off.
        new AlertDialog.Builder(context)
                .setTitle("Permissions required!")
                .setMessage("App needs few permissions to work properly. Grant them in settings.")
                .setPositiveButton("GOTO SETTINGS", (dialog, which) -> RuntimePermissionUtils.openSettings(activity)).setNegativeButton("CANCEL", (dialog, which) -> switchOFF()).show();
    }


    /**
     * Callbacks for changes of the voice enrollment status.
     */
    public interface VoiceStatusCommunicator {
        void isEnrolled();
        void isRemoved();
    }

    /**
     * Does nothing unless the result's isVoiceEnrolled extra is true; the voice id, phrase and
     * path are read whether or not it is.
     */
    public void setVoiceData(Intent data){
        boolean isVoiceEnrolled = data.getBooleanExtra("isVoiceEnrolled",false);
        String enrolledVoiceId = data.getStringExtra("enrolledVoiceId");
        String enrolledVoicePhrase = data.getStringExtra("enrolledVoicePhrase");
        String enrolledVoicePath = data.getStringExtra("enrolledVoicePath");

        if(isVoiceEnrolled){
            storedRegistrationJSON = KeyChainService.retrieveJSONDataFromBase64(activity, "qrCodeRegistrationBase64String");

            try {
                JSONObject voiceDataJSONObject = new JSONObject();
                voiceDataJSONObject.put("ENROLLED_VOICE_ID", enrolledVoiceId);
                voiceDataJSONObject.put("ENROLLED_VOICE_PHRASE", enrolledVoicePhrase);
                voiceDataJSONObject.put("ENROLLED_VOICE_PATH", enrolledVoicePath);

                // Replaces any existing "voicedata" entry, so only the latest enrollment is kept
                // in the payload.
                storedRegistrationJSON.put("voicedata", voiceDataJSONObject);

                encodedJSON = Utils.getEncryptedStringFromWalletPrivateKey(storedRegistrationJSON.toString(), context);
                // The status is set before the upload starts so the observer can tell which
                // callback to fire when the response arrives.
                voiceEnrollStatus = VoiceEnrollStatus.isEnrolled;

                updateUserEnrolledData(encodedJSON);

            } catch (JSONException e) {
                // On a JSON error the trace is printed and no upload happens, leaving the stored
                // data and switch unchanged.
                e.printStackTrace();
            }

        }
    }

    /**
     * The cast requires the activity to be a LifecycleOwner, and the observer follows its
     * lifecycle; the "did" preference identifies the user in the request.
     */
    private void updateUserEnrolledData(String encodedString) {
        progressDialog.show();
        String did = SharedPrefsUtils.getStringPreference(activity, "did");
        updateUserDataRestServiceModel = new UpdateUserDataRestService(activity, did, encodedString);

        updateUserDataRestServiceModel.getUpdateUserDataResponse().observe((LifecycleOwner) activity, new Observer<JsonObject>() {
            @Override
            public void onChanged(@Nullable JsonObject responseBody) {
                progressDialog.hide();
                // Codes are compared as strings: "200" saves the encrypted payload, reloads the
                // stored JSON, notifies the communicator, records a transaction and shows a toast;
                // "10", "20" and "30" each show their own message toast.
                String code = responseBody.get("code").getAsString();
                if (code.equals("200")) {
                    Utils.saveRawBase64String(activity, encodedJSON, true);
                    storedRegistrationJSON = KeyChainService.retrieveJSONDataFromBase64(activity, "qrCodeRegistrationBase64String");
                    if(voiceEnrollStatus == VoiceEnrollStatus.isRemoved)
                        voiceStatusCommunicator.isRemoved();
                    else if(voiceEnrollStatus == VoiceEnrollStatus.isEnrolled)
                        voiceStatusCommunicator.isEnrolled();

                    Utils.createAndSaveTransactionWithType(activity, "voiceRecognition", true, "Transactions");
                    Toast.makeText(context, context.getResources().getString(R.string.user_info_update_completed), Toast.LENGTH_LONG).show();
                } else if (code.equals("10")) {
                    Toast.makeText(context, activity.getResources().getString(R.string.try_again), Toast.LENGTH_LONG).show();
                } else if (code.equals("20")) {
                    Toast.makeText(context, activity.getResources().getString(R.string.exception), Toast.LENGTH_LONG).show();
                } else if (code.equals("30")) {
                    Toast.makeText(context, activity.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                } else {
                    // For any other code the message is read but nothing is shown to the user.
                    responseBody.get("message").getAsString();
                    AppLogger.LogD("", "");
                }
            }
        });
    }

    /**
     * switchON and switchOFF swap the visibility of the two switch views so exactly one is visible
     * at a time.
     */
    public void switchON() {
        mSwitch_btn_voice_recognition.setVisibility(View.GONE);
        mSwitch_btn_voice_recognitionON.setVisibility(View.VISIBLE);
    }

    public void switchOFF() {
        mSwitch_btn_voice_recognitionON.setVisibility(View.GONE);
        mSwitch_btn_voice_recognition.setVisibility(View.VISIBLE);
    }
}
