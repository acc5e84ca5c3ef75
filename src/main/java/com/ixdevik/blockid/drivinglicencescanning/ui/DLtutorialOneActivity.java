package com.ixdevik.blockid.drivinglicencescanning.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ixdevik.blockid.R;

/**
 * First screen of the licence scan: tells the user to show the licence front, then opens the
 * camera screen.
 */
public class DLtutorialOneActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dl_tutorial_one);
        findViewById(R.id.btn_dl_tutorial_next).setOnClickListener(v -> {
            startActivity(new Intent(this, OcrCaptureActivity.class));
            // Finished so that back from the camera screen does not return to this tutorial.
            finish();
        });
    }
}
