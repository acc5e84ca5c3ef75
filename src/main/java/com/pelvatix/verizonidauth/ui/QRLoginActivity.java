/*
 * Runs the confirmation screen for a QR-code login. It reads an "authztype" extra naming which
 * factors to use, steps the user through them, and on success sends the login to
 * VerifyLoginRestService. The type string is parsed three ways: as a single factor; as a fail-over
 * list split on "/"; or as multi-factor chains split on "|", with "/" separating alternative
 * chains. checkAuthType then updates the prompt and binds the confirm button to the current
 * factor. Results come back through the BiometricActivity callbacks, onActivityResult and the
 * face-matching communicator, and all of them funnel into checkSuccessAndLogin or
 * checkFailedLogin, which share the index counters, arrayAuthType and tmpAuthType. In parallel,
 * onCreate fills enrolledData from stored identity data for the requested scopes and lists it. The
 * progress bar doubles as a busy flag: while it is visible, confirm, reject and back are all
 * ignored.
 */
package com.pelvatix.verizonidauth.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.ixdevik.blockid.api.verifylogin.VerifyLoginRestService;
import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.adapter.ScopeAdapter;
import com.pelvatix.verizonidauth.helper.FaceEnrollmentStatus;
import com.pelvatix.verizonidauth.helper.LoginHelper;
import com.pelvatix.verizonidauth.helper.UriToBitmapConverter;
import com.pelvatix.verizonidauth.model.UsersPassportDetail;
import com.pelvatix.verizonidauth.model.dldatamodel.DriverLicenceFormatedData;
import com.pelvatix.verizonidauth.model.qrcode.QrCodeResponse;
import com.pelvatix.verizonidauth.model.qrcode.QrScope;
import com.pelvatix.verizonidauth.utils.ImageEncodeAndDecode;
import com.pelvatix.verizonidauth.utils.InternetNetworkUtil;
import com.pelvatix.verizonidauth.utils.QrLoginUtil;
import com.pelvatix.verizonidauth.utils.ScopeUtils;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;
import com.pelvatix.verizonidauth.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

/**
 * Overrides the BiometricActivity callbacks authenticationSuccessful, authenticationFailed and
 * authenticationCancel, so the inherited fingerprint flow reports back into the same success and
 * failure handling as the other factors.
 */
public class QRLoginActivity extends BiometricActivity implements View.OnClickListener {

    private TextView txtHeading;
    private Button btnConfirmation;
    private ImageView imgAuthenticate;
    private Activity activity;
    private View progressBar;

    private String authenticationType;
    /**
     * Insertion order is kept, so the scope list shows entries in the order the set* methods first
     * add them. A later put for the same key replaces the value but keeps the key's original
     * position.
     */
    LinkedHashMap<String, String> enrolledData = null;

    private RecyclerView rv_enrolled_scope_data;
    DriverLicenceFormatedData userDLdetail = new DriverLicenceFormatedData();
    UsersPassportDetail usersPassportDetail = new UsersPassportDetail();

    private String dID;
    private FaceEnrollmentStatus faceEnrollmentStatus = null;

    private QrCodeResponse qrCodeResponse = null;
    private ScopeAdapter scopeAdapter = null;
    private LoginHelper loginHelper = null;

    /**
     * totalCurrentAuthCount indexes arrayMultiAuthType (which "/" alternative is active in
     * multi-factor mode), while currentAuthCount indexes arrayAuthType (which factor of the
     * current chain or fail-over list is prompted).
     */
    private int totalCurrentAuthCount = 0;
    private int currentAuthCount = 0;
    private int totalFailOverCount = 0;
    private int totalMultiFactorCount = 0;
    /**
     * Face and voice failures are counted here per attempt, and the third failure treats the
     * factor as failed. failPinCount is instead copied from the PIN screen's result.
     */
    private int failFaceCount = 0;
    private int failVoiceCount = 0;
    private int failPinCount = 0;

    /**
     * Holds one of three literal mode strings. checkSuccessAndLogin and checkFailedLogin compare
     * against them exactly, including the spelling "mulitFactorAuthType", so all three places must
     * stay in step.
     */
    private String qrAuthType;
    private List<String> arrayAuthType = new ArrayList<>();
    private String[] arrayMultiAuthType;
    /**
     * The factor currently prompted. Its name appears in failure toasts and picks the transaction
     * type in onSuccessOfVerification.
     */
    private String tmpAuthType = "";
    private VerifyLoginRestService verifyLoginRestService = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_login);
        activity = QRLoginActivity.this;
        progressBar = findViewById(R.id.progress_bar_landing);
        enrolledData = new LinkedHashMap<>();
        loginHelper = new LoginHelper(activity);

        setView();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The value is lower-cased so that input such as "Face" still matches the lower-case
            // case labels in checkAuthType and callAuthentication.
            String authzType = bundle.getString("authztype");
            if (authzType != null) {
                authenticationType = authzType.toLowerCase();
            }
        }
        // A missing extra or bundle falls back to a single PIN factor.
        if (authenticationType == null) {
            //Default to PIN login
            authenticationType = "pin";
            checkAuthTypeCondition();
        } else {
            checkAuthTypeCondition();
        }
        // The scope list is built from stored data independently of the factor flow, so its order
        // relative to checkAuthTypeCondition does not matter.
        setRecyclerViewForScope();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hiding the bar here re-enables the buttons, which only act while it is GONE. A screen
        // left while busy is therefore usable again on return.
        progressBar.setVisibility(View.GONE);
    }

    private void setView() {
        txtHeading = findViewById(R.id.txtHeading);
        btnConfirmation = findViewById(R.id.btnConfirmation);
        btnConfirmation.setTypeface(Utils.setButtonText(getApplicationContext()));
        Button btnRejectRequest = findViewById(R.id.btnRejectRequest);
        btnRejectRequest.setTypeface(Utils.setButtonText(getApplicationContext()));
        imgAuthenticate = findViewById(R.id.imgAuthenticate);
        btnRejectRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A reject tap during a pending comparison or login request is ignored.
                if (progressBar.getVisibility() == View.GONE) {
                    rejectRequest();
                }
            }
        });
    }

    private void rejectRequest() {
        // Rejecting needs connectivity; offline, only a message is shown and the screen stays
        // open.
        if (InternetNetworkUtil.isInternetConnected(QRLoginActivity.this)) {
            gotoMainActivity();
        } else {
            InternetNetworkUtil.showInternetMessage(QRLoginActivity.this);
        }
    }

    /**
     * "|" is tested before "/", so any string holding "|" is multi-factor even if it also holds
     * "/". For example, "face|pin/voice" is multi-factor, "face/pin" is fail-over and "voice" is a
     * single factor.
     */
    private void checkAuthTypeCondition() {
        totalFailOverCount = 0;
        if (authenticationType.contains("|")) {
            qrAuthType = "mulitFactorAuthType";
            runMultiFactor();
        } else if (authenticationType.contains("/")) {
            qrAuthType = "failOverAuthType";
            runFailOver();
        } else {
            qrAuthType = "singleFactorAuthType";
            //Get Authentication Type
            tmpAuthType = authenticationType;
            checkAuthType(tmpAuthType);
        }
    }

    /**
     * Example: "face/pin" becomes ["face","pin"] with totalFailOverCount 2, and since
     * currentAuthCount is 0, "face" is prompted first. Later alternatives are reached only through
     * checkFailedLogin.
     */
    private void runFailOver() {
        //if Contains more than one Type
        String[] arrayString = authenticationType.split("/");
        arrayAuthType.addAll(Arrays.asList(arrayString));

        totalFailOverCount = arrayAuthType.size();
        if (totalFailOverCount > currentAuthCount) {
            //Get Authentication Type
            tmpAuthType = arrayAuthType.get(currentAuthCount);
            checkAuthType(tmpAuthType);
        }
    }

    /**
     * Rebuilds arrayAuthType from one chain and restarts it at index 0. StringTokenizer drops
     * empty tokens, so "face||pin" yields ["face","pin"]. Resetting currentAuthCount matters when
     * checkFailedLogin switches to another alternative chain.
     */
    private void getMultiFactor(String authenticationType) {
        StringTokenizer mStringTokenizer = new StringTokenizer(authenticationType, "|");
        arrayAuthType = new ArrayList<>();
        currentAuthCount = 0;
        while (mStringTokenizer.hasMoreTokens()) {
            String authType = mStringTokenizer.nextToken();
            arrayAuthType.add(authType);
        }

        //Get Authentication Type
        tmpAuthType = arrayAuthType.get(currentAuthCount);
        checkAuthType(tmpAuthType);
    }

    /**
     * Example: "face|voice/pin" splits into ["face|voice","pin"] with totalMultiFactorCount 2, and
     * the first chain "face|voice" is prompted. Without "/", the whole string is a single chain
     * and totalMultiFactorCount stays 0, which later makes any failure final.
     */
    private void runMultiFactor() {
        String authenticationBuff = "";
        if (authenticationType.contains("/")) {
            arrayMultiAuthType = authenticationType.split("/");
            totalMultiFactorCount = arrayMultiAuthType.length;
            if (totalMultiFactorCount > currentAuthCount) {
                //Get Authentication Type
                authenticationBuff = arrayMultiAuthType[currentAuthCount];
            }
        } else {
            authenticationBuff = authenticationType;
        }

        getMultiFactor(authenticationBuff);
    }

    protected void checkAuthType(final String mAuthTye) {
        // The listener is rebound before the visuals change, so the button always acts on the
        // factor now shown.
        setupConfirmButton(mAuthTye);
        // The image is cleared first. An unknown factor name matches no case, so the image stays
        // blank while the heading and button text keep their previous values.
        imgAuthenticate.setImageDrawable(null);
        imgAuthenticate.setImageResource(0);

        switch (mAuthTye) {
            case "face":
                imgAuthenticate.setImageResource(R.drawable.stakeholder_login);
                txtHeading.setText(getString(R.string.authenticate_face_id));
                btnConfirmation.setText(getString(R.string.face_id_confirmation));

                break;

            case "voice":
                imgAuthenticate.setImageResource(R.drawable.talking_login);
                txtHeading.setText(getString(R.string.authenticate_voice_id));
                btnConfirmation.setText(getString(R.string.voice_id_confirmation));

                break;

            case "fingerprint":
                imgAuthenticate.setImageResource(R.drawable.fingerprint_sensor_blk_white);
                txtHeading.setText(getString(R.string.authenticate_touch_id));
                btnConfirmation.setText(getString(R.string.touch_id_confirmation));
                break;

            case "pin":
                imgAuthenticate.setImageResource(R.drawable.security_check_login);
                txtHeading.setText(getString(R.string.authenticate_pin_id));
                btnConfirmation.setText(getString(R.string.pin_id_confirmation));

                break;
        }

    }

    protected void setupConfirmButton(final String mAuthTye) {
        // Each call replaces the earlier listener. The lambda captures mAuthTye, so a tap uses the
        // factor current when checkAuthType last ran.
        btnConfirmation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Taps are dropped while the progress bar shows, and offline taps only show a
                // message.
                if (progressBar.getVisibility() == View.GONE) {
                    if (InternetNetworkUtil.isInternetConnected(QRLoginActivity.this)) {
                        callAuthentication(mAuthTye);
                    } else {
                        InternetNetworkUtil.showInternetMessage(QRLoginActivity.this);
                    }
                }
            }
        });
    }

    private void callAuthentication(String mAuthTye) {
        // Each branch only starts a flow; its outcome arrives later through onActivityResult or
        // the BiometricActivity callbacks. An unmatched factor name does nothing.
        switch (mAuthTye) {
            case "face":
                loginHelper.verifyFace();
                break;

            case "voice":
                loginHelper.verifyVoice();
                break;

            case "fingerprint":
                // Fingerprint proceeds only when Utils.isthumbEnrolled reports enrolment;
                // otherwise an enrolment alert is shown and the factor index is not advanced.
                if (Utils.isthumbEnrolled(activity)) {
                    displayLogin();
                } else {
                    loginHelper.enrollAlertQR("Finger enrollment is not performed,\nPlease enroll finger first ");
                }
                break;

            case "pin":
                loginHelper.callPinActivity(true);
                break;
        }

    }

    private void gotoMainActivity() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("isBack", true);
        // The caller receives result code 1, and the activity closes.
        activity.setResult(1);
        finish();
    }

    /**
     * The alert closes the activity only after the user confirms with OK, because dismissal calls
     * gotoMainActivity.
     */
    private void verificationAlertBox(String statusMessage) {
        AlertDialog dialogBox = new AlertDialog.Builder(activity).create();
        dialogBox.setTitle(getResources().getString(R.string.app_name));
        dialogBox.setMessage("Your fingerprint verification is :" + statusMessage);
        dialogBox.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        gotoMainActivity();
                    }
                });
        dialogBox.show();
    }

    @Override
    public void authenticationSuccessful() {
        checkSuccessAndLogin();
    }

    /**
     * In single and fail-over modes, one passed factor is enough to log in. In multi-factor mode,
     * each factor of the active chain must pass in order. For example, with chain [face,voice],
     * face passing moves currentAuthCount to 1 and prompts voice; voice passing makes it 2, which
     * equals the size, so login starts.
     */
    private void checkSuccessAndLogin() {
        if ("singleFactorAuthType".equals(qrAuthType)) {
            callLoginService();

        } else if ("failOverAuthType".equals(qrAuthType)) {
            callLoginService();

        } else if (qrAuthType.equals("mulitFactorAuthType")) {
            currentAuthCount++;
            if (arrayAuthType != null && arrayAuthType.size() > currentAuthCount) {
                tmpAuthType = arrayAuthType.get(currentAuthCount);
                checkAuthType(tmpAuthType);
            } else {
                callLoginService();
            }
        }


    }

    @Override
    public void authenticationFailed() {
        totalFailOverCount = 3;
        checkFailedLogin();
    }

    private void checkFailedLogin() {
        // The failed factor's name is captured first, because the fail-over branch below may
        // overwrite tmpAuthType before the toast is built.
        String tmpStrAuthType = tmpAuthType;
        totalFailOverCount++;
        // A single factor has no fallback: the screen shows a toast and closes.
        if ("singleFactorAuthType".equals(qrAuthType)) {
            Toast.makeText(activity, "Your " + tmpStrAuthType + " verification failed. " +
                    getString(R.string.authentication_failed), Toast.LENGTH_SHORT).show();
            finish();
        } else if (qrAuthType.equals("failOverAuthType")) {
            currentAuthCount++;
            if (arrayAuthType != null && arrayAuthType.size() > currentAuthCount) {
                tmpAuthType = arrayAuthType.get(currentAuthCount);
                checkAuthType(tmpAuthType);
            } else {
                Toast.makeText(activity, "Your " + tmpStrAuthType + " verification failed. " +
                        getString(R.string.authentication_failed), Toast.LENGTH_SHORT).show();
                finish();
            }
        } else if (qrAuthType.equals("mulitFactorAuthType")) {
            if (totalMultiFactorCount > 0 && totalMultiFactorCount > totalCurrentAuthCount) {
                totalCurrentAuthCount++;
                if (arrayMultiAuthType != null && arrayMultiAuthType.length > totalCurrentAuthCount) {
                    //Get Authentication Type
                    getMultiFactor(arrayMultiAuthType[totalCurrentAuthCount]);
                } else {
                    Toast.makeText(activity, "Your " + tmpStrAuthType + " verification failed. " +
                            getString(R.string.authentication_failed), Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                Toast.makeText(activity, "Your " + tmpStrAuthType + " verification failed. " +
                        getString(R.string.authentication_failed), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public void authenticationCancel() {

    }

    /**
     * Records a failed transaction labelled per factor and toasts the server message. A factor
     * name outside the four cases records nothing.
     */
    private void onFailureOfVerification(final String mAuthTye, final String errorMessage) {
        Boolean success = false;
        switch (mAuthTye) {
            case "face":
                Utils.createAndSaveTransactionWithType(getApplicationContext(), "loginWithFace", success, "Notification");
                Toast.makeText(activity, "Your " + mAuthTye + " verification failed. " + errorMessage, Toast.LENGTH_SHORT).show();
                break;

            case "voice":
                Toast.makeText(activity, "Your " + mAuthTye + " verification failed. " + errorMessage, Toast.LENGTH_SHORT).show();
                Utils.createAndSaveTransactionWithType(getApplicationContext(), "loginWithVoice", success, "Notification");
                break;

            case "fingerprint":
                Utils.createAndSaveTransactionWithType(getApplicationContext(), "loginWithFinger", success, "Notification");
                Toast.makeText(activity, "Your " + mAuthTye + " verification failed. " + errorMessage, Toast.LENGTH_SHORT).show();
                break;

            case "pin":
                Utils.createAndSaveTransactionWithType(getApplicationContext(), "loginWithPIN", success, "Notification");
                Toast.makeText(activity, "Your " + mAuthTye + " verification failed. " + errorMessage, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Records a successful transaction for the factor and toasts. gotoMainActivity runs after the
     * switch, so the screen closes even for an unmatched name.
     */
    private void onSuccessOfVerification(final String mAuthTye) {
        Boolean success = true;
        switch (mAuthTye) {
            case "face":
                Utils.createAndSaveTransactionWithType(getApplicationContext(), "loginWithFace", success, "Notification");
                Toast.makeText(activity, "Your " + mAuthTye + " verification has been done", Toast.LENGTH_SHORT).show();
                break;

            case "voice":
                Toast.makeText(activity, "Your " + mAuthTye + " verification has been done", Toast.LENGTH_SHORT).show();
                Utils.createAndSaveTransactionWithType(getApplicationContext(), "loginWithVoice", success, "Notification");
                break;

            case "fingerprint":
                Utils.createAndSaveTransactionWithType(getApplicationContext(), "loginWithFinger", success, "Notification");
                Toast.makeText(activity, "Your " + mAuthTye + " verification has been done", Toast.LENGTH_SHORT).show();
                break;

            case "pin":
                Utils.createAndSaveTransactionWithType(getApplicationContext(), "loginWithPIN", success, "Notification");
                Toast.makeText(activity, "Your " + mAuthTye + " verification has been done", Toast.LENGTH_SHORT).show();
                break;
        }

        gotoMainActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("TAG QR REsult", "date " + data);
        // Request code 500 carries a captured face image, which starts the comparison path.
        if (requestCode == 500) {
            if (resultCode == RESULT_OK) {
                getEnrolledImage(data);
            }
            //  Verify Voice
        } else if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                boolean isVoiceVerified = Objects.requireNonNull(data.getExtras()).
                        getBoolean("isVoiceVerified");
                if (isVoiceVerified) {
                    checkSuccessAndLogin();
                } else {
                    String message = Objects.requireNonNull(data.getExtras()).getString("message");
                    failVoiceCount++;
                    if (failVoiceCount >= 3) {
                        checkFailedLogin();
                    } else {
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (requestCode == 1404) {
            if (data != null) {
                if (data.hasExtra("isPinQRLoginSuccess")) {
                    boolean isPinQRLoginSuccess = data.getBooleanExtra("isPinQRLoginSuccess", false);
                    failPinCount = data.getIntExtra("pinEnrollFailedCount", 0);
                    if (isPinQRLoginSuccess) {
                        checkSuccessAndLogin();
                    } else {
                        if (failPinCount >= 3) {
                            checkFailedLogin();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while a comparison or login request is pending.
        if (progressBar.getVisibility() == View.GONE) {
            super.onBackPressed();
        }
    }

    /**
     * Loads the image at the returned URI, sampling and rotating it as needed, and Base64-encodes
     * it for verifyToFaces. If any step throws, encodedImageStr stays null and verifyToFaces still
     * runs with it.
     */
    private void getEnrolledImage(Intent data) {
        String imagePath = data.getStringExtra("qrloginImagePath");
        String encodedImageStr = null;
        Bitmap enrolledBitmap = null;
        try {
            enrolledBitmap = UriToBitmapConverter.handleSamplingAndRotationBitmap(
                    activity, Uri.parse(imagePath));
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            enrolledBitmap.compress(Bitmap.CompressFormat.JPEG, 40, byteArrayOutputStream);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                encodedImageStr = ImageEncodeAndDecode.encodeToBase64(enrolledBitmap);
            }
        } catch (Exception e) {
            e.getMessage();
        }
        verifyToFaces(encodedImageStr);
    }

    /**
     * The progress bar is shown until the comparison answers; FaceEnrollmentStatus hides it (the
     * same view) before the match callback runs. After the last factor callLoginService shows it
     * again and hides it when the response arrives.
     */
    private void verifyToFaces(String encodedImageStr) {
        // The Base64 string is decoded back to a Bitmap and compared against the enrolled face
        // image that FaceEnrollmentStatus supplies.
        Bitmap capturedBitmap = ImageEncodeAndDecode.decodeBase64(encodedImageStr);
        faceEnrollmentStatus = new FaceEnrollmentStatus(activity, activity,
                "YOUR_FACE_SUBSCRIPTION_KEY", imageMatchingCommunicator);
        Bitmap enrolledBitmap = faceEnrollmentStatus.getFaceImageBitmap();
        progressBar.setVisibility(View.VISIBLE);
        faceEnrollmentStatus.compareTwoFaces("Comparing face with enrolled LiveID.",
                capturedBitmap, enrolledBitmap, 4);
    }

    /**
     * Shows the busy bar, then builds the scope payload and loads the stored QR response. The
     * response's ECDSA public key is saved under "qrpublicKey" and read back as the ledger key.
     * The user id comes from the "did" preference.
     */
    private void callLoginService() {
        progressBar.setVisibility(View.VISIBLE);
        QrLoginUtil qrLoginUtil = new QrLoginUtil(activity);
        JsonObject jsonObject = qrLoginUtil.checkAndGetScopeData();
        qrCodeResponse = SharedPrefsUtils.getQrCodeResponseData(activity,
                "QrCodeResponse");
        String qrledgerPublicKey = qrCodeResponse.getEcdsaPublicKey();
        SharedPrefsUtils.setStringPreference(activity, "qrpublicKey", qrledgerPublicKey);

        // The QR response object is serialised to a string and parsed back, because the service
        // takes it as a Gson JsonObject tree rather than as the model class.
        Gson gson = new GsonBuilder().setLenient().create();
        String userData = gson.toJson(qrCodeResponse);
        JsonObject explicitUser = gson.fromJson(userData, JsonObject.class);

        String userId = SharedPrefsUtils.getStringPreference(activity, "did");
        String ledgerPublicKey = SharedPrefsUtils.getStringPreference(activity,
                "qrpublicKey");

        verifyLoginRestService = new VerifyLoginRestService(activity);
        verifyLoginRestService.getVerifyLoginDataResponse(explicitUser,
                jsonObject,
                userId,
                ledgerPublicKey).observe(this, new Observer<JsonObject>() {
            @Override
            public void onChanged(@Nullable JsonObject jsonObject) {
                // Code "200" logs success and closes the screen, and "30" shows the status dialog
                // and logs a failure. Code "10" only toasts; because the bar is now hidden, the
                // user can tap confirm to resend. Any other code only hides the bar.
                progressBar.setVisibility(View.GONE);
                String responseCode = jsonObject.get("code").getAsString();
                if (responseCode.equals("200")) {
                    onSuccessOfVerification(tmpAuthType);
                } else if (responseCode.equals("30")) {
                    String statusMessage = jsonObject.get("statusMessage").getAsString();
                    verificationAlertBox(statusMessage);
                    onFailureOfVerification(authenticationType, statusMessage);
                } else if (responseCode.equals("10")) {
                    Toast.makeText(activity, "Try Again", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setRecyclerViewForScope() {
        // enrolledData must be filled before the adapter is built, since the adapter receives this
        // map.
        checkScopeData();
        rv_enrolled_scope_data = findViewById(R.id.rv_enrolled_scope_data);
        scopeAdapter = new ScopeAdapter(this, enrolledData);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        rv_enrolled_scope_data.setLayoutManager(mLayoutManager);
        rv_enrolled_scope_data.setAdapter(scopeAdapter);
        scopeAdapter.notifyDataSetChanged();
    }

    private void checkScopeData() {
        QrScope qrScope = new QrScope();
        List<String> scopeList = qrScope.getStringArrayList(this);

        checkEnrolledIdentity(scopeList);
    }

    /**
     * Order decides which source wins for shared keys. For "firstname", setDefaultUserName adds
     * the default name, setDlData overwrites it if a licence is enrolled, and setPassportData
     * overwrites it again if a passport is enrolled. The key keeps its first position in the list.
     */
    private void checkEnrolledIdentity(List<String> scopeList) {

        setDefaultUserName(scopeList);
        setEmailAddress(scopeList);
        setUserPhoneNumber(scopeList);
        setDlData(scopeList);
        setPassportData(scopeList);
        setAal(scopeList);
        setIal(scopeList);
    }

    private void setPassportData(List<String> scopeList) {
        // Runs only when a name, address or "ppt" scope is requested and an enrolled passport id
        // is non-empty; each requested key is then filled from the stored passport details.
        if (scopeList.contains("firstname") || scopeList.contains("lastname")
                || scopeList.contains("middlename") || scopeList.contains("address")
                || scopeList.contains("ppt")) {

            String propertyName = "ppt";
            String passportEnrolledId = ScopeUtils.getEnrolledPassport(this);
            if (!passportEnrolledId.equals("")) {
                usersPassportDetail = ScopeUtils.getPassportDetail(this);
                if (scopeList.contains("firstname")) {
                    enrolledData.put("firstname", usersPassportDetail.getFirstName());
                }

                if (scopeList.contains("lastname")) {
                    enrolledData.put("lastname", usersPassportDetail.getLastName());
                }

                if (scopeList.contains("middlename")) {
                    enrolledData.put("middlename", usersPassportDetail.getMiddleName());
                }

                if (scopeList.contains("address")) {
                    enrolledData.put("address", "dummeyAddress");
                }

                if (scopeList.contains(propertyName)) {
                    enrolledData.put(propertyName, passportEnrolledId);
                }


            }

        }
    }

    private void setDlData(List<String> scopeList) {
        // Same rule as the passport data but for an enrolled licence. Because setPassportData runs
        // after this method, passport values replace licence values for the same keys.
        if (scopeList.contains("firstname") || scopeList.contains("lastname")
                || scopeList.contains("middlename") || scopeList.contains("address")
                || scopeList.contains("dl")) {
            String propertyName = "dl";
            String enrolledDl = ScopeUtils.getEnrolledDL(this);
            if (!enrolledDl.equals("")) {
                userDLdetail = ScopeUtils.getDLDetail(this);
                if (scopeList.contains("firstname")) {
                    enrolledData.put("firstname", userDLdetail.getDlFirstName());
                }

                if (scopeList.contains("lastname")) {
                    enrolledData.put("lastname", userDLdetail.getDlLastName());
                }

                if (scopeList.contains("middlename")) {
                    enrolledData.put("middlename", userDLdetail.getFullName());
                }

                if (scopeList.contains("address")) {
                    enrolledData.put("address", userDLdetail.getDlAddress());
                }

                if (scopeList.contains(propertyName)) {
                    enrolledData.put(propertyName, enrolledDl);
                }

            }
        }
    }

    private void setUserPhoneNumber(List<String> scopeList) {

        // An empty stored phone number counts as not enrolled, so the key is left out.
        if (scopeList.contains("phone")) {//for mobiles
            String phonePropertyName = "phone";
            String enrolledPhone = ScopeUtils.getEnrolledPhoneNumber(this);
            if (!enrolledPhone.equals("")) {
                enrolledData.put(phonePropertyName, enrolledPhone);
            }
        }
    }

    private void setEmailAddress(List<String> scopeList) {
        // An empty stored email counts as not enrolled, so the key is left out.
        if (scopeList.contains("email")) {//get Email AddressValue
            String emailPropertyName = "email";
            String enrolledEmail = ScopeUtils.getEnrolledEmail(this);
            if (!enrolledEmail.equals("")) {
                enrolledData.put(emailPropertyName, enrolledEmail);
            }
        }
    }

    /**
     * The default name fills at most one key, chosen by priority: givenName, then firstname,
     * middlename and lastname. It is skipped when the stored name is empty.
     */
    private void setDefaultUserName(List<String> scopeList) {
        if (scopeList.contains("givenName")) {
            String defaultPropertyName = "givenName";
            String enrolledName = ScopeUtils.fetchDefaultUserName(this);
            if (!enrolledName.equals("")) {
                enrolledData.put(defaultPropertyName, enrolledName);
            }
        } else if (scopeList.contains("firstname")) {
            String defaultPropertyName = "firstname";
            String enrolledName = ScopeUtils.fetchDefaultUserName(this);
            if (!enrolledName.equals("")) {
                enrolledData.put(defaultPropertyName, enrolledName);
            }
        } else if (scopeList.contains("middlename")) {
            String defaultPropertyName = "middlename";
            String enrolledName = ScopeUtils.fetchDefaultUserName(this);
            if (!enrolledName.equals("")) {
                enrolledData.put(defaultPropertyName, enrolledName);
            }
        } else if (scopeList.contains("lastname")) {
            String defaultPropertyName = "lastname";
            String enrolledName = ScopeUtils.fetchDefaultUserName(this);
            if (!enrolledName.equals("")) {
                enrolledData.put(defaultPropertyName, enrolledName);
            }
        }
    }

    /**
     * The assurance level is added only when non-empty.
     */
    private void setAal(List<String> scopeList) {
        if (scopeList.contains("aal")) {//get Aal
            String aalpropertyName = "aal";
            String usersLevelOfAssuranceValue = ScopeUtils.getUserLevelOfAssurance(activity);
            if (!usersLevelOfAssuranceValue.equals("")) {
                enrolledData.put(aalpropertyName, usersLevelOfAssuranceValue);
            }
        }
    }

    /**
     * The value joins ScopeUtils.getAAL with the trust score. For example, "2" and 75 give "2.75".
     * Unlike the other setters, it is added even when the level is empty, as in ".0".
     */
    private void setIal(List<String> scopeList) {
        if (scopeList.contains("ial")) {//get Ial
            String ialpropertyName = "ial";
            String usersLevelOfAssuranceValue = ScopeUtils.getAAL(activity);
            String usersTrustScoreValue = Integer.toString(Utils.getUsrTrustSocre(activity));
            enrolledData.put(ialpropertyName, usersLevelOfAssuranceValue + "." + usersTrustScoreValue);
        }
    }

    /**
     * Receives the result of compareTwoFaces. A match advances the factor flow. A mismatch counts
     * toward the 3-failure limit and hides the bar so the user can capture again; the third
     * mismatch hands off to checkFailedLogin.
     */
    private FaceEnrollmentStatus.ImageMatchingCommunicator imageMatchingCommunicator = new FaceEnrollmentStatus.ImageMatchingCommunicator() {
        @Override
        public void setMatchingImage(Bitmap matchingImage, Boolean isImageMatch, int from) {
            if (isImageMatch) {
                checkSuccessAndLogin();
            } else {
                failFaceCount++;
                if (failFaceCount >= 3) {
                    checkFailedLogin();
                } else {
                    Toast.makeText(activity, "Face doesn't match with Enrolled LiveID.",
                            Toast.LENGTH_LONG).show();
                }
                progressBar.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onClick(View view) {

    }
}
