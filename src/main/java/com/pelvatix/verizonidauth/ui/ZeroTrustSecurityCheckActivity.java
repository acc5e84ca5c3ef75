package com.pelvatix.verizonidauth.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.utils.Utils;

/**
 * Shows the device checks the app relies on: screen lock, root and fingerprint. They are read
 * again on every resume, so a change made in the system settings shows on return.
 */
public class ZeroTrustSecurityCheckActivity extends BiometricActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zero_trust_security_check);
        setToolbar(R.string.zero_trust_security_check);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TextView txtScreenLock = findViewById(R.id.txt_check_screen_lock);
        TextView txtRooted = findViewById(R.id.txt_check_rooted);
        TextView txtFingerprint = findViewById(R.id.txt_check_fingerprint);

        txtScreenLock.setText(Utils.isDeviceSecure(getApplicationContext()) ? R.string.check_passed_lock_set : R.string.check_failed_lock_not_set);
        txtRooted.setText(Utils.isPhoneRooted(getApplicationContext()) ? R.string.check_failed_rooted : R.string.check_passed_not_rooted);
        if (!Utils.isHardwareSupported(getApplicationContext())) {
            txtFingerprint.setText(R.string.check_fingerprint_not_supported);
        } else if (Utils.checkTouchEnable(getApplicationContext())) {
            txtFingerprint.setText(R.string.check_passed_fingerprint_enrolled);
        } else {
            txtFingerprint.setText(R.string.check_failed_fingerprint_not_enrolled);
        }
    }

    private void setToolbar(int title) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        TextView toolbarTitle = findViewById(R.id.mToolbar_title);
        toolbarTitle.setText(title);
    }
}
