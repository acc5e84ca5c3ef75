package com.pelvatix.verizonidauth.ui;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.utils.Utils;

/**
 * Asks the user to set a screen lock ("isDeviceNotSecure") or to enroll a fingerprint
 * ("isThumbNotSecure"). The button opens the security settings; once the missing lock is in place,
 * resuming this screen returns to the splash screen, which runs its checks again.
 */
public class TouchIDActivity extends BiometricActivity {

    private boolean isDeviceNotSecure;
    private boolean isThumbNotSecure;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_touch_id);
        ScreenToolbar.setUp(this, false).setText(R.string.security_required_title);

        // Both flags default to false. With neither set, the fingerprint message shows, and
        // onResume waits for a screen lock.
        isDeviceNotSecure = getIntent().getBooleanExtra("isDeviceNotSecure", false);
        isThumbNotSecure = getIntent().getBooleanExtra("isThumbNotSecure", false);

        TextView txtMessage = findViewById(R.id.txt_touch_id_message);
        // The screen-lock message wins when both flags are set.
        txtMessage.setText(isDeviceNotSecure ? R.string.set_screen_lock_message : R.string.set_fingerprint_message);

        Button btnSettings = findViewById(R.id.btn_open_security_settings);
        btnSettings.setOnClickListener(view -> startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fingerprint case waits for an enrolled finger; otherwise a screen lock is what is
        // missing.
        boolean isLockSet = isThumbNotSecure ? Utils.checkTouchEnable(getApplicationContext())
                : Utils.isDeviceSecure(getApplicationContext());
        if (isLockSet) {
            // Returning to the splash screen instead of moving on lets it run every check again.
            startActivity(new Intent(TouchIDActivity.this, SplashActivity.class));
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the whole task, because no screen can be reached while the lock is missing.
        finishAffinity();
    }
}
