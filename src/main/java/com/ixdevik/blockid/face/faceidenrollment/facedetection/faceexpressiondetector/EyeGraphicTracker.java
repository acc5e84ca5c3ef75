/*
 * Watches the eye-open probabilities of one tracked face frame by frame and calls the communicator
 * each time a full close-then-open cycle is seen. The closed and open thresholds leave a gap, so a
 * frame with either eye between 0.4 and 0.8 neither starts nor finishes a blink. The closed-seen
 * state is reset when a new face is tracked or the face goes missing, so both halves of a blink
 * must fall within one unbroken track.
 */
package com.ixdevik.blockid.face.faceidenrollment.facedetection.faceexpressiondetector;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.ixdevik.blockid.face.faceidenrollment.facedetection.camearpreviewoverlay.GraphicOverlay;

/**
 * Tracks one face and reports a blink: both eyes seen closed, then seen open again.
 */
public class EyeGraphicTracker extends Tracker<Face> {
    private static final float EYE_CLOSED_PROBABILITY = 0.4f;
    private static final float EYE_OPEN_PROBABILITY = 0.8f;
    /**
     * Flag 1 asks for blink detection; FaceEyeBlinkDetectionSDK always passes 1.
     */
    private static final int FLAG_EYE_BLINK = 1;

    private int faceExpressionFlag;
    private EyeBlinkDetectorCommunicator eyeBlinkDetectorCommunicator;
    private boolean eyesClosedSeen;

    public EyeGraphicTracker(int faceExpressionFlag, GraphicOverlay overlay, EyeBlinkDetectorCommunicator eyeBlinkDetectorCommunicator) {
        this.faceExpressionFlag = faceExpressionFlag;
        this.eyeBlinkDetectorCommunicator = eyeBlinkDetectorCommunicator;
    }

    @Override
    public void onNewItem(int id, Face face) {
        eyesClosedSeen = false;
    }

    /**
     * Probabilities the detector could not compute are negative and are skipped.
     */
    @Override
    public void onUpdate(Detector.Detections<Face> detections, Face face) {
        if (faceExpressionFlag != FLAG_EYE_BLINK) {
            return;
        }
        float left = face.getIsLeftEyeOpenProbability();
        float right = face.getIsRightEyeOpenProbability();
        if (left < 0 || right < 0) {
            return;
        }
        // Example: (0.2, 0.3) marks closed; (0.6, 0.9) is ignored; (0.9, 0.85) then reports and
        // clears the state, so the next blink needs a new closed frame.
        if (left < EYE_CLOSED_PROBABILITY && right < EYE_CLOSED_PROBABILITY) {
            eyesClosedSeen = true;
        } else if (eyesClosedSeen && left > EYE_OPEN_PROBABILITY && right > EYE_OPEN_PROBABILITY) {
            eyesClosedSeen = false;
            eyeBlinkDetectorCommunicator.isEyeBlinkHasDetected(true);
        }
    }

    @Override
    public void onMissing(Detector.Detections<Face> detections) {
        eyesClosedSeen = false;
    }

    public interface EyeBlinkDetectorCommunicator {
        void isEyeBlinkHasDetected(boolean isEyeBlinkHasDetected);
    }
}
