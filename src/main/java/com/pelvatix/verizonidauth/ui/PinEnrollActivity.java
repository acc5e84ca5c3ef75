/*
 * Handles PIN entry in three modes chosen from stored state: checking an existing 4-digit PIN,
 * checking an existing 8-digit PIN, or enrolling a new 8-digit PIN by typing it twice. onCreate
 * reads the saved PIN and the launch extras into flags, and setPinView picks which field to show.
 * Text watchers on both fields call checkPin, which reads those flags on each keystroke to decide
 * the mode. A correct 4-digit PIN clears the flags, which moves the user into enrolling an 8-digit
 * PIN. A confirmed new PIN is encrypted into the stored registration JSON and sent to the server;
 * on success, or after a correct 8-digit check, gotoActivity routes to the settings, QR or landing
 * flow.
 */
package com.pelvatix.verizonidauth.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixdevik.blockid.api.updateuserdata.UpdateUserDataRestService;
import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.helper.KeyChainService;
import com.pelvatix.verizonidauth.utils.InternetNetworkUtil;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;
import com.pelvatix.verizonidauth.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PinEnrollActivity extends BiometricActivity {

    private EditText txt_pin;
    /**
     * Eight-digit field inside mLayoutEightDigit, which setTextPinView(true) makes visible; used
     * both for 8-digit checks and for enrollment.
     */
    private EditText txtPin8;
    /**
     * First entry of a new PIN during enrollment; an empty string means the next 8 digits are the
     * first entry, so emptying it restarts the two-step flow.
     */
    private String pinFirst = "";
    private String pinSecond = "";
    private TextView lbl_pin_heading;
    private Context context;
    private Activity activity;

    private String title = "PIN Enroll";
    private ProgressDialog progressDialog;

    /**
     * Copied from isPinEnrollPerformed in onCreate and never cleared, so once a 4-digit check
     * clears isPinEnrollPerformed, checkPin falls through to enrollment.
     */
    private Boolean isAppLaunch = false;
    private Boolean isPinEnrollPerformed = false;
    private Boolean isFromSettingPage = false;
    private Boolean isFromQRcode = false;
    /**
     * Counts wrong PINs in either check mode; in the QR flow the third miss (count 3) ends the
     * screen and reports the count to the caller.
     */
    private int pinEnrollFailedCount = 0;
    private Boolean isPinQRLoginSuccess = false;

    /**
     * True only when the stored PIN is exactly 4 characters; it selects the 4-digit view and check
     * mode.
     */
    private boolean isFourDigitPinEnrolled;
    private String fourDigitPin;
    private ConstraintLayout mLayoutEightDigit;

    private UpdateUserDataRestService updateUserDataRestService;
    /**
     * Encrypted payload built in callApiForSavePin and read again by the server-response observer,
     * which stores it a second time on success.
     */
    private String encodedJsonInString = null;
    private TextView toolbar_title;
    private ImageView img_user_setting;
    private Typeface typeface;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        context = getApplicationContext();
        setContentView(R.layout.activity_pin_enroll);

        // Any stored PIN marks a returning user, who must verify instead of enrolling.
        isPinEnrollPerformed = Utils.isPindEnrolled(context);
        fourDigitPin = Utils.returnPinEnrolled(context);
        if (fourDigitPin.length() == 4){
            isFourDigitPinEnrolled = true;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        if (isPinEnrollPerformed) {
            isAppLaunch = true;
        }

        Intent intent = getIntent();
        // settingPage takes precedence over isFromQRcode, so at most one of the two flags is true,
        // which fixes the route gotoActivity takes.
        if (intent.getBooleanExtra("settingPage", false)) {
            isFromSettingPage = true;
        } else if (intent.getBooleanExtra("isFromQRcode", false)) {
            isFromQRcode = true;
        }

        setToolbar();
        setPinView();
        mLayoutEightDigit = findViewById(R.id.text_layout_pin);
    }

    private void setToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar_title = findViewById(R.id.mToolbar_title);
        img_user_setting = findViewById(R.id.img_user_setting);
        img_user_setting.setVisibility(View.INVISIBLE);

        setSupportActionBar(toolbar);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses the progress dialog and hides the keyboard whenever the screen leaves the
        // foreground, including when gotoActivity starts another screen.
        progressDialog.dismiss();
        closeKeyboard();
    }

    private void setPinView() {
        txt_pin = findViewById(R.id.txt_pin);
        txtPin8 = findViewById(R.id.txt_pin_eight);
        lbl_pin_heading = findViewById(R.id.lbl_pin_heading);

        typeface = Typeface.createFromAsset(getAssets(), "font/NHaasGroteskDSStd-75Bd.ttf");

        lbl_pin_heading.setTypeface(typeface);
        // The title follows the same precedence as the flags: returning user, then settings, then
        // QR, then first enrollment; only a returning user also gets the enter-PIN heading.
        if (isAppLaunch && isPinEnrollPerformed) {
            title = "";
            lbl_pin_heading.setText(R.string.enter_your_pin);
        } else if (isFromSettingPage) {
            title = "";
        } else if (isFromQRcode) {
            title = "ENTER PIN";
        } else {
            title = "PIN Enroll";
        }
        // Anyone whose stored PIN is not 4 characters long, including a user with nothing stored,
        // gets the 8-digit field.
        if(!isFourDigitPinEnrolled) {
            setTextPinView(true);
        } else {
            setTextPinView(false);
        }
    }

    /**
     * false wires the 4-digit field and true wires the 8-digit layout to checkPin. Each call adds
     * a new watcher, so the 4-digit watcher stays attached after the switch to 8 digits, and
     * programmatic setText calls on either field also re-enter checkPin.
     */
    private void setTextPinView(boolean isEightDigit) {
        if (!isEightDigit){
            txt_pin.setShowSoftInputOnFocus(true);
            txt_pin.setFocusableInTouchMode(true);
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    checkPin();
                }
            };
            txt_pin.addTextChangedListener(watcher);
            txt_pin.requestFocus();

        } else {
            mLayoutEightDigit = findViewById(R.id.text_layout_pin);
            mLayoutEightDigit.setVisibility(View.VISIBLE);
            txtPin8.setShowSoftInputOnFocus(true);
            txtPin8.setFocusableInTouchMode(true);
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    checkPin();
                }
            };
            txtPin8.addTextChangedListener(watcher);
            txtPin8.requestFocus();
        }
    }

    /**
     * Decides its mode from the flags on every call, so changing a flag takes effect on the next
     * keystroke. Clearing a field re-enters here with length 0, which matches no length check and
     * does nothing.
     */
    private void checkPin() {
        int length = txt_pin.getText().length();

        if (isAppLaunch && isPinEnrollPerformed && isFourDigitPinEnrolled) {
            if (length == 4) {
                String savedFourDigitPin = Utils.returnPinEnrolled(context);
                if (savedFourDigitPin.equals(txt_pin.getText().toString())) {
                    if (isFromQRcode) {
                        isPinQRLoginSuccess = true;
                    }
                    if (InternetNetworkUtil.isInternetConnected(this)) {
                        // Clearing both flags sends the next keystroke to the enrollment branch: a
                        // user who types the right 4-digit PIN, such as 1234, is then asked for a
                        // new 8-digit PIN instead of moving on.
                        isFourDigitPinEnrolled = false;
                        isPinEnrollPerformed = false;
                        setTextPinView(true);

                    } else {
                        txt_pin.setText("");
                        InternetNetworkUtil.showInternetMessage(this);
                    }
                    InternetNetworkUtil.openSettings(this);
                } else {
                    pinEnrollFailedCount++;
                    // Only the QR flow has a limit: misses 1 and 2 show the alert, and the third
                    // returns to the QR caller with isPinQRLoginSuccess false and a count of 3.
                    // Other flows retry without limit.
                    if (isFromQRcode && pinEnrollFailedCount >= 3) {
                        gotoActivity();
                    } else {
                        txt_pin.setText("");
                        displayAlert(false);
                    }
                }
            }
        } else if (isAppLaunch && !isFourDigitPinEnrolled && isPinEnrollPerformed) {
            /**
             * Login with eight digit pin
             */
            int eightDigitLength = txtPin8.getText().length();

            if (eightDigitLength == 8) {
                String savedEightDigitPin = Utils.returnPinEnrolled(context);
                if (savedEightDigitPin.equals(txtPin8.getText().toString())) {
                    if (isFromQRcode) {
                        isPinQRLoginSuccess = true;
                    }
                    if (InternetNetworkUtil.isInternetConnected(this)) {
                        isFourDigitPinEnrolled = false;
                        isPinEnrollPerformed = false;
                        gotoActivity();
                    } else {
                        txtPin8.setText("");
                        InternetNetworkUtil.showInternetMessage(this);
                    }
                    InternetNetworkUtil.openSettings(this);
                } else {
                    pinEnrollFailedCount++;
                    if (isFromQRcode && pinEnrollFailedCount >= 3) {
                        gotoActivity();
                    } else {
                        txtPin8.setText("");
                        displayAlert(false);
                    }
                }
            }
        } else {
            /**
             * Enrol new pin mode
             */
            int eitDigitLength = txtPin8.getText().length();
            // The step is chosen by pinFirst: if it is empty, this entry is the first one.
            if (eitDigitLength == 8) {
                if (pinFirst.equals("")) {
                    pinFirst = txtPin8.getText().toString();

                    final Handler mHandler = new Handler();
                    // The reset runs 100 ms later, outside this text-change callback; clearing the
                    // field then re-enters checkPin with length 0, which is ignored.
                    mHandler.postDelayed(() -> {
                        lbl_pin_heading.setText(R.string.enter_pin_once_again);
                        txtPin8.setText("");
                    }, 100);

                } else {
                    pinSecond = txtPin8.getText().toString();
                    // Example: 12345678 followed by 12345678 goes to the save call; 12345678
                    // followed by 87654321 shows the mismatch alert, and resetAll empties pinFirst
                    // so the next 8 digits start over as a first entry.
                    if (pinFirst.equals(pinSecond)) {
                        if (InternetNetworkUtil.isInternetConnected(this)) {
                            callApiForSavePin(pinSecond);
                        } else {
                            txtPin8.setText("");
                            InternetNetworkUtil.showInternetMessage(this);
                        }
                        InternetNetworkUtil.openSettings(this);
                    } else {
                        displayAlert(false);
                        resetAll();
                    }
                }
            }
        }
    }

    /**
     * Restarts enrollment at its first step. It clears only the 4-digit field; the 8-digit field
     * is cleared when the user presses OK on the mismatch alert that every caller shows just
     * before.
     */
    private void resetAll() {
        txt_pin.setText("");
        pinFirst = "";
        pinSecond = "";
        lbl_pin_heading.setText(R.string.enter_new_pin);
    }

    /**
     * true shows a success title whose OK goes to the landing screen when online; false shows a
     * mismatch message whose OK clears both fields for another try. Every call in this file passes
     * false.
     */
    private void displayAlert(Boolean status) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title;
        if (status.equals(true)) {
            Utils.hideKeyboard(this);
            title = "PIN successfully enrolled!";
        } else {
            builder.setMessage("Please, try again.");
            title = "PIN doesn't match.";
        }
        builder.setTitle(title);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (status.equals(true)) {
                    if (InternetNetworkUtil.isInternetConnected(PinEnrollActivity.this)) {
                        gotoLandingActivity();
                    } else {
                        InternetNetworkUtil.showInternetMessage(PinEnrollActivity.this);
                    }
                    InternetNetworkUtil.openSettings(PinEnrollActivity.this);
                } else {
                    txt_pin.requestFocus();
                    txtPin8.requestFocus();
                    txtPin8.setText("");
                    txt_pin.setText("");
                }
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Routes by entry point: settings first, then QR, otherwise the landing screen.
     */
    private void gotoActivity() {
        if (isFromSettingPage) {
            gotoMnemoicActivity();
        } else if (isFromQRcode) {
            gotoQRLoginActivity();
        } else {
            gotoLandingActivity();
        }
    }

    private void gotoMnemoicActivity() {
        txt_pin.clearFocus();
        closeKeyboard();
        Intent intent = new Intent(getApplicationContext(), MnemonicActivity.class);
        intent.putExtra("isFromSettingPage", true);
        startActivity(intent);
        finish();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP together with finishAffinity clears this task's activities, so the
     * landing screen does not sit above earlier screens.
     */
    private void gotoLandingActivity() {
        txt_pin.clearFocus();
        closeKeyboard();
        Intent intent = new Intent(getApplicationContext(), LandingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finishAffinity();
    }

    /**
     * Ends with RESULT_OK whether the PIN matched or three misses ran out; the caller must read
     * isPinQRLoginSuccess to tell the two apart.
     */
    private void gotoQRLoginActivity() {
        txt_pin.clearFocus();
        closeKeyboard();
        Intent intent = new Intent();
        intent.putExtra("isPinQRLoginSuccess", isPinQRLoginSuccess);
        intent.putExtra("pinEnrollFailedCount", pinEnrollFailedCount);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Hides the soft keyboard using the content view's window token, so it works whichever field
     * has focus.
     */
    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().findViewById(android.R.id.content).getWindowToken(), 0);
    }

    /**
     * Adds the new PIN to the stored registration JSON, encrypts the result with the wallet
     * private key and stores it with the false flag, then sends it to the server. updatePinData
     * stores it again with true once the server returns 200. A JSONException stops before the
     * server call and only cancels the progress dialog.
     */
    private void callApiForSavePin(String pinSecond) {
        try {
            JSONObject savedJSONObject = KeyChainService.retrieveJSONDataFromBase64(getApplicationContext(), "qrCodeRegistrationBase64String");
            savedJSONObject.put("pinEnrolled", pinSecond);
            encodedJsonInString = Utils.getEncryptedStringFromWalletPrivateKey(savedJSONObject.toString(), getApplicationContext());
            Utils.getDecryptedStringFromWalletPrivateKey(encodedJsonInString, getApplicationContext());
            Log.i("encr", encodedJsonInString);
            Utils.saveRawBase64String(this, encodedJsonInString, false);
            updatePinData(encodedJsonInString);
        } catch (JSONException e) {
            e.printStackTrace();
            progressDialog.cancel();
        }
    }

    /**
     * The progress dialog stays up until the observer, which is bound to this activity's
     * lifecycle, receives a response. Code 200 completes enrollment, and 10 or 30 show the
     * mismatch alert and restart. Any other code only dismisses the dialog and leaves the 8-digit
     * field filled.
     */
    private void updatePinData(String encodedString) {
        progressDialog.setMessage("Please wait...");
        progressDialog.show();
        String did = SharedPrefsUtils.getStringPreference(activity, "did");

        updateUserDataRestService = new UpdateUserDataRestService(this, did, encodedString);
        updateUserDataRestService.getUpdateUserDataResponse().observe(this, jsonObject -> {
            progressDialog.cancel();
            Log.i("pin", jsonObject.toString());
            String code = jsonObject.get("code").getAsString();

            if (code.equals("200")) {
                // Uses the field set in callApiForSavePin, which holds the same value as
                // encodedString.
                Utils.saveRawBase64String(PinEnrollActivity.this, encodedJsonInString, true);
                Utils.createAndSaveTransactionWithType(context, "enrollPIN", true, "Transactions");
                gotoActivity();
            } else if (code.equals("10")) {
                displayAlert(false);
                resetAll();
            } else if (code.equals("30")) {
                displayAlert(false);
                resetAll();
            }
        });
    }
}
