package com.pelvatix.verizonidauth.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;
import com.pelvatix.verizonidauth.ui.QRLoginActivity;

/**
 * QR login entry: setQRScan opens the camera scanner and hands the text back to the calling
 * activity under request 107 as "qrcode_result" (LandingActivity.onActivityResult);
 * callNextActivity opens QRLoginActivity for the session's authorisation type.
 */
public class QRCodeHelper {

    /**
     * The host's onActivityResult recognises the scan result by this number, so both must keep the
     * same value.
     */
    private static final int QR_SCAN_REQUEST_CODE = 107;

    private FragmentActivity activity;

    public QRCodeHelper(View view, FragmentActivity activity, Context context) {
        this.activity = activity;
    }

    public void setQRScan() {
        // Started from the host activity, so the result goes to the host's onActivityResult, not
        // to this helper.
        activity.startActivityForResult(new Intent(activity, ScanActivity.class), QR_SCAN_REQUEST_CODE);
    }

    /**
     * QRLoginActivity reads the factors from the "authztype" extra.
     */
    public void callNextActivity(String qrText) {
        Intent intent = new Intent(activity, QRLoginActivity.class);
        intent.putExtra("authztype", qrText);
        activity.startActivity(intent);
    }

    /**
     * Runs the zxing scanner and returns its text as "qrcode_result", the extra the caller reads.
     * A cancelled scan returns RESULT_CANCELED.
     */
    public static class ScanActivity extends AppCompatActivity {

        /**
         * Registered as a field initialiser so it exists before the activity starts, which the
         * Activity Result API requires.
         */
        private final ActivityResultLauncher<ScanOptions> scanLauncher = registerForActivityResult(new ScanContract(), result -> {
            // getContents is null when the scan was cancelled or read nothing.
            if (result.getContents() != null) {
                Intent intent = new Intent();
                intent.putExtra("qrcode_result", result.getContents());
                setResult(RESULT_OK, intent);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        });

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Only on first creation. After a recreation the earlier launch is still pending and
            // its result goes to the re-registered launcher, so launching again would open a
            // second scanner.
            if (savedInstanceState == null) {
                ScanOptions options = new ScanOptions();
                options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
                options.setPrompt("Scan the QR code to login");
                options.setBeepEnabled(false);
                options.setOrientationLocked(true);
                scanLauncher.launch(options);
            }
        }
    }
}
