package com.ixdevik.blockid.face.faceidenrollment.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.ixdevik.blockid.R;
import com.ixdevik.blockid.face.faceidenrollment.facedetection.camearpreviewoverlay.CameraPreview;
import com.ixdevik.blockid.face.faceidenrollment.facedetection.camearpreviewoverlay.GraphicOverlay;
import com.ixdevik.blockid.face.faceidenrollment.facedetection.faceexpressiondetector.EyeGraphicTracker;

import java.io.IOException;

/**
 * First liveness step: when a blink is seen it forwards to SmileDetectionActivity and finishes,
 * passing the caller's result through.
 */
public class FaceEyeBlinkDetectionSDK extends AppCompatActivity {
    private final String TAG = "VideoFaceDetection";

    private CameraPreview mPreview;
    private TextView txt_eye_blink_label,txt_cancel_eyeblink;
    private RelativeLayout rl_top_layout, rl_bottom_layout;
    private String apiKey, colorCode,imageDrawable,enrolledImagePath,activityForImagePath;
    private GraphicOverlay mGraphicOverlay;
    private Context context;
    private int faceExpressionFlag=0;
    private View view;

    // Constant
    private static final int RC_HANDLE_GMS = 2;
    /**
     * Static, so it is shared with any other instance of this screen; onDestroy of one instance
     * nulls it for all.
     */
    public static CameraSource mCameraSource = null;
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eye_blink_detection);
        activity=this;
        context = getApplicationContext();
        mPreview = (CameraPreview) findViewById(R.id.preview);
        txt_eye_blink_label = (TextView) findViewById(R.id.txt_eye_blink_label);
        txt_cancel_eyeblink = (TextView) findViewById(R.id.txt_cancel_eyeblink);
        rl_top_layout = (RelativeLayout) findViewById(R.id.rl_top_layout);
        rl_bottom_layout = (RelativeLayout) findViewById(R.id.rl_bottom_layout);
        mGraphicOverlay = (GraphicOverlay) findViewById(R.id.faceOverlay);
        // Set before createCameraSource, which hands the flag to each tracker the factory creates.
        faceExpressionFlag = 1;
        setBackground();

        createCameraSource();


        txt_cancel_eyeblink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * May be called from the detector's processing thread, once per tracked face update, so it can
     * fire more than once; only the first blink, before this screen finishes, opens the smile step.
     */
    EyeGraphicTracker.EyeBlinkDetectorCommunicator eyeBlinkDetectorCommunicator = new EyeGraphicTracker.EyeBlinkDetectorCommunicator() {
        @Override
        public void isEyeBlinkHasDetected(boolean isEyeBlinkHasDetected) {
            if(isEyeBlinkHasDetected && !activity.isFinishing()){

                Intent intent = new Intent(getApplicationContext(), SmileDetectionActivity.class);
                intent.putExtra("apiKey", apiKey);
                intent.putExtra("colorCode",colorCode);
                intent.putExtra("imageDrawable",imageDrawable);
                intent.putExtra("activity",activityForImagePath);
                intent.putExtra("enrolledImagePath", enrolledImagePath);
                // FORWARD_RESULT lets the final result from FaceEnrollingActivity reach whoever
                // started this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();

            }
        }
    };


    private void setBackground() {
        Intent intent = getIntent();
        if(intent != null) {
            apiKey = intent.getStringExtra("apiKey");
            colorCode=intent.getStringExtra("colorCode");
            imageDrawable=intent.getStringExtra("imageDrawable");
            enrolledImagePath=intent.getStringExtra("enrolledImagePath");
            activityForImagePath=intent.getStringExtra("activity");

            if(colorCode!=null) {
                // colorCode must be a format Color.parseColor accepts, such as "#RRGGBB", or it
                // throws IllegalArgumentException.
                rl_top_layout.setBackgroundColor(Color.parseColor(colorCode));
                rl_bottom_layout.setBackgroundColor(Color.parseColor(colorCode));
            }
        }
    }

    /**
     * Creates the front camera source with a face detector that tracks eye blinks.
     */
    private void createCameraSource() {

        FaceDetector detector = new FaceDetector.Builder(context)
                .setMode(FaceDetector.FAST_MODE)
                .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                .build();

        detector.setProcessor(
                new MultiProcessor.Builder<>(new GraphicFaceTrackerFactory(faceExpressionFlag))
                        .build());


        // 640x480 at 30 fps is requested; the camera may choose the nearest supported size and
        // rate.
        mCameraSource = new CameraSource.Builder(context, detector)
                .setRequestedPreviewSize(640, 480)
                .setFacing(CameraSource.CAMERA_FACING_FRONT)
                .setAutoFocusEnabled(true)
                .setRequestedFps(30.0f)
                .build();
    }

    /**
     * Restarts the camera.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The source is built in onCreate; onPause releases it, and a failed start drops it, so
        // it is built again here.
        if (mCameraSource == null) {
            createCameraSource();
        }
        startCameraSource();
    }

    /**
     * Stops the camera.
     */
    @Override
    public void onPause() {
        super.onPause();
        mPreview.stop();
        // Null when the camera failed to start; a released source is not started again.
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource.stop();
            mCameraSource = null;
        }
    }

    /**
     * Releases the resources associated with the camera source, the associated detectors, and the
     * rest of the processing pipeline.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCameraSource != null) {
            try {
                mCameraSource.release();
            }catch (NullPointerException e){
            }
            mCameraSource = null;
        }
    }

    /**
     * Starts or restarts the camera source, if it exists.
     */
    private void startCameraSource(){
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());

        // The error dialog is shown but startup continues even when Play Services are unavailable.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }
        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                // On failure the source is released and nulled; the next onResume builds it again.
                Log.e(TAG, "Unable to start camera source.", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    /**
     * Factory for creating a face tracker to be associated with a new face.  The multiprocessor
     * uses this factory to create face trackers as needed -- one for each individual.
     */
    private class GraphicFaceTrackerFactory implements MultiProcessor.Factory<Face> {
        int flag=0;
        public GraphicFaceTrackerFactory(int flag) {
            this.flag=flag;
        }
        @Override
        public Tracker<Face> create(Face face) {
            // A new tracker is made for every detected face, and all of them share the same
            // overlay and callback.
            return new EyeGraphicTracker(flag, mGraphicOverlay, eyeBlinkDetectorCommunicator);
        }
    }



    @Override public void onBackPressed() {
            super.onBackPressed();
    }

}
