package com.ixdevik.blockid.drivinglicencescanning;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;
import com.ixdevik.blockid.drivinglicencescanning.camera.GraphicOverlay;
import com.ixdevik.blockid.drivinglicencescanning.ui.OcrCaptureActivity;

/**
 * A very simple Processor which gets detected TextBlocks and adds them to the overlay
 * as OcrGraphics.
 */
public class OcrDetectorProcessor implements Detector.Processor<TextBlock> {

    /**
     * Owned by the caller, which also displays it; this processor only clears it and adds to it.
     */
    private GraphicOverlay<OcrGraphic> mGraphicOverlay;
    private OcrCaptureActivity mOcrCaptureActivity;

    public OcrDetectorProcessor(OcrCaptureActivity ocrCaptureActivity, GraphicOverlay<OcrGraphic> ocrGraphicOverlay) {
        mOcrCaptureActivity = ocrCaptureActivity;
        mGraphicOverlay = ocrGraphicOverlay;
    }

    /**
     * Called by the detector to deliver detection results.
     * Switches to face detection once more than ten text blocks are detected.
     */
    @Override
    public void receiveDetections(Detector.Detections<TextBlock> detections) {
        // Clears the previous frame's graphics first, so the overlay only ever shows blocks from
        // the latest detection.
        mGraphicOverlay.clear();
        SparseArray<TextBlock> items = detections.getDetectedItems();
        System.out.println("JORDAN IN OCR DETECTOR PROCESSOR receiveDetections() 1 : " + items.size());
        for (int i = 0; i < items.size(); ++i) {
            TextBlock item = items.valueAt(i);
            OcrGraphic graphic = new OcrGraphic(mGraphicOverlay, item);

            mGraphicOverlay.add(graphic);
        }

        // The switch fires on every frame that has more than ten blocks, not once; ten or fewer
        // blocks never triggers it.
        if (items.size()>10){
            mOcrCaptureActivity.switchToFaceDetection();
        }
    }

    /**
     * Frees the resources associated with this detection processor.
     */
    @Override
    public void release() {
        // Only clears the overlay; the activity reference is still held.
        mGraphicOverlay.clear();
    }
}
