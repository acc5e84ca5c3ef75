/*
 * Thin pass-throughs for the voice module: string reads and writes go to FaceSharedPrefsUtils and
 * boolean writes to the passport module's SharedPrefsUtils, so keys written here are read there
 * too.
 */
package com.ixdevik.blockid.voice.voiceenrollment.voiceutils;

import android.content.Context;

import com.ixdevik.blockid.face.faceutils.FaceSharedPrefsUtils;
import com.ixdevik.blockid.passportscanning.faceocrutils.SharedPrefsUtils;

/**
 * Preferences of the voice module, in the shared default preferences file.
 */
public class VoiceSharedPreffUtils {

    public static String getStringPreference(Context context, String key) {
        return FaceSharedPrefsUtils.getStringPreference(context, key);
    }

    public static void setStringPreference(Context context, String key, String value) {
        FaceSharedPrefsUtils.setStringPreference(context, key, value);
    }

    /**
     * No boolean getter is here; such values are read through SharedPrefsUtils.
     */
    public static void setBooleanPreference(Context context, String key, boolean value) {
        SharedPrefsUtils.setBooleanPreference(context, key, value);
    }
}
