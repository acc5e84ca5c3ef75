/*
 * Shows the stored registration record as text under a toolbar titled "Scanned JSON Object".
 * getDebugData reads the "qrCodeRegistrationBase64String" entry through KeyChainService and
 * displays the toString of the resulting JSON object. The toolbar's back arrow calls
 * onBackPressed.
 */
package com.pelvatix.verizonidauth.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.helper.KeyChainService;
import com.pelvatix.verizonidauth.utils.Utils;

public class DebugActivity extends BiometricActivity {
    View rootView;
    private TextView txtDebug;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setStatusBarGradiant(this);
        rootView = findViewById(android.R.id.content);
        setContentView(R.layout.activity_debug);
        setToolbar();
        txtDebug = (TextView)rootView.findViewById(R.id.txtDebug);
        txtDebug.setText(getDebugData());
    }

    private void setToolbar() {
        // The toolbar is made the support action bar. Its title is then copied into a separate
        // TextView, and the built-in title is turned off so that only the custom title view shows.
        Toolbar tb = findViewById(R.id.debugToolbar);
        setSupportActionBar(tb);
        tb.setTitle("Scanned JSON Object");
        tb.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        TextView txtToolbarTitle = (TextView) findViewById(R.id.cc_toolbar_title);
        txtToolbarTitle.setText(tb.getTitle());
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private String getDebugData() {
        // Reads the same registration entry that the passport and licence priority code updates,
        // so this view reflects the current local record.
        return KeyChainService.retrieveJSONDataFromBase64(this, "qrCodeRegistrationBase64String").toString();
    }
}
