package com.ixdevik.blockid.drivinglicencescanning.imagecroper;

import android.content.Context;

import com.ixdevik.blockid.face.faceutils.FaceSharedPrefsUtils;

/**
 * Preferences of the driving licence module, in the shared default preferences file.
 */
public class SharedPrefsUtils {

    /**
     * Delegates to FaceSharedPrefsUtils, so keys here share one namespace with the face module.
     * DL_IMAGE must not clash with a face key.
     */
    public static String getStringPreference(Context context, String key) {
        return FaceSharedPrefsUtils.getStringPreference(context, key);
    }

    public static void setStringPreference(Context context, String key, String value) {
        FaceSharedPrefsUtils.setStringPreference(context, key, value);
    }
}
