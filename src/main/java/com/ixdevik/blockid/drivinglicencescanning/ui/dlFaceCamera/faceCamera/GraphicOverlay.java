package com.ixdevik.blockid.drivinglicencescanning.ui.dlFaceCamera.faceCamera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.vision.CameraSource;

import java.util.ArrayList;
import java.util.List;

/**
 * View drawn over the camera preview while the licence front is captured. The scale factors map
 * the camera preview size to this view's size; mFacing mirrors x for the front camera.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

    /**
     * Every access takes this list's lock, because graphics may be added from other threads while
     * the UI thread draws.
     */
    private final List<T> mGraphics = new ArrayList<>();
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * Recomputed in each onDraw from the view and preview sizes. They stay 1 until setCameraInfo
     * gives a non-zero size.
     */
    public float mWidthScaleFactor = 1.0f;
    public float mHeightScaleFactor = 1.0f;
    public int mFacing = CameraSource.CAMERA_FACING_BACK;

    /**
     * One item drawn on the overlay; detector coordinates are mapped to the view with
     * translateX/translateY.
     */
    public abstract static class Graphic {
        private final GraphicOverlay mOverlay;

        public Graphic(GraphicOverlay overlay) {
            mOverlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float translateX(float x) {
            float scaled = x * mOverlay.mWidthScaleFactor;
            // The front camera's preview is mirrored, so x is flipped. Example: width 1080 and
            // scaled x 200 give 880.
            return mOverlay.mFacing == CameraSource.CAMERA_FACING_FRONT ? mOverlay.getWidth() - scaled : scaled;
        }

        public float translateY(float y) {
            return y * mOverlay.mHeightScaleFactor;
        }

        public void postInvalidate() {
            mOverlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (mGraphics) {
            mGraphics.clear();
        }
        postInvalidate();
    }

    public void add(T graphic) {
        synchronized (mGraphics) {
            mGraphics.add(graphic);
        }
        postInvalidate();
    }

    /**
     * Sets the camera preview size and facing the detector coordinates refer to.
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        // The scale factors are not set here; onDraw derives them from these sizes.
        mPreviewWidth = previewWidth;
        mPreviewHeight = previewHeight;
        mFacing = facing;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skipped while either size is 0, which avoids a division by zero; the factors keep their
        // last values.
        if (mPreviewWidth != 0 && mPreviewHeight != 0) {
            // Example: a view 1080 wide over a 1280 preview gives 0.84375.
            mWidthScaleFactor = (float) getWidth() / mPreviewWidth;
            mHeightScaleFactor = (float) getHeight() / mPreviewHeight;
        }
        synchronized (mGraphics) {
            for (T graphic : mGraphics) {
                graphic.draw(canvas);
            }
        }
    }
}
