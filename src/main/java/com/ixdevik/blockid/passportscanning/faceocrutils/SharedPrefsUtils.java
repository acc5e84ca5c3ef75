/*
 * String values go through FaceSharedPrefsUtils, so this class and that one read and write strings
 * in the same store. Booleans are read and written directly in the default preferences.
 */
package com.ixdevik.blockid.passportscanning.faceocrutils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.ixdevik.blockid.face.faceutils.FaceSharedPrefsUtils;

/**
 * Preferences of the SDK, in the default shared preferences file that the app and the other SDK
 * modules share.
 */
public class SharedPrefsUtils {

    public static String getStringPreference(Context context, String key) {
        return FaceSharedPrefsUtils.getStringPreference(context, key);
    }

    public static void setStringPreference(Context context, String key, String value) {
        FaceSharedPrefsUtils.setStringPreference(context, key, value);
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        // commit writes before returning, so the value is stored by the time this call ends.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }
}
