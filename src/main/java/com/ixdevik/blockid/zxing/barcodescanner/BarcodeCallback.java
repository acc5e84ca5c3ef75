package com.ixdevik.blockid.zxing.barcodescanner;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeResult;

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
