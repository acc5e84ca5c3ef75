/*
 * Runs the face-enrollment toggle on a host view. Any tap on its three views reaches clickFace. If
 * a face is already enrolled, the user is offered removal; otherwise the camera permission is
 * requested and the face scan SDK is launched. saveFaceEnrolled takes the Intent that carries the
 * enrolled image path. From it two JSON payloads are built: the full keychain record, kept
 * encrypted in encodedJSON, and a sparse field payload, sent through updateUserEnrolledData. On a
 * "200" response the record is saved and updateFaceEnrollDetail either reports the removal or
 * starts a comparison with a document face. That comparison's result returns through
 * imageMatchingCommunicator and sends a second update.
 */
package com.pelvatix.verizonidauth.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.google.gson.JsonObject;
import com.ixdevik.blockid.api.updateuserdata.UpdateUserDataRestService;
import com.ixdevik.blockid.face.faceidenrollment.abstraction.FaceScanSDK;
import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.service.PassportAndDLPriority;
import com.pelvatix.verizonidauth.utils.AppLogger;
import com.pelvatix.verizonidauth.utils.ImageEncodeAndDecode;
import com.pelvatix.verizonidauth.utils.InternetNetworkUtil;
import com.pelvatix.verizonidauth.utils.RuntimePermissionUtils;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;
import com.pelvatix.verizonidauth.utils.Utils;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceHelper {

    public final static String TAG=FaceHelper.class.getSimpleName();
    /**
     * The same key is handed to FaceScanSDK in setSdkKeys and to every FaceEnrollmentStatus built
     * in updateFaceEnrollDetail.
     */
    private static final String FACE_SDK_LICENSE_KEY = "YOUR_FACE_SDK_LICENSE_KEY";
    private TextView txtFace;
    /**
     * Set to true when the user confirms Remove in faceEnrollAlert; the shown code never reads it.
     */
    boolean isFaceRemovedClick = false;
    /**
     * Set to true in the match callback when a passport and a face are enrolled but not both
     * documents. The "200" handler reads it to store prefs_face_ppface_matched.
     */
    boolean isFacePpFaceMatched = false;

    /**
     * These are the tappable row plus an off and an on indicator; switchON and switchOFF keep
     * exactly one indicator visible.
     */
    private View rl_face_recognition, mSwitch_btn_face_recognition, mSwitch_btn_face_recognitionON;
    private FaceServiceCommunicator faceServiceCommunicator;
    private View view;
    private Context context;
    private Activity activity;
    private RuntimePermissionUtils runtimePermissionUtils = null;
    private FaceScanSDK faceScanSDK = null;
    private UpdateUserDataRestService updateUserDataRestServiceModel;
    /**
     * Receives the result of the camera permission request made in callFaceEnrollment. A grant
     * launches the scan with 500 as its second argument. A denial turns the switch off and
     * explains how to enable the permission in settings. Audio results are ignored.
     */
    RuntimePermissionUtils.PermissionCommunicator permissionCommunicator = new RuntimePermissionUtils.PermissionCommunicator() {
        @Override
        public void isCameraPermissionAllowed(boolean isCameraAllowed) {
            if (isCameraAllowed) {
                try {
                    faceScanSDK.callScanFaceSdk(activity, 500);
                } catch (Exception e) {
                    e.getMessage();
                }
            } else {
                switchOFF();
                showPermissionsAlertForCamera();
            }
        }

        @Override
        public void isAudioPermissionAllowed(boolean isAudioAllowed) {
        }
    };
    /**
     * Rebuilt on each updateFaceEnrollDetail pass that needs a comparison.
     */
    private FaceEnrollmentStatus faceEnrollmentStatus = null;
    /**
     * Holds the encrypted full keychain record from the latest save, removal or match step. The
     * "200" handlers persist it through Utils.saveRawBase64String; removeFromPrefs overwrites and
     * saves it directly.
     */
    private String encodedJSON = "";
    /**
     * Set to true by the Remove button and to false by saveFaceInDb. It picks the removal branch
     * in refreshUserDetails and in updateFaceEnrollDetail.
     */
    private boolean isFaceRemoved = false;
    /**
     * Decoded from the Base64 built in saveFaceInDb; it is the first image passed to
     * compareTwoFaces.
     */
    private Bitmap receivedBitmap = null;
    /**
     * Once a comparison starts, this stays true, so the next successful update only reports
     * enrollment instead of starting another comparison.
     */
    private boolean isFaceComparing = false;
    /**
     * Given to every PassportAndDLPriority built here. When the priority class refreshes, the host
     * is told about a removal (and the switch goes off) or an enrollment, depending on
     * isFaceRemoved.
     */
    private PassportAndDLPriority.DLandPPComparisonCommunicator ppEnrolledCommunicator = new PassportAndDLPriority.DLandPPComparisonCommunicator() {
        @Override
        public void refreshUserDetails() {
            if (isFaceRemoved) {
                faceServiceCommunicator.isFaceEnrollRemoved();
                switchOFF();
            } else {
                faceServiceCommunicator.isFaceEnrolled();
            }
        }

        @Override
        public void hideProgress() {
        }
    };
    /**
     * Receives the result of compareTwoFaces started in updateFaceEnrollDetail; backPageValue is
     * not used here.
     */
    private FaceEnrollmentStatus.ImageMatchingCommunicator imageMatchingCommunicator = new FaceEnrollmentStatus.ImageMatchingCommunicator() {
        @Override
        public void setMatchingImage(Bitmap matchedImage, Boolean isImageMatched, int backPageValue) {
            AppLogger.LogD(FaceHelper.class.getSimpleName(),"ImageMAtching1");
            JSONObject jsonObject = new JSONObject();

            // The keychain record is read first, because both the match and the no-match branches
            // edit it.
            JSONObject jsonKCObject = KeyChainService.retrieveJSONDataFromBase64(activity,
                    "qrCodeRegistrationBase64String");

            try {
                boolean isDLEnrolled = Utils.checkIfDLEnrolled(context);
                boolean isPassportEnrolled = Utils.isPassportEnrolled(context);
                boolean isFaceEnrolled = Utils.isFaceEnrolled(context);
                // On a match, the matched image replaces the profile image in the keychain record.
                // The sent payload carries only the literal field name "profileImageName", not the
                // image data.
                if (isImageMatched) {
                    String result = null;
                    try {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // PNG is lossless, so Bitmap.compress ignores the quality value 0 here.
                        matchedImage.compress(Bitmap.CompressFormat.PNG, 0, baos);
                        byte[] byteArray = baos.toByteArray();
                        // If the API level is below FROYO, result stays null, and a null profile
                        // image is written.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                            result = Base64.encodeToString(byteArray, Base64.DEFAULT);
                        }
                    }
                    catch (Exception e)
                    {
                        e.getMessage();
                    }
                    try{
                        jsonKCObject.put("profileImageName", result);
                        jsonObject.put("profileImageName", "profileImageName");

                        // With both documents the match flag goes into both payloads and into
                        // preferences. With only a passport, the flag is deferred through
                        // isFacePpFaceMatched until the server confirms.
                        if (isDLEnrolled && isPassportEnrolled) {
                            jsonKCObject.put("isPassportAndDLImageMatchedtoEnrolledFace", true);
                            jsonObject.put("isPassportAndDLImageMatchedtoEnrolledFace", true);
                            SharedPrefsUtils.setBooleanPreference(context, "isPassportAndDLImageMatchedtoEnrolledFace", true);
                        } else {
                            if (isPassportEnrolled && isFaceEnrolled) {
                                isFacePpFaceMatched = true;
                            }
                        }

                        // Both payloads are encrypted with the same call. Only the sparse payload
                        // is sent; the full record waits in encodedJSON for a "200" response.
                        encodedJSON = Utils.getEncryptedStringFromWalletPrivateKey(jsonKCObject.toString(), context);
                        String encodedJson = Utils.getEncryptedStringFromWalletPrivateKey(jsonObject.toString(), context);

                        updateUserEnrolledData(encodedJson);
                    }catch (Exception e)
                    {
                        e.getMessage();
                    }
                } else {
                    // Without a match, the profile data is taken from a document: the primary
                    // document when both are enrolled, otherwise whichever one exists.
                    final PassportAndDLPriority passportAndDLPriority = new PassportAndDLPriority(context, activity, ppEnrolledCommunicator);
                    if (isDLEnrolled && isPassportEnrolled) {
                        if (Utils.isPassportChosenAsPrimaryDocument(context)) {
                            passportAndDLPriority.setDataFromPassport();
                        } else {
                            passportAndDLPriority.setDataFromDL();
                        }
                    } else if (isDLEnrolled && !isPassportEnrolled) {
                        passportAndDLPriority.setDataFromDL();
                    } else if (isPassportEnrolled && !isDLEnrolled) {
                        passportAndDLPriority.setDataFromPassport();
                    } else {
                        try {
                            jsonKCObject.put("profileImageName", null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The switch reflects the stored enrollment flag, not the comparison result.
                    if (Utils.isFaceEnrolled(activity)) {
                        switchON();
                    } else {
                        switchOFF();
                    }
                }
            }catch (Exception e)
            {
                e.getMessage();
            }
        }
    };

    /**
     * The constructor creates the SDK and binds the views immediately. The given view must
     * therefore already contain the face row and both switch views.
     */
    public FaceHelper(View view, Context context, Activity activity, FaceServiceCommunicator faceServiceCommunicator, boolean isFaceQrFragment) {
        this.view = view;
        this.activity = activity;
        this.context = context;
        this.faceServiceCommunicator = faceServiceCommunicator;
        setSdkKeys(activity, context);
    }

    private void setSdkKeys(Activity activity, Context context) {
        faceScanSDK = new FaceScanSDK(FACE_SDK_LICENSE_KEY);
        setFaceSwitch();
    }

    private void setFaceSwitch() {

        // Each findViewById result is used without a check, so a layout without these ids fails
        // here.
        txtFace =view.findViewById(R.id.txtFace);
        txtFace.setTypeface(Utils.setIdentityRowText(context));

        rl_face_recognition = view.findViewById(R.id.dl_face);
        mSwitch_btn_face_recognition = view.findViewById(R.id.switch_btn_face_recognition);
        mSwitch_btn_face_recognitionON = view.findViewById(R.id.switch_btn_face_recognition_on);
        // Sets the initial switch state from the stored flag before any listener can fire.
        setFaceEnrollment();
        // The row and both indicators share one handler, so a tap anywhere on the row behaves the
        // same way.
        rl_face_recognition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickFace();
            }
        });

        mSwitch_btn_face_recognitionON.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickFace();
            }
        });

        mSwitch_btn_face_recognition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickFace();
            }
        });
    }

    /**
     * The network is checked here and again in callFaceEnrollment. openSettings runs after both
     * branches and opens the network settings only when offline.
     */
    public void clickFace(){
        if(InternetNetworkUtil.isInternetConnected(activity)) {
            // The stored flag chooses the path: true leads to the removal dialog, false to a new
            // scan.
            boolean isFaceEnrolled = Utils.isFaceEnrolled(activity);
            callFaceEnrollment(isFaceEnrolled);
        }else {
            InternetNetworkUtil.showInternetMessage(activity);
        }
        InternetNetworkUtil.openSettings(activity);
    }

    /**
     * Enrollment needs a completed registration. From Marshmallow on, the camera permission is
     * requested at runtime and the scan starts in permissionCommunicator. On older versions
     * permissions are granted at install, so the scan launches at once.
     */
    private void callFaceEnrollment(boolean isEnrollModalAvailable) {
        if (InternetNetworkUtil.isInternetConnected(activity)) {

            if (isEnrollModalAvailable) {
                faceEnrollAlert();
            } else {
                boolean isRegistrationFinished = Utils.isRegistrationComplete(activity);
                if (isRegistrationFinished) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        runtimePermissionUtils = new RuntimePermissionUtils(activity, permissionCommunicator);
                        runtimePermissionUtils.requestUsersPermission(RuntimePermissionUtils.CAMERA_REQUEST_CODE);
                    } else {
                        try {
                            faceScanSDK.callScanFaceSdk(activity, 500);
                            AppLogger.LogD(TAG,"inside callFaceEnrollment");
                        } catch (Exception e) {
                            e.getMessage();
                        }
                    }
                } else {
                    // Shown when no face is enrolled and registration is incomplete; nothing else
                    // changes.
                    Toast.makeText(activity, "Please complete your registration by scanning QR code first", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            InternetNetworkUtil.showInternetMessage(activity);
        }
        InternetNetworkUtil.openSettings(activity);
    }

    private void setFaceEnrollment() {
        if (Utils.isFaceEnrolled(activity)) {
            switchON();
        } else {
            switchOFF();
        }
    }

    /**
     * Builds the dialog offered when a face is already enrolled. Remove clears the face from the
     * record and sends the update; Ok does nothing.
     */
    private void faceEnrollAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        // Setting Dialog Title
        alertDialog.setTitle("LiveID is already enrolled.");
        alertDialog.setIcon(R.drawable.logo);
        // Setting Positive "Remove" Button
        alertDialog.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The sent payload here is a Gson JsonObject, unlike the org.json objects used
                    // elsewhere. It ends up with a blank faceimage_path.
                    JsonObject jsonObject = new JsonObject();

                    JSONObject kcObject = KeyChainService.retrieveJSONDataFromBase64(context,
                            "qrCodeRegistrationBase64String");

                    kcObject.remove("facerecogimagepath");
                    kcObject.remove("faceimage_path");
                    // With org.json, putting null removes the key, so the keychain record ends up
                    // with no faceimage_path at all.
                    kcObject.put("faceimage_path", null);
                    jsonObject.remove("facerecogimagepath");
                    jsonObject.remove("faceimage_path");
                    jsonObject.addProperty("faceimage_path", "");

                    // Profile data falls back to the primary document when both are enrolled,
                    // otherwise to whichever one exists. With no documents, the profile image is
                    // cleared in both payloads.
                    boolean isDLEnrolled = Utils.checkIfDLEnrolled(context);
                    boolean isPassportEnrolled = Utils.isPassportEnrolled(context);
                    boolean isPassportPrimaryDocument = Utils.isPassportChosenAsPrimaryDocument(context);
                    PassportAndDLPriority passportAndDLPriority = new PassportAndDLPriority(context, activity, ppEnrolledCommunicator);

                    AppLogger.LogD(TAG,"inside faceEnrollAlert");
                    if (isDLEnrolled && isPassportEnrolled) {
                        if (isPassportPrimaryDocument) {
                            passportAndDLPriority.setDataFromPassport();
                        } else {
                            passportAndDLPriority.setDataFromDL();
                        }
                    } else if (isDLEnrolled && !isPassportEnrolled) {
                        passportAndDLPriority.setDataFromDL();
                    } else if (isPassportEnrolled && !isDLEnrolled) {
                        passportAndDLPriority.setDataFromPassport();
                    } else {
                        try {
                            kcObject.put("profileImageName", null);
                            jsonObject.addProperty("profileImageName", "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // This is set before the update is sent, so the "200" response goes to the
                    // removal branch of updateFaceEnrollDetail.
                    isFaceRemoved = true;
                    if (isDLEnrolled && isPassportEnrolled) {
                        // The both-documents match flag is only cleared when both documents are
                        // enrolled.
                        kcObject.put("isPassportAndDLImageMatchedtoEnrolledFace", false);
                        SharedPrefsUtils.setBooleanPreference(context, "isPassportAndDLImageMatchedtoEnrolledFace",false);
                    }

                    // Both per-document match preferences are reset, whatever documents exist.
                    SharedPrefsUtils.setBooleanPreference(context,"prefs_face_ppface_matched",false);
                    SharedPrefsUtils.setBooleanPreference(context,"prefs_face_dlface_matched",false);

                    isFaceRemovedClick = true;
                    encodedJSON = Utils.getEncryptedStringFromWalletPrivateKey(kcObject.toString(), context);
                    String encodedJson = Utils.getEncryptedStringFromWalletPrivateKey(jsonObject.toString(), context);

                    updateUserEnrolledData(encodedJson);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Setting Negative "Ok" Button
        alertDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // The dialog can't be dismissed by back or outside taps, so the user must choose a button.
        alertDialog.setCancelable(false);
        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * The enrolled image path from the Intent is stored in preferences before decoding. If
     * decoding or encoding throws, the face is saved with a null Base64 string.
     */
    public void saveFaceEnrolled(Intent data) {
        String imagePath = data.getStringExtra("enrolledImagePath");
        SharedPrefsUtils.setStringPreference(activity, "faceimage_path", imagePath);
        String base64ImageString = null;
        try {
            // The image is loaded from the path as a Uri, sampled and rotated, and then re-encoded
            // with ImageEncodeAndDecode.
            Bitmap bitmapFromImagePath = UriToBitmapConverter.handleSamplingAndRotationBitmap(context, Uri.parse(imagePath));

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmapFromImagePath.compress(Bitmap.CompressFormat.PNG, 0, baos);
            baos.toByteArray();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                base64ImageString = ImageEncodeAndDecode.encodeToBase64(bitmapFromImagePath);
            }
        }catch (Exception e)
        {
            e.getMessage();
        }
        saveFaceInDb(imagePath, base64ImageString);
    }

    /**
     * Writes the image path and its Base64 into both payloads, encrypts them and sends the sparse
     * one. When a DL or passport is enrolled, the profile image is left untouched.
     */
    private void saveFaceInDb(String imagePath, String imageBase64String) {
        AppLogger.LogD(TAG,"saveFaceInDb");
        JSONObject kcObject = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        boolean isDLEnrolled = false;
        boolean isPassportEnrolled = false;
        try {
            // If this read throws, kcObject stays the empty object made above. The error is shown
            // as a toast, and the code still continues to encrypt and send.
            kcObject = KeyChainService.retrieveJSONDataFromBase64(context, "qrCodeRegistrationBase64String");
            isDLEnrolled = Utils.checkIfDLEnrolled(context);
            isPassportEnrolled = Utils.isPassportEnrolled(context);
            kcObject.put("facerecogimagepath", imagePath);
            kcObject.put("faceimage_path", imageBase64String);

            jsonObject.put("facerecogimagepath", imagePath);
            jsonObject.put("faceimage_path", imageBase64String);

            if (isDLEnrolled || isPassportEnrolled) {
            } else {
                // Without an enrolled document the face image becomes the profile image
                jsonObject.put("profileImageName", "profileImageName");
                kcObject.put("profileImageName", imageBase64String);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        // Encryption runs outside the try, so partial payloads are still encrypted.
        encodedJSON = Utils.getEncryptedStringFromWalletPrivateKey(kcObject.toString(), context);
        String encodedJson = Utils.getEncryptedStringFromWalletPrivateKey(jsonObject.toString(), context);
        // Decoded here so the later comparison in updateFaceEnrollDetail has the enrolled face.
        receivedBitmap = ImageEncodeAndDecode.decodeBase64(imageBase64String);
        // Cleared so the coming response is treated as an enrollment, not a removal.
        isFaceRemoved = false;

        // Nothing is sent if encryption returned null; encodedJSON is still updated.
        if (encodedJson != null) {
            updateUserEnrolledData(encodedJson);
        }
    }

    /**
     * Sends the payload for the stored "did" and observes the response LiveData with the activity
     * as LifecycleOwner. The activity must implement that interface, or the cast fails. Code "200"
     * commits; "10", "20" and "30" roll back with different toasts and hide progress; any other
     * code rolls back silently.
     */
    private void updateUserEnrolledData(String updateData) {
        AppLogger.LogD(TAG,"updateUserEnrolledData");
        String did = SharedPrefsUtils.getStringPreference(activity, "did");
        updateUserDataRestServiceModel = new UpdateUserDataRestService(activity, did, updateData);
        updateUserDataRestServiceModel.getUpdateUserDataResponse().observe((LifecycleOwner) activity, new Observer<JsonObject>() {
            @Override
            public void onChanged(@Nullable JsonObject jsonObject) {
                // The status code is compared as a string, so "200" matches but a numeric 200.0
                // would not.
                String statusCode = jsonObject.get("code").getAsString();

                if (statusCode.equals("200")) {
                    AppLogger.LogE("updateUserEnrolledData", "1");

                    // On success the switch turns on and the pending record is persisted before
                    // updateFaceEnrollDetail decides on a comparison.
                    switchON();

                    Utils.saveRawBase64String(activity, encodedJSON, true);
                    updateFaceEnrollDetail(jsonObject);
                    // For example, passport enrolled, face enrolled and isFacePpFaceMatched true
                    // store true. If any of these is false, the preference is left as it was, not
                    // set to false.
                    boolean isPpDLMatched = Utils.isPassportEnrolled(context) && Utils.isFaceEnrolled(context) && isFacePpFaceMatched;
                    if(isPpDLMatched)
                    {
                        SharedPrefsUtils.setBooleanPreference(context,"prefs_face_ppface_matched",isPpDLMatched);
                    }
                } else if (statusCode.equals("10")) {
                    // The rollback strips the face from the local record, and the switch goes off.
                    removeFromPrefs();
                    AppLogger.LogE("updateUserEnrolledData", "2");

                    switchOFF();
                    Toast.makeText(context, activity.getResources().getString(R.string.try_again), Toast.LENGTH_LONG).show();
                    faceServiceCommunicator.hideProgress();
                }
                else if (statusCode.equals("20")) {
                    removeFromPrefs();
                    AppLogger.LogE("updateUserEnrolledData", "3");

                    switchOFF();
                    Toast.makeText(context, activity.getResources().getString(R.string.exception), Toast.LENGTH_LONG).show();
                    faceServiceCommunicator.hideProgress();
                }
                else if (statusCode.equals("30")) {
                    removeFromPrefs();
                    switchOFF();
                    Toast.makeText(context, activity.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                    faceServiceCommunicator.hideProgress();
                } else {
                    // For an unknown code the record is rolled back and the switch turned off, but
                    // no toast is shown and progress is not hidden.
                    removeFromPrefs();
                    switchOFF();
                    String msg = jsonObject.get("message").getAsString();
                    AppLogger.LogD("", "");
                }
            }
        });
    }

    /**
     * Same response handling as the single-argument version, but on "200" it also records which
     * document face matched. Here the detail step runs before the record is saved.
     */
    private void updateUserEnrolledData(String updateData, boolean isMatchedFaces, int matchedFrom) {
        AppLogger.LogD(TAG,"updateUserEnrolledData");
        String did = SharedPrefsUtils.getStringPreference(activity, "did");
        updateUserDataRestServiceModel = new UpdateUserDataRestService(activity, did, updateData);
        updateUserDataRestServiceModel.getUpdateUserDataResponse().observe((LifecycleOwner) activity, new Observer<JsonObject>() {
            @Override
            public void onChanged(@Nullable JsonObject jsonObject) {
                String statusCode = jsonObject.get("code").getAsString();

                if (statusCode.equals("200")) {
                    AppLogger.LogE("updateUserEnrolledData", "1");
                    switchON();
                    // If isMatchedFaces is false or matchedFrom is neither 0 nor 1, no match flag
                    // or toast is set.
                    if (isMatchedFaces && matchedFrom == 1)//1 = From Passport face comparison
                    {
                        SharedPrefsUtils.setBooleanPreference(context, "prefs_face_ppface_matched", true);
                        Toast.makeText(context, "Face and Passport Face matched!", Toast.LENGTH_LONG).show();
                    } else if (isMatchedFaces && matchedFrom == 0)//0 = From Drivers License face comparison
                    {
                        SharedPrefsUtils.setBooleanPreference(context, "prefs_face_dlface_matched", true);
                        Toast.makeText(context, "Face and DL Face matched!", Toast.LENGTH_LONG).show();
                    }
                    updateFaceEnrollDetail(jsonObject);
                    Utils.saveRawBase64String(activity, encodedJSON, true);
                } else if (statusCode.equals("10")) {
                    removeFromPrefs();
                    AppLogger.LogE("updateUserEnrolledData", "2");
                    switchOFF();
                    Toast.makeText(context, activity.getResources().getString(R.string.try_again), Toast.LENGTH_LONG).show();
                    faceServiceCommunicator.hideProgress();
                }
                else if (statusCode.equals("20")) {
                    removeFromPrefs();
                    AppLogger.LogE("updateUserEnrolledData", "3");
                    switchOFF();
                    Toast.makeText(context, activity.getResources().getString(R.string.exception), Toast.LENGTH_LONG).show();
                    faceServiceCommunicator.hideProgress();
                }
                else if (statusCode.equals("30")) {
                    removeFromPrefs();
                    switchOFF();
                    Toast.makeText(context, activity.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                    faceServiceCommunicator.hideProgress();
                } else {
                    removeFromPrefs();
                    switchOFF();
                    String msg = jsonObject.get("message").getAsString();
                    AppLogger.LogD("", "");
                }
            }
        });
    }

    /**
     * Shown after a camera permission denial; Cancel turns the switch off again.
     */
    private void showPermissionsAlertForCamera() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle("Permissions required!").setMessage("App needs few permissions to work properly. Grant them in settings.").setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                RuntimePermissionUtils.openSettings(activity);
            }
        }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switchOFF();
            }
        }).show();
    }
        /*Show Faceenrollment detail*/

    private void updateFaceEnrollDetail(JsonObject jsonObject) {
        // A removal is checked first; isFaceRemoved is cleared again when a new face is sent
        // (saveFaceInDb), so a later enrollment is not reported as a removal.
        if (isFaceRemoved) {
            // A removal is logged as a "removefacialRecognition" transaction, and the identity
            // verification flag is cleared.
            Utils.createAndSaveTransactionWithType(activity, "removefacialRecognition", false, "Transactions");
            SharedPrefsUtils.setBooleanPreference(context, "isIdentityVerificationCompleted", false);
            faceServiceCommunicator.isFaceEnrollRemoved();
            switchOFF();
        } else if (isFaceComparing) {
            faceServiceCommunicator.isFaceEnrolled();
        } else {
            boolean isDLEnrolled = Utils.checkIfDLEnrolled(context);
            boolean isPassportEnrolled = Utils.isPassportEnrolled(context);
            // A new status object is created per pass, and its result returns through
            // imageMatchingCommunicator.
            faceEnrollmentStatus = new FaceEnrollmentStatus(context, activity, FACE_SDK_LICENSE_KEY, imageMatchingCommunicator);

            // DL only: compare with the DL face; the final argument is 0. Passport only: compare
            // with the passport face; the final argument is 1.
            if (isDLEnrolled && !isPassportEnrolled) {
                isFaceComparing = true;
                faceEnrollmentStatus.faceMatching = FaceEnrollmentStatus.faceMatchingWith.isDL;
                faceEnrollmentStatus.compareTwoFaces("Compare LiveID with DL Face", receivedBitmap,
                        faceEnrollmentStatus.getDLimageBitmap(), 0);
            } else if (!isDLEnrolled && isPassportEnrolled) {
                isFaceComparing = true;
                faceEnrollmentStatus.faceMatching = FaceEnrollmentStatus.faceMatchingWith.isPP;
                faceEnrollmentStatus.compareTwoFaces("Compare LiveID with Passport Face", receivedBitmap,
                        faceEnrollmentStatus.getPPimageBitmap(), 1);
            }
            else if (isDLEnrolled && isPassportEnrolled) {
                // With both documents enrolled the face is compared with the passport face
                isFaceComparing = true;
                faceEnrollmentStatus.faceMatching = FaceEnrollmentStatus.faceMatchingWith.isPP;
                faceEnrollmentStatus.compareTwoFaces("Compare LiveID with Passport Face", receivedBitmap,
                        faceEnrollmentStatus.getPPimageBitmap(), 1);
            } else {
                // With no documents there is nothing to compare. The enrollment is logged as a
                // "facialRecognition" transaction, and the host is told directly.
                Utils.createAndSaveTransactionWithType(activity, "facialRecognition", true, "Transactions");
                Toast.makeText(context, context.getResources().getString(R.string.user_info_update_completed),
                        Toast.LENGTH_LONG).show();
                AppLogger.LogE("test","test");
                faceServiceCommunicator.isFaceEnrolled();
            }
        }
    }

    /**
     * Reverts the local record after a failed update. The face fields are dropped, and the profile
     * image falls back to the passport face first, then the DL face. The record is then encrypted
     * and saved immediately.
     */
    private void removeFromPrefs() {
        try{
            JSONObject kcObject = KeyChainService.retrieveJSONDataFromBase64(context,
                    "qrCodeRegistrationBase64String");
            kcObject.remove("facerecogimagepath");
            kcObject.remove("faceimage_path");
            if (Utils.isPassportEnrolled(context)) {
                // JSONObject.get throws if the key is missing; the catch below then skips the save
                // entirely.
                kcObject.put("profileImageName", kcObject.get("passport_faceimage_path"));
            } else if (Utils.checkIfDLEnrolled(context)) {
                kcObject.put("profileImageName", kcObject.get("dl_faceimage_path"));
            }
            encodedJSON = Utils.getEncryptedStringFromWalletPrivateKey(kcObject.toString(), context);
            Utils.saveRawBase64String(activity, encodedJSON, true);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows the "on" indicator and hides the "off" one; switchOFF does the reverse.
     */
    public void switchON() {
        mSwitch_btn_face_recognition.setVisibility(View.GONE);
        mSwitch_btn_face_recognitionON.setVisibility(View.VISIBLE);
    }

    public void switchOFF() {
        mSwitch_btn_face_recognitionON.setVisibility(View.GONE);
        mSwitch_btn_face_recognition.setVisibility(View.VISIBLE);
    }

    /**
     * Callbacks the host implements to learn about enrollment, removal and when to hide its
     * progress indicator.
     */
    public interface FaceServiceCommunicator {
        void isFaceEnrolled();
        void hideProgress();
        void isFaceEnrollRemoved();
    }

}
