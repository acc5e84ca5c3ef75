package com.ixdevik.blockid.zxing.barcodescanner;

import com.ixdevik.blockid.zxing.zxing.ResultPoint;

import java.util.List;

/**
 * Listener for barcode scanning.
 */
public interface BarcodeCallback {
    /**
     * The barcode result
     *
     * @param result
     */
    void barcodeResult(BarcodeResult result);

    /**
     * List of possible ResultPoints
     *
     * @param resultPoints
     */
    void possibleResultPoints(List<ResultPoint> resultPoints);
}
