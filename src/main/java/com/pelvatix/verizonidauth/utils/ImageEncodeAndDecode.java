package com.pelvatix.verizonidauth.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Turns a picture into Base64 text (JPEG) and Base64 image text (JPEG or PNG) back into a picture.
 */
public class ImageEncodeAndDecode {

    public static String encodeToBase64(Bitmap image) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // 100 is the highest JPEG quality. NO_WRAP keeps the Base64 text on one line, with no line
        // breaks.
        image.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Returns null when the text does not hold an image, or is null.
     */
    public static Bitmap decodeBase64(String input) {
        if (input == null) {
            return null;
        }
        try {
            byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are not an image; malformed Base64
            // throws instead and is caught below.
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
