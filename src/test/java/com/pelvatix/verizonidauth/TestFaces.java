package com.pelvatix.verizonidauth;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Photos made for the tests: the user's face, and another person's.
 */
final class TestFaces {

    private TestFaces() {
    }

    /** A light face with two dark eyes on a pale background; shift moves the eyes sideways. */
    static Bitmap face(int shift) {
        // Same 120 by 160 size as otherFace.
        Bitmap bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(200, 220, 240));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(230, 180, 150));
        canvas.drawOval(20, 20, 100, 140, paint);
        paint.setColor(Color.DKGRAY);
        // The eyes sit at x 45 and 75 plus shift; shift 5 gives 50 and 80. Beyond about ±17 an eye
        // of radius 6 leaves the oval.
        canvas.drawCircle(45 + shift, 65, 6, paint);
        canvas.drawCircle(75 + shift, 65, 6, paint);
        return bitmap;
    }

    /** Another person's picture: dark where the user's is light. */
    static Bitmap otherFace() {
        Bitmap bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(40, 30, 20));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(90, 60, 40));
        canvas.drawOval(10, 40, 110, 150, paint);
        paint.setColor(Color.WHITE);
        canvas.drawRect(30, 100, 90, 120, paint);
        return bitmap;
    }
}
