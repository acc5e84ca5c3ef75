/*
 * Turns a string into a barcode image in two stages. encode asks ZXing's MultiFormatWriter for a
 * BitMatrix of the requested format and size. createBitmap then paints that matrix into an
 * ARGB_8888 Bitmap, one pixel per matrix cell. The encodeBitmap overloads chain both stages, with
 * or without encode hints.
 */
package com.ixdevik.blockid.zxing.barcodescanner;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Map;

/**
 * Class which encodes Strings to Bitmaps containing barcodes.
 */
public class BarcodeEncoder {
    /**
     * Fully opaque ARGB values, so set cells come out black and unset cells white.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;


    public Bitmap encodeBitmap(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {
        return createBitmap(encode(contents, format, width, height, hints));
    }

    public Bitmap encodeBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        return createBitmap(encode(contents, format, width, height));
    }

    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {

        // A WriterException is rethrown unchanged so it is not wrapped twice. Any other exception,
        // such as an IllegalArgumentException from the writer, is wrapped, leaving callers one
        // checked type to handle.
        try {
            return new MultiFormatWriter().encode(contents, format, width, height);
        } catch (WriterException e) {
            throw e;
        } catch (Exception e) {
            throw new WriterException(e);
        }

    }

    /**
     * Create the barcode with the given settings
     *
     * @param contents
     * @param format
     * @param width
     * @param height
     * @param hints
     * @return
     * @throws WriterException
     */
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {

        try {
            return new MultiFormatWriter().encode(contents, format, width, height, hints);
        } catch (WriterException e) {
            throw e;
        } catch (Exception e) {
            throw new WriterException(e);
        }

    }

    /**
     * Create a bitmap from the encoded result
     *
     * @param result
     * @return
     */
    public Bitmap createBitmap(BitMatrix result) {
        // Sizes come from the matrix itself, not from the width and height passed to encode.
        int width = result.getWidth();
        int height = result.getHeight();
        // Flat row-major buffer: cell (x, y) lands at y * width + x. For example, with width 200,
        // cell (5, 2) is index 405.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals width because the rows were packed with no padding.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
