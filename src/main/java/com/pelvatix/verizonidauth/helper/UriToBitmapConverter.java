package com.pelvatix.verizonidauth.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.ixdevik.blockid.face.faceutils.FaceUriToBitmapConverter;

import java.io.IOException;

/**
 * Loads a picture from a Uri at a size the screen can hold and turns it upright from its EXIF
 * orientation, as the SDK's face module does.
 */
public class UriToBitmapConverter {

    /**
     * Any IOException from reading the Uri is passed on to the caller.
     */
    public static Bitmap handleSamplingAndRotationBitmap(Context context, Uri selectedImage) throws IOException {
        return FaceUriToBitmapConverter.handleSamplingAndRotationBitmap(context, selectedImage);
    }
}
