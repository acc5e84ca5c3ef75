/*
 * Settings screen that, on every resume, looks up its views, wires click handlers and loads stored
 * values into its toggles. The backup and document-alert toggles write straight to boolean
 * preferences. The PIN row shows one of two views based on enrollment, and most cards open another
 * screen after a connectivity check. The build label is also a hidden entry point: after enough
 * taps it opens a passcode dialog, and a correct passcode sets the flag that makes the label
 * ignore further taps.
 */
package com.pelvatix.verizonidauth.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.cardview.widget.CardView;

import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.helper.toggleButton.LabeledSwitch;
import com.pelvatix.verizonidauth.utils.InternetNetworkUtil;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;
import com.pelvatix.verizonidauth.utils.Utils;

public class SettingActivity extends BiometricActivity implements View.OnClickListener {

    /**
     * Root content view, captured in onCreate; every later lookup in setView and the card setters
     * goes through it, so those must run after onCreate, which holds because setView is called
     * from onResume.
     */
    private View contentView;
    private LabeledSwitch btnBackup;
    private LabeledSwitch btnExpDoc;
    private View switch_btn_pin, switch_btn_pin_on;
    private TextView txtAppVersion, txtCurrency;
    private CardView mCardViewLicenseCheck;

    /**
     * Countdown for taps on the build label: each tap lowers it from 5 until it reaches 1, so taps
     * one to four only count down and the fifth opens the dialog; nothing here raises it again, so
     * every later tap opens the dialog directly.
     */
    private int versionClickCount = 5;
    /**
     * Kept as a field so the confirm handler can dismiss it; each showDialog call replaces it with
     * a new instance.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        contentView = findViewById(android.R.id.content);
    }

    /**
     * Runs on every onResume, so views are found again, handlers are rebound and switches reread
     * their stored state each time the screen returns, for example after coming back from PIN
     * enrollment.
     */
    private void setView() {
        Button btnDone = contentView.findViewById(R.id.btn_done);
        txtAppVersion = contentView.findViewById(R.id.txtAppVersion);
        btnDone.setOnClickListener(view -> {
            finish();
            overridePendingTransition(R.anim.stay, R.anim.slide_down);
        });
        setCardViews();
        getAppVersion();
        setSwitches();

        mCardViewLicenseCheck = findViewById(R.id.cardLicenseCheck);
        mCardViewLicenseCheck.setOnClickListener(this);

        final TextView txtAppVersion2 = findViewById(R.id.txtAppVersion2);
        String buildHexString = getVersionCodeInHex();
        // Shows the label as "(Build : X)", where X comes from getVersionCodeInHex.
        txtAppVersion2.setText("(Build : " + buildHexString + ")");
        // Repeated taps on the build label open the passcode dialog that enables the log viewer
        txtAppVersion2.setOnClickListener(view -> {
            // Once PREFS_SHOW_LOGCAT is true, taps are ignored entirely and the countdown no
            // longer changes.
            if (!SharedPrefsUtils.getBooleanPreference(SettingActivity.this, "PREFS_SHOW_LOGCAT", false)) {
                if (versionClickCount == 1) {
                    showDialog(SettingActivity.this);
                } else {
                    versionClickCount--;
                }
            }
        });
    }

    /**
     * Converts a fixed long to uppercase hexadecimal; no package info is read, so the label stays
     * the same regardless of the installed build.
     */
    public String getVersionCodeInHex() {
        return Long.toHexString(1588100414L).toUpperCase();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setView();
    }

    /**
     * A null version clears the label instead of leaving whatever text the layout had.
     */
    private void getAppVersion() {
        String appVersion = Utils.getCurrentAppVersion(this);
        if (appVersion != null) {
            txtAppVersion.setText(appVersion);
        } else {
            txtAppVersion.setText("");
        }
    }

    /**
     * All four views are looked up before the three setters run, because each setter reads the
     * fields assigned here.
     */
    private void setSwitches() {
        btnBackup = contentView.findViewById(R.id.switch_btn_backup);
        btnExpDoc = contentView.findViewById(R.id.switch_btn_exp_doc);
        switch_btn_pin_on = contentView.findViewById(R.id.switch_btn_pin_on);
        switch_btn_pin = contentView.findViewById(R.id.switch_btn_pin);
        setBackupSwitch();
        setAlertDocSwitch();
        setPinSwitch();
    }

    private void setBackupSwitch() {
        // Defaults to false when the key is absent, so the switch starts off on a fresh install.
        Boolean isBackupEnabled = SharedPrefsUtils.getBooleanPreference(getApplicationContext(), "isbackupenabled", false);
        btnBackup.setOn(isBackupEnabled);
        setBackupSwitchListner();
    }

    private void setBackupSwitchListner() {
        // Each toggle is saved to preferences at once; there is no confirm or undo step.
        btnBackup.setOnToggledListener((toggleableView, isOn) -> {
            // Update views based on isOn value
            btnBackup.setOn(isOn);
            SharedPrefsUtils.setBooleanPreference(getApplicationContext(), "isbackupenabled", isOn);
        });
    }

    private void setAlertDocSwitch() {
        Boolean isExpDocEnabled = SharedPrefsUtils.getBooleanPreference(getApplicationContext(), "isexdoccenabled", false);
        btnExpDoc.setOn(isExpDocEnabled);
        setAlertDocSwitchListner();
    }

    private void setAlertDocSwitchListner() {
        // Same pattern as the backup switch, but stored under "isexdoccenabled".
        btnExpDoc.setOnToggledListener((toggleableView, isOn) -> {
            btnExpDoc.setOn(isOn);
            SharedPrefsUtils.setBooleanPreference(getApplicationContext(), "isexdoccenabled", isOn);

        });
    }

    /**
     * Enrollment state comes from Utils.isPindEnrolled rather than a preference written on this
     * screen; the matching view is shown first, then the listeners are bound using that same
     * value.
     */
    private void setPinSwitch() {
        Boolean isPinEnrolled = Utils.isPindEnrolled(getApplicationContext());
        if (isPinEnrolled) {
            switchON();
        } else {
            switchOFF();
        }
        setPinSwitchListner(isPinEnrolled);
    }

    /**
     * Both listeners capture the enrollment value from when they were bound, so tapping either
     * view shows that same state again instead of flipping it; the state can only change after a
     * rebind on the next onResume.
     */
    protected void setPinSwitchListner(boolean isPinEnrolled) {
        switch_btn_pin_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPinEnrolled) {
                    switchON();


                } else {
                    switchOFF();
                }

            }
        });

        switch_btn_pin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPinEnrolled) {
                    switchON();
                } else {
                    switchOFF();
                }
            }
        });
    }


    /**
     * Shows the "on" view and hides the other one. If either field is null, it looks up the
     * Switch_btn_dl pair instead and stores them in the fields, so later calls take the first
     * branch.
     */
    public void switchON() {
        if (switch_btn_pin_on != null && switch_btn_pin != null) {
            switch_btn_pin.setVisibility(View.GONE);
            switch_btn_pin_on.setVisibility(View.VISIBLE);
        } else {
            switch_btn_pin = contentView.findViewById(R.id.Switch_btn_dl);
            switch_btn_pin_on = contentView.findViewById(R.id.Switch_btn_dl_on);
            switch_btn_pin.setVisibility(View.GONE);
            switch_btn_pin_on.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirror of switchON: hides the "on" view and shows the other, with the same fallback lookup
     * when a field is null.
     */
    public void switchOFF() {
        if (switch_btn_pin_on != null && switch_btn_pin != null) {
            switch_btn_pin_on.setVisibility(View.GONE);
            switch_btn_pin.setVisibility(View.VISIBLE);
        } else {
            switch_btn_pin = contentView.findViewById(R.id.Switch_btn_dl);
            switch_btn_pin_on = contentView.findViewById(R.id.Switch_btn_dl_on);
            switch_btn_pin_on.setVisibility(View.GONE);
            switch_btn_pin.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Each setter finds its own card in contentView and attaches a listener; none of them depend
     * on each other's results.
     */
    private void setCardViews() {
        setCardRecovery();
        setCardService();
        setCardAcknowledment();
        setCardZeroTrust();
        setCardDebug();
        setDefaultCurrency();
        setCardAbout();
    }

    private void setCardService() {
        CardView cardService = contentView.findViewById(R.id.cardService);
        // The listener is empty, so the card reacts to touch but does nothing.
        cardService.setOnClickListener(view -> {
        });
    }

    private void setCardRecovery() {
        CardView cardRecovery = contentView.findViewById(R.id.cardRecovery);
        cardRecovery.setOnClickListener(view -> {
            openPinEnrollment();
        });
    }

    /**
     * txtCurrency is only assigned and made visible when a stored currency exists; otherwise the
     * label keeps its layout state.
     */
    private void setDefaultCurrency() {
        String strCurrency = SharedPrefsUtils.getStringPreference(getApplicationContext(), "defaultCurrency");
        if (strCurrency != null) {
            txtCurrency = contentView.findViewById(R.id.txtCurrency);
            txtCurrency.setVisibility(View.VISIBLE);
            txtCurrency.setText(strCurrency);
        }

        CardView cardDefaultCurrency = contentView.findViewById(R.id.cardDefaultCurrency);
        // Connected: opens the currency picker. Offline: shows the no-internet message. Both
        // branches fall through to openSettings.
        cardDefaultCurrency.setOnClickListener(view -> {
            if (InternetNetworkUtil.isInternetConnected(SettingActivity.this)) {
                Intent intent = new Intent(getApplicationContext(), DefaultCurrencyActivity.class);
                startActivity(intent);
            } else {
                InternetNetworkUtil.showInternetMessage(SettingActivity.this);
            }
            // Runs after either branch, so it is reached whether or not the new screen was
            // started.
            InternetNetworkUtil.openSettings(SettingActivity.this);
        });
    }

    private void setCardAcknowledment() {
        CardView cardAcknowledment = contentView.findViewById(R.id.cardAcknowledment);
        // This card opens AboutActivity, behind the same connectivity gate as the currency card.
        cardAcknowledment.setOnClickListener(view -> {
            if (InternetNetworkUtil.isInternetConnected(SettingActivity.this)) {
                Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
                startActivity(intent);
            } else {
                InternetNetworkUtil.showInternetMessage(SettingActivity.this);
            }
            InternetNetworkUtil.openSettings(SettingActivity.this);
        });
    }

    private void setCardAbout() {
        CardView cardAbout = contentView.findViewById(R.id.cardAbout);
        // This card opens EndUserAgreementActivity, behind the same connectivity gate.
        cardAbout.setOnClickListener(view -> {
            if (InternetNetworkUtil.isInternetConnected(SettingActivity.this)) {
                Intent intent = new Intent(getApplicationContext(), EndUserAgreementActivity.class);
                startActivity(intent);
            } else {
                InternetNetworkUtil.showInternetMessage(SettingActivity.this);
            }
            InternetNetworkUtil.openSettings(SettingActivity.this);
        });
    }

    private void setCardDebug() {
        CardView cardDebug = contentView.findViewById(R.id.cardDebug);
        // This card opens DebugActivity, behind the same connectivity gate.
        cardDebug.setOnClickListener(view -> {
            if (InternetNetworkUtil.isInternetConnected(SettingActivity.this)) {
                Intent intent = new Intent(getApplicationContext(), DebugActivity.class);
                startActivity(intent);
            } else {
                InternetNetworkUtil.showInternetMessage(SettingActivity.this);
            }
            InternetNetworkUtil.openSettings(SettingActivity.this);
        });
    }

    private void setCardZeroTrust() {
        CardView cardZeroTrust = contentView.findViewById(R.id.cardZeroTrust);
        cardZeroTrust.setOnClickListener(view -> {
            openZeroTrustCheck();
        });
    }

    /**
     * Opens PinEnrollActivity with the extra settingPage=true when connected; this is the path the
     * recovery card uses.
     */
    private void openPinEnrollment() {
        if (InternetNetworkUtil.isInternetConnected(this)) {
            Intent intent = new Intent(getApplicationContext(), PinEnrollActivity.class);
            intent.putExtra("settingPage", true);
            startActivity(intent);
        } else {
            InternetNetworkUtil.showInternetMessage(SettingActivity.this);
        }
        InternetNetworkUtil.openSettings(SettingActivity.this);
    }

    /**
     * Same connectivity gate as openPinEnrollment, but targets ZeroTrustSecurityCheckActivity with
     * no extras.
     */
    private void openZeroTrustCheck() {
        if (InternetNetworkUtil.isInternetConnected(this)) {
            Intent intent = new Intent(getApplicationContext(), ZeroTrustSecurityCheckActivity.class);
            startActivity(intent);
        } else {
            InternetNetworkUtil.showInternetMessage(SettingActivity.this);
        }
        InternetNetworkUtil.openSettings(SettingActivity.this);
    }

    @Override
    public void onClick(View view) {
        // Only the license card registers this activity as its listener, so it is the only id
        // handled; any other id falls through with no effect.
        switch (view.getId()) {
            case R.id.cardLicenseCheck:
                Intent intentLicense = new Intent(this, LibraryListActivity.class);
                startActivity(intentLicense);
                break;
        }
    }

    /**
     * Builds a dialog with no title that does not close on outside touches. It copies the window's
     * current attributes, widens them to full width and wraps the height, then applies them after
     * show().
     */
    private void showDialog(Activity activity) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_enter_passcode);
        dialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;


        AppCompatEditText passcodeInput = dialog.findViewById(R.id.et_passcode);
        Button btconfirm = dialog.findViewById(R.id.btn_confirm);
        btconfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Three outcomes: empty input shows a prompt; a match sets the flag and shows a
                // success toast; a mismatch clears the field and shows an error toast.
                if (passcodeInput.getText().length() > 0) {
                    // Exact, case-sensitive comparison against a fixed string.
                    if (passcodeInput.getText().toString().equals("314b40736d4073")) {
                        // With this flag set, the build-label handler ignores all further taps.
                        SharedPrefsUtils.setBooleanPreference(SettingActivity.this, "PREFS_SHOW_LOGCAT", true);
                        Toast.makeText(SettingActivity.this, "Successfully enabled debugger.", Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    } else {
                        passcodeInput.setText("");
                        Toast.makeText(SettingActivity.this, "Please enter valid passcode", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(SettingActivity.this, "Please enter passcode", Toast.LENGTH_LONG).show();
                }
                // Dismisses after every outcome, so an empty or wrong entry also closes the
                // dialog; because the countdown stays at 1, a single tap on the build label
                // reopens it.
                dialog.dismiss();
            }
        });

        // Guards against calling show() again on a dialog that is already visible.
        if (!dialog.isShowing()){
            dialog.show();
            dialog.getWindow().setAttributes(layoutParams);
        }
    }
}
