/*
 * Runs a face comparison between two bitmaps through three chained remote calls and routes the
 * outcome back to the screen that started it. A compareTwoFaces overload stores the images, the
 * caller code in from and the passport flag. Then enrollFaceOne registers the first image, and its
 * observer calls enrollFaceTwo. That observer calls the UUID-based compareTwoFaces only when both
 * face IDs were returned. The match result goes to the ImageMatchingCommunicator, a retry dialog
 * or another activity, or, in isFace mode, to updateUserEnrolledData. Every step shares the image,
 * UUID, from and encodedJSON fields, so starting a new comparison overwrites the state of the
 * previous one.
 */
package com.pelvatix.verizonidauth.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.google.gson.JsonObject;
import com.ixdevik.blockid.api.updateuserdata.UpdateUserDataRestService;
import com.ixdevik.blockid.face.faceidenrollment.faceenrolling.faceone.FaceOneEnrollmentService;
import com.ixdevik.blockid.face.faceidenrollment.faceenrolling.facetwo.FaceTwoEnrollmentService;
import com.ixdevik.blockid.face.faceidenrollment.facematching.NewFaceMatchingService;
import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.ui.LandingActivity;
import com.pelvatix.verizonidauth.ui.LoginActivity;
import com.pelvatix.verizonidauth.utils.AppLogger;
import com.pelvatix.verizonidauth.utils.ImageEncodeAndDecode;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;
import com.pelvatix.verizonidauth.utils.Utils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity passed in must implement LifecycleOwner, because every request observer is
 * registered against it, and its layout is expected to contain progress_bar_landing.
 */
public class FaceEnrollmentStatus {

    private FaceTwoEnrollmentService faceTwoEnrollmentService;
    private Activity activity;
    private ImageMatchingCommunicator matchingCommunicator;
    private FaceOneEnrollmentService faceOneEnrollmentService;
    private NewFaceMatchingService newFaceMatchingService;
    /**
     * Face IDs returned by the two enrollment calls; both are reset at the start of enrollFaceOne
     * so a failed run cannot reuse IDs from an earlier one.
     */
    private UUID imageOneUUID, imageTwoUUID;
    /**
     * bitmapImageOne is the face image sent first; bitmapImageTwo is the document image sent
     * second and the one handed to the communicator on a match.
     */
    private Bitmap bitmapImageOne = null, bitmapImageTwo = null;
    Context mContext;
    /**
     * Holds the encrypted full QR registration record; updateUserEnrolledData persists this field,
     * not its argument, when the server replies 200, and the retry dialogs overwrite it.
     */
    private String encodedJSON = "";
    private String subscriptionKey;
    private UpdateUserDataRestService updateUserDataRestServiceModel;
    /**
     * Caller code that selects the mismatch handling: 0 pairs with the DL messages and image, 1
     * with passport, 3 returns to LoginActivity and 4 reports straight to the communicator; it
     * stays -1 until a four- or five-argument compareTwoFaces runs.
     */
    private int from = -1;
    private Handler handler = null;
    /**
     * Left null unless a caller sets it; only the value isFace sends a mismatch into the
     * stored-record update instead of the from-based branches.
     */
    public faceMatchingWith faceMatching = null;
    String fromLogin;
    /**
     * True in a passport flow; on a mismatch with from 0 or 1 it decides between a retry dialog
     * and a plain toast.
     */
    boolean fromPP = false;


    //constructor
    public FaceEnrollmentStatus(Context mContext, Activity activity, String key, ImageMatchingCommunicator matchingCommunicator) {
        this.activity = activity;
        this.mContext = mContext;
        this.matchingCommunicator = matchingCommunicator;
        this.subscriptionKey = key;
        // new Handler() binds to the current thread's Looper, so the constructor must run on a
        // thread that has one, such as the main thread.
        handler = new Handler();
    }


    /**
     * Stores both images and shows the progress bar; unlike the overloads below, it leaves from
     * unchanged and starts no request.
     */
    public void compareTwoFaces(String frontBase64, Bitmap face, Bitmap frontImage) {
        bitmapImageOne = face;
        bitmapImageTwo = frontImage;
        activity.findViewById(R.id.progress_bar_landing).setVisibility(View.VISIBLE);
    }

    public void compareTwoFaces(String frontBase64, Bitmap face, Bitmap frontImage, int from) {
        bitmapImageOne = face;
        bitmapImageTwo = frontImage;
        this.from = from;
        activity.findViewById(R.id.progress_bar_landing).setVisibility(View.VISIBLE);
        // Results arrive later through observers; this method returns as soon as the first request
        // is issued.
        enrollFaceOne(from);
    }

    public void compareTwoFaces(String frontImaGe, Bitmap face, Bitmap frontImage, int from, boolean fromPP) {
        bitmapImageOne = face;
        bitmapImageTwo = frontImage;
        this.from = from;
        activity.findViewById(R.id.progress_bar_landing).setVisibility(View.VISIBLE);
        // Recorded before the chain starts, because the mismatch branches read fromPP only when
        // the last response arrives.
        this.fromPP = fromPP;
        enrollFaceOne(from);
    }


    /**
     * First step of the chain. Its observer moves on to enrollFaceTwo even when the reply code is
     * not 200, leaving imageOneUUID null in that case.
     */
    private void enrollFaceOne(final int from) {
        imageOneUUID = null;
        imageTwoUUID = null;
        try {
            faceOneEnrollmentService = new FaceOneEnrollmentService(activity);
            // The cast throws ClassCastException if activity is not a LifecycleOwner; the catch
            // below then hides the progress bar and the chain stops.
            faceOneEnrollmentService.getFaceOneEnrolledData(bitmapImageOne, 0, subscriptionKey).observe((LifecycleOwner) activity,
                    new Observer<JsonObject>() {
                        @Override
                        public void onChanged(@Nullable JsonObject jsonObject) {
                            AppLogger.LogD("TAG!!!", "face helper 11");
                            if (jsonObject.get("code").getAsString().equals("200")) {
                                if (jsonObject.get("faceID") != null) {
                                    try {
                                        // A malformed faceID leaves imageOneUUID null, which
                                        // makes the second step take its "data not fetched" path.
                                        imageOneUUID = UUID.fromString(jsonObject.get("faceID").getAsString());
                                        AppLogger.LogD("TAG!!!", "face helper 11" + "1");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Called outside the code check, so a failed first enrollment still
                            // reaches enrollFaceTwo's handling rather than leaving the progress
                            // bar showing.
                            enrollFaceTwo(from);
                        }
                    });
            AppLogger.LogD("TAG!!!", "face helper 1");
        } catch (Exception e) {
            activity.findViewById(R.id.progress_bar_landing).setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    /**
     * Second step: enrolls bitmapImageTwo and starts the match request only when both face IDs
     * exist.
     */
    private void enrollFaceTwo(final int from) {
        AppLogger.LogD("TAG!!!", "face helper 2");
        try {
            faceTwoEnrollmentService = new FaceTwoEnrollmentService(activity);
            faceTwoEnrollmentService.getFaceTwoEnrolledData(bitmapImageTwo, 0, subscriptionKey).observe((LifecycleOwner) activity,
                    new Observer<JsonObject>() {
                        @Override
                        public void onChanged(@Nullable JsonObject jsonObject) {
                            AppLogger.LogD("TAG!!!", "face helper 22");
                            if (jsonObject.get("code").getAsString().equals("200")) {
                                // A JSON null faceID prints as "null", so this check keeps
                                // UUID.fromString from being given it; imageTwoUUID then stays
                                // null.
                                if (jsonObject.get("faceID") != null && !jsonObject.get("faceID").toString().contains("null")) {
                                    imageTwoUUID = UUID.fromString(jsonObject.get("faceID").getAsString());
                                }
                                if (imageOneUUID != null && imageTwoUUID != null) {
                                    compareTwoFaces(imageOneUUID, imageTwoUUID, from);
                                }else {
                                    // Reached when either face ID is missing; sends the user back to the
                                    // identity safe screen (login with from 3) instead of comparing.
                                    Toast.makeText(mContext, R.string.data_not_fetched, Toast.LENGTH_LONG).show();
                                    Intent intent = new Intent(mContext, from == 3 ? LoginActivity.class : LandingActivity.class);
                                    // CLEAR_TOP removes the activities above an existing instance
                                    // of the target from the back stack.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("frgToLoad", "IdentitySafeFragment");
                                    mContext.startActivity(intent);
                                }
                            } else {
                                // Any code other than 200 from the second enrollment ends the
                                // chain here, with the progress bar hidden.
                                activity.findViewById(R.id.progress_bar_landing).setVisibility(View.GONE);
                                Utils.connectionTimeoutException(mContext, "Some error occurred,Please try again");
                            }
                        }
                    });
        } catch (Exception e) {
            // Only failures while creating or subscribing the service are caught here; code inside
            // the observer runs later, outside this try.
            e.printStackTrace();
            activity.findViewById(R.id.progress_bar_landing).setVisibility(View.GONE);
           Utils.connectionTimeoutException(mContext, "Some error occurred,Please try again");
        }
    }


    /**
     * Final step: asks for a match between the two face IDs and branches on the returned
     * confidence.
     */
    private void compareTwoFaces(UUID imageOneUUID, UUID imageTwoUUID, final int from) {
        AppLogger.LogD("TAG!!!", "face helper 3 - from " + from);
        newFaceMatchingService = new NewFaceMatchingService(activity);
        newFaceMatchingService.getFaceMatchedResult(imageOneUUID, imageTwoUUID, subscriptionKey).observe(((LifecycleOwner) activity), new Observer<JsonObject>() {

            @Override
            public void onChanged(@Nullable JsonObject response) {
                AppLogger.LogD("TAG!!!", "face helper 33");
                AppLogger.LogE("compare resut", response.toString());
                try{
                    // The progress bar is hidden before the code is examined, so every reply to
                    // this request clears it; the NullPointerException catch covers a layout
                    // without progress_bar_landing.
                    activity.findViewById(R.id.progress_bar_landing).setVisibility(View.GONE);
                    AppLogger.LogD("TAG!!!", "face helper 4");
                }catch (NullPointerException e){
                    e.printStackTrace();
                }
                final String code = response.get("code").getAsString();
                AppLogger.LogD("TAG!!!", "face helper 41");
                if (code.equals("200")) {
                    // confidenceLevel is read as a string and parsed to a double; isFaceIdentical
                    // is only logged, so the decision rests on this number alone.
                    final Double confidenceLevel = Double.parseDouble(response.get("confidenceLevel").getAsString());
                    AppLogger.LogD("TAG!!!", "face helper 411" + " isDentitcal " + response.get("isFaceIdentical").getAsString());
                    AppLogger.LogD("TAG!!!", "face helper confidenceLevel " + confidenceLevel);
                    // Example: a confidence of 0.30 passes this 0.25 threshold and reports
                    // bitmapImageTwo as a match with the caller's from; 0.20 falls into the
                    // mismatch branches below.
                    if (confidenceLevel >= .25 ){
                        AppLogger.LogD("TAG!!!", "face helper 42 FROM " + from);
                            matchingCommunicator.setMatchingImage(bitmapImageTwo, true, from);
                            String responseProbab = response.get("confidenceLevel").getAsString();
                    }else {
                            boolean isPP = Utils.isPassportEnrolled(mContext);
                            boolean isDL = Utils.checkIfDLEnrolled(mContext);
                            boolean isFace = Utils.isFaceEnrolled(mContext);

                        // The constant is written first, so a null faceMatching simply fails the
                        // test.
                        if(faceMatchingWith.isFace == faceMatching){
                            AppLogger.LogD("TAG!!!", "face helper 45");
                            // The match flag is set to false in three places: the stored QR
                            // record, a new object that holds only the flag, and shared
                            // preferences.
                            JSONObject qrDataJsonObject = KeyChainService.retrieveJSONDataFromBase64(activity, "qrCodeRegistrationBase64String");
                            JSONObject enrollmentDataJsonObject = new JSONObject();
                            try {
                                qrDataJsonObject.put("isPassportAndDLImageMatchedtoEnrolledFace",false);
                                enrollmentDataJsonObject.put("isPassportAndDLImageMatchedtoEnrolledFace",false);
                                SharedPrefsUtils.setBooleanPreference(mContext, "isPassportAndDLImageMatchedtoEnrolledFace",false);
                                AppLogger.LogD("TAG!!!", "face helper 48");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                activity.findViewById(R.id.progress_bar_landing).setVisibility(View.GONE);
                            }
                            // The encrypted full record goes into the field to be saved on
                            // success, while the request body built on the next line carries only
                            // the flag object.
                            encodedJSON = Utils.getEncryptedStringFromWalletPrivateKey(qrDataJsonObject.toString(), activity);
                            String encodedJSON = Utils.getEncryptedStringFromWalletPrivateKey(enrollmentDataJsonObject.toString(), activity);
                            updateUserEnrolledData(encodedJSON);

                            AppLogger.LogD("TAG!!!", "face helper 47");
                        }else {
                            AppLogger.LogD("TAG!!!", "face helper 43 " + SharedPrefsUtils.getBooleanPreference(mContext, "is_face_first_enrolled", false) + " " + from);
                            // The first matching branch wins. Example: from 0 with
                            // is_face_first_enrolled false, a DL enrolled and fromPP false skips
                            // the earlier from-0 test and shows the DL dialog from
                            // showAlertForTrayAgainDL.
                            if(from == 1 && SharedPrefsUtils.getBooleanPreference(mContext, "is_face_first_enrolled", false)){
                                showAlertForTrayAgain(R.string.data_mismatched_with_pp);
                                AppLogger.LogD("TAG!!!", "face helper 44");
                            }else if(from == 3){
                                Toast.makeText(mContext, "Face doesn't match with Enrolled LiveID!", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(mContext, LoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mContext.startActivity(intent);
                            }else if(from == 4){
                                matchingCommunicator.setMatchingImage(null, false, from);
                            }else if(from == 0 && SharedPrefsUtils.getBooleanPreference(mContext, "is_face_first_enrolled", false)){
                                showAlertForTrayAgain(R.string.data_mismatched_with_dl);
                                AppLogger.LogD("TAG!!!", "face helper 46");
                            }else if(from == 0 && isDL && !fromPP){
                                showAlertForTrayAgainDL(R.string.data_mismatched_with_dl);
                                AppLogger.LogD("TAG!!!", "face helper 45");
                            }else if(from == 0 && isDL && fromPP){
                                Toast.makeText(mContext, "DL and Passport Face didn't match", Toast.LENGTH_LONG).show();
                            }else if(from == 1 && isPP && !fromPP){
                                showAlertForTrayAgainDL(R.string.data_mismatched_with_pp);
                                AppLogger.LogD("TAG!!!", "face helper 41");
                            }else if(from == 1 && isPP && fromPP){
                                Toast.makeText(mContext, "DL and Passport Face didn't match", Toast.LENGTH_LONG).show();
                                AppLogger.LogD("TAG!!!", "face helper 411");
                            } else if(from == 2 && Utils.isPassportEnrolled(mContext)) {
                                AppLogger.LogD("TAG!!!", "face helper 477");
                                Intent intent = new Intent(mContext, LandingActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("frgToLoad", "IdentitySafeFragment");
                                mContext.startActivity(intent);
                            }else {
                                // Fallback for every other combination: reports a mismatch with
                                // from fixed at 2, whatever the caller's value.
                                matchingCommunicator.setMatchingImage(bitmapImageTwo, false, 2);
                            }
                        }

                    }
                } else {
                    // Any code other than 200 from the match request shows the generic retry
                    // error.
                    activity.findViewById(R.id.progress_bar_landing).setVisibility(View.GONE);
                   Utils.connectionTimeoutException(mContext, "Some error occurred,Please try again");
                }
            }
        });

    }

    /**
     * Comparison modes for the public faceMatching field; only isFace is tested in this class.
     */
    public enum faceMatchingWith {
        isDL, isPP, isFace
    }


    /**
     * Sends the encrypted payload to the user-data update service under the stored did and reports
     * the reply code as a toast. The progress bar is shown again because the match callback has
     * already hidden it.
     */
    private void updateUserEnrolledData(String encodedJSON) {
        activity.findViewById(R.id.progress_bar_landing).setVisibility(View.VISIBLE);
        String did = SharedPrefsUtils.getStringPreference(activity, "did");
        updateUserDataRestServiceModel = new UpdateUserDataRestService(activity, did, encodedJSON);
        updateUserDataRestServiceModel.getUpdateUserDataResponse().observe((LifecycleOwner) activity,
                new Observer<JsonObject>() {
                    @Override
                    public void onChanged(@Nullable JsonObject response) {

                        activity.findViewById(R.id.progress_bar_landing).setVisibility(View.GONE);
                        String code = response.get("code").getAsString();
                        if (code.equals("200")) {
                            // Saves the field encodedJSON set in compareTwoFaces, which is the
                            // full QR record, rather than the flag-only payload that was sent.
                            Utils.saveRawBase64String(activity, FaceEnrollmentStatus.this.encodedJSON, true);
                            Toast.makeText(activity, activity.getResources().getString(R.string.user_info_update_completed), Toast.LENGTH_LONG).show();
                        } else if (code.equals("10")) {
                            Toast.makeText(activity, activity.getResources().getString(R.string.try_again), Toast.LENGTH_LONG).show();
                        } else if (code.equals("20")) {
                            Toast.makeText(activity, activity.getResources().getString(R.string.exception), Toast.LENGTH_LONG).show();
                        } else if (code.equals("30")) {
                            Toast.makeText(activity, activity.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                        } else {
                            // Codes other than 200, 10, 20 and 30 read the message field but show
                            // nothing to the user.
                            String message = response.get("message").getAsString();
                            AppLogger.LogD("", "");
                        }
                    }
                });
    }

    /**
     * Callback to the owning screen: frontimage is the image to show, isImageMatch the result, and
     * from the caller code or the fallback value 2.
     */
    public interface ImageMatchingCommunicator {
        void setMatchingImage(Bitmap frontimage, Boolean isImageMatch, int from);
    }

    /**
     * Returns the DL face image from the stored QR record, or null when the record or its
     * dl_faceimage_path entry is missing or decoding fails.
     */
    public Bitmap getDLimageBitmap() {
        Bitmap driveLicense = null;
        JSONObject encryptedQRDataJson = KeyChainService.retrieveJSONDataFromBase64(activity, "qrCodeRegistrationBase64String");

        if (encryptedQRDataJson != null) {
            try {
                String picData = null;
                if (encryptedQRDataJson.has("dl_faceimage_path")) {
                    picData = encryptedQRDataJson.getString("dl_faceimage_path");
                }
                if (picData != null) {
                    driveLicense = ImageEncodeAndDecode.decodeBase64(picData);
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }
        return driveLicense;
    }

    /**
     * Same pattern for the enrolled passport image, whose Base64 string comes from Utils rather
     * than from the QR record.
     */
    public Bitmap getPPimageBitmap() {
        Bitmap passportImage = null;
        String passportData = Utils.getEnrolledPassportImagePath(activity);
        if (passportData != null) {
            try {
                passportImage = ImageEncodeAndDecode.decodeBase64(passportData);
            } catch (Exception e) {
                e.getMessage();
            }
        }
        return passportImage;
    }

    /**
     * The enrolled face is stored as a URI string, so it is loaded through UriToBitmapConverter
     * with sampling and rotation instead of Base64 decoding; any failure returns null.
     */
    public Bitmap getFaceImageBitmap() {
        Bitmap faceImage = null;
        String faceData = Utils.getEnrolledFaceImagePath(activity);
        if (faceData != null) {
            try {
                faceImage = UriToBitmapConverter.handleSamplingAndRotationBitmap(activity, Uri.parse(faceData));
            } catch (Exception e) {
                e.getMessage();
            }
        }
        return faceImage;
    }

    /**
     * Shows a non-cancelable mismatch dialog whose single button sends the caller back to capture.
     */
    public void showAlertForTrayAgain(int data_mismatched_with) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.app_name)
                .setMessage(data_mismatched_with)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK shows the progress bar and hands the caller the stored DL image (from
                        // 0) or passport image (from 1) with a false match flag. It then
                        // re-encrypts the QR record into encodedJSON.
                        activity.findViewById(R.id.progress_bar_landing).setVisibility(View.VISIBLE);
                        AppLogger.LogD("face helper", "5");
                        JSONObject qrDataJsonObject = KeyChainService.retrieveJSONDataFromBase64(activity, "qrCodeRegistrationBase64String");
                        // faceimage_path is dropped from this copy only when
                        // is_face_first_enrolled is false.
                        if (!SharedPrefsUtils.getBooleanPreference(mContext, "is_face_first_enrolled", false)) {
                            qrDataJsonObject.remove("faceimage_path");
                            AppLogger.LogD("face helper", "53");
                        }
                        if (from == 0) {
                            matchingCommunicator.setMatchingImage(getDLimageBitmap(), false, 0);
                            AppLogger.LogD("face helper", "54");
                        } else if (from == 1) {
                            AppLogger.LogD("face helper", "55");
                            matchingCommunicator.setMatchingImage(getPPimageBitmap(), false, 1);
                        }
                        encodedJSON = Utils.getEncryptedStringFromWalletPrivateKey(qrDataJsonObject.toString(), activity);
                        dialog.cancel();
                    }
                });
        builder.show();

    }

    /**
     * Same as showAlertForTrayAgain, but with the okay label and without removing faceimage_path.
     */
    public void showAlertForTrayAgainDL(int data_mismatched_with) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.app_name)
                .setMessage(data_mismatched_with)
                .setCancelable(false)
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.findViewById(R.id.progress_bar_landing).setVisibility(View.VISIBLE);
                        JSONObject qrDataJsonObject = KeyChainService.retrieveJSONDataFromBase64(activity, "qrCodeRegistrationBase64String");
                        if (from == 0) {
                            matchingCommunicator.setMatchingImage(getDLimageBitmap(), false, 0);
                        } else if (from == 1) {
                            matchingCommunicator.setMatchingImage(getPPimageBitmap(), false, 1);
                        }
                        encodedJSON = Utils.getEncryptedStringFromWalletPrivateKey(qrDataJsonObject.toString(), activity);
                        dialog.cancel();
                    }
                });
        builder.show();

    }

    /**
     * Hides the landing progress bar; the catch covers a layout without that view, where
     * findViewById returns null.
     */
    public void dismissProgress(){
        try{
            activity.findViewById(R.id.progress_bar_landing).setVisibility(View.GONE);
            AppLogger.LogD("TAG!!!", "face helper 4");
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

}
