/*
 * Runs driving-licence enrollment from a settings row: it binds the on/off switch views to the
 * stored enrollment state and sends taps through a connectivity check, status dialogs and a
 * camera-permission request to the licence scanner. After a scan, formatDLData checks that the OCR
 * text agrees with the parsed licence and, if a passport is enrolled, that name and birth date
 * match it. It then either starts a face comparison, whose callback builds the upload payload, or
 * builds the payload directly. updateUserEnrolledData posts the encrypted payload, and on code
 * "200" it saves the full registration JSON held in encodedJSON. setDLSwitch must run before any
 * tap, because it looks up the views that the click and switch methods use.
 */
package com.pelvatix.verizonidauth.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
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
import com.ixdevik.blockid.drivinglicencescanning.absraction.DLscanSDK;
import com.ixdevik.blockid.totp.testability.DependencyInjector;
import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.model.UsersPassportDetail;
import com.pelvatix.verizonidauth.model.dldatamodel.DriverLicenceFormatedData;
import com.pelvatix.verizonidauth.service.PassportAndDLPriority;
import com.pelvatix.verizonidauth.ui.LandingActivity;
import com.pelvatix.verizonidauth.ui.dialogbox.AlertDialogBox;
import com.pelvatix.verizonidauth.utils.AppLogger;
import com.pelvatix.verizonidauth.utils.ImageEncodeAndDecode;
import com.pelvatix.verizonidauth.utils.InternetNetworkUtil;
import com.pelvatix.verizonidauth.utils.RuntimePermissionUtils;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;
import com.pelvatix.verizonidauth.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class DrivingLicenceHelper {
    /**
     * Root view that all findViewById lookups for the licence row search; it must contain the
     * switch and layout ids used below.
     */
    private View v;
    private Context context;
    private Activity activity;
    private DLServiceCommunicator dlServiceCommunicator;
    private FaceEnrollmentStatus faceEnrollmentStatus;
    /**
     * Assigned in formatDLData; the upload observer reads it on a "200" response to decide whether
     * to hide the landing progress bar.
     */
    boolean isPBVisibleFromIDSafe;

    private View view_enroll_dl;
    private View mSwitch_btn_enroll_dl;
    private View mSwitch_btn_enroll_dlON;
    private DLscanSDK dLscanSDK = null;

    /**
     * Licence data that goes into the payload; formatDLData replaces it, and the face-match
     * callback serializes it with Gson.
     */
    private DriverLicenceFormatedData userDLdetail = new DriverLicenceFormatedData();
    /**
     * Encrypted full registration JSON, kept in this field and saved by the observer only after
     * the server answers "200", so a failed upload never overwrites the stored copy.
     */
    private String encodedJSON;
    /**
     * Full registration record loaded from the key chain and extended with licence fields; it
     * carries the real base64 image, while the request object carries only a label in its place.
     */
    private JSONObject storedRegistrationJSON;
    /**
     * Minimum number of the six licence fields (of those checkConfidenceDLFrontMatchingWithBack
     * tests) that must appear in the OCR text, so 3 means at least half must match.
     */
    private int kMinConfidence = 3;
    /**
     * Replaced on each upload, so every call to updateUserEnrolledData builds a new service and
     * attaches a new observer.
     */
    private UpdateUserDataRestService updateUserDataRestServiceModel;


    /**
     * Permission result handler given to RuntimePermissionUtils by dlEnrollStatus; only the camera
     * callback does anything.
     */
    private RuntimePermissionUtils.PermissionCommunicator permissionCommunicator = new RuntimePermissionUtils.PermissionCommunicator() {
        @Override
        public void isCameraPermissionAllowed(boolean isAllowed) {
            if (isAllowed) {
                // Camera granted, so start the licence scan on the host activity with this request
                // code.
                dLscanSDK.callDLscanSdk(activity, 49374);
            } else {
                // Camera denied, so show a dialog that offers the app settings instead of
                // scanning.
                AlertDialogBox.showDialogBox(activity, "Permission Alert",
                        "You have denied the permission, please allow permission manually in app setting", "Setting", "Cancel");
            }
        }

        @Override
        public void isAudioPermissionAllowed(boolean isAllowed) {

        }
    };

    //<editor-fold desc="DL communicator">
    PassportAndDLPriority.DLandPPComparisonCommunicator communicator = new PassportAndDLPriority.DLandPPComparisonCommunicator() {
        // Called by the upload observer before reSetDLDetail(true), so on success the host gets
        // isDLEnrollRemoved(false) first and then isDLEnrollRemoved(true).
        @Override
        public void refreshUserDetails() {
            dlServiceCommunicator.isDLEnrollRemoved(false);
        }

        // Used on response code "10" to let the host dismiss its progress indicator.
        @Override
        public void hideProgress() {
            dlServiceCommunicator.hidePRogress();
        }
    };
    //</editor-fold>

    FaceEnrollmentStatus.ImageMatchingCommunicator imageMatchingCommunicator = new FaceEnrollmentStatus.ImageMatchingCommunicator() {
        // Face-comparison callback from FaceEnrollmentStatus. It adds the serialized licence and
        // its image to the stored registration JSON and a label-only request object, and picks a
        // branch from the enrollment flags, the match result and the comparison type. The first
        // three branches mark licence and passport data as matched and send the data immediately.
        // Otherwise it falls through, sets the matched flag if passport and licence are enrolled
        // and the faces matched, and uploads anyway, so a failed match still sends data without
        // that flag.
        @Override
        public void setMatchingImage(final Bitmap faceBitmap, final Boolean isFace, int type) {
            AppLogger.LogD(DrivingLicenceHelper.class.getSimpleName(), "ImageMatchingDL");
            //don't store the faceBitmap

            JSONObject objectReqEnroll = new JSONObject();
            try {
                // Reloads the registration record on each callback, so a previous callback's
                // changes to storedRegistrationJSON are not carried over.
                storedRegistrationJSON = KeyChainService.retrieveJSONDataFromBase64(DependencyInjector.getContext(), "qrCodeRegistrationBase64String");

                Gson gson;
                gson = new Gson();
                // Serialize the current userDLdetail, which formatDLData set before the comparison
                // started.
                String enrolledDLJSON = gson.toJson(userDLdetail);

                String imageBase64String = userDLdetail.getDlImage();
                storedRegistrationJSON.put("profileImageName", imageBase64String);

                // The request sends the literal key name as its value rather than the base64
                // image, which keeps the image out of the upload payload.
                objectReqEnroll.put("profileImageName", "profileImageName");


                //added enrolled DL Data in json
                try {
                    storedRegistrationJSON.put("enrolledDL", enrolledDLJSON.toString());
                    storedRegistrationJSON.put("dl_faceimage_path", imageBase64String);
                    objectReqEnroll.put("enrolledDL", enrolledDLJSON.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                storedRegistrationJSON.put("profileImageName", imageBase64String);
                storedRegistrationJSON.put("isPassportChosenAsPrimaryDocument", false);

                objectReqEnroll.put("profileImageName", "profileImageName");

                objectReqEnroll.put("isPassportChosenAsPrimaryDocument", false);

                // Stored result of an earlier passport-face match; it picks between the first two
                // branches, which differ only in whether the matched preferences are written
                // again.
                boolean isFaceMatchedFromNFCAndCameraInto = SharedPrefsUtils.getBooleanPreference(context, "prefs_face_ppface_matched", false);
                // Licence, face and passport all enrolled and faces matched: record both
                // face-match preferences, encrypt both objects and upload.
                if (Utils.checkIfDLEnrolled(context) && Utils.isFaceEnrolled(context) && Utils.isPassportEnrolled(context) && isFace && isFaceMatchedFromNFCAndCameraInto) {

                    AppLogger.LogD(DrivingLicenceHelper.class.getSimpleName(), "DL PP F Matched");

                    storedRegistrationJSON.put("isPassportAndDLDataMatched", true);
                    objectReqEnroll.put("isPassportAndDLDataMatched", true);

                    SharedPrefsUtils.setBooleanPreference(context, "prefs_face_dlface_matched", true);
                    SharedPrefsUtils.setBooleanPreference(context, "prefs_face_ppface_matched", true);

                    encodedJSON = Utils.getEncryptedStringFromWalletPrivateKey(storedRegistrationJSON.toString(), context);
                    String encodedJSON1Enc = Utils.getEncryptedStringFromWalletPrivateKey(objectReqEnroll.toString(), context);
                    sendEnrolledData(encodedJSON1Enc);
                    return;
                } else if (Utils.checkIfDLEnrolled(context) && Utils.isFaceEnrolled(context) && Utils.isPassportEnrolled(context)
                        && isFace && !isFaceMatchedFromNFCAndCameraInto) {

                    // Same as above, but the earlier passport match is false, so the preferences
                    // are left unchanged.
                    AppLogger.LogD(DrivingLicenceHelper.class.getSimpleName(), "DL PP F Matched");

                    storedRegistrationJSON.put("isPassportAndDLDataMatched", true);
                    objectReqEnroll.put("isPassportAndDLDataMatched", true);

                    encodedJSON = Utils.getEncryptedStringFromWalletPrivateKey(storedRegistrationJSON.toString(), context);
                    String encodedJSON1Enc = Utils.getEncryptedStringFromWalletPrivateKey(objectReqEnroll.toString(), context);

                    sendEnrolledData(encodedJSON1Enc);
                    return;

                } else if (Utils.checkIfDLEnrolled(context) && Utils.isPassportEnrolled(context) && isFace && isFaceMatchedFromNFCAndCameraInto) {

                    // Licence and passport enrolled, no face check needed; records both match
                    // preferences as the first branch does.
                    AppLogger.LogD(DrivingLicenceHelper.class.getSimpleName(), "DL PP F Matched");

                    storedRegistrationJSON.put("isPassportAndDLDataMatched", true);
                    objectReqEnroll.put("isPassportAndDLDataMatched", true);

                    SharedPrefsUtils.setBooleanPreference(context, "prefs_face_dlface_matched", true);
                    SharedPrefsUtils.setBooleanPreference(context, "prefs_face_ppface_matched", true);

                    encodedJSON = Utils.getEncryptedStringFromWalletPrivateKey(storedRegistrationJSON.toString(), context);
                    String encodedJSON1Enc = Utils.getEncryptedStringFromWalletPrivateKey(objectReqEnroll.toString(), context);
                    sendEnrolledData(encodedJSON1Enc);
                    return;
                } else if (Utils.isFaceEnrolled(context) && isFace && type == 0) {
                    SharedPrefsUtils.setBooleanPreference(context, "prefs_face_dlface_matched", true);
                    AppLogger.LogD(DrivingLicenceHelper.class.getSimpleName(), "DL PP F Matched 11");
                }

                // Fallback match flag for the remaining cases where passport and licence are
                // enrolled and the faces matched.
                if (Utils.isPassportEnrolled(context) && isFace && Utils.checkIfDLEnrolled(context)) {
                    storedRegistrationJSON.put("isPassportAndDLDataMatched", true);
                    objectReqEnroll.put("isPassportAndDLDataMatched", true);
                }

                // encodedJSON is kept for the observer to save, and only the request object is
                // uploaded.
                encodedJSON = Utils.getEncryptedStringFromWalletPrivateKey(storedRegistrationJSON.toString(), context);
                String encodedJSON1Enc = Utils.getEncryptedStringFromWalletPrivateKey(objectReqEnroll.toString(), context);
                updateUserEnrolledData(encodedJSON1Enc);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The host passes its view, context, activity and a callback; context must be an Activity,
     * since dlEnrollStatus casts it for the permission request.
     */
    public DrivingLicenceHelper(View v, Context context, Activity activity,
                                DLServiceCommunicator dlServiceCommunicator, boolean isPBVisibleFromIDSafe) {
        this.v = v;
        this.context = context;
        this.activity = activity;
        this.dlServiceCommunicator = dlServiceCommunicator;
        // The matcher is bound to imageMatchingCommunicator, so every compareTwoFaces call in
        // formatDLData ends in setMatchingImage.
        this.faceEnrollmentStatus = new FaceEnrollmentStatus(this.context, this.activity, "YOUR_API_KEY", imageMatchingCommunicator);
        dLscanSDK = new DLscanSDK("YOUR_API_KEY");

    }

    /**
     * set DL Switch and call setDLDetail
     */
    public void setDLSwitch() {

        // Look up the views the switch methods toggle, then sync them with the stored enrollment
        // state.
        mSwitch_btn_enroll_dlON = v.findViewById(R.id.Switch_btn_dl_on);
        mSwitch_btn_enroll_dl = v.findViewById(R.id.Switch_btn_dl);
        view_enroll_dl = v.findViewById(R.id.dllayout);
        TextView txtView = v.findViewById(R.id.txtDl);
        txtView.setTypeface(Utils.setIdentityRowText(context));
        setDLDetail();

        // Attach the tap handlers after the views are found, since setDlClickListener uses
        // view_enroll_dl directly.
        setDlClickListener();
    }

    //<editor-fold desc="DL ClickLister for Switch and View">
    private void setDlClickListener() {

        // Enrollment state is read once here and kept by all three lambdas, so after it changes
        // setDLSwitch must be called again for taps to see the new value.
        boolean isEnrolled = Utils.checkIfDLEnrolled(DependencyInjector.getContext());
        if (isEnrolled) {
            switchON();
        } else {
            switchOFF();
        }
        // The row and both switch states share one handler, so tapping any of them starts the same
        // flow.
        view_enroll_dl.setOnClickListener(view -> {
            clickDL(isEnrolled);
        });
        mSwitch_btn_enroll_dlON.setOnClickListener(view -> {
            clickDL(isEnrolled);
        });
        mSwitch_btn_enroll_dl.setOnClickListener(view -> {
            clickDL(isEnrolled);
        });
    }

    /**
     * openSettings runs on every click and opens the network settings only when offline.
     */
    public void clickDL(boolean isEnrolled) {
        // Online taps go on to callDLEnroll; offline taps only show the connection message.
        if (InternetNetworkUtil.isInternetConnected(activity)) {
            callDLEnroll(isEnrolled);
        } else {
            InternetNetworkUtil.showInternetMessage(activity);
        }

        InternetNetworkUtil.openSettings(activity);
    }

    //</editor-fold>
    //<editor-fold desc="Call DL Enroll Flow">
    private void callDLEnroll(boolean isEnrolled) {

        // Show the right dialog or start scanning, then call openSettings, so on the online path
        // openSettings is reached twice, once here and once in clickDL.
        dlEnrollStatus(isEnrolled);

        InternetNetworkUtil.openSettings(activity);
    }
    //</editor-fold>

    //<editor-fold desc="dlEnrollStatus">

    /**
     * create Dialog for
     * Already Enrolled DL & for face is not enrolled.
     *
     * @param isEnrolled
     */
    private void dlEnrollStatus(Boolean isEnrolled) {
        // Checks run in order: already enrolled, no face enrolled yet, registration complete,
        // otherwise ask for registration first.
        if (isEnrolled) {
            String message = activity.getString(R.string.driver_license_is_already_enrolled);
            showAlertForDL(message, true);
        } else if (!Utils.isFaceEnrolled(activity)) {
            String message = activity.getString(R.string.msg_you_must_enroll_face_liveid_before_enrolling_driver_license);
            showAlertForDL(message, false);
        } else if (Utils.isRegistrationComplete(activity)) {
            //Scan Driving Licence
            RuntimePermissionUtils runtimePermissionManager
                    = new RuntimePermissionUtils((Activity) context, permissionCommunicator);
            // Scanning waits for the camera permission; its result reaches permissionCommunicator.
            runtimePermissionManager.requestUsersPermission(RuntimePermissionUtils.CAMERA_REQUEST_CODE);
        } else {
            // Registration is not complete, so only a short toast is shown and no scan starts.
            Toast.makeText(context, activity.getString(R.string.please_complete_your_registration_scanning_qrcode), Toast.LENGTH_SHORT).show();
        }
    }
    //</editor-fold>

    //<editor-fold desc="showAlertForDL">
    private void showAlertForDL(String message, Boolean isEnrolled) {

        // Dialog with a single OK button; tapping it syncs the switch with isEnrolled and notifies
        // the host.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(message);
        builder.setIcon(R.drawable.logo);
        builder.setPositiveButton("OK", (dialog, which) -> {
            reSetDLDetail(isEnrolled);
        });
        builder.show();

    }

    //</editor-fold>

    //<editor-fold desc="re-Set DL Detail">
    private void reSetDLDetail(Boolean isEnrolled) {
        try {
            // If the off-switch view is still unresolved, find it before toggling; switchON and
            // switchOFF also look up both views when either is null.
            if (mSwitch_btn_enroll_dl != null) {
                if (isEnrolled) {
                    switchON();
                } else {
                    switchOFF();
                }
            } else {
                mSwitch_btn_enroll_dl = v.findViewById(R.id.Switch_btn_dl);
                if (isEnrolled) {
                    switchON();
                } else {
                    switchOFF();
                }
            }
            // The host is told the state even if toggling throws, so its view of the enrollment
            // stays in step.
            dlServiceCommunicator.isDLEnrollRemoved(isEnrolled);
        } catch (Exception ex) {
            ex.printStackTrace();
            dlServiceCommunicator.isDLEnrollRemoved(isEnrolled);
        }
    }
    //</editor-fold>

    //<editor-fold desc="removeDLDetaill">
    private void removeDLDetail() {
        // Hide the enrolled state and tell the host the licence is gone.
        switchOFF();
        dlServiceCommunicator.isDLEnrollRemoved(false);
    }
    //</editor-fold>

    //<editor-fold desc="setDL Method">
    private void setDLDetail() {
        // Show the switch according to the enrollment flag stored by Utils.
        if (Utils.checkIfDLEnrolled(DependencyInjector.getContext())) {
            switchON();
        } else {
            switchOFF();
        }
    }
    //</editor-fold>
//<editor-fold desc="Get Enrolled Driving Licence">

    /**
     * @param context
     * @return Enrolled Driving Licence details.
     */
    public static DriverLicenceFormatedData getDL(Context context) {
        // Parses the stored licence JSON with Gson; when nothing is stored Gson returns null, and
        // formatDLData then falls back to the freshly scanned data.
        String enrolledDLJSON = Utils.getEnrolledDL(context);
        Gson gson = new Gson();
        return gson.fromJson(enrolledDLJSON, DriverLicenceFormatedData.class);
    }
    //</editor-fold>

    // <editor-fold desc="formatDLData">

    /**
     * @param docScanND FormattedData
     */
    public void formatDLData(DriverLicenceFormatedData docScanND, String docScanNdJson, boolean isPBVisibleFromIDSafe) {
        // Handles a finished scan. It needs the full scan result saved by the scanning library and
        // the OCR text saved by the app. It rejects scans with weak front/back agreement or no
        // face image, and rejects them if an enrolled passport's name and birth date differ. Then
        // it picks the face comparison by what is enrolled, or uploads directly when neither
        // passport nor face is enrolled. Each rejection hides the landing progress bar.
        Log.e("TAG " + DrivingLicenceHelper.class.getSimpleName(), "DL DATA IS ==> 4");
        String dlDataJsonStr = com.ixdevik.blockid.drivinglicencescanning.imagecroper.SharedPrefsUtils.getStringPreference(activity, "DL_FULL_DATA");
        String dlOcrResult = SharedPrefsUtils.getStringPreference(context, "dlOcrResult");


        // No full scan result has been stored, so nothing is checked or uploaded.
        if (dlDataJsonStr == null) {
            return;
        }
        int confidence = checkConfidenceDLFrontMatchingWithBack(dlDataJsonStr, dlOcrResult);
        // Example: with first name, last name and number found in the OCR text the count is 3,
        // which passes, provided the scanned face image is non-empty.
        if (confidence >= kMinConfidence && docScanND.getDlImage() != null && !docScanND.getDlImage().equals("")) {
            setDLDataToObject(docScanND);
        } else {
            Utils.showDLFrontBackDataDoesNotMatch(activity);
            activity.findViewById(R.id.progress_bar_landing).setVisibility(View.GONE);
            return;
        }
        String encodedDLImageString2 = docScanND.getDlImage();
        boolean isPassportEnrolled = Utils.isPassportEnrolled(activity);
        boolean isFaceEnrolled = Utils.isFaceEnrolled(activity);
        JSONObject objectReqEnroll = new JSONObject();
        Log.e("TAG " + LandingActivity.class.getSimpleName(), "DL DATA IS 7==> ");
        // A previously enrolled licence replaces the scan set just above; only if none is stored
        // does userDLdetail stay the scanned data.
        userDLdetail = getDL(activity);

        if (userDLdetail == null) {
            userDLdetail = docScanND;
        }
        // With a passport enrolled, name and birth date must match it before any face comparison
        // runs.
        if (isPassportEnrolled) {
            UsersPassportDetail userPPData = PassportHelper.getPP(activity);
            if (!Utils.isDlAndPPNameAndDobSame(context, userPPData, userDLdetail)) {
                Utils.dlPPNameAndDobNotMatchedFailedAlert(activity);
                activity.findViewById(R.id.progress_bar_landing).setVisibility(View.GONE);
                return;
            }
        }

        // Passport only: compare the licence face with the passport face using type 1 and the
        // extra true flag.
        if (isPassportEnrolled && !isFaceEnrolled) {

            PassportHelper.getPP(activity);

            faceMatchingWith matchingWith = faceMatchingWith.isPP;

            Bitmap dlFaceBitmap = ImageEncodeAndDecode.decodeBase64(encodedDLImageString2);


            Bitmap enrolledFaceBitmap = faceEnrollmentStatus.getPPimageBitmap();
            String requestTag = "Compare Driving Licence Face With Passport Face";
            faceEnrollmentStatus.compareTwoFaces(requestTag, dlFaceBitmap, enrolledFaceBitmap, 1, true);
        } else if (!isPassportEnrolled && isFaceEnrolled) {
            // Face only: the enrolled face comes first, the licence face second, with type 0,
            // which the callback uses to record the licence-face match.
            Bitmap enrolledFaceBitmap = getFaceBitmap();
            AppLogger.LogE("enrolledFaceBitmap", enrolledFaceBitmap.getByteCount() + "");

            Bitmap dlFaceBitmap = ImageEncodeAndDecode.decodeBase64(encodedDLImageString2);
            AppLogger.LogE("dlFaceBitmap", dlFaceBitmap.getByteCount() + "");
            String requestTag = "Compare Driving Licence Face With Passport Face";
            // getFaceBitmap returns null when loading fails, and the byte-count log above then
            // needs a bitmap.
            faceEnrollmentStatus.compareTwoFaces(requestTag, enrolledFaceBitmap, dlFaceBitmap, 0);
        } else if (isPassportEnrolled && isFaceEnrolled) {

            String faceImageBase64 = SharedPrefsUtils.getStringPreference(activity, "faceimage_path");
            ImageEncodeAndDecode.decodeBase64(faceImageBase64);
            Bitmap dlFaceBitmap = ImageEncodeAndDecode.decodeBase64(encodedDLImageString2);
            Bitmap enrolledFaceBitmap = faceEnrollmentStatus.getPPimageBitmap();
            String requestTag = "Compare Driving Licence Face With Passport Face";

            // Passport and face both enrolled: the licence face is compared with the passport
            // face, not with the enrolled face.
            faceEnrollmentStatus.compareTwoFaces(requestTag, dlFaceBitmap, enrolledFaceBitmap, 0);
        } else {

            Log.e("TAG " + LandingActivity.class.getSimpleName(), "DL DATA IS 8 ");
            try {
                // Neither passport nor face enrolled: there is nothing to compare, so the scanned
                // licence is added and uploaded directly.
                storedRegistrationJSON = KeyChainService.retrieveJSONDataFromBase64(activity, "qrCodeRegistrationBase64String");
                //added enrolled DL Data in json
                try {
                    storedRegistrationJSON.put("enrolledDL", docScanNdJson.toString());
                    storedRegistrationJSON.put("dl_faceimage_path", encodedDLImageString2);
                    objectReqEnroll.put("enrolledDL", docScanNdJson.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Without a passport or face the licence image becomes the profile image in the
                // stored record.
                storedRegistrationJSON.put("profileImageName", encodedDLImageString2);
                storedRegistrationJSON.put("isPassportChosenAsPrimaryDocument", false);

                objectReqEnroll.put("profileImageName", "profileImageName");
                objectReqEnroll.put("isPassportChosenAsPrimaryDocument", false);

                byte[] data = storedRegistrationJSON.toString().getBytes("UTF-8");
                String base64 = Base64.encodeToString(data, Base64.DEFAULT);

                // Encrypt both objects with the wallet private key; the full record waits in
                // encodedJSON until the server returns "200".
                encodedJSON = Utils.getEncryptedStringFromWalletPrivateKey(storedRegistrationJSON.toString(), activity);
                String encodedJSON1Enc = Utils.getEncryptedStringFromWalletPrivateKey(objectReqEnroll.toString(), activity);

                updateUserEnrolledData(encodedJSON1Enc);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();

            }
        }


        // Stored last, so any early return leaves the previous value in place.
        this.isPBVisibleFromIDSafe = isPBVisibleFromIDSafe;
    }
    //</editor-fold>

    //face matching code

    private enum faceMatchingWith {
        isPP, isFace;
    }


    /**
     * Loads the enrolled face image from its stored URI with sampling and rotation applied, then
     * round-trips it through base64 into a fresh bitmap. On any exception it hides the landing
     * progress bar and returns null; the bitmap is also null on platform levels below FROYO.
     */
    private Bitmap getFaceBitmap() {
        Bitmap bmp = null;
        String faceImagePath = Utils.getEnrolledFaceImagePath(context);
        try {
            Bitmap bitMapFace = UriToBitmapConverter.handleSamplingAndRotationBitmap(context,
                    Uri.parse(faceImagePath));
            ByteArrayOutputStream lowQualityBAOS = new ByteArrayOutputStream();
            bitMapFace.compress(Bitmap.CompressFormat.PNG, 0, lowQualityBAOS);
            byte[] faceComapareBytes = lowQualityBAOS.toByteArray();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                String facebase64 = ImageEncodeAndDecode.encodeToBase64(bitMapFace);
                bmp = ImageEncodeAndDecode.decodeBase64(facebase64);
            }
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            try {
                // The progress bar may not exist in the current activity, so a failure to hide it
                // is swallowed.
                activity.findViewById(R.id.progress_bar_landing).setVisibility(View.GONE);
            } catch (Exception e1) {

            }

        }
        return bmp;
    }


    //<editor-fold desc="set Driving Licence">
    private void setDLDataToObject(DriverLicenceFormatedData docScanND) {
        Log.e("TAG " + DrivingLicenceHelper.class.getSimpleName(), "DL DATA IS ==> 5");
        // Keeps the scanned data as the current licence; formatDLData may replace it with the
        // stored one right after.
        userDLdetail = docScanND;
        Log.e("TAG " + DrivingLicenceHelper.class.getSimpleName(), "DL DATA IS ==> 6");
    }
    //</editor-fold>

    public String encodeTobase64(Bitmap image) {
        // PNG is lossless, so the quality argument has no effect; Base64.DEFAULT wraps its output
        // with line breaks.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }


    /**
     * Entry point used by the match callback; it only forwards to updateUserEnrolledData.
     */
    public void sendEnrolledData(String encodedJSON1Enc) {
        updateUserEnrolledData(encodedJSON1Enc);
    }

    /**
     * Posts the encrypted request for the stored "did" identifier and watches the response
     * LiveData with the activity as lifecycle owner, so the activity must implement
     * LifecycleOwner. The response code is read as a string: "200" saves the record and refreshes,
     * "10", "20" and "30" undo the licence fields and show a toast, and any other code reads the
     * message without telling the user.
     */
    private void updateUserEnrolledData(String updateDataEncodeBase64String) {

        String didString = SharedPrefsUtils.getStringPreference(activity, "did");
        updateUserDataRestServiceModel = new UpdateUserDataRestService(activity, didString, updateDataEncodeBase64String);
        updateUserDataRestServiceModel.getUpdateUserDataResponse().observe((LifecycleOwner) activity, new Observer<JsonObject>() {
            @Override
            public void onChanged(@Nullable JsonObject jsonObject) {
                AppLogger.LogE("updateUserEnrolledData", "DL Helper");
                AppLogger.LogE("DL Helper", jsonObject.toString());
                boolean isDLenroll = true;

                //<editor-fold desc="new Data Set and re-call listener">
                String responseCode = jsonObject.get("code").getAsString();
                if (responseCode.equals("200")) {
                    // Saving encodedJSON here, and not before the upload, is what makes the
                    // enrollment permanent only after the server accepts it.
                    Utils.saveRawBase64String(activity, encodedJSON, true);
                    Utils.createAndSaveTransactionWithType(context, "enrollDL", true, "Transactions");
                    communicator.refreshUserDetails();
                    // Show the switch as enrolled and notify the host with true.
                    reSetDLDetail(isDLenroll);
                    if (isPBVisibleFromIDSafe) {
                        activity.findViewById(R.id.progress_bar_landing).setVisibility(View.GONE);
                    }
                } else if (responseCode.equals("10")) {
                    // Code "10" also hides progress through the communicator; codes "20" and "30"
                    // do not.
                    removeDLFromPrefs(context);
                    Toast.makeText(context, activity.getResources().getString(R.string.try_again), Toast.LENGTH_LONG).show();
                    communicator.hideProgress();

                } else if (responseCode.equals("20")) {
                    removeDLFromPrefs(context);
                    Toast.makeText(context, activity.getResources().getString(R.string.exception), Toast.LENGTH_LONG).show();
                } else if (responseCode.equals("30")) {
                    removeDLFromPrefs(context);
                    Toast.makeText(context, activity.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                } else {
                    // Any other code has its message read without telling the user.
                    String error = jsonObject.get("message").getAsString();
                    AppLogger.LogD("", "");
                }
                //</editor-fold>
            }
        });
    }

    /**
     * Clears the matched-face preference and drops the licence fields from a loaded copy of the
     * registration JSON. It picks a new profile image: the passport image if a passport is
     * enrolled, none if neither passport nor face is enrolled, otherwise the face image. It ends
     * by showing the switch off and telling the host.
     */
    public void removeDLFromPrefs(Context context) {

        SharedPrefsUtils.setBooleanPreference(context, "isPassportAndDLImageMatchedtoEnrolledFace", false);
        JSONObject json;
        try {
            // Any failure while editing the JSON is only printed, and reSetDLDetail still runs
            // below.
            json = KeyChainService.retrieveJSONDataFromBase64(context, "qrCodeRegistrationBase64String");
            json.remove("dl_faceimage_path");
            json.remove("enrolledDL");
            if (Utils.isPassportEnrolled(context)) {
                json.put("profileImageName", json.get("passport_faceimage_path"));
            } else if (!Utils.isPassportEnrolled(context) && !Utils.isFaceEnrolled(context)) {
                json.remove("profileImageName");
            } else if (Utils.isFaceEnrolled(context)) {
                json.put("profileImageName", json.get("faceimage_path"));
            }
            json.put("isPassportAndDLImageMatchedtoEnrolledFace", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The licence was not enrolled, so the switch is shown off.
        reSetDLDetail(false);

    }

    /**
     * Shows the enrolled view and hides the not-enrolled view, finding both in v first if either
     * is still null.
     */
    public void switchON() {
        if (mSwitch_btn_enroll_dlON != null && mSwitch_btn_enroll_dl != null) {
            mSwitch_btn_enroll_dl.setVisibility(View.GONE);
            mSwitch_btn_enroll_dlON.setVisibility(View.VISIBLE);
        } else {
            mSwitch_btn_enroll_dl = v.findViewById(R.id.Switch_btn_dl);
            mSwitch_btn_enroll_dlON = v.findViewById(R.id.Switch_btn_dl_on);
            mSwitch_btn_enroll_dl.setVisibility(View.GONE);
            mSwitch_btn_enroll_dlON.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirror of switchON: hides the enrolled view and shows the not-enrolled view.
     */
    public void switchOFF() {

        if (mSwitch_btn_enroll_dlON != null && mSwitch_btn_enroll_dl != null) {
            mSwitch_btn_enroll_dlON.setVisibility(View.GONE);
            mSwitch_btn_enroll_dl.setVisibility(View.VISIBLE);
        } else {
            mSwitch_btn_enroll_dl = v.findViewById(R.id.Switch_btn_dl);
            mSwitch_btn_enroll_dlON = v.findViewById(R.id.Switch_btn_dl_on);
            mSwitch_btn_enroll_dlON.setVisibility(View.GONE);
            mSwitch_btn_enroll_dl.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Counts how many of six parsed licence fields (first and last name, number, birth, expiry and
     * issue dates) appear inside the OCR text, after both sides have commas, hyphens, periods,
     * spaces, slashes, apostrophes and newlines removed. Example: number "D12-345" becomes
     * "D12345" and counts if that run appears in the stripped OCR text. The result ranges from 0
     * to 6 and is compared with kMinConfidence.
     */
    private int checkConfidenceDLFrontMatchingWithBack(String jsonString, String dlocrResult) {
        int count = 0;
        // The class ",-." is a range from comma to period, covering comma, hyphen and period; with
        // space, slash, apostrophe and newline, "O'NEIL, J." becomes "ONEILJ".
        String dlocrResultModified = dlocrResult.replaceAll("[,-. /'\n]+", "");

        Gson gson = new Gson();
        DriverLicenceFormatedData userDLdetail = gson.fromJson(jsonString, DriverLicenceFormatedData.class);
        if (dlocrResultModified.contains(userDLdetail.getDlFirstName().replaceAll("[,-. /'\n]+", ""))) {
            count++;
        }

        if (dlocrResultModified.contains(userDLdetail.getDlLastName().replaceAll("[,-. /'\n]+", ""))) {
            count++;
        }
        if (dlocrResultModified.contains(userDLdetail.getDlNumber().replaceAll("[,-. /'\n]+", ""))) {
            count++;
        }
        if (dlocrResultModified.contains(userDLdetail.getDlDateOfBirth().replaceAll("[,-. /'\n]+", ""))) {
            count++;
        }
        if (dlocrResultModified.contains(userDLdetail.getDlDateOfExpiry().replaceAll("[,-. /'\n]+", ""))) {
            count++;
        }
        if (dlocrResultModified.contains(userDLdetail.getDlDateOfIssue().replaceAll("[,-. /'\n]+", ""))) {
            count++;
        }
        return count;
    }

    /**
     * Callbacks the host implements to follow enrollment state and progress.
     */
    public interface DLServiceCommunicator {
        /**
         * Called with false when licence data is cleared or refreshed, and with true after a
         * successful enrollment.
         */
        void isDLEnrollRemoved(boolean status);

        void hidePRogress();
    }

}
