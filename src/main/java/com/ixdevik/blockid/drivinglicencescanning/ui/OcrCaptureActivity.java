package com.ixdevik.blockid.drivinglicencescanning.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.text.TextRecognizer;
import com.ixdevik.blockid.R;
import com.ixdevik.blockid.drivinglicencescanning.OcrDetectorProcessor;
import com.ixdevik.blockid.drivinglicencescanning.OcrGraphic;
import com.ixdevik.blockid.drivinglicencescanning.camera.GraphicOverlay;
import com.ixdevik.blockid.drivinglicencescanning.imagecroper.SharedPrefsUtils;
import com.ixdevik.blockid.drivinglicencescanning.pdf_417.decoder.DriverLicense;
import com.ixdevik.blockid.drivinglicencescanning.pdf_417.pdfui.VisionPdfActivity;

import java.io.IOException;

/**
 * Licence front scan. The text recognizer first waits for a licence in view (OcrDetectorProcessor
 * calls switchToFaceDetection), then the front's text is kept in "dlOcrResult" while the user
 * captures the front with its face picture; the back's barcode is read next by VisionPdfActivity.
 */
public class OcrCaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, CameraSource.PictureCallback {

    private static final String TAG = OcrCaptureActivity.class.getSimpleName();

    /** Detector frame size over overlay size, used by OcrGraphic to place the text boxes. */
    public static float widthFactor = 1f;
    /**
     * Same ratio for the height; it stays 1 until a camera starts.
     */
    public static float heightFactor = 1f;

    private GraphicOverlay<OcrGraphic> mGraphicOverlay;
    /**
     * Shown once switchToFaceDetection runs. It works out its own scale from the preview size in
     * onDraw.
     */
    private com.ixdevik.blockid.drivinglicencescanning.ui.dlFaceCamera.faceCamera.GraphicOverlay<com.ixdevik.blockid.drivinglicencescanning.ui.ocrUtils.OcrGraphic> mFaceGraphicOverlay;
    private TextRecognizer mTextRecognizer;
    private CameraSource mCameraSource;
    private boolean isFaceDetection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_capture);
        mGraphicOverlay = findViewById(R.id.ocr_graphic_overlay);
        mFaceGraphicOverlay = findViewById(R.id.dl_face_graphic_overlay);
        // The first processor looks for a licence in view and then calls switchToFaceDetection.
        mTextRecognizer = new TextRecognizer.Builder(getApplicationContext()).build();
        mTextRecognizer.setProcessor(new OcrDetectorProcessor(this, mGraphicOverlay));
        SurfaceView preview = findViewById(R.id.ocr_camera_preview);
        preview.getHolder().addCallback(this);
        findViewById(R.id.btn_capture_dl).setOnClickListener(v -> {
            // Null until a surface exists, or after the camera failed to start; a tap then does
            // nothing.
            if (mCameraSource != null) {
                mCameraSource.takePicture(null, this);
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Rebuilt for each new surface, while the recognizer lives on across surfaces.
        mCameraSource = new CameraSource.Builder(getApplicationContext(), mTextRecognizer)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1280, 1024)
                .setAutoFocusEnabled(true)
                .build();
        try {
            mCameraSource.start(holder);
            // Example: a preview 1280 wide over a 1080-pixel overlay gives about 1.185. An overlay
            // not yet laid out has width 0, and float division then gives Infinity.
            widthFactor = (float) mCameraSource.getPreviewSize().getWidth() / mGraphicOverlay.getWidth();
            heightFactor = (float) mCameraSource.getPreviewSize().getHeight() / mGraphicOverlay.getHeight();
            // Hands the preview size and facing to the front-capture overlay so its graphics scale
            // in onDraw.
            mFaceGraphicOverlay.setCameraInfo(mCameraSource.getPreviewSize().getWidth(),
                    mCameraSource.getPreviewSize().getHeight(), CameraSource.CAMERA_FACING_BACK);
        } catch (IOException e) {
            Log.e(TAG, "Unable to start camera source.", e);
            // On failure the source is dropped, so the capture button does nothing until the
            // surface is created again.
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    /**
     * A licence is in view: from now on the front's text goes to the ocrUtils processor (pref
     * "dlOcrResult") and the capture button is shown. Called on the detector's thread, once per
     * frame with enough text, so only the first call acts.
     */
    public void switchToFaceDetection() {
        if (isFaceDetection) {
            return;
        }
        isFaceDetection = true;
        // Swapped on the detector's thread, so the next frame goes to the new processor.
        mTextRecognizer.setProcessor(new com.ixdevik.blockid.drivinglicencescanning.ui.ocrUtils.OcrDetectorProcessor(mFaceGraphicOverlay));
        // View changes must run on the UI thread.
        runOnUiThread(() -> {
            mGraphicOverlay.setVisibility(View.GONE);
            mFaceGraphicOverlay.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txt_ocr_hint)).setText(R.string.dl_capture_front_hint);
            findViewById(R.id.btn_capture_dl).setVisibility(View.VISIBLE);
        });
    }

    /**
     * The picture of the licence front (JPEG): kept as the licence face image, then the back is
     * scanned.
     */
    @Override
    public void onPictureTaken(byte[] data) {
        // NO_WRAP keeps the Base64 on one line. DriverLicense reads it back under the same key.
        SharedPrefsUtils.setStringPreference(this, DriverLicense.DL_IMAGE, Base64.encodeToString(data, Base64.NO_WRAP));
        // Finished so that back from the barcode screen does not return to the front capture.
        startActivity(new Intent(this, VisionPdfActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released here and not with the surface, because each new camera source reuses this
        // recognizer.
        mTextRecognizer.release();
    }
}
