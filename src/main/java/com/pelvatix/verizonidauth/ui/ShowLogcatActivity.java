/*
 * Screen that dumps the current logcat buffer from a child process into a scrollable text view.
 * The Refresh button reruns the dump, replacing the old text, and the view scrolls to the newest
 * lines.
 */
package com.pelvatix.verizonidauth.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.pelvatix.verizonidauth.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ShowLogcatActivity extends AppCompatActivity {
    private ScrollView mScrollView;
    private AppCompatTextView mTvShowLogcat;
    private AppCompatButton mBtnRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_logcat);

        mScrollView = findViewById(R.id.scrollView_show_logcat);
        mScrollView.fullScroll(View.FOCUS_DOWN);
        mTvShowLogcat = findViewById(R.id.tv_show_logcat);
        mBtnRefresh = findViewById(R.id.btn_refresh);
        mTvShowLogcat.setText("");
        getLogcatData();

        mBtnRefresh.setOnClickListener(view -> {
            getLogcatData();
        });
    }

    /**
     * "logcat -d" dumps the buffer and exits, so readLine eventually returns null and the loop
     * ends. Each line is appended with a newline. An IOException leaves whatever text was
     * collected so far and still displays it.
     */
    private void getLogcatData() {
        mTvShowLogcat.setText("");
        StringBuilder sb = new StringBuilder();
        try {
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));


            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        mTvShowLogcat.setText(sb.toString());
        // Posted so the scroll runs after the new text has been laid out; scrolling right away
        // would use the old content height.
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }
}
