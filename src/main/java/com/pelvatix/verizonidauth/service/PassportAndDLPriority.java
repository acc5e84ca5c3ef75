/*
 * Records which identity document, the passport or the driving licence, the user picks as primary,
 * both in the locally stored registration JSON and on the server. Each setter reads the stored
 * registration JSON, sets the primary-document flag, and sets the profile image path from that
 * document's face image. It keeps an encrypted copy of the whole updated record in encodedJSON. It
 * then encrypts a small object holding only those two fields and sends it through
 * updateUserEnrolledData, which observes the REST response on the activity's lifecycle. Only a
 * "200" response saves encodedJSON locally and asks the communicator to refresh user details, so
 * the local record changes only after the server accepts the update.
 */
package com.pelvatix.verizonidauth.service;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixdevik.blockid.api.updateuserdata.UpdateUserDataRestService;
import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.helper.KeyChainService;
import com.pelvatix.verizonidauth.helper.toggleButton.LabeledSwitch;
import com.pelvatix.verizonidauth.utils.AppLogger;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;
import com.pelvatix.verizonidauth.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PassportAndDLPriority {
    private static final int fromDL = 0;
    private static final int fromPassport = 1;
    private static final int fromDevice = 2;
    private View view_enroll_passport;

    private UpdateUserDataRestService updateUserDataRestServiceModel;

    private ProgressDialog progressDialog;
    private Context context;
    private Activity activity;

    private DLandPPComparisonCommunicator communicator;


    private LabeledSwitch mSwitch_btn_enroll_passport_number;
    private LabeledSwitch mSwitch_btn_enroll_dl;
    private Gson gson = null;
    /**
     * Encrypted full registration record waiting to be saved. The setters write it before the
     * request goes out, and the response observer reads it only on success, so a second setter
     * call before the first response arrives replaces what will be saved.
     */
    private String encodedJSON = "";
    private JSONObject storedRegistrationJSON = null;

    /**
     * The activity must also be a LifecycleOwner, because updateUserEnrolledData casts it to one
     * to observe the response. The dialog is not cancelable, so the user cannot dismiss it while a
     * request is running.
     */
    public PassportAndDLPriority(Context context, Activity activity, DLandPPComparisonCommunicator communicator) {
        this.context = context;
        this.activity = activity;
        gson = new Gson();
        this.communicator = communicator;

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
    }

    /**
     * Passport face image path becomes profileImageName and the primary flag is true. If the
     * stored record has no "passport_faceimage_path", getString throws, the exception is caught,
     * and imagePath stays null for the rest of the method.
     */
    public void setDataFromPassport() {
        String imagePath = null;
        JsonObject object = new JsonObject();
        storedRegistrationJSON = KeyChainService.retrieveJSONDataFromBase64(context, "qrCodeRegistrationBase64String");
        try {
            imagePath = storedRegistrationJSON.getString("passport_faceimage_path");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            storedRegistrationJSON.put("isPassportChosenAsPrimaryDocument", true);
            storedRegistrationJSON.put("profileImageName", imagePath);
            object.addProperty("isPassportChosenAsPrimaryDocument", true);
            object.addProperty("profileImageName", imagePath);

        } catch (Exception e) {
            e.getMessage();
        }
        // Two encryptions happen here: the full record is kept for the local save after success,
        // while only the two-field object is sent to the server.
        this.encodedJSON = Utils.getEncryptedStringFromWalletPrivateKey(storedRegistrationJSON.toString(), context);
        updateUserEnrolledData(Utils.getEncryptedStringFromWalletPrivateKey(object.toString(), context));

    }

    /**
     * Same steps as setDataFromPassport, but it reads "dl_faceimage_path" and sets the primary
     * flag to false.
     */
    public void setDataFromDL() {
        String imagePath = null;
        JsonObject object = new JsonObject();
        storedRegistrationJSON = KeyChainService.retrieveJSONDataFromBase64(context, "qrCodeRegistrationBase64String");
        try {
            imagePath = storedRegistrationJSON.getString("dl_faceimage_path");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            storedRegistrationJSON.put("isPassportChosenAsPrimaryDocument", false);
            storedRegistrationJSON.put("profileImageName", imagePath);
            object.addProperty("isPassportChosenAsPrimaryDocument", false);
            object.addProperty("profileImageName", imagePath);

        } catch (Exception e) {
            e.getMessage();
        }
        this.encodedJSON = Utils.getEncryptedStringFromWalletPrivateKey(storedRegistrationJSON.toString(), context);
        updateUserEnrolledData(Utils.getEncryptedStringFromWalletPrivateKey(object.toString(), context));


    }

    /**
     * The user is identified by the "did" value in shared preferences. Each call builds a new
     * service and adds a new observer on its LiveData, bound to the activity's lifecycle, so the
     * observer is removed when the activity is destroyed.
     */
    private void updateUserEnrolledData(String encData) {
        progressDialog.show();
        String did = SharedPrefsUtils.getStringPreference(activity, "did");
        updateUserDataRestServiceModel = new UpdateUserDataRestService(activity, did, encData);
        updateUserDataRestServiceModel.getUpdateUserDataResponse()
                .observe((LifecycleOwner) activity, new Observer<JsonObject>() {
                    @Override
                    public void onChanged(@Nullable JsonObject jsonObject) {
                        // The dialog is hidden before any response code is handled, so it closes
                        // on every outcome.
                        progressDialog.hide();
                        String code = jsonObject.get("code").getAsString();
                        // The code arrives as a string: "200" is success; "10" shows a try-again
                        // toast and also calls communicator.hideProgress; "20" and "30" only show
                        // a toast.
                        if (code.equals("200")) {
                            communicator.refreshUserDetails();


                            // Saved only after the server accepted the change, so the local record
                            // and the server agree on the primary document.
                            Utils.saveRawBase64String(activity,encodedJSON,true);
                            Toast.makeText(context, context.getResources().getString(R.string.user_info_update_completed), Toast.LENGTH_LONG).show();
                        } else if (code.equals("10")) {
                            Toast.makeText(context, activity.getResources().getString(R.string.try_again), Toast.LENGTH_LONG).show();
                            communicator.hideProgress();
                        } else if (code.equals("20")) {
                            Toast.makeText(context, activity.getResources().getString(R.string.exception), Toast.LENGTH_LONG).show();
                        } else if (code.equals("30")) {
                            Toast.makeText(context, activity.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                        } else {
                            jsonObject.get("message").getAsString();
                            AppLogger.LogD("", "");
                        }
                    }
                });
    }

    /**
     * Callbacks the host implements: refreshUserDetails runs on success, and hideProgress runs
     * only for code "10".
     */
    public interface DLandPPComparisonCommunicator {
        void refreshUserDetails();

        void hideProgress();
    }
}
