package com.ixdevik.blockid.passportscanning.ui;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.google.gson.Gson;
import com.ixdevik.blockid.R;
import com.ixdevik.blockid.passportscanning.faceocrutils.SharedPrefsUtils;
import com.ixdevik.blockid.passportscanning.model.MrzInfoBusinessLogic;
import com.ixdevik.blockid.passportscanning.model.PP_DataHolder;
import com.ixdevik.blockid.passportscanning.model.PassportDetail;

import org.jmrtd.lds.icao.MRZInfo;

import java.io.IOException;

/**
 * Passport scan: the text recognizer reads the two MRZ lines of the photo page (TD3, 44
 * characters each); then the page is photographed (pref "PASSPORT_IMAGE", Base64) and the
 * passport is returned as PassportDetail JSON in PP_DataHolder with RESULT_OK.
 */
public class PassportScanActivity extends AppCompatActivity implements Detector.Processor<TextBlock>,
        SurfaceHolder.Callback, CameraSource.PictureCallback {

    private static final String TAG = PassportScanActivity.class.getSimpleName();

    private TextRecognizer mTextRecognizer;
    private CameraSource mCameraSource;
    private MRZInfo mMrzInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passport_scan);
        mTextRecognizer = new TextRecognizer.Builder(getApplicationContext()).build();
        mTextRecognizer.setProcessor(this);
        SurfaceView preview = findViewById(R.id.passport_camera_preview);
        preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The source is built only once the surface exists, because start needs its holder. Every
        // frame goes to mTextRecognizer and from there to receiveDetections.
        mCameraSource = new CameraSource.Builder(getApplicationContext(), mTextRecognizer)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1280, 1024)
                .setAutoFocusEnabled(true)
                .build();
        try {
            mCameraSource.start(holder);
        } catch (IOException e) {
            Log.e(TAG, "Unable to start camera source.", e);
            // After a failed start the source is null, so readMrz asks for no picture and
            // surfaceDestroyed has nothing to release.
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // It is released, not just stopped, because the next surfaceCreated builds a new source.
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    /**
     * Called by the text recognizer for each frame; looks for two consecutive MRZ lines.
     */
    @Override
    public void receiveDetections(Detector.Detections<TextBlock> detections) {
        SparseArray<TextBlock> items = detections.getDetectedItems();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < items.size(); ++i) {
            // Blocks are joined with newlines, and a block may itself hold several lines; readMrz
            // splits them all.
            text.append(items.valueAt(i).getValue()).append('\n');
        }
        readMrz(text.toString());
    }

    /**
     * Reads the MRZ out of the recognized text (spaces that OCR puts in are dropped). Text
     * without two valid lines is ignored and the scan goes on with the next frame.
     */
    public void readMrz(String text) {
        // Once an MRZ is read, later frames are ignored while the picture is taken.
        if (mMrzInfo != null) {
            return;
        }
        String[] lines = text.replace(" ", "").split("\n");
        for (int i = 0; i + 1 < lines.length; i++) {
            if (lines[i].matches("P[A-Z<][A-Z<]{3}[A-Z0-9<]{39}") && lines[i + 1].matches("[A-Z0-9<]{44}")) {
                // Names field of line 1: primary identifier, "<<", then the given names.
                final String names = lines[i].substring(5);
                try {
                    // jmrtd throws on text it cannot parse, and the scan then waits for a later
                    // frame.
                    mMrzInfo = new MRZInfo(lines[i] + lines[i + 1]) {
                        /**
                         * The given names as written in the MRZ, trailing fillers kept: MrzInfoBusinessLogic
                         * splits them at the fillers (jmrtd itself returns them trimmed).
                         */
                        @Override
                        public String getSecondaryIdentifier() {
                            // For example, names "AAA<<BB<CC<<<<" gives "BB<CC<<<<".
                            return names.substring(names.indexOf("<<") + 2);
                        }
                    };
                } catch (RuntimeException e) {
                    Log.d(TAG, "MRZ not readable yet: " + e.getMessage());
                    return;
                }
                // Detections arrive off the main thread. The source is created and released on the
                // UI thread, so it is checked and used there.
                runOnUiThread(() -> {
                    if (mCameraSource != null) {
                        mCameraSource.takePicture(null, this);
                    }
                });
                return;
            }
        }
    }

    /**
     * The picture of the photo page (JPEG), taken once the MRZ is read.
     */
    @Override
    public void onPictureTaken(byte[] data) {
        // NO_WRAP gives one line without newlines. The image is stored before the result is set.
        SharedPrefsUtils.setStringPreference(this, "PASSPORT_IMAGE", Base64.encodeToString(data, Base64.NO_WRAP));
        PassportDetail passportDetail = new MrzInfoBusinessLogic(this).getCorrectMRZInfo(mMrzInfo);
        PP_DataHolder.setData(new Gson().toJson(passportDetail));
        // The caller reads the passport from PP_DataHolder, not from an intent extra.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void release() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This stops the detection; the camera source is released in surfaceDestroyed.
        mTextRecognizer.release();
    }
}
