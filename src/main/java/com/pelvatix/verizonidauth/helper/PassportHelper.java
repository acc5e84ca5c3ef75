/*
 * Runs passport enrollment and removal for a screen that shows an on/off pair of views. A tap
 * passes connectivity, face enrollment and registration checks, then asks for camera permission
 * and starts the passport scanner. processPassportIntentData reads the scan result and checks it
 * against an enrolled licence (name and birth date, then photo) or the enrolled face, and the
 * image-matching callback feeds the result into one of two savePassportData overloads. Each save
 * adds passport fields to the stored registration JSON and to a smaller JsonObject, converts both,
 * sends the smaller one and keeps the full one in encodedJSON. The faceMatching field carries
 * state between these asynchronous steps, and setPassportSwitch must run before any switch method.
 */
package com.pelvatix.verizonidauth.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixdevik.blockid.api.updateuserdata.UpdateUserDataRestService;
import com.ixdevik.blockid.passportscanning.abstraction.PassportSDK;
import com.ixdevik.blockid.passportscanning.model.PP_DataHolder;
import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.model.UsersPassportDetail;
import com.pelvatix.verizonidauth.model.dldatamodel.DriverLicenceFormatedData;
import com.pelvatix.verizonidauth.service.PassportAndDLPriority;
import com.pelvatix.verizonidauth.ui.dialogbox.AlertDialogBox;
import com.pelvatix.verizonidauth.utils.AppLogger;
import com.pelvatix.verizonidauth.utils.ImageEncodeAndDecode;
import com.pelvatix.verizonidauth.utils.InternetNetworkUtil;
import com.pelvatix.verizonidauth.utils.RuntimePermissionUtils;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;
import com.pelvatix.verizonidauth.utils.Utils;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PassportHelper {
    private View v;
    private Context context;
    private Activity activity;
    private AVLoadingIndicatorView ppAvi;
    private View ppSwitchView;
    private Gson gson = null;

    private PassportAndDLPriority passportAndDLPriority = null;
    private FaceEnrollmentStatus faceEnrollmentStatus = null;
    private PassportSDK passportSDK = null;
    /**
     * Converted full registration record from the latest save or removal. On a "200" response the
     * update observers store this field, not the string they sent, so it must be assigned before
     * updateUserEnrolledData is called.
     */
    private String encodedJSON = "";
    /**
     * Empty until a save or removal replaces it with the keychain copy. passportRemoved converts
     * it again, so it must already hold the removal edits when that runs.
     */
    private JSONObject storedRegistrationJSON = null;
    private UsersPassportDetail passportDetail  = null;
    /**
     * Set to Enrolled when scan data arrives and to Removed by removePassportEnroll. After a
     * successful update, the observers check for Removed to decide whether to run passportRemoved.
     */
    private PassportHelper.passportStatus passportEnrollmentStatus  = null;
    /**
     * Result of the licence photo comparison. Only the isDL branch of the matching callback sets
     * it, so it stays false when no licence comparison ran, and it is passed into every save.
     */
    private boolean isDLPPImageMatched = false;
    private PassportServiceCommunicator passportServiceCommunicator;
    /**
     * Null until compareDLData or a successful update observer sets it. The matching callback and
     * both saves branch on its value.
     */
    private faceMatchingWith faceMatching = null;

    /**
     * v must contain ppAvi and vwPP. imageMatchingCommunicator is a field initializer, so it is
     * already assigned when this body hands it to FaceEnrollmentStatus.
     */
    public PassportHelper(View v, Context context, Activity activity, PassportServiceCommunicator passportServiceCommunicator, boolean isProduction) {
        this.v = v;
        this.context = context;
        this.activity = activity;
        this.ppAvi = v.findViewById(R.id.ppAvi);
        this.ppSwitchView = v.findViewById(R.id.vwPP);
        this.gson = new Gson();
        this.passportServiceCommunicator = passportServiceCommunicator;
        this.faceEnrollmentStatus = new FaceEnrollmentStatus(context, activity, "YOUR_PASSPORT_SDK_KEY", imageMatchingCommunicator);
        this.passportSDK = new PassportSDK("YOUR_PASSPORT_SDK_KEY");
        storedRegistrationJSON = new JSONObject();
        passportDetail  = new UsersPassportDetail();
    }

    /**
     * Binds the switch views, which start as null. switchON, switchOFF and the click handlers all
     * dereference them, so this must run first.
     */
    public void setPassportSwitch(){

        mSwitch_btn_enroll_passport_numberON = v.findViewById(R.id.mSwitch_btn_enroll_passport_number_on);
        mSwitch_btn_enroll_passport_number = v.findViewById(R.id.mSwitch_btn_enroll_passport_number);

        view_enroll_passport = v.findViewById(R.id.constraintLayout3);
        txt_enroll_passport = v.findViewById(R.id.txt_enroll_passport);
        txt_enroll_passport.setTypeface(Utils.setIdentityRowText(context));

        setPassportDetail(); // set the switch according to the passport enrollment state

        setPassportClickListener();

    }

    private void setPassportClickListener() {

        if (Utils.isPassportEnrolled(context)) {

            switchON();
        } else {

            switchOFF();
        }

        // The row and both halves of the switch all route to the same handler, so any of them
        // starts the same flow.
        view_enroll_passport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickPAssPort();
            }
        });

        mSwitch_btn_enroll_passport_number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickPAssPort();
            }
        });

        mSwitch_btn_enroll_passport_numberON.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickPAssPort();
            }
        });


    }

    public void clickPAssPort() {

        // The settings call runs whether or not the device is connected; it opens them only offline.
        if(InternetNetworkUtil.isInternetConnected(activity))
        {
            // The enrollment checks run only when connected. Offline, the user gets the
            // connectivity message instead.
            passportSettings();
        }else {
            InternetNetworkUtil.showInternetMessage(activity);
        }
        InternetNetworkUtil.openSettings(activity);

    }

    private void passportSettings() {

        passportEnrollStatus(Utils.isPassportEnrolled(context)); // check status of passport as Enrolled or Not

        InternetNetworkUtil.openSettings(activity);
    }

    /**
     * An enrolled passport gets a dialog that offers removal. Otherwise face enrollment is
     * required first, then completed registration, and only then is camera permission requested;
     * the permission result arrives in permissionCommunicator.
     */
    private void passportEnrollStatus(Boolean isPassportEnrolled) {

        if (isPassportEnrolled) {

            showAlertForPassport(activity.getString(R.string.passport_is_already_enrolled),isPassportEnrolled); // show Alert Popup
        }
        else {

            if (!Utils.isFaceEnrolled(activity)) { // if face not found

                showAlertForPassport(activity.getString(R.string.msg_you_must_enroll_face_liveid_before_enrolling_passport),false); // show Alert Popup
                return;
            }

            // context is cast to Activity here, so a non-Activity context would throw
            // ClassCastException at this point.
            if(Utils.isRegistrationComplete(activity))
                new RuntimePermissionUtils((Activity) context, permissionCommunicator).requestUsersPermission(RuntimePermissionUtils.CAMERA_REQUEST_CODE);
            else
                Toast.makeText(context,activity.getString(R.string.please_complete_your_registration_scanning_qrcode),Toast.LENGTH_SHORT).show();
        }
    }

    // Alert When User Enroll Passport
    private void showAlertForPassport(String title,Boolean isPassportEnrolled) {

        // The dialog is not cancellable, so the user must choose OK or, for an enrolled passport,
        // Remove.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setIcon(R.drawable.logo);

        // Add the button
        builder.setPositiveButton("OK", (dialog, which) -> {
            // Puts the switch views back to the state that matches the enrollment status the
            // dialog was opened with.
            resetPassPortEnrollment(isPassportEnrolled);

        });
        // Only an enrolled passport offers Remove, which starts the removal update through
        // removePassportEnroll.
        if (isPassportEnrolled)
            builder.setNegativeButton("Remove", (dialog, which) -> removePassportEnroll());

        builder.show();
    }

    private void resetPassPortEnrollment(Boolean isPassportEnrolled){

        if (isPassportEnrolled){
            switchON();
        }else{
            switchOFF();
        }
    }



    private void setPassportDetail() {

        if (Utils.isPassportEnrolled(context)) {
            switchON();
        } else {
            switchOFF();
        }
    }

    /**
     * Parses the stored passport JSON. Gson returns null for a null string, so callers get null
     * when nothing is stored.
     */
    public static UsersPassportDetail getPP(Context context){
        String enrolledPP = Utils.getEnrolledPassport(context);
        return new Gson().fromJson(enrolledPP, UsersPassportDetail.class);
    }


    private TextView txt_enroll_passport;
    private View view_enroll_passport;
    private View mSwitch_btn_enroll_passport_number = null;
    private View mSwitch_btn_enroll_passport_numberON = null;
    private UpdateUserDataRestService updateUserDataRestServiceModel;

    /**
     * Reads the scan result from PP_DataHolder, not from the intent. A stored licence takes
     * priority: its name and birth-date check and photo comparison go first. With only a face
     * enrolled, a face comparison runs; with neither, the passport is saved at once.
     */
    public void processPassportIntentData(int requestCode, int resultCode, Intent data) {

            passportDetail = new Gson().fromJson(PP_DataHolder.getData(), UsersPassportDetail.class);
            passportEnrollmentStatus = PassportHelper.passportStatus.Enrolled;

            boolean isLicenceEnrolled = Utils.checkIfDLEnrolled(context);

            boolean isFaceEnrolled = Utils.isFaceEnrolled(context); // check For Face is enrolled or Not

            if (isLicenceEnrolled) {

                compareDLData(); // comapare DL with Pass port

            } else if(isFaceEnrolled){ // compare Passport with face

                // On a first enrollment, the passport photo is compared with the enrolled face in
                // mode 1. If a passport is already stored, the enrolled face is compared with the
                // licence image in mode 0. faceMatching is not set here, so the callback skips its
                // state chain and goes straight to a save.
                if(getFaceBitmap()!=null && !Utils.isPassportEnrolled(context)) {
                    Bitmap passportBitmap = ImageEncodeAndDecode.decodeBase64(passportDetail.getImageInBase64());
                    faceEnrollmentStatus.compareTwoFaces("Compare Passport Face With Enrolled LiveID", getFaceBitmap(), passportBitmap, 1);
                }
                else if(getFaceBitmap()!=null) {
                    faceEnrollmentStatus.compareTwoFaces("Compare Passport Face With Enrolled LiveID", getFaceBitmap(), faceEnrollmentStatus.getDLimageBitmap(), 0);
                }
            } else {

                // Neither a licence nor a face is enrolled, so isDLPPImageMatched is usually still
                // false and the passport is saved as not matched to a licence.
                savePassportData(isDLPPImageMatched);
            }
    }


    /**
     * Receives every face comparison result, and faceMatching drives a small state chain: isDL
     * moves to isFace and starts a second comparison against the enrolled face, isFace moves to
     * isFaceDone when that comparison matched, and any other state leaves faceMatching unchanged.
     */
    private FaceEnrollmentStatus.ImageMatchingCommunicator imageMatchingCommunicator = new FaceEnrollmentStatus.ImageMatchingCommunicator() {
        @Override
        public void setMatchingImage(Bitmap bitmap, Boolean isSuccess, int  isFacePP_Or_DLFace) {

            // Read on every callback. This decides both whether the licence chain continues to a
            // face comparison and which save overload runs.
            boolean isFaceEnrolled = Utils.isFaceEnrolled(context);

            AppLogger.LogD(DrivingLicenceHelper.class.getSimpleName(),"ImageMatchingPP");
            if (faceMatching == faceMatchingWith.isDL){
                // The licence comparison has returned; its result is the licence and passport
                // match.
                isDLPPImageMatched = isSuccess;

                if(isFaceEnrolled) {

                    faceMatching = faceMatchingWith.isFace;
                    // Starts the second comparison, with mode 2, using the bitmap passed back from
                    // the licence comparison. Its result comes back into this same callback, where
                    // the isFace branch moves the state to isFaceDone if it matched.
                    faceEnrollmentStatus.compareTwoFaces("Compare passport face with face enrolled", bitmap, faceEnrollmentStatus.getFaceImageBitmap(), 2);
                }
            }else if (faceMatching == faceMatchingWith.isFace && isSuccess){
                faceMatching = faceMatchingWith.isFaceDone;
            }


            // A successful comparison with a face enrolled takes the three-argument save, which
            // also receives the mode so it can recognise a mode 0 result. Failures, or cases with
            // no face enrolled, take the one-argument save. A save runs on every callback, so the
            // licence chain saves once after the licence comparison and again after the face
            // comparison.
            if(isSuccess && isFaceEnrolled)
            {
                savePassportData(isDLPPImageMatched, isSuccess, isFacePP_Or_DLFace);
            }
            else {
                savePassportData(isDLPPImageMatched);
            }

        }
    };

    /**
     * Builds two records. The full registration from the keychain gets the passport fields, with
     * profileImageName set to the Base64 photo. The smaller JsonObject for the server gets the
     * same fields, but its profileImageName holds the literal key name. Both are converted, and
     * only the smaller one is sent.
     */
    private void savePassportData(boolean isMatchedFacePPAndDLFace, boolean isPPFaceMatched, int isFacePP_Or_DLFace) {

        AppLogger.LogD(PassportHelper.class.getSimpleName(),"SavePassportData Args");
        String passportJSON = new Gson().toJson(passportDetail);

        JsonObject jsonObject = new JsonObject();


        try {
            // Reloads the persisted registration, so each save starts from the stored copy rather
            // than from this object's earlier edits.
            storedRegistrationJSON = KeyChainService.retrieveJSONDataFromBase64(context, "qrCodeRegistrationBase64String");

            try {

                storedRegistrationJSON.put("isPassportAndDLDataMatched", isMatchedFacePPAndDLFace);
                storedRegistrationJSON.put("enrolledPassport", passportJSON);
                storedRegistrationJSON.put("passport_faceimage_path", passportDetail.getImageInBase64());
                storedRegistrationJSON.put("isPassportChosenAsPrimaryDocument", true);
                storedRegistrationJSON.put("profileImageName", passportDetail.getImageInBase64());

                jsonObject.addProperty("isPassportAndDLDataMatched", isMatchedFacePPAndDLFace);
                jsonObject.addProperty("enrolledPassport", passportJSON);
                jsonObject.addProperty("passport_faceimage_path", passportDetail.getImageInBase64());
                jsonObject.addProperty("isPassportChosenAsPrimaryDocument", true);
                jsonObject.addProperty("profileImageName", "profileImageName");

                // isFaceDone is only reached once the enrolled face comparison has matched. With a
                // licence enrolled, and the licence comparison matched too, both documents are
                // marked as matched to the face.
                if (faceMatching == faceMatchingWith.isFaceDone && isMatchedFacePPAndDLFace && Utils.checkIfDLEnrolled(context)) {

                    storedRegistrationJSON.put("isPassportAndDLImageMatchedtoEnrolledFace",true);
                    jsonObject.addProperty("isPassportAndDLImageMatchedtoEnrolledFace", true);

                    SharedPrefsUtils.setBooleanPreference(context, "isPassportAndDLImageMatchedtoEnrolledFace", true);

                } else if (Utils.checkIfDLEnrolled(context) && Utils.isFaceEnrolled(context)
                        && SharedPrefsUtils.getBooleanPreference(context, "prefs_face_dlface_matched", false)
                        && isPPFaceMatched && isFacePP_Or_DLFace == 0) {

                    storedRegistrationJSON.put("isPassportAndDLImageMatchedtoEnrolledFace",true);
                    jsonObject.addProperty("isPassportAndDLImageMatchedtoEnrolledFace", true);

                    SharedPrefsUtils.setBooleanPreference(context, "isPassportAndDLImageMatchedtoEnrolledFace", true);
                    SharedPrefsUtils.setBooleanPreference(context, "prefs_face_ppface_matched", true);

                } else {
                    storedRegistrationJSON.put("isPassportAndDLImageMatchedtoEnrolledFace",false);
                    jsonObject.addProperty("isPassportAndDLImageMatchedtoEnrolledFace",false);

                    SharedPrefsUtils.setBooleanPreference(context, "isPassportAndDLImageMatchedtoEnrolledFace", false);
                }
            } catch (Exception e) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            encodedJSON = Utils.getEncryptedStringFromWalletPrivateKey(storedRegistrationJSON.toString(), context);

            String encodedJSON1 = Utils.getEncryptedStringFromWalletPrivateKey(jsonObject.toString(), context);

            // isPPFaceMatched reaches the observer as isEqual, where it lets a face-only user
            // finish without another comparison.
            updateUserEnrolledData(encodedJSON1, isPPFaceMatched, isFacePP_Or_DLFace);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the same fields as the three-argument save, but the enrolled-face flag depends only
     * on faceMatching having reached isFaceDone.
     */
    private void savePassportData(boolean isMatchedDLPassport) {

        AppLogger.LogD(PassportHelper.class.getSimpleName(),"SavePassportData Bool Args");
        String passportJSON = new Gson().toJson(passportDetail);

        JsonObject jsonObject = new JsonObject();

        try {
            storedRegistrationJSON = KeyChainService.retrieveJSONDataFromBase64(context, "qrCodeRegistrationBase64String");
            try {
                storedRegistrationJSON.put("isPassportAndDLDataMatched", isMatchedDLPassport);
                storedRegistrationJSON.put("enrolledPassport", passportJSON);
                storedRegistrationJSON.put("passport_faceimage_path", passportDetail.getImageInBase64());
                storedRegistrationJSON.put("isPassportChosenAsPrimaryDocument", true);
                storedRegistrationJSON.put("profileImageName", passportDetail.getImageInBase64());

                jsonObject.addProperty("isPassportAndDLDataMatched", isMatchedDLPassport);
                jsonObject.addProperty("enrolledPassport", passportJSON);
                jsonObject.addProperty("passport_faceimage_path", passportDetail.getImageInBase64());
                jsonObject.addProperty("isPassportChosenAsPrimaryDocument", true);
                jsonObject.addProperty("profileImageName", "profileImageName");

                if (faceMatching == faceMatchingWith.isFaceDone) {
                    storedRegistrationJSON.put("isPassportAndDLImageMatchedtoEnrolledFace",true);
                    jsonObject.addProperty("isPassportAndDLImageMatchedtoEnrolledFace",true);

                    SharedPrefsUtils.setBooleanPreference(context, "isPassportAndDLImageMatchedtoEnrolledFace", true);

                } else {
                    storedRegistrationJSON.put("isPassportAndDLImageMatchedtoEnrolledFace",false);
                    jsonObject.addProperty("isPassportAndDLImageMatchedtoEnrolledFace",false);

                    SharedPrefsUtils.setBooleanPreference(context, "isPassportAndDLImageMatchedtoEnrolledFace", false);
                }
            } catch (Exception e) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            encodedJSON = Utils.getEncryptedStringFromWalletPrivateKey(storedRegistrationJSON.toString(), context);
            String encodedJSON1 = Utils.getEncryptedStringFromWalletPrivateKey(jsonObject.toString(), context);
            updateUserEnrolledData(encodedJSON1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Creates a new service for each call and observes its response with the activity as lifecycle
     * owner, so the activity must implement LifecycleOwner. The response code picks the path:
     * "200" completes the step, while "10", "20", "30" and any other code roll back through
     * removePPFromPrefs.
     */
    private void updateUserEnrolledData(String encodedJSON1) {
        AppLogger.LogD(PassportHelper.class.getSimpleName(),"1");
        String did = SharedPrefsUtils.getStringPreference(activity, "did");
        updateUserDataRestServiceModel = new UpdateUserDataRestService(activity,
                did, encodedJSON1);

        updateUserDataRestServiceModel.getUpdateUserDataResponse().observe((LifecycleOwner) activity, new Observer<JsonObject>() {

           @Override
           public void onChanged(@Nullable JsonObject jsonObject) {
               AppLogger.LogD(PassportHelper.class.getSimpleName(),"1");

               String code = jsonObject.get("code").getAsString();

               AppLogger.LogD(PassportHelper.class.getSimpleName(),"11");

               if (code.equals("200")) {
                   AppLogger.LogD(PassportHelper.class.getSimpleName(),"111");

                   // Stores the full record held in encodedJSON and logs an enrollPassport
                   // transaction. After a removal, encodedJSON holds the stripped record that was
                   // just sent.
                   Utils.saveRawBase64String(activity, encodedJSON, true);
                   Utils.createAndSaveTransactionWithType(activity, "enrollPassport", true, "Transactions");
                   AppLogger.LogD(PassportHelper.class.getSimpleName(),"1111");

                   // After a successful removal update, resets the switch and, with a licence,
                   // lets its data take over.
                   if(passportEnrollmentStatus==passportStatus.Removed) {
                       passportRemoved();
                }
                boolean isFaceEnrolled = Utils.isFaceEnrolled(context);
                boolean isLicenseEnrolled = Utils.checkIfDLEnrolled(context);
                AppLogger.LogD(PassportHelper.class.getSimpleName(),"11111");
                // Face but no licence: a mode 2 comparison of the passport photo with the enrolled
                // face starts in the isFace state. Its result comes back to the callback, which
                // saves again. If the photo fails to decode, nothing further happens and the
                // communicator is not told.
                if(isFaceEnrolled&&!isLicenseEnrolled) { // check face matching

                    faceMatching = faceMatchingWith.isFace;
                    Bitmap passportBitmap = ImageEncodeAndDecode.decodeBase64(passportDetail.getImageInBase64());
                    if(passportBitmap!=null){
                       faceEnrollmentStatus.compareTwoFaces("Compare Passport Face With Face Enrolled", passportBitmap, faceEnrollmentStatus.getFaceImageBitmap(), 2);
                    }
                }
                else {
                    // Neither face nor licence is enrolled: the passport counts as the first
                    // document. The method returns early, which skips the isFaceDone check below.
                    if(!isFaceEnrolled && !isLicenseEnrolled) { // neither face nor licence is enrolled
                        ppSwitchView.setVisibility(View.VISIBLE);
                        AppLogger.LogD(PassportHelper.class.getSimpleName(),"22");
                        passportServiceCommunicator.isPassportEnrolled();
                        SharedPrefsUtils.setBooleanPreference(context, "scr_type", true);
                        SharedPrefsUtils.setBooleanPreference(context, "prefs_is_pp_enrolled_first", true);
                        return;
                    }
                    ppSwitchView.setVisibility(View.VISIBLE);
                    AppLogger.LogD(PassportHelper.class.getSimpleName(),"22");

                    passportServiceCommunicator.isPassportEnrolled();
                    AppLogger.LogD(PassportHelper.class.getSimpleName(),"2");
                }
                AppLogger.LogD(PassportHelper.class.getSimpleName(),"21");

                   // Reached only on the licence path. If the face comparison has already matched,
                   // the communicator is notified a second time in the same response.
                   if(faceMatching == faceMatchingWith.isFaceDone) {
                       ppSwitchView.setVisibility(View.VISIBLE);

                       passportServiceCommunicator.isPassportEnrolled();
                       AppLogger.LogD(PassportHelper.class.getSimpleName(),"212");
                   }
                AppLogger.LogD(PassportHelper.class.getSimpleName(),"213");
               } else if (code.equals("10")) {

                   removePPFromPrefs(context);
                   Toast.makeText(context, activity.getResources().getString(R.string.try_again), Toast.LENGTH_LONG).show();


               } else if (code.equals("20")) {
                   removePPFromPrefs(context);
                   Toast.makeText(context, activity.getResources().getString(R.string.exception), Toast.LENGTH_LONG).show();

               } else if (code.equals("30")) {
                   removePPFromPrefs(context);
                   Toast.makeText(context, activity.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
               } else {
                   removePPFromPrefs(context);
                   jsonObject.get("message").getAsString();
                   AppLogger.LogD("", "");
               }

           }
        });
    }

    /**
     * Used after a three-argument save. Unlike the other observer, it records no transaction and
     * does not set prefs_is_pp_enrolled_first. When isEqual shows the passport face already
     * matched, enrollment completes without another comparison.
     */
    private void updateUserEnrolledData(String encodedJSON1, boolean isEqual, int isFacePP_Or_DLFace) {
        AppLogger.LogD(PassportHelper.class.getSimpleName(),"31");
        String did = SharedPrefsUtils.getStringPreference(activity, "did");
        updateUserDataRestServiceModel = new UpdateUserDataRestService(activity,
                did, encodedJSON1);

        updateUserDataRestServiceModel.getUpdateUserDataResponse().observe((LifecycleOwner) activity, new Observer<JsonObject>() {

           @Override
           public void onChanged(@Nullable JsonObject jsonObject) {
               AppLogger.LogD(PassportHelper.class.getSimpleName(),"31");

               String code = jsonObject.get("code").getAsString();

               AppLogger.LogD(PassportHelper.class.getSimpleName(),"311");

               if (code.equals("200")) {
                   AppLogger.LogD(PassportHelper.class.getSimpleName(),"3111");

                   Utils.saveRawBase64String(activity, encodedJSON, true);
                   AppLogger.LogD(PassportHelper.class.getSimpleName(),"1111");

                   if(passportEnrollmentStatus==passportStatus.Removed) {
                       passportRemoved();
                   }
                   boolean isFaceEnrolled = Utils.isFaceEnrolled(context);
                   boolean isLicenseEnrolled = Utils.checkIfDLEnrolled(context);
                   AppLogger.LogD(PassportHelper.class.getSimpleName(),"311111");
                   // Face only, and the passport already matched the enrolled face: hides the
                   // landing progress bar, notifies the communicator and records the passport-face
                   // match preference.
                   if(isFaceEnrolled && !isLicenseEnrolled && isEqual) { // passport face already matched the enrolled face
                       ppSwitchView.setVisibility(View.VISIBLE);
                       activity.findViewById(R.id.progress_bar_landing).setVisibility(View.GONE);
                       passportServiceCommunicator.isPassportEnrolled();
                       AppLogger.LogD(PassportHelper.class.getSimpleName(),"3212");
                       SharedPrefsUtils.setBooleanPreference(context, "prefs_face_ppface_matched", true);
                       Toast.makeText(context, "Face and Passport Face matched!", Toast.LENGTH_LONG).show();
                   }
                   else if(isFaceEnrolled && !isLicenseEnrolled) { // check face matching

                       faceMatching = faceMatchingWith.isFace;
                       Bitmap passportBitmap = ImageEncodeAndDecode.decodeBase64(passportDetail.getImageInBase64());
                       if(passportBitmap!=null){
                           faceEnrollmentStatus.compareTwoFaces("Compare Passport Face With Face Enrolled", passportBitmap, faceEnrollmentStatus.getFaceImageBitmap(), 2);
                       }
                   }
                   else {
                       // As in the other observer, neither document is enrolled. The method sets
                       // scr_type and returns without any further check.
                       if(!isFaceEnrolled && !isLicenseEnrolled) { // neither face nor licence is enrolled
                           ppSwitchView.setVisibility(View.VISIBLE);
                           AppLogger.LogD(PassportHelper.class.getSimpleName(),"322");
                           passportServiceCommunicator.isPassportEnrolled();
                           SharedPrefsUtils.setBooleanPreference(context, "scr_type", true);
                           return;
                       }
                       ppSwitchView.setVisibility(View.VISIBLE);
                       AppLogger.LogD(PassportHelper.class.getSimpleName(),"322");

                       passportServiceCommunicator.isPassportEnrolled();
                       AppLogger.LogD(PassportHelper.class.getSimpleName(),"32");
                   }
                   AppLogger.LogD(PassportHelper.class.getSimpleName(),"3213");
               } else if (code.equals("10")) {

                   removePPFromPrefs(context);
                   Toast.makeText(context, activity.getResources().getString(R.string.try_again), Toast.LENGTH_LONG).show();


               } else if (code.equals("20")) {
                   removePPFromPrefs(context);
                   Toast.makeText(context, activity.getResources().getString(R.string.exception), Toast.LENGTH_LONG).show();

               } else if (code.equals("30")) {
                   removePPFromPrefs(context);
                   Toast.makeText(context, activity.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
               } else {
                   removePPFromPrefs(context);
                   jsonObject.get("message").getAsString();
                   AppLogger.LogD("", "");
               }

           }
        });
    }

    /**
     * Shows the switch as off. With a licence enrolled, it stores the already stripped
     * registration again and asks PassportAndDLPriority to take data from the licence. Its
     * refreshUserDetails reports removal with false, so the communicator can be told both true and
     * false.
     */
    private void passportRemoved() {
        switchOFF();

        boolean isLicenseEnrolled = Utils.checkIfDLEnrolled(context);

        if(isLicenseEnrolled) {
            encodedJSON = Utils.getEncryptedStringFromWalletPrivateKey(storedRegistrationJSON.toString(), context);
            Utils.saveRawBase64String(activity, encodedJSON, true);

            passportAndDLPriority = new PassportAndDLPriority(context, activity, communicator);
            passportAndDLPriority.setDataFromDL();
        }

        ppSwitchView.setVisibility(View.VISIBLE);
        passportServiceCommunicator.isPassportEnrollRemoved(true);
    }

    /**
     * Loads the stored registration, removes the passport keys, sets the enrolled-face flag to
     * false and marks the passport as not primary. The whole record is sent, not a smaller one,
     * and the converted string is also kept in encodedJSON for storage on success.
     */
    private void removePassportEnroll() {
        storedRegistrationJSON = KeyChainService.retrieveJSONDataFromBase64(context, "qrCodeRegistrationBase64String");

        storedRegistrationJSON.remove("enrolledPassport");
        storedRegistrationJSON.remove("passport_faceimage_path");
        try {
            SharedPrefsUtils.setBooleanPreference(context, "isPassportAndDLImageMatchedtoEnrolledFace", false);
            storedRegistrationJSON.put("isPassportAndDLImageMatchedtoEnrolledFace", false);
            // The data-match key is removed only if present, so a passport saved without it does
            // not cause an error.
            if(storedRegistrationJSON.has("isPassportAndDLDataMatched"))
                storedRegistrationJSON.remove("isPassportAndDLDataMatched");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Kept in a separate try, so a failure in the block above still lets the primary-document
        // flag be cleared.
        try {
            storedRegistrationJSON.put("isPassportChosenAsPrimaryDocument", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        storedRegistrationJSON.remove("profileImageName");

        encodedJSON = Utils.getEncryptedStringFromWalletPrivateKey(storedRegistrationJSON.toString(), context);

        // Must be set before the update call, so the observer runs passportRemoved on success.
        passportEnrollmentStatus = passportStatus.Removed;

        updateUserEnrolledData(encodedJSON);


    }

    /**
     * Loads the enrolled face from its stored URI with sampling and rotation, then sends it
     * through Base64 encoding and decoding. Any exception leaves the result null and hides the
     * landing progress bar, so callers must check for null.
     */
    private Bitmap getFaceBitmap() {
        Bitmap bitmap = null;
        String uri = Utils.getEnrolledFaceImagePath(context);
        try {

            Bitmap storedFaceBitmap = UriToBitmapConverter.handleSamplingAndRotationBitmap(context, Uri.parse(uri)); // enrolled face image
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Compress the bitmap
            storedFaceBitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
            stream.toByteArray();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {

                String encImage = ImageEncodeAndDecode.encodeToBase64(storedFaceBitmap);
                bitmap = ImageEncodeAndDecode.decodeBase64(encImage);
            }

        } catch (Exception e) {
            e.getMessage();

            try {
                activity.findViewById(R.id.progress_bar_landing).setVisibility(View.GONE);
            } catch (Exception ex) {

            }

        }
        return bitmap;
    }

    /**
     * Checks name and birth date before any photo comparison. A mismatch shows the failure alert,
     * hides the landing progress bar and sets scr_type, and the method ends with no save or
     * comparison.
     */
    private void compareDLData() {

        DriverLicenceFormatedData licenceFormatedData = DrivingLicenceHelper.getDL(context);

       if (!Utils.isDlAndPPNameAndDobSame(context, passportDetail, licenceFormatedData)) { // if Dl data not matched with PP

           Utils.dlPPNameAndDobNotMatchedFailedAlert(context);

            activity.findViewById(R.id.progress_bar_landing).setVisibility(View.GONE); // hide the progress bar

            SharedPrefsUtils.setBooleanPreference(context, "scr_type", true);

        } else {
            // Set before the comparison starts, so its result enters the callback's isDL branch
            // and can go on to the enrolled-face comparison.
            faceMatching = faceMatchingWith.isDL;



            Bitmap passportBitmap = ImageEncodeAndDecode.decodeBase64(passportDetail.getImageInBase64());

            // If the passport photo cannot be decoded, nothing is compared and the flow stops
            // without a save.
            if (passportBitmap != null) {
                faceEnrollmentStatus.compareTwoFaces("Compare Passport Face With Driving Licence Face", passportBitmap, faceEnrollmentStatus.getDLimageBitmap(), 0, true);
            }
        }
    }

    /**
     * The switch is two views; showing one and hiding the other keeps exactly one visible.
     */
    public void switchON() {
        mSwitch_btn_enroll_passport_number.setVisibility(View.GONE);
        mSwitch_btn_enroll_passport_numberON.setVisibility(View.VISIBLE);
    }

    public void switchOFF() {
        mSwitch_btn_enroll_passport_numberON.setVisibility(View.GONE);
        mSwitch_btn_enroll_passport_number.setVisibility(View.VISIBLE);

    }

    /**
     * Handles the camera permission result. A grant launches the scanner with request code 2000; a
     * denial shows a dialog that points the user to settings.
     */
    private RuntimePermissionUtils.PermissionCommunicator permissionCommunicator = new RuntimePermissionUtils.PermissionCommunicator() {
        @Override
        public void isCameraPermissionAllowed(boolean valid) {
            if (valid) {
                try {

                    passportSDK.callPassportScanSdk(activity, 2000);
                } catch (Exception ex) {
                    Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else if (!valid) {
               String message = context.getString(R.string.passport_setting_permission);

                AlertDialogBox.showDialogBox(activity, "Permission Alert", message, "Setting", "Cancel");
            }
        }

        @Override
        public void isAudioPermissionAllowed(boolean valid) {

        }
    };

    /**
     * Receives callbacks from PassportAndDLPriority after a removal. refreshUserDetails reports
     * removal with false, and hideProgress does nothing.
     */
    private PassportAndDLPriority.DLandPPComparisonCommunicator communicator = new PassportAndDLPriority.DLandPPComparisonCommunicator() {

        @Override
        public void refreshUserDetails() {
            passportServiceCommunicator.isPassportEnrollRemoved(false);
        }

        @Override
        public void hideProgress() {

        }


    };

    /**
     * Hides the landing progress bar and clears the enrolled-face preference. It loads a fresh
     * registration copy, removes the passport keys and points profileImageName at the licence
     * photo, or else the face photo. A missing source key makes get throw, and that exception is
     * only printed.
     */
    public void removePPFromPrefs(Context context){
        activity.findViewById(R.id.progress_bar_landing).setVisibility(View.GONE);
        SharedPrefsUtils.setBooleanPreference(context, "isPassportAndDLImageMatchedtoEnrolledFace", false);
        try {

            JSONObject object = KeyChainService.retrieveJSONDataFromBase64(context, "qrCodeRegistrationBase64String");
            object.remove("passport_faceimage_path");
            object.remove("enrolledPassport");
            object.remove("profileImageName");
            if (Utils.checkIfDLEnrolled(context)) {
                object.put("profileImageName", object.get("dl_faceimage_path"));
            } else if (Utils.isFaceEnrolled(context)) {
                object.put("profileImageName", object.get("faceimage_path"));
            }

            object.put("isPassportAndDLImageMatchedtoEnrolledFace",false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isPassportEnrolled follows a successful enrollment update. isPassportEnrollRemoved gets true
     * after a removal update and false from refreshUserDetails.
     */
    public interface PassportServiceCommunicator {

        void isPassportEnrolled();

        void isPassportEnrollRemoved(boolean valid);
    }

    /**
     * Lets the shared update observers tell a removal response from an enrollment response.
     */
    private enum passportStatus {
        Removed, Enrolled,
    }

    /**
     * States of the face comparison chain that the matching callback and the saves read.
     */
    private enum faceMatchingWith {
        isDL, // comparing passport face with licence face
        isFace, // comparing passport face with enrolled face
        isFaceDone, // enrolled face comparison matched
    }
}
