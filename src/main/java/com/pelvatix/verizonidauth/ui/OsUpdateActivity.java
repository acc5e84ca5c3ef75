package com.pelvatix.verizonidauth.ui;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;

import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;

/**
 * Tells the user that an Android update is available. "Update" opens the system settings;
 * "Continue" goes on to the screen the splash screen would have opened, using the "enrollPIN"
 * and "accBackup" extras it passed.
 */
public class OsUpdateActivity extends BiometricActivity {

    private boolean isEnrolledPIN;
    private boolean accBackup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_os_update);
        ScreenToolbar.setUp(this, false).setText(R.string.os_update_title);

        // Both default to false when the extra is missing. For an existing did that routes to the
        // recovery phrase.
        isEnrolledPIN = getIntent().getBooleanExtra("enrollPIN", false);
        accBackup = getIntent().getBooleanExtra("accBackup", false);

        Button btnUpdate = findViewById(R.id.btn_os_update);
        // Settings opens on top of this screen, so returning from it leaves the user here to
        // continue.
        btnUpdate.setOnClickListener(view -> startActivity(new Intent(Settings.ACTION_SETTINGS)));
        Button btnContinue = findViewById(R.id.btn_os_update_continue);
        btnContinue.setOnClickListener(view -> checkEntryPoint());
    }

    /**
     * Same routing as SplashActivity.checkEntryPoint: no did goes to registration, a did without
     * backup to the recovery phrase, and with a backup to login or PIN enrollment.
     */
    private void checkEntryPoint() {
        String did = SharedPrefsUtils.getStringPreference(OsUpdateActivity.this, "did");
        Intent intent;
        // The did is checked first, so the backup and PIN extras matter only once an account
        // exists.
        if (did == null) {
            intent = new Intent(OsUpdateActivity.this, RegistrationActivity.class);
        } else if (!accBackup) {
            intent = new Intent(OsUpdateActivity.this, MnemonicActivity.class);
        } else if (isEnrolledPIN) {
            intent = new Intent(OsUpdateActivity.this, LoginActivity.class);
        } else {
            intent = new Intent(OsUpdateActivity.this, PinEnrollActivity.class);
        }
        startActivity(intent);
        // Finishing keeps Back on the next screen from returning to this notice.
        finish();
    }
}
