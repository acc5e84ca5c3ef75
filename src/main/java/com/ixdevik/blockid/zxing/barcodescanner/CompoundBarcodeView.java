/*
 * Subclass of DecoratedBarcodeView that adds no behaviour. Each constructor forwards its arguments
 * unchanged to the matching superclass constructor, and the AttributeSet forms allow inflation
 * from layouts.
 */
package com.ixdevik.blockid.zxing.barcodescanner;

import android.content.Context;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * A barcode scanning view with the same behaviour as DecoratedBarcodeView.
 */
public class CompoundBarcodeView extends DecoratedBarcodeView {

    public CompoundBarcodeView(Context context) {
        super(context);
    }

    public CompoundBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CompoundBarcodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
