package com.ixdevik.blockid.face.faceidenrollment.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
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
import com.ixdevik.blockid.face.faceidenrollment.facedetection.faceexpressiondetector.SmileGraphicFaceTracker;

import java.io.IOException;

/**
 * Second liveness step: when a smile is seen it forwards to FaceEnrollingActivity with the same
 * extras and finishes.
 */
public class SmileDetectionActivity extends AppCompatActivity {
    private static final String TAG = "VideoFaceDetection";

    private CameraPreview mPreview;
    private TextView txt_face_smile_label, txt_cancel_smile;
    private RelativeLayout rl_top_layout, rl_bottom_layout;
    private String apiKey, colorCode,imageDrawable,enrolledImagePath, activityForImagePath;
    private GraphicOverlay mGraphicOverlay;
    private Context context;

    // Constant
    private static final int RC_HANDLE_GMS = 2;
    /**
     * Static and shared across instances, like the field in FaceEyeBlinkDetectionSDK.
     */
    public static CameraSource mCameraSource = null;
    private View view;
    private Activity activity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smile_detection);
        context=getApplicationContext();
        activity=this;
        mPreview = (CameraPreview) findViewById(R.id.preview);
        mGraphicOverlay = (GraphicOverlay) findViewById(R.id.faceOverlay);
        txt_face_smile_label = (TextView) findViewById(R.id.txt_face_smile_label);
        txt_cancel_smile = (TextView) findViewById(R.id.txt_cancel_smile);
        rl_top_layout = (RelativeLayout) findViewById(R.id.rl_top_layout);
        rl_bottom_layout = (RelativeLayout) findViewById(R.id.rl_bottom_layout);
        setBackground();

        txt_cancel_smile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Can fire for each picture a tracker takes, and tracking is off, so every frame's face gets a
     * new tracker; only the first smile, before this screen finishes, opens the enrolling step.
     */
    SmileGraphicFaceTracker.SmileDetectorCommunicator smileDetectorCommunicator = new SmileGraphicFaceTracker.SmileDetectorCommunicator() {
        @Override
        public void isSmileHasDetected(boolean isSmileHasDetected) {
            if(isSmileHasDetected && !activity.isFinishing()){
                Intent intent = new Intent(getApplicationContext(), FaceEnrollingActivity.class);
                intent.putExtra("apiKey", apiKey);
                intent.putExtra("colorCode",colorCode);
                intent.putExtra("imageDrawable",imageDrawable);
                intent.putExtra("enrolledImagePath",enrolledImagePath);
                intent.putExtra("activity",activityForImagePath);
                // Passes the final result back through this screen to the original caller.
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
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
                rl_top_layout.setBackgroundColor(Color.parseColor(colorCode));
                rl_bottom_layout.setBackgroundColor(Color.parseColor(colorCode));
            }
        }
    }

    /**
     * Creates the front camera source with a face detector that tracks smiles.
     */
    private void createCameraSource() {

        // Tracking is off, so each frame's faces are treated as new; landmarks and classifications
        // supply the smile probability.
        FaceDetector detector = new FaceDetector.Builder(context)
                .setTrackingEnabled(false)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .setMode(FaceDetector.FAST_MODE)
                .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                .build();


        detector.setProcessor(
                new MultiProcessor.Builder<>(new GraphicFaceTrackerFactory())
                        .build());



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
        // The source is rebuilt on each resume because onPause releases it.
        createCameraSource();
        startCameraSource();
        Handler handler = new Handler();
    }

    /**
     * Stops the camera.
     */
    @Override
    public void onPause() {
        super.onPause();
        mPreview.stop();
        // Released before stop; the next onResume makes a new source. Null when the camera failed
        // to start.
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource.stop();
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
    private void startCameraSource() {

        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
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

        public GraphicFaceTrackerFactory() {
        }
        @Override
        public Tracker<Face> create(Face face) {
            // Each tracker gets the activity and the shared callback, so any one of them can end
            // this screen.
            return new SmileGraphicFaceTracker(getApplicationContext(), mGraphicOverlay, smileDetectorCommunicator, activity);
        }
    }

    @Override
    public void onBackPressed() {
        // CLEAR_TOP brings back the blink step, with this screen's extras and the caller's result;
        // super.onBackPressed then finishes this screen.
        Intent intent = new Intent(getApplicationContext(), FaceEyeBlinkDetectionSDK.class);
        intent.putExtras(getIntent());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        super.onBackPressed();
    }

}
