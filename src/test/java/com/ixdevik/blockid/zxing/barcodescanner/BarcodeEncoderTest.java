/*
 * Checks that BarcodeEncoder writes a readable QR code: it encodes a text as a 300 by 300 bitmap,
 * copies its pixels into a ZXing luminance source and decodes them with QRCodeReader, expecting
 * the same text back.
 */
package com.ixdevik.blockid.zxing.barcodescanner;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BarcodeEncoderTest {

    @Test
    public void qrBitmapDecodesBackToItsText() throws Exception {
        String text = "https://tenant.example/api/v1/rest/did-login/challenge/4f1c";
        Bitmap bitmap = new BarcodeEncoder().encodeBitmap(text, BarcodeFormat.QR_CODE, 300, 300);

        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // With a stride of w, getPixels fills the array row by row as packed ARGB ints, the layout
        // RGBLuminanceSource takes.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // HybridBinarizer turns the luminance into black and white modules before the reader looks
        // for the QR pattern.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        assertEquals(text, new QRCodeReader().decode(image).getText());
    }
}
