/*
 * Receives each frame's detected text blocks from the vision detector. It draws a graphic for
 * every block on the shared overlay and saves all block values, joined into one string, under
 * "dlOcrResult" in shared preferences. A flag records that a block was seen, and helper methods
 * map detector coordinates to overlay coordinates using the overlay's scale factors and camera
 * facing.
 */
package com.ixdevik.blockid.drivinglicencescanning.ui.ocrUtils;

import android.hardware.Camera;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;
import com.ixdevik.blockid.AppBlockIdSDK;
import com.ixdevik.blockid.drivinglicencescanning.imagecroper.SharedPrefsUtils;
import com.ixdevik.blockid.drivinglicencescanning.ui.dlFaceCamera.faceCamera.GraphicOverlay;

/**
 * A very simple Processor which gets detected TextBlocks and adds them to the overlay
 * as OcrGraphics.
 */
public class OcrDetectorProcessor implements Detector.Processor<TextBlock> {

    private boolean isDLInsideRectangle;
    public GraphicOverlay<OcrGraphic> mGraphicOverlay;

    public OcrDetectorProcessor(GraphicOverlay<OcrGraphic> ocrGraphicOverlay) {
        mGraphicOverlay = ocrGraphicOverlay;
    }

    /**
     * Called by the detector to deliver detection results.
     * Draws every detected block and stores the concatenated text in the shared preferences.
     */
    @Override
    public void receiveDetections(Detector.Detections<TextBlock> detections) {
        // Clearing first leaves only this frame's blocks on screen, since graphics from the
        // previous frame would otherwise pile up.
        mGraphicOverlay.clear();
        SparseArray<TextBlock> items = detections.getDetectedItems();

        // Each value is prefixed with a space, so blocks "DL" and "123" give " DL 123" with a
        // leading space; a frame with no blocks stores an empty string.
        String val = "";
        for (int i = 0; i < items.size(); ++i) {
            TextBlock item = items.valueAt(i);

            // Set for any detected block, and nothing shown here sets it back to false.
            isDLInsideRectangle = true;

            OcrGraphic graphic = new OcrGraphic(mGraphicOverlay, item);
            mGraphicOverlay.add(graphic);
            val = val + (" ") + item.getValue();
            Log.d(OcrDetectorProcessor.class.getSimpleName(), "OCR val is=> " + val);
        }
        SharedPrefsUtils.setStringPreference(AppBlockIdSDK.getSDKInstance(), "dlOcrResult",val);
    }

    /**
     * Frees the resources associated with this detection processor.
     */
    @Override
    public void release() {
        mGraphicOverlay.clear();
    }

    public float translateX(float x) {
        // Front camera frames are mirrored: with overlay width 1080 and width scale 1.5, x = 100
        // scales to 150 and maps to 930.
        if (mGraphicOverlay.mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return mGraphicOverlay.getWidth() - scaleX(x);
        } else {
            return scaleX(x);
        }
    }

    public float translateY(float y) {
        return scaleY(y);
    }

    public float scaleX(float horizontal) {
        return horizontal * mGraphicOverlay.mWidthScaleFactor;
    }

    public float scaleY(float vertical) {
        return vertical * mGraphicOverlay.mHeightScaleFactor;
    }

    public boolean isDLInsideRectangle() {
        return isDLInsideRectangle;
    }

}
