/*
 * Checks the smile probability of one tracked face on each frame and requests a single picture
 * from the activity's static camera source on the first frame at or above 0.7. The picture
 * callback writes the JPEG bytes to a new file in the app's files directory. It then stores that
 * file's file-URI string in the face preferences, and only after that tells the communicator. A
 * listener can therefore read the path as soon as it is called.
 */
package com.ixdevik.blockid.face.faceidenrollment.facedetection.faceexpressiondetector;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.ixdevik.blockid.face.faceidenrollment.facedetection.camearpreviewoverlay.GraphicOverlay;
import com.ixdevik.blockid.face.faceidenrollment.ui.SmileDetectionActivity;
import com.ixdevik.blockid.face.faceutils.FaceSharedPrefsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Tracks one face; when it smiles it takes a picture with SmileDetectionActivity's camera source,
 * stores it in a file of its own, named in "enrolled_face_image_path", and reports the smile.
 */
public class SmileGraphicFaceTracker extends Tracker<Face> {
    private static final String TAG = "SmileGraphicFaceTracker";
    private static final float SMILING_PROBABILITY = 0.7f;

    private Context context;
    private SmileDetectorCommunicator smileDetectorCommunicator;
    private Activity activity;
    private boolean pictureRequested;

    public SmileGraphicFaceTracker(Context context, GraphicOverlay overlay, SmileDetectorCommunicator smileDetectorCommunicator, Activity activity) {
        this.context = context;
        this.smileDetectorCommunicator = smileDetectorCommunicator;
        this.activity = activity;
    }

    /**
     * One picture per tracker; a smile probability the detector could not compute is negative.
     */
    @Override
    public void onUpdate(Detector.Detections<Face> detections, Face face) {
        // Read again on every frame; while it is null nothing is requested and the flag stays
        // clear.
        CameraSource cameraSource = SmileDetectionActivity.mCameraSource;
        if (pictureRequested || face.getIsSmilingProbability() < SMILING_PROBABILITY || cameraSource == null) {
            return;
        }
        // Set before the request so that frames arriving while the picture is pending do not ask
        // for a second one. It is cleared only when the write fails, which lets a later smiling
        // frame retry.
        pictureRequested = true;
        cameraSource.takePicture(null, new CameraSource.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data) {
                // The millisecond timestamp in the name keeps separate captures from sharing a
                // file.
                File file = new File(activity.getFilesDir(), "enrolled_face_image_" + System.currentTimeMillis() + ".jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                } catch (IOException e) {
                    Log.e(TAG, "Could not save the face picture.", e);
                    pictureRequested = false;
                    return;
                }
                FaceSharedPrefsUtils.setStringPreference(context, "enrolled_face_image_path", Uri.fromFile(file).toString());
                smileDetectorCommunicator.isSmileHasDetected(true);
            }
        });
    }

    public interface SmileDetectorCommunicator {
        void isSmileHasDetected(boolean isSmileHasDetected);
    }
}
