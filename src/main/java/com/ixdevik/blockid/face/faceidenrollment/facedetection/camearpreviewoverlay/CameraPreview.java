/*
 * Hosts a single SurfaceView that fills this view and starts a CameraSource on it only when two
 * conditions both hold: start has been given a source, and the holder has reported the surface
 * created. start sets the request flag and the surface callback sets the availability flag, and
 * each then calls startIfReady, so the two may happen in either order. The request flag is cleared
 * after a successful start, so a later surfaceCreated does not start the source again. Destroying
 * the surface only clears the availability flag; stopping the source is left to stop().
 */
package com.ixdevik.blockid.face.faceidenrollment.facedetection.camearpreviewoverlay;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

/**
 * Shows the camera source on a SurfaceView; the source starts once both start was asked and the
 * surface exists.
 */
public class CameraPreview extends ViewGroup {
    private SurfaceView mSurfaceView;
    private boolean mStartRequested;
    private boolean mSurfaceAvailable;
    private CameraSource mCameraSource;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(mSurfaceView);
    }

    /**
     * The overlay is only laid over the preview; the source draws nothing on it.
     */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        // A null source stops the source held so far before that reference is dropped.
        if (cameraSource == null) {
            stop();
        }
        mCameraSource = cameraSource;
        if (mCameraSource != null) {
            mStartRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    private void startIfReady() throws IOException {
        if (mStartRequested && mSurfaceAvailable) {
            mCameraSource.start(mSurfaceView.getHolder());
            // Cleared only after start returns; if start throws, the request stays pending and the
            // next surfaceCreated tries again.
            mStartRequested = false;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            mSurfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                Log.e("CameraPreview", "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            mSurfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    /**
     * The surface fills the whole view.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
