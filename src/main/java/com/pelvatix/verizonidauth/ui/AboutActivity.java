/*
 * Sets up the acknowledgement screen's toolbar and fills its version line with the installed app
 * version.
 */
package com.pelvatix.verizonidauth.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.utils.Utils;

/**
 * Acknowledgement screen from Settings: the app name, its version and the credits.
 */
public class AboutActivity extends BiometricActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ScreenToolbar.setUp(this, true).setText(R.string.acknowledgement);

        TextView txtVersion = findViewById(R.id.txt_about_version);
        // When no version is returned the line is left empty, so the formatted label is never
        // shown with a null in it.
        String appVersion = Utils.getCurrentAppVersion(this);
        txtVersion.setText(appVersion != null ? getString(R.string.version_label, appVersion) : "");
    }
}
