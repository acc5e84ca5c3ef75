package com.pelvatix.verizonidauth.ui;

import android.os.Bundle;
import android.widget.TextView;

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
        ScreenToolbar.setUp(this, true).setText(R.string.zero_trust_security_check);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TextView txtScreenLock = findViewById(R.id.txt_check_screen_lock);
        TextView txtRooted = findViewById(R.id.txt_check_rooted);
        TextView txtFingerprint = findViewById(R.id.txt_check_fingerprint);

        txtScreenLock.setText(Utils.isDeviceSecure(getApplicationContext()) ? R.string.check_passed_lock_set : R.string.check_failed_lock_not_set);
        // Here true means failed, because a rooted device fails the check.
        txtRooted.setText(Utils.isPhoneRooted(getApplicationContext()) ? R.string.check_failed_rooted : R.string.check_passed_not_rooted);
        // Without fingerprint hardware, enrollment is not checked, so "not supported" shows
        // instead of "not enrolled".
        if (!Utils.isHardwareSupported(getApplicationContext())) {
            txtFingerprint.setText(R.string.check_fingerprint_not_supported);
        } else if (Utils.checkTouchEnable(getApplicationContext())) {
            txtFingerprint.setText(R.string.check_passed_fingerprint_enrolled);
        } else {
            txtFingerprint.setText(R.string.check_failed_fingerprint_not_enrolled);
        }
    }
}
