/*
 * Fragment whose view is a plain SurfaceView. Once the surface exists, it checks the camera
 * permission and whether the detector is ready, then starts the back camera feeding a detector
 * limited to PDF417. The detector passes each frame's results to receiveDetections, and only the
 * first barcode's raw text reaches the listener. Every callback uses mListener, so setListener
 * must be called before the surface is created.
 */
package com.ixdevik.blockid.drivinglicencescanning.pdf_417;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

/**
 * Camera fragment that reads the PDF417 barcode on the back of a licence with the Play services
 * barcode detector and reports the first barcode's text to its listener.
 */
public class BarcodeReader extends Fragment implements Detector.Processor<Barcode>, SurfaceHolder.Callback {

    public interface BarcodeReaderListener {
        void onScanned(String barcode);

        void onScanError(String errorMessage);

        void onCameraPermissionDenied();
    }

    private BarcodeReaderListener mListener;
    private BarcodeDetector mBarcodeDetector;
    private CameraSource mCameraSource;
    /**
     * Set on the first detection and never cleared, so one fragment instance reports at most one
     * barcode.
     */
    private boolean isScanned;

    public void setListener(BarcodeReaderListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SurfaceView surfaceView = new SurfaceView(getContext());
        surfaceView.getHolder().addCallback(this);
        mBarcodeDetector = new BarcodeDetector.Builder(getContext()).setBarcodeFormats(Barcode.PDF417).build();
        mBarcodeDetector.setProcessor(this);
        return surfaceView;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Without permission no camera source is built, so mCameraSource stays null and
        // surfaceDestroyed has nothing to release.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            mListener.onCameraPermissionDenied();
            return;
        }
        // The detector stays non-operational until Play services has its dependencies on the
        // device; until then it would find nothing.
        if (!mBarcodeDetector.isOperational()) {
            mListener.onScanError("Barcode detector is not operational");
            return;
        }
        mCameraSource = new CameraSource.Builder(getContext(), mBarcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setAutoFocusEnabled(true)
                .build();
        try {
            mCameraSource.start(holder);
        } catch (IOException e) {
            mListener.onScanError(e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Frees the camera while the surface is gone; surfaceCreated builds a new source when the
        // surface returns.
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    /**
     * Called by the barcode detector for each frame; the first barcode found is reported once.
     */
    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {
        SparseArray<Barcode> barcodes = detections.getDetectedItems();
        // With several barcodes in view, valueAt(0) is simply whichever item the detector listed
        // first.
        if (barcodes.size() > 0 && !isScanned) {
            isScanned = true;
            mListener.onScanned(barcodes.valueAt(0).rawValue);
        }
    }

    /**
     * Called by the detector when it is released; this class holds nothing here to free.
     */
    @Override
    public void release() {
    }

    public void playBeep() {
        ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The detector is freed with the view; the camera source is already freed in
        // surfaceDestroyed.
        mBarcodeDetector.release();
    }
}
