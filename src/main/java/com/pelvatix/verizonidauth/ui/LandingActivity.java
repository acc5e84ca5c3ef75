/*
 * Runs the main tabbed screen. A bottom bar swaps home, identity safe and request screens into one
 * fragment container, and the progress overlay's visibility acts as a busy flag that blocks tab
 * switches and the back key. onCreate picks the first fragment from the launching intent.
 * onActivityResult sends each enrollment or scan result, by request code, to a freshly built
 * helper that is given the root view and one of the communicator fields. Most communicators hide
 * the overlay and reload the identity safe fragment. Scanned QR codes go through a service call,
 * decryption and a length check before a helper opens the next screen.
 */
package com.pelvatix.verizonidauth.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixdevik.blockid.api.qrcode.QrCodeDataRestService;
import com.ixdevik.blockid.drivinglicencescanning.absraction.DL_DataHolder;
import com.ixdevik.blockid.ecdsawapper.I_GlobalECDSA;
import com.ixdevik.blockid.passportscanning.model.PP_DataHolder;
import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.helper.BiometricHelper;
import com.pelvatix.verizonidauth.helper.CreditCardHelper;
import com.pelvatix.verizonidauth.helper.DrivingLicenceHelper;
import com.pelvatix.verizonidauth.helper.EnrollEmailHelper;
import com.pelvatix.verizonidauth.helper.FaceHelper;
import com.pelvatix.verizonidauth.helper.PassportHelper;
import com.pelvatix.verizonidauth.helper.QRCodeHelper;
import com.pelvatix.verizonidauth.helper.VoiceHelper;
import com.pelvatix.verizonidauth.model.dldatamodel.DriverLicenceFormatedData;
import com.pelvatix.verizonidauth.model.qrcode.QrCodeResponse;
import com.pelvatix.verizonidauth.network.NetworkHelper;
import com.pelvatix.verizonidauth.ui.fragment.CreditCardFragment;
import com.pelvatix.verizonidauth.ui.fragment.HomeFragment;
import com.pelvatix.verizonidauth.ui.fragment.IdentitySafeFragment;
import com.pelvatix.verizonidauth.utils.AppLogger;
import com.pelvatix.verizonidauth.utils.InternetNetworkUtil;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;

import org.json.JSONObject;

public class LandingActivity extends BiometricActivity implements CreditCardFragment.SendMessage {
    /**
     * Holds this same activity. It is passed to helpers and is cast to LifecycleOwner when the QR
     * response is observed.
     */
    private Activity activity;
    String dlString;
    /**
     * Content root view, set in onCreate. The header lookups and every helper search inside it, so
     * it must be assigned before onResume runs.
     */
    private View v;
    private FloatingActionButton mFabShowLog;
    private BottomNavigationView bottom_navigation = null;
    protected String encodedJSON = "";
    private JSONObject storedRegistrationJSON = null;
    /**
     * Set by the first back press and cleared 2000 ms later by a posted Runnable, so only two
     * presses inside that window exit.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private static final String DL_DATA_STRING = "dlDataInString";
    /**
     * Its visibility doubles as a busy flag. While VISIBLE, the back key and all three bottom-bar
     * items do nothing.
     */
    private View mProgressBar;
    private QrCodeDataRestService qrCodeDataRestService;
    /**
     * Set to true by the biometric callbacks when the overlay was showing at that moment. This
     * class only ever sets it to true.
     */
    boolean isPBVisible;

    @Override
    public void onBackPressed() {
        // The whole back handling is skipped while the overlay is visible, so an operation in
        // progress can't be left with the back key.
        if (mProgressBar.getVisibility() == View.GONE) {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
            if (mProgressBar.getVisibility() == View.VISIBLE) {
                mProgressBar.setVisibility(View.GONE);
            }
            // Example: presses at 0 ms and 1500 ms exit the screen. Presses at 0 ms and 2500 ms
            // only show the toast again, because the flag was already reset at 2000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        showLogCat();
        setHeaderView();
        // The settings click handler disables this icon to stop a second launch while
        // SettingActivity opens. Each return to this screen enables it again.
        ImageView img_user_setting = v.findViewById(R.id.img_user_setting);
        img_user_setting.setEnabled(true);
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
        v = findViewById(android.R.id.content);
        mFabShowLog = findViewById(R.id.fab);
        mFabShowLog.setOnClickListener(view -> startActivity(new Intent(LandingActivity.this, ShowLogcatActivity.class)));

        activity = LandingActivity.this;
        mProgressBar = findViewById(R.id.progress_bar_landing);
        String frgLoadString = null;
        bottom_navigation = findViewById(R.id.bottom_navigation);

        // Runs only when the launching intent has extras. An exception while parsing or formatting
        // the holder's data is swallowed, so startup continues to the fragment choice below.
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            frgLoadString = bundle.getString("frgToLoad");

            try {
                String dlData = DL_DataHolder.getData();
                Gson gson = new Gson();
                DriverLicenceFormatedData driverLicenceFormatedData = gson.fromJson(dlData, DriverLicenceFormatedData.class);

                // The helper is given dlServiceCommunicator, whose callbacks hide the overlay and
                // may reload the identity safe fragment.
                DrivingLicenceHelper drivingLicenceHelper = new DrivingLicenceHelper(v, activity, LandingActivity.this, dlServiceCommunicator, true);
                drivingLicenceHelper.formatDLData(driverLicenceFormatedData, dlData, true);
            } catch (Exception e) {
                e.getMessage();
            }
        }

        // Two launch routes open identity safe: "frgToLoad" equal to "IdentitySafeFragment", or
        // "IdentitySafe" together with "is_face_match" equal to "NO". Any other value, or no
        // extras at all, shows home.
        if (frgLoadString != null && frgLoadString.equals("IdentitySafeFragment")) {
            IdentitySafeFragment identitySafeFragment = new IdentitySafeFragment();
            callFragment(identitySafeFragment);
            setBottomClickListener();
            // Must come after setBottomClickListener, which selects home as its default, so that
            // the bar ends up highlighting identity safe.
            bottom_navigation.setSelectedItemId(R.id.btn_identity_Safe);
        } else if (frgLoadString != null && frgLoadString.equals("IdentitySafe")
                && getIntent().getExtras().getString("is_face_match") != null
                && getIntent().getExtras().getString("is_face_match").equals("NO")) {
            IdentitySafeFragment identitySafeFragment = new IdentitySafeFragment();
            callFragment(identitySafeFragment);
            setBottomClickListener();
            bottom_navigation.setSelectedItemId(R.id.btn_identity_Safe);
        } else {
            setHeaderView();
            setFooterView();
        }
    }

    /**
     * Not called by onCreate on the identity safe routes, but onResume calls it on every resume,
     * so the listener is attached either way.
     */
    private void setHeaderView() {
        ImageView img_user_setting = v.findViewById(R.id.img_user_setting);
        img_user_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                img_user_setting.setEnabled(false);
                Intent intentSetting = new Intent(LandingActivity.this, SettingActivity.class);
                startActivity(intentSetting);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                    overridePendingTransition(R.anim.slide_up, R.anim.stay);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void setFooterView() {
        setInitialHomeFragment();
        setBottomClickListener();
    }

    /**
     * commitAllowingStateLoss lets the replace go through even after instance state was saved. The
     * cost is that this change may be missing after a state restore.
     */
    private void setInitialHomeFragment() {
        AppLogger.LogD("TAG!!!", "hpme fragment set");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, new HomeFragment());
        transaction.commitAllowingStateLoss();
        AppLogger.LogD("TAG!!!", "hpme fragment set2");
    }

    /**
     * Home is selected before the listener is attached, so this default selection does not run
     * through the listener. The listener returns true even when it ignores a tap during busy
     * state, so the tapped item still appears selected.
     */
    private void setBottomClickListener() {
        //set default clicked home btn
        bottom_navigation.setSelectedItemId(R.id.btn_home);

        bottom_navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.btn_home:
                        if (mProgressBar.getVisibility() == View.VISIBLE)
                            break;
                        callFragment(new HomeFragment());
                        break;
                    case R.id.btn_identity_Safe:
                        if (mProgressBar.getVisibility() == View.VISIBLE)
                            break;
                        callFragment(new IdentitySafeFragment());
                        break;

                    case R.id.btn_request:
                        if (mProgressBar.getVisibility() == View.VISIBLE)
                            break;
                        Intent transactionIntent = new Intent(getApplicationContext(), TransactionActivity.class);
                        startActivity(transactionIntent);
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Replaces the container contents without a back stack entry, so the back key never returns to
     * an earlier tab.
     */
    private void callFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Card results (104 or 108) use the stored card count. Zero cards sets up the switch and
        // marks the helper as not on the list page; one or more marks it as on the list page.
        // creditCardHelperInterface hides the overlay afterwards.
        if (requestCode == 104 || requestCode == 108) {
            if (data != null) {
                mProgressBar.setVisibility(View.VISIBLE);
                CreditCardHelper creditCardHelper = new CreditCardHelper(v, activity, LandingActivity.this, true);
                int numberOfCards = creditCardHelper.getNumberOfCards();

                if (numberOfCards == 0) {
                    creditCardHelper.isListPage = false;
                    creditCardHelper.setCRSwitch();
                } else
                    creditCardHelper.isListPage = true;

                creditCardHelper.showCardResult(data, creditCardHelperInterface);
            }
        } else if (requestCode == 106) {
            EnrollEmailHelper emailHelper = new EnrollEmailHelper(v, activity, LandingActivity.this, true);

            if (NetworkHelper.isInternetConnectionAvailable(LandingActivity.this)) {//displays offline message if there is no internet connection
                mProgressBar.setVisibility(View.VISIBLE);
                emailHelper.startTimer();
            } else {
                emailHelper.resetEmailSwitch();
                NetworkHelper.showSnack(false, LandingActivity.this);
            }
        } else if (requestCode == 105) {
            // The card switch is refreshed only when the returned intent carries the
            // "isCreditCardPresent" extra.
            if (data != null && data.hasExtra("isCreditCardPresent")) {
                CreditCardHelper creditCardHelper = new CreditCardHelper(v, activity, LandingActivity.this, false);
                creditCardHelper.setCRSwitch();
            }
        } else if (requestCode == 107) {
            // The QR scan is processed only with RESULT_OK, non-null data and a live connection.
            // Otherwise the overlay stays hidden.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    if (InternetNetworkUtil.isInternetConnected(this)) {
                        mProgressBar.setVisibility(View.VISIBLE);
                        processQRCodeData(data);
                    } else {
                        InternetNetworkUtil.showInternetMessage(this);
                    }
                }
            }
        } else if (requestCode == 2000) {
            // Returns early when the passport holder has null or empty data. Beyond that, the
            // overlay is hidden either by the catch block or by passportServiceCommunicator.
            if (PP_DataHolder.getData() == null || PP_DataHolder.getData().equals(""))
                return;

            mProgressBar.setVisibility(View.VISIBLE);
            try {
                PassportHelper passportHelper = new PassportHelper(v, activity, LandingActivity.this, passportServiceCommunicator, true);
                passportHelper.processPassportIntentData(requestCode, resultCode, data);
            } catch (Exception e) {
                mProgressBar.setVisibility(View.GONE);
                e.printStackTrace();
            }
        } else if (requestCode == 500) {
            // Face results need RESULT_OK and data. faceServiceCommunicator hides the overlay
            // after saving.
            if (resultCode == RESULT_OK && data != null) {
                mProgressBar.setVisibility(View.VISIBLE);
                FaceHelper helper = new FaceHelper(v, getApplicationContext(), LandingActivity.this, faceServiceCommunicator, true);
                helper.saveFaceEnrolled(data);
            }
        } else if (requestCode == 200 && resultCode == RESULT_OK) {
            VoiceHelper voiceHelper = new VoiceHelper(v, getApplicationContext(), LandingActivity.this, voiceStatusCommunicator, true);
            voiceHelper.setVoiceData(data);
        }

    }

    /**
     * Accepts only strings containing both "challenge" and "did-login". Anything else gets a toast
     * and hides the overlay that onActivityResult showed.
     */
    private void processQRCodeData(Intent intent) {
        if (intent != null) {
            String qrcodeString = intent.getStringExtra("qrcode_result");
            if (qrcodeString.contains("challenge") && qrcodeString.contains("did-login")) {
                getQrCodeData(qrcodeString);
            } else {
                Toast.makeText(getApplicationContext(), "Wrong QR code", Toast.LENGTH_SHORT).show();
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a new service with the stored "did" preference and observes the result on this
     * activity's lifecycle. Each scan creates its own service and observer.
     */
    private void getQrCodeData(String qrcodeString) {
        String did = SharedPrefsUtils.getStringPreference(activity, "did");
        qrCodeDataRestService = new QrCodeDataRestService(activity, did, "");
        qrCodeDataRestService.getQrCodeDataResponse(qrcodeString).observe((LifecycleOwner) activity, new Observer<JsonObject>() {


            @Override
            public void onChanged(@Nullable JsonObject jsonObject) {
                // The overlay is hidden before the status code is checked, so every branch below
                // starts with it already gone. An unlisted code shows no message to the user.
                mProgressBar.setVisibility(View.GONE);
                String statusCode = jsonObject.get("code").getAsString();
                if (statusCode.equals("200")) {
                    getQrCodeEncryptedData(jsonObject);
                } else if (statusCode.equals("10")) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.try_again), Toast.LENGTH_LONG).show();
                } else if (statusCode.equals("20")) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.exception), Toast.LENGTH_LONG).show();
                } else if (statusCode.equals("30")) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                } else {
                    String message = jsonObject.get("message").getAsString();
                    AppLogger.LogD("", "");
                }
            }
        });
    }

    /**
     * Decrypts the response's "data" field with the ECDSA wrapper. Decrypted text shorter than 500
     * characters is rejected as a wrong QR code; longer text is parsed into a QrCodeResponse.
     */
    private void getQrCodeEncryptedData(JsonObject jsonObject) {
        QRCodeHelper qrCodeHelper = new QRCodeHelper(v, LandingActivity.this, getApplicationContext());
        Gson gson = new Gson();
        I_GlobalECDSA globalECDSAKey = new I_GlobalECDSA(getApplicationContext());
        if (jsonObject != null) {
            try {
                String data = globalECDSAKey.decryptData(jsonObject.get("data").getAsString());
                if (data.length() < 500) {
                    Toast.makeText(getApplicationContext(), "Wrong QR code", Toast.LENGTH_SHORT).show();
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    QrCodeResponse qrCodeResponse = gson.fromJson(data, QrCodeResponse.class);
                    // The response is saved to preferences before its authorization type is
                    // checked, so it stays stored even when the type turns out to be missing.
                    SharedPrefsUtils.saveQrCodeResponseData(LandingActivity.this, "QrCodeResponse", qrCodeResponse);
                    String authzType = qrCodeResponse.getAuthzType();
                    if (authzType == null || authzType.isEmpty()) {
                        mProgressBar.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), "No Auth Type Found", Toast.LENGTH_SHORT).show();
                    } else {
                        qrCodeHelper.callNextActivity(qrCodeResponse.getAuthzType());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(activity, activity.getResources().getString(R.string.exception), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Both outcomes end the card flow the same way: hide the overlay and show the helper's text as
     * a long toast.
     */
    CreditCardHelper.CreditCardHelperInterface creditCardHelperInterface = new CreditCardHelper.CreditCardHelperInterface() {
        @Override
        public void resultSuccess(String text) {
            mProgressBar.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
        }

        @Override
        public void resultFailure(String text) {
            mProgressBar.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
        }
    };

    @Override
    public void sendData(Boolean result) {

    }


    /**
     * Passport callbacks hide the overlay before showing identity safe.
     */
    private PassportHelper.PassportServiceCommunicator passportServiceCommunicator = new PassportHelper.PassportServiceCommunicator() {

        @Override
        public void isPassportEnrolled() {
            mProgressBar.setVisibility(View.GONE);

            AppLogger.LogD("TAG!!!", "LAnding");
            IdentitySafeFragment identitySafeFragment = new IdentitySafeFragment();
            // Unlike the other reloads, this one tags the fragment by class name, adds a back
            // stack entry, and commits asynchronously.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, identitySafeFragment, identitySafeFragment.getClass().getSimpleName()).addToBackStack(null).commit();
        }

        @Override
        public void isPassportEnrollRemoved(boolean isRemoved) {
            mProgressBar.setVisibility(View.GONE);

            IdentitySafeFragment identitySafeFragment = new IdentitySafeFragment();
            callIdentitySafeFragment(identitySafeFragment);
        }
    };

    private FaceHelper.FaceServiceCommunicator faceServiceCommunicator = new FaceHelper.FaceServiceCommunicator() {
        @Override
        public void isFaceEnrolled() {
            AppLogger.LogD(LandingActivity.class.getSimpleName(), "Face Enrolled LandingActigvity");
            mProgressBar.setVisibility(View.GONE);

            IdentitySafeFragment identitySafeFragment = new IdentitySafeFragment();
            callIdentitySafeFragment(identitySafeFragment);
            // The preference is set only after the fragment swap. callIdentitySafeFragment commits
            // immediately, so the container already shows identity safe at this point.
            SharedPrefsUtils.setBooleanPreference(getApplicationContext(), "is_face_first_enrolled", true);
        }

        @Override
        public void hideProgress() {
            mProgressBar.setVisibility(View.GONE);
            IdentitySafeFragment identitySafeFragment = new IdentitySafeFragment();
            callIdentitySafeFragment(identitySafeFragment);
        }

        @Override
        public void isFaceEnrollRemoved() {
            mProgressBar.setVisibility(View.GONE);

            IdentitySafeFragment identitySafeFragment = new IdentitySafeFragment();
            callIdentitySafeFragment(identitySafeFragment);
        }
    };

    private VoiceHelper.VoiceStatusCommunicator voiceStatusCommunicator = new VoiceHelper.VoiceStatusCommunicator() {
        @Override
        public void isEnrolled() {
            IdentitySafeFragment identitySafeFragment = new IdentitySafeFragment();
            callIdentitySafeFragment(identitySafeFragment);
        }

        // Removal needs no UI change here, and the overlay is never shown for voice, so nothing is
        // left to hide.
        @Override
        public void isRemoved() {

        }
    };

    DrivingLicenceHelper.DLServiceCommunicator dlServiceCommunicator = new DrivingLicenceHelper.DLServiceCommunicator() {

        @Override
        public void isDLEnrollRemoved(boolean isRemoved) {
            AppLogger.LogD(LandingActivity.class.getSimpleName(), "DL Removed 11");
            mProgressBar.setVisibility(View.GONE);
            // Identity safe is reloaded only when removal succeeded. A false result only hides the
            // overlay.
            if (isRemoved) {
                AppLogger.LogD(LandingActivity.class.getSimpleName(), "DL Removed 111");
                IdentitySafeFragment identitySafeFragment = new IdentitySafeFragment();
                callIdentitySafeFragment(identitySafeFragment);
            }
        }

        @Override
        public void hidePRogress() {
            mProgressBar.setVisibility(View.GONE);
        }
    };


    /**
     * Biometric success: records whether the overlay was up, rebuilds the helper's view and turns
     * its switch on. The cancel callback below does the same but turns the switch off.
     */
    @Override
    public void authenticationSuccessful() {
        if (mProgressBar.getVisibility() == View.VISIBLE) {
            isPBVisible = true;
        }
        BiometricHelper biometricHelper = new BiometricHelper(v, getApplicationContext(), LandingActivity.this, getSupportFragmentManager(), true);
        biometricHelper.setView();
        biometricHelper.isLogin = false;
        biometricHelper.setSwitch(true);
    }

    @Override
    public void authenticationCancel() {
        if (mProgressBar.getVisibility() == View.VISIBLE) {
            isPBVisible = true;
        }
        BiometricHelper biometricHelper = new BiometricHelper(v, getApplicationContext(), LandingActivity.this, getSupportFragmentManager(), true);
        biometricHelper.setView();
        biometricHelper.setSwitch(false);
        biometricHelper.isLogin = false;
    }


    /**
     * Shows a dialog that can't be cancelled, with the result appended to a fixed prompt; only OK
     * dismisses it.
     */
    private void verificationAlertBox(String verificationResult) {
        AlertDialog alertDialog = new AlertDialog.Builder(getApplicationContext()).create();
        alertDialog.setTitle(getResources().getString(R.string.app_name));
        alertDialog.setMessage("Your fingerprint verification is :" + verificationResult);

        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }


    /**
     * commitNowAllowingStateLoss runs the replace synchronously, so the container is updated by
     * the time this returns. A commitNow transaction can't be added to the back stack.
     */
    public void callIdentitySafeFragment(Fragment frag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, frag);
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        fragmentTransaction.commitNowAllowingStateLoss();
    }

    /**
     * The debug log button stays hidden unless "PREFS_SHOW_LOGCAT" is true. Because onResume runs
     * this, a change made on another screen shows on return.
     */
    @SuppressLint("RestrictedApi")
    private void showLogCat() {
        boolean show = SharedPrefsUtils.getBooleanPreference(this, "PREFS_SHOW_LOGCAT", false);
        if (show)
            mFabShowLog.setVisibility(View.VISIBLE);
        else
            mFabShowLog.setVisibility(View.GONE);
    }
}
