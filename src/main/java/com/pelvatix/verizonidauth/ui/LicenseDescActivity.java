/*
 * Fills the screen from the "position" and "title" extras, and the back icon closes it.
 */
package com.pelvatix.verizonidauth.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvatix.verizonidauth.R;

/*
 * License description screen; shows the text and title passed in the intent.
 * */
public class LicenseDescActivity extends Activity implements View.OnClickListener {

    /**
     * Back icon; its click is handled by this activity's onClick.
     */
    ImageView mImgBack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_desc);

        mImgBack = findViewById(R.id.iv_back);
        mImgBack.setOnClickListener(this);

        Intent intent = getIntent();
        // The license body arrives in the "position" extra, despite that key's name.
        String licenseText = intent.getStringExtra("position");
        String title = intent.getStringExtra("title");
        TextView textView = findViewById(R.id.tv_license_desc);
        textView.setText(licenseText);
        TextView tvTitle = findViewById(R.id.tv_toolbar_title);
        tvTitle.setText(title);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_back) {
            finish();
        }
    }
}
