package com.ixdevik.blockid.zxing.barcodescanner;

/**
 * Callback to get notified when the device rotation changes.
 */
public interface RotationCallback {
    /**
     * The rotation value has changed.
     * @param rotation
     */
    void onRotationChanged(int rotation);
}
