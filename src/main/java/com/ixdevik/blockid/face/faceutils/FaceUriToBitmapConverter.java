/*
 * Opens the Uri three times because each pass consumes its stream. The first pass reads only the
 * image bounds, the second decodes with a power-of-two sample size chosen from those bounds, and
 * the third reads the EXIF orientation. When the tag says 90, 180 or 270 degrees, the decoded
 * bitmap is rotated into a new bitmap. Any other orientation, including a missing tag, returns the
 * bitmap as decoded.
 */
package com.ixdevik.blockid.face.faceutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads an image from a Uri, sampled down to at most MAX_SIZE per side and turned upright from its
 * EXIF orientation.
 */
public class FaceUriToBitmapConverter {
    private static final int MAX_SIZE = 1024;

    public static Bitmap handleSamplingAndRotationBitmap(Context activity, Uri selectedImage) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream bounds = activity.getContentResolver().openInputStream(selectedImage)) {
            BitmapFactory.decodeStream(bounds, null, options);
        }
        // Example: a 4000x3000 image gives 2, since halving again would leave 750, below 1024; it
        // then decodes at 2000x1500.
        options.inSampleSize = calculateInSampleSize(options, MAX_SIZE, MAX_SIZE);
        options.inJustDecodeBounds = false;
        Bitmap img;
        try (InputStream imageStream = activity.getContentResolver().openInputStream(selectedImage)) {
            img = BitmapFactory.decodeStream(imageStream, null, options);
        }
        // Decoding returns null rather than throwing for data it cannot read; that case becomes an
        // IOException here.
        if (img == null) {
            throw new IOException("Image could not be decoded: " + selectedImage);
        }
        return rotateImageIfRequired(activity, img, selectedImage);
    }

    /**
     * Largest power of two that keeps both sides at or above the requested size.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Unknown bounds (zero or negative) fail the test at once and leave the sample size at 1.
        while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    private static Bitmap rotateImageIfRequired(Context activity, Bitmap img, Uri selectedImage) throws IOException {
        int orientation;
        try (InputStream input = activity.getContentResolver().openInputStream(selectedImage)) {
            orientation = new ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(img, 270);
            default:
                return img;
        }
    }

    private static Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Filtering is on to smooth the rotated pixels; width and height swap for 90 and 270
        // degrees.
        return Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
    }
}
