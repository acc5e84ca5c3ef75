package com.pelvatix.verizonidauth.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.gson.JsonObject;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.ixdevik.blockid.api.updateuserdata.UpdateUserDataRestService;
import com.ixdevik.blockid.mellisa.VerifyWithMelissa;
import com.ixdevik.blockid.mellisa.model.VerifyAddressRequest;
import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.helper.DrivingLicenceHelper;
import com.pelvatix.verizonidauth.helper.KeyChainService;
import com.pelvatix.verizonidauth.helper.Screenshot;
import com.pelvatix.verizonidauth.model.dldatamodel.DriverLicenceFormatedData;
import com.pelvatix.verizonidauth.utils.AppLogger;
import com.pelvatix.verizonidauth.utils.InternetNetworkUtil;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;
import com.pelvatix.verizonidauth.utils.Utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * updateUserEnrolledData casts this activity to LifecycleOwner, so the BiometricActivity chain
 * must implement that interface or the cast throws ClassCastException at the first update.
 */
public class IdentityVerificationActivity extends BiometricActivity {

    private String mLOGTAG = IdentityVerificationActivity.class.getSimpleName();
    /**
     * Content root of the inflated layout, used by the setUser* helpers and onResume for view
     * lookups, so it must be assigned before any of them run.
     */
    private View v;
    private TextView txt_username, txt_useremail, txt_levelofassurance, txt_trust_score;
    private ImageView img_user_setting;
    private ProgressDialog progressDialog;
    private TextView txtMoreInfo, txtLevelAssurance;
    private Button btn_verify_identification;
    /**
     * Alias of this, used both as a Context and as the LifecycleOwner for the update observer.
     */
    private Activity activity;
    private ImageView imgVerification;
    /**
     * Carries the encrypted payload from the address-check callback to the success branch of the
     * update observer, which saves it from this field rather than from the method parameter.
     */
    private String encodedJSON = null;
    /**
     * Holds the text copied by the last tap on the identifier view.
     */
    private String didIdInStringFormat;

    /**
     * Replaced with a new service on every update call; the observer is attached to the LiveData
     * of the newest instance.
     */
    private UpdateUserDataRestService updateUserDataRestServiceModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_indentity_verification);
        // Looked up only after setContentView, because before that the content view has no
        // children to search.
        v = findViewById(android.R.id.content);
        activity = this;

        btn_verify_identification = (Button) findViewById(R.id.btn_verify_identification);
        txtLevelAssurance = (TextView) findViewById(R.id.txtLevelAssurance);
        imgVerification = (ImageView) findViewById(R.id.imgVerification);

        img_user_setting = (ImageView) findViewById(R.id.img_user_setting);

        // Provisional value; setLevelOfAssurance writes the same field again at the end of
        // onCreate.
        txtLevelAssurance.setText(Utils.getUserLevelOfAssurance(getApplicationContext()));

        /**
         *Creating and Initialising Progress Dialog *
         */
        progressDialog = new ProgressDialog(this);
        // Non-cancelable, so neither the back key nor an outside touch can close it while an
        // address check or update request is pending.
        progressDialog.setCancelable(false);
        // Order matters: setData needs the button, image and settings icon found above, and
        // setLevelOfAssurance runs last, so a stored level of "3" overrides whatever label setData
        // chose. For example, if the level is "3" but only the licence is enrolled, setData writes
        // "ENROLL YOUR PASSPORT" and setLevelOfAssurance replaces it with "VERIFICATION
        // COMPLETED".
        setData();
        setUserDefaultName();
        setUserEmail();
        setUserImage();
        setLevelOfAssurance();


        /*** Perform More Info Button operation ***/
        txtMoreInfo = (TextView) findViewById(R.id.txtMoreInfo);
        // The level is read again on each click rather than cached, so a level changed after
        // onCreate picks the matching section. "3" and "2" map to their own sections, and any
        // other value, including an empty one, falls to the level-1 section.
        txtMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url;

                if ("3".equals(Utils.getUserLevelOfAssurance(getApplicationContext()))) {
                    url = "https://pages.nist.gov/800-63-3/sp800-63a.html#-45-identity-assurance-level-3";
                } else if ("2".equals(Utils.getUserLevelOfAssurance(getApplicationContext()))) {
                    url = "https://pages.nist.gov/800-63-3/sp800-63a.html#44-identity-assurance-level-2";
                } else {
                    url = "https://pages.nist.gov/800-63-3/sp800-63a.html#43-identity-assurance-level-1";
                }

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                startActivity(i);
            }
        });
    }

    private void setUserName() {
        txt_username = (TextView) v.findViewById(R.id.txt_user_name);
        // Only an exactly empty stored name falls back to the fixed label; a name made only of
        // spaces is shown as it is.
        if (!Utils.getUserName(getApplicationContext()).equals("")) {
            txt_username.setText(Utils.getUserName(getApplicationContext()));
        } else {
            txt_username.setText("Verizon ID");
        }
    }

    private void setUserEmail() {
        txt_useremail = (TextView) v.findViewById(R.id.txt_user_email);
        // The view labelled as email shows the distributed identifier stored under "did", the same
        // key updateUserEnrolledData sends with the update.
        txt_useremail.setText(SharedPrefsUtils.getStringPreference(activity, "did"));
        txt_useremail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The confirmation appears only when the clipboard helper reports success; on
                // failure the tap does nothing visible.
                if (copyToClipBoard()) {
                    showCopyDialogBox();
                }

            }
        });
    }

    private void showCopyDialogBox() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // Non-cancelable, so the empty OK handler below is the only way to close it; pressing OK
        // just dismisses the dialog.
        alert.setCancelable(false);
        alert.setTitle("Distributed Identifier");
        alert.setMessage("Your verifiable Distributed Identifier is copied successfully");
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }

    private boolean copyToClipBoard() {
        // Copies the displayed text rather than re-reading preferences, so it copies whatever
        // setUserEmail last wrote.
        didIdInStringFormat = txt_useremail.getText().toString();
        return Screenshot.copyToClipboard(activity, didIdInStringFormat);
    }

    private void setUserDefaultName() {
        setUserName();
    }

    private void setLevelOfAssurance() {
        txt_levelofassurance = (TextView) v.findViewById(R.id.txt_level_of_assurance);
        txt_levelofassurance.setText(Utils.getLevelOfAssurance(activity));
        txt_trust_score = (TextView) v.findViewById(R.id.txt_trust_score);
        // The integer score is appended to a fixed prefix; a score of 45 shows as "Trust Score:
        // 45".
        txt_trust_score.setText("Trust Score: " + Integer.toString(Utils.getUsrTrustSocre(this)));
        // Overwrites the value set three lines earlier with the same lookup through the
        // application context; this second call is the one that shows.
        txt_levelofassurance.setText(Utils.getLevelOfAssurance(getApplicationContext()));

        txtLevelAssurance.setText(Utils.getUserLevelOfAssurance(getApplicationContext()));
        // There is no else branch, so this only moves the button into the completed state. A
        // button that is already disabled stays disabled even if a later call sees a lower level.
        if ("3".equals(Utils.getUserLevelOfAssurance(getApplicationContext()))) {
            btn_verify_identification.setText("VERIFICATION COMPLETED");
            btn_verify_identification.setEnabled(false);
            btn_verify_identification.setBackground(getDrawable(R.drawable.btn_grey_round));
            imgVerification.setImageResource(R.drawable.identity_verified_icon);
        }
    }

    private void identityVerification() {
        // Opens a new instance of this same screen on top of the current one.
        Intent intent = new Intent(this, IdentityVerificationActivity.class);
        startActivity(intent);
    }

    private void setUserImage() {
        CircularImageView user_image = (CircularImageView) v.findViewById(R.id.users_image);
        Utils.getUserImage(this, user_image);
    }

    /**
     * Tests run in order and the first match wins. Because the only-licence, only-passport and
     * neither cases cover every other document combination, the last branch is reached only when
     * both documents are enrolled but no face is. For example, licence true, passport true and
     * face false fails the first test and the next three, then shows "ENROLL YOUR LIVEID".
     */
    private void setData() {
        //Once face is added and Face Matched Done with the Passport/Drivers License
        if (enrolledBothPassportAndDL() && Utils.isFaceEnrolled(this)) {
            // If Levelof Assurance is 3 for a Verified User.
            if ("3".equals(Utils.getUserLevelOfAssurance(getApplicationContext()))) {
                btn_verify_identification.setText("VERIFICATION COMPLETED");
                btn_verify_identification.setEnabled(false);
                btn_verify_identification.setBackground(getDrawable(R.drawable.btn_grey_round));
                imgVerification.setImageResource(R.drawable.identity_verified_icon);
            } else {
                // Reads the same face-match rule that enrollOrApplyButtonPressed uses, so the
                // label and the later press agree.
                boolean passportDLImageMatchedtoEnrolledFace = documentFacesMatchLiveID();

                if (!passportDLImageMatchedtoEnrolledFace) {

                    btn_verify_identification.setBackground(getDrawable(R.drawable.gray_btn_rounded));
                    btn_verify_identification.setText("Face doesn't matched with Passport/DL Face.");
                    btn_verify_identification.setClickable(false);
                } else if (passportDLImageMatchedtoEnrolledFace) {

                    btn_verify_identification.setBackground(getDrawable(R.drawable.gray_btn_rounded));
                    btn_verify_identification.setText("APPLY FOR VERIFICATION");

                    btn_verify_identification.setClickable(true);

                }
            }
        } else if (isDriversLicenseEnrolledOnly()) {
            // Each of these labels names the document that is still missing.
            btn_verify_identification.setText("ENROLL YOUR PASSPORT");
        } else if (isPassportEnrolledOnly()) {
            btn_verify_identification.setText("ENROLL YOUR DRIVERS LICENSE");
        } else if (!Utils.isPassportEnrolled(this) && !Utils.checkIfDLEnrolled(this)) {
            btn_verify_identification.setText("ENROLL YOUR DRIVERS LICENSE AND PASSPORT");
        } else if (!Utils.isFaceEnrolled(this)) {
            btn_verify_identification.setText("ENROLL YOUR LIVEID");
            btn_verify_identification.setClickable(false);
        }

        /*** Perform Enroll or Apply Button Operation ***/
        btn_verify_identification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The connectivity check gates only the request. openSettings runs after every
                // press and opens the network settings only when offline.
                if (InternetNetworkUtil.isInternetConnected(IdentityVerificationActivity.this)) {
                    enrollOrApplyButtonPressed();
                } else {
                    InternetNetworkUtil.showInternetMessage(IdentityVerificationActivity.this);
                }

                InternetNetworkUtil.openSettings(IdentityVerificationActivity.this);
            }
        });


        img_user_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled before launching settings so a quick second tap cannot open it twice;
                // onResume enables it again.
                img_user_setting.setEnabled(false);
                Intent intent = new Intent(IdentityVerificationActivity.this, SettingActivity.class);
                startActivity(intent);
                // The slide-up transition is applied only from API level ECLAIR onward.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
                    overridePendingTransition(R.anim.slide_up, R.anim.stay);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables the settings icon that was disabled on launch, so it works again after
        // returning from settings.
        final ImageView img_user_setting = (ImageView) v.findViewById(R.id.img_user_setting);
        img_user_setting.setEnabled(true);
    }

    /**
     * True when either document is enrolled; moreInfoButtonPressed uses it to pick a section.
     */
    private boolean dlOrPassportEnrolled() {
        boolean DLEnrolled = Utils.checkIfDLEnrolled(getApplicationContext());
        boolean PassportEnrolled = Utils.isPassportEnrolled(getApplicationContext());

        return (DLEnrolled || PassportEnrolled);
    }

    private boolean enrolledBothPassportAndDL() {
        boolean DLEnrolled = Utils.checkIfDLEnrolled(getApplicationContext());
        boolean PassportEnrolled = Utils.isPassportEnrolled(getApplicationContext());

        return (DLEnrolled && PassportEnrolled);
    }

    /**
     * True when the Utils check passes, or when both stored per-document flags are true; one flag
     * alone does not force it. With passport true, licence false and Utils false the result is
     * false, while passport true, licence true and Utils false gives true.
     */
    private boolean documentFacesMatchLiveID() {
        boolean passportFaceToEnrollLiveIDMatched = SharedPrefsUtils.getBooleanPreference(this, "prefs_face_ppface_matched", false);
        boolean DlFaceToEnrollLiveIDMatched = SharedPrefsUtils.getBooleanPreference(this, "prefs_face_dlface_matched", false);
        boolean passportDLImageMatchedtoEnrolledFace = Utils.isPassportAndDLImageMatchedtoEnrolledFace(getApplicationContext());

        if (DlFaceToEnrollLiveIDMatched && passportFaceToEnrollLiveIDMatched) {
            passportDLImageMatchedtoEnrolledFace = true;
        }
        return passportDLImageMatchedtoEnrolledFace;
    }

    /**
     * True only for licence enrolled without passport; isPassportEnrolledOnly is the mirror case.
     */
    private boolean isDriversLicenseEnrolledOnly() {
        boolean DLEnrolled = Utils.checkIfDLEnrolled(getApplicationContext());
        boolean PassportEnrolled = Utils.isPassportEnrolled(getApplicationContext());

        return (DLEnrolled && !PassportEnrolled);
    }

    private boolean isPassportEnrolledOnly() {
        boolean DLEnrolled = Utils.checkIfDLEnrolled(getApplicationContext());
        boolean PassportEnrolled = Utils.isPassportEnrolled(getApplicationContext());

        return (!DLEnrolled && PassportEnrolled);
    }


    /**
     * Reads the match as setData does, through documentFacesMatchLiveID. Only one of the two if
     * branches can run, so the final else is never reached.
     */
    private void enrollOrApplyButtonPressed() {
        // Without both documents the user goes straight back to the landing screen. With both
        // documents and no face match, an enrolled face gets the mismatch alert, whose OK leads to
        // returnToMainVCFaceOff, and no enrolled face goes back to the landing screen.
        if (enrolledBothPassportAndDL()) {
            /**Check if Passport and DL is matched with the LiveID **/
            boolean passportDLImageMatchedtoEnrolledFace = documentFacesMatchLiveID();
            if (!passportDLImageMatchedtoEnrolledFace) {
                /** Display the Alert Message that the LiveID doesn't match, or go back to enroll */
                if (Utils.isFaceEnrolled(this))
                    verificationFaceNotMatch("LiveID doesn't match with Passport/DL Face", getResources().getString(R.string.verification_restricted));
                else {
                    returnToMainVC();
                }
            } else if (passportDLImageMatchedtoEnrolledFace) {
                /** Faces matched, send the verification request **/
                getUserFullNameAndPerformVerificationRequest();
            } else {
                /** Display the Alert Message to enroll both Passport and DL and Do Verification */
                verificationAlertBox(getResources().getString(R.string.verification_msg), getResources().getString(R.string.verification_restricted));

            }
        } else {
            returnToMainVC();
        }
    }

    private void returnToMainVC() {
        Intent identitySave = new Intent(this, LandingActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing LandingActivity in the task and closes the
        // activities above it, and finish removes this screen so the back key cannot return to it.
        identitySave.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        identitySave.putExtra("frgToLoad", "IdentitySafeFragment");
        startActivity(identitySave);
        finish();
    }

    private void returnToMainVCFaceOff() {
        Intent identitySave = new Intent(this, LandingActivity.class);
        identitySave.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Same route as returnToMainVC, but with a different fragment value and an extra
        // is_face_match set to "NO".
        identitySave.putExtra("frgToLoad", "IdentitySafe");
        identitySave.putExtra("is_face_match", "NO");
        startActivity(identitySave);
        finish();
    }

    private void verificationFaceNotMatch(String message, String title) {
        // Non-cancelable, so OK is the only exit, and it always leads to returnToMainVCFaceOff.
        final AlertDialog alertD = new AlertDialog.Builder(this).create();
        alertD.setTitle(title);
        alertD.setMessage(message);
        alertD.setButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        returnToMainVCFaceOff();
                    }
                });

        alertD.setCancelable(false);
        alertD.show();
    }

    private void verificationAlertBox(String message, String title) {
        // OK re-runs setLevelOfAssurance, so any level saved while the dialog was open is shown
        // when it closes. The success and failure paths of the check both end here.
        final AlertDialog alertD = new AlertDialog.Builder(this).create();
        alertD.setTitle(title);
        alertD.setMessage(message);
        alertD.setButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setLevelOfAssurance();
                    }
                });

        alertD.setCancelable(false);
        alertD.show();
    }

    private void getUserFullNameAndPerformVerificationRequest() {
        /*** GET DRIVERS LICENSE FIRST INITIALLY ***/
        SharedPrefsUtils.getBooleanPreference(getApplicationContext(), "kIsPassportChosenAsPrimaryDocument", false);

        // The request is always built from the stored driver's licence and labelled "dl", whatever
        // document preference is stored.
        verifyWithMelissa("dl", DrivingLicenceHelper.getDL(getApplicationContext()));
    }


    private void verifyWithMelissa(String document, DriverLicenceFormatedData driverLicenceFormatedData) {

        try {
            VerifyAddressRequest addressRequest = new VerifyAddressRequest();
            addressRequest.setAct("Verify");
            addressRequest.setId("YOUR_MELISSA_LICENSE_KEY");
            addressRequest.setFormat("JSON");
            addressRequest.setCols("");
            addressRequest.setOpt("");
            addressRequest.setComp("Melissa+Data");

            addressRequest.setState("CA"); //***STATIC VALUE

            String name = "";
            String city = "";
            String address = "";
            String postalCode = "";
            String country = "";

            // A full name with exactly three space-separated parts drops the middle one, so "A B
            // C" becomes "A C", while two or four parts are kept. Because split keeps empty
            // pieces, "A  B" with two spaces also has three parts and becomes "A B".
            if (document == "dl") {
                name = driverLicenceFormatedData.getFullName().trim();
                if (!TextUtils.isEmpty(name) && name.contains(" ")) {
                    String[] namesArray = name.split(" ");
                    if (namesArray != null && namesArray.length == 3)
                        name = namesArray[0] + " " + namesArray[2];
                }

                city = driverLicenceFormatedData.getDlCity();
                address = driverLicenceFormatedData.getDlAddress();
                postalCode = driverLicenceFormatedData.getDlPinCode();
                country = driverLicenceFormatedData.getDlCountry();
            }

            // Only non-empty fields are added, so blank values are never sent as parameters; the
            // fixed keys act, cols, comp, format, id and opt are always present.
            HashMap<String, String> options = new HashMap<>();
            options.put("act", "Verify");
            if (name != "" && !name.equals(""))
                options.put("full", name);
            if (city != "" && !city.equals(""))
                options.put("city", city);
            if (address != "" && !address.equals(""))
                options.put("a1", address);
            if (postalCode != "" && !postalCode.equals(""))
                options.put("postal", postalCode);
            if (country != "" && !country.equals(""))
                options.put("ctry", country);
            options.put("cols", "");
            options.put("comp", "Melissa+Data");
            options.put("format", "JSON");
            options.put("id", "YOUR_MELISSA_LICENSE_KEY");
            options.put("opt", "");

            /**
             * Name/Full, Address/A1, Postal, Country/Ctry
             */
            progressDialog.setTitle(getResources().getString(R.string.please_wait));
            // Shown just before the asynchronous call; the callback hides it when a response
            // arrives.
            progressDialog.show();
            // Responses come back through the mellissaApiCommunicator field below.
            VerifyWithMelissa verifyWithMelissa = new VerifyWithMelissa(this, "YOUR_MELISSA_LICENSE_KEY", mellissaApiCommunicator);
            verifyWithMelissa.verifyContactAddress(options);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The Gson object is turned into text and parsed again with org.json to walk Records. Only the
     * first record is examined, and an empty Records array ends the callback with nothing shown
     * beyond the hidden progress dialog.
     */
    VerifyWithMelissa.MellissaApiCommunicator mellissaApiCommunicator = new VerifyWithMelissa.MellissaApiCommunicator() {
        @Override
        public void getMallissaApiResponse(JsonObject responseObject) {
            progressDialog.hide();
            String responseString = responseObject.toString();

            try {
                JSONObject obj = new JSONObject(responseString);
                JSONArray record = obj.getJSONArray("Records");
                int recordsLength = record.length();

                if (recordsLength > 0) {
                    JSONObject jsonObject = (JSONObject) record.get(0);
                    // contains matches the code anywhere in the text, so a Results value listing
                    // several codes passes as long as one of them is VR01.
                    String resultCodes = jsonObject.get("Results").toString();
                    if (resultCodes != null) {
                        if (resultCodes.contains("VR01")) {
                            // Written before the update request, so this flag stays true even if
                            // the server later answers with a code other than "200".
                            SharedPrefsUtils.setBooleanPreference(getApplicationContext(), "isIdentityVerificationCompleted", true);
                            /** Fetch qrcode base64 string **/
                            JSONObject object = KeyChainService.retrieveJSONDataFromBase64(IdentityVerificationActivity.this, "qrCodeRegistrationBase64String");
                            if (object != null) {
                                verificationAlertBox(getString(R.string.ur_identity_assurance_3), getString(R.string.verification_completed));
                                // The flag is added before encryption so the uploaded payload
                                // carries it.
                                object.put("isIdentityVerificationCompleted", true);
                            }

                            //Get String with wallet private key
                            encodedJSON = Utils.getEncryptedStringFromWalletPrivateKey(object.toString(), IdentityVerificationActivity.this);
                            updateUserEnrolledData(encodedJSON);
                        } else {
                            failedIdentityVerification();
                        }
                    } else {
                        failedIdentityVerification();
                    }
                }
            } catch (Exception e) {
                // Any parse or key-store error dismisses the progress dialog and is only logged;
                // no failure transaction or alert follows.
                progressDialogDismiss();
                AppLogger.LogE(mLOGTAG, "getMallissaApiResponse exception " + e.toString());
            }
        }
    };

    private void updateUserEnrolledData(String encodedJSON) {

        progressDialog.show();
        String userDID = SharedPrefsUtils.getStringPreference(activity, "did");
        updateUserDataRestServiceModel = new UpdateUserDataRestService(activity, userDID, encodedJSON);
        // With the activity as LifecycleOwner, LiveData delivers the result only while the screen
        // is started and removes the observer when it is destroyed.
        updateUserDataRestServiceModel.getUpdateUserDataResponse().observe((LifecycleOwner) activity, new Observer<JsonObject>() {
            @Override
            public void onChanged(@Nullable JsonObject jsonObject) {
                progressDialog.hide();
                // The response code is read as a string, and only the exact text "200" counts as
                // success.
                String status = jsonObject.get("code").getAsString();
                if (status.equals("200")) {
                    Utils.createAndSaveTransactionWithType(getApplicationContext(), "identityVerificationApply", true, "Notification");
                    btn_verify_identification.setText(getString(R.string.verification_completed));
                    btn_verify_identification.setEnabled(false);
                    btn_verify_identification.setBackground(getDrawable(R.drawable.btn_grey_round));
                    txtLevelAssurance.setText("3");
                    imgVerification.setImageResource(R.drawable.identity_verified_icon);
                    progressDialogDismiss();
                    verificationAlertBox(getString(R.string.ur_identity_assurance_3), getString(R.string.verification_completed));
                    // Re-runs the onCreate setup so labels, identifier, photo and level reflect
                    // the new state; setData also sets fresh click listeners that replace the
                    // earlier ones.
                    setData();
                    setUserDefaultName();
                    setUserEmail();
                    setUserImage();
                    setLevelOfAssurance();
                    // Saved only after the server accepted it, so the local copy matches the
                    // uploaded payload.
                    Utils.saveRawBase64String(IdentityVerificationActivity.this, IdentityVerificationActivity.this.encodedJSON, true);
                    Toast.makeText(activity, getResources().getString(R.string.user_info_update_completed), Toast.LENGTH_LONG).show();
                } else {
                    // On failure the button and level are left unchanged and only a toast and a
                    // log entry appear; the progress dialog was already hidden above.
                    Toast.makeText(activity, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                    AppLogger.LogE(mLOGTAG, "updateUserEnrolledData failed " + jsonObject);
                }

            }
        });
    }

    private void failedIdentityVerification() {

        // Records a failed transaction, then shows the failure message with an empty title through
        // the same dialog used for success.
        Utils.createAndSaveTransactionWithType(getApplicationContext(), "identityVerificationApply", false, "Notification");
        progressDialogDismiss();
        verificationAlertBox(getString(R.string.verification_failed), "");
    }

    private void progressDialogDismiss() {
        try {
            // The null and isShowing checks make this a no-op after hide or when no dialog exists;
            // any exception from dismiss is printed rather than thrown.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void moreInfoButtonPressed() {
        String url;
        // Differs from the inline More Info listener: any enrolled user below level "3" gets the
        // level-2 section, and a user with no documents gets level 1 whatever level is stored.
        if (dlOrPassportEnrolled()) {
            if ("3".equals(Utils.getUserLevelOfAssurance(getApplicationContext()))) {
                url = "https://pages.nist.gov/800-63-3/sp800-63a.html#-45-identity-assurance-level-3";
            } else {
                url = "https://pages.nist.gov/800-63-3/sp800-63a.html#44-identity-assurance-level-2";
            }
        } else {
            url = "https://pages.nist.gov/800-63-3/sp800-63a.html#43-identity-assurance-level-1";
        }

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // FLAG_ACTIVITY_NEW_TASK is required because the intent is started from the application
        // context, not from an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setPackage("com.android.chrome");

        try {
            getApplicationContext().startActivity(i);
        } catch (ActivityNotFoundException ex) {
            // Chrome browser presumably not installed so allow user to choose instead
            i.setPackage(null);
            getApplicationContext().startActivity(i);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Build.VERSION.SDK is a string, hence the parse. Only the first back press is handled
        // here; held-key repeats and other keys go to the superclass.
        if (Integer.parseInt(Build.VERSION.SDK) > 5
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            AppLogger.LogD("back", "onKeyDown Called");
            onBackPressed();
            // Returning true consumes the key, so the default back handling does not run as well.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back always routes to the landing screen with the identity
        // fragment instead of simply closing this activity.
        Intent identitySave = new Intent(this, LandingActivity.class);
        identitySave.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        identitySave.putExtra("frgToLoad", "IdentitySafeFragment");
        startActivity(identitySave);
        finish();
    }
}
