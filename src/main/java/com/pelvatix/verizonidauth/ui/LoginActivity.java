/*
 * Unlocks the app by one of three routes that all end in gotoLandingActivity: typing eight digits
 * checks them against the stored PIN, the face button runs the face scanner and verifyFace
 * compares its result with the enrolled image, and the fingerprint button calls displayLogin,
 * whose outcomes are handled in authenticationSuccessful and authenticationFailed. A stored
 * four-digit PIN sends the user to PinEnrollActivity before any view is set up. The face and
 * fingerprint buttons show only when that factor is enrolled, and each ignores taps while the
 * progress bar is visible.
 */
package com.pelvatix.verizonidauth.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixdevik.blockid.face.faceidenrollment.abstraction.FaceScanSDK;
import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.helper.FaceEnrollmentStatus;
import com.pelvatix.verizonidauth.helper.UriToBitmapConverter;
import com.pelvatix.verizonidauth.utils.Utils;

/**
 * Unlock screen on relaunch. The user proves who they are with what they enrolled: the 8-digit
 * PIN, the enrolled face (from = 3 in FaceEnrollmentStatus) or a fingerprint. A match opens
 * LandingActivity; a wrong one is refused and the screen stays.
 */
public class LoginActivity extends BiometricActivity {

    private static final String FACE_SDK_LICENSE_KEY = "YOUR_FACE_SDK_LICENSE_KEY";
    private static final String FACE_SUBSCRIPTION_KEY = "YOUR_FACE_SUBSCRIPTION_KEY";
    /**
     * Request code that onActivityResult matches to recognise the face scanner's result.
     */
    private static final int FACE_LOGIN_REQUEST = 500;

    private EditText txtLoginPin;
    private View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A PIN from before the 8-digit change is checked and migrated by PinEnrollActivity,
        // which then opens the landing screen itself.
        String savedPin = Utils.returnPinEnrolled(getApplicationContext());
        // The return matters: without it the rest of onCreate would run on a finishing activity. A
        // null saved PIN skips this branch and shows the normal login screen.
        if (savedPin != null && savedPin.length() == 4) {
            startActivity(new Intent(LoginActivity.this, PinEnrollActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_login);
        ScreenToolbar.setUp(this, false).setText(R.string.login_title);

        progressBar = findViewById(R.id.progress_bar_landing);
        txtLoginPin = findViewById(R.id.txt_login_pin);
        txtLoginPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The check fires only at exactly eight characters; a wrong PIN clears the field,
                // which calls this watcher again with length 0 and so does not recurse.
                if (s.length() == 8) {
                    checkPin(s.toString());
                }
            }
        });

        Button btnFace = findViewById(R.id.btn_login_face);
        btnFace.setVisibility(Utils.isFaceEnrolled(getApplicationContext()) ? View.VISIBLE : View.GONE);
        btnFace.setOnClickListener(view -> {
            if (progressBar.getVisibility() == View.GONE) {
                new FaceScanSDK(FACE_SDK_LICENSE_KEY).callScanFaceSdk(LoginActivity.this, FACE_LOGIN_REQUEST);
            }
        });

        Button btnFinger = findViewById(R.id.btn_login_fingerprint);
        btnFinger.setVisibility(Utils.isthumbEnrolled(this) ? View.VISIBLE : View.GONE);
        btnFinger.setOnClickListener(view -> {
            if (progressBar.getVisibility() == View.GONE) {
                displayLogin();
            }
        });
    }

    /**
     * The entry is compared with the PIN kept in the stored registration record.
     */
    private void checkPin(String pin) {
        String savedPin = Utils.returnPinEnrolled(getApplicationContext());
        // A null stored PIN never matches, so typing cannot unlock an account that has no PIN.
        if (savedPin != null && savedPin.equals(pin)) {
            gotoLandingActivity();
        } else {
            txtLoginPin.setText("");
            Toast.makeText(getApplicationContext(), R.string.login_wrong_pin, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan that returns data is handled; a cancelled scan leaves the screen
        // as it is.
        if (requestCode == FACE_LOGIN_REQUEST && resultCode == RESULT_OK && data != null) {
            String imagePath = data.getStringExtra("loginFaceImagePath");
            // The login image path is tried first and the enrolled path is the fallback. If both
            // are missing, Uri.parse throws inside verifyFace's try block and the user gets the
            // face-failed message.
            if (imagePath == null || imagePath.isEmpty()) {
                imagePath = data.getStringExtra("enrolledImagePath");
            }
            verifyFace(imagePath);
        }
    }

    /**
     * Compares the captured face with the enrolled LiveID. A mismatch with from = 3 is handled
     * by FaceEnrollmentStatus itself, which reopens this screen.
     */
    private void verifyFace(String imagePath) {
        Bitmap capturedBitmap = null;
        try {
            capturedBitmap = UriToBitmapConverter.handleSamplingAndRotationBitmap(this, Uri.parse(imagePath));
        } catch (Exception e) {
            e.getMessage();
        }
        if (capturedBitmap == null) {
            Toast.makeText(getApplicationContext(), R.string.login_face_failed, Toast.LENGTH_LONG).show();
            return;
        }
        FaceEnrollmentStatus faceEnrollmentStatus = new FaceEnrollmentStatus(this, this,
                FACE_SUBSCRIPTION_KEY, imageMatchingCommunicator);
        Bitmap enrolledBitmap = faceEnrollmentStatus.getFaceImageBitmap();
        faceEnrollmentStatus.compareTwoFaces("Comparing face with enrolled LiveID.",
                capturedBitmap, enrolledBitmap, 3);
    }

    /**
     * Field initialisers run at construction, so this is set before verifyFace can use it even
     * though it appears later in the source. Only isImageMatch decides the outcome.
     */
    private final FaceEnrollmentStatus.ImageMatchingCommunicator imageMatchingCommunicator = (frontimage, isImageMatch, from) -> {
        // Hiding the bar re-enables the face and fingerprint buttons, whose handlers need it to be
        // GONE.
        progressBar.setVisibility(View.GONE);
        if (isImageMatch) {
            gotoLandingActivity();
        } else {
            Toast.makeText(getApplicationContext(), R.string.login_face_failed, Toast.LENGTH_LONG).show();
        }
    };

    @Override
    public void authenticationSuccessful() {
        gotoLandingActivity();
    }

    @Override
    public void authenticationFailed() {
        Toast.makeText(getApplicationContext(), R.string.login_finger_failed, Toast.LENGTH_SHORT).show();
    }

    private void gotoLandingActivity() {
        Intent intent = new Intent(getApplicationContext(), LandingActivity.class);
        // CLEAR_TOP together with finishAffinity removes this screen and those below it, so Back
        // from LandingActivity does not return to the unlock screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finishAffinity();
    }

    @Override
    public void onBackPressed() {
        // Back finishes this activity and every one below it with the same affinity, leaving the
        // app instead of returning to an earlier screen.
        finishAffinity();
    }
}
