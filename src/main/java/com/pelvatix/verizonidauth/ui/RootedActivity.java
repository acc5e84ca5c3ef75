package com.pelvatix.verizonidauth.ui;

import android.os.Bundle;
import android.widget.Button;

import com.pelvatix.verizonidauth.R;

/**
 * Shown by the splash screen when the device is rooted. There is no way on: the only action
 * closes the app.
 */
public class RootedActivity extends BiometricActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rooted);
        ScreenToolbar.setUp(this, false).setText(R.string.rooted_device_title);

        Button btnClose = findViewById(R.id.btn_rooted_close);
        btnClose.setOnClickListener(view -> finishAffinity());
    }

    /**
     * Back also closes the whole task, so the user cannot return to the splash screen or to any
     * screen below this one.
     */
    @Override
    public void onBackPressed() {
        finishAffinity();
    }
}
