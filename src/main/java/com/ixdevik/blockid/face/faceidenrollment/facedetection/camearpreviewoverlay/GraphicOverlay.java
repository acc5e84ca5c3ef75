package com.ixdevik.blockid.face.faceidenrollment.facedetection.camearpreviewoverlay;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Transparent view laid over the camera preview; the face trackers are handed it.
 */
public class GraphicOverlay extends View {

    public GraphicOverlay(Context context, AttributeSet attrs) {
        // It adds nothing to View and only takes its place in the layout.
        super(context, attrs);
    }
}
