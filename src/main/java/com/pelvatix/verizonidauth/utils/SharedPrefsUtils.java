package com.pelvatix.verizonidauth.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.pelvatix.verizonidauth.model.qrcode.QrCodeResponse;

/**
 * The app's preference helper. It uses the default preferences, the same store as the SDK's
 * SharedPrefsUtils flavours, so keys written here are read there and the other way round.
 */
public class SharedPrefsUtils {

    /**
     * Any Context gives the same default store; the application context is used whatever the
     * caller passes.
     */
    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public static String getStringPreference(Context context, String key) {
        // Android throws ClassCastException if the key holds a value of another type.
        return getPrefs(context).getString(key, null);
    }

    public static void setStringPreference(Context context, String key, String value) {
        // apply updates the in-memory store at once and writes to disk later, so a read straight
        // after sees the new value.
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        return getPrefs(context).getBoolean(key, defaultValue);
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Keeps the array in order as a JSON array string, e.g. ["word1","word2"].
     */
    public static void setArrayPreference(Context context, String key, String[] values) {
        setStringPreference(context, key, new Gson().toJson(values));
    }

    /**
     * Stores the QR session reply as its Gson JSON.
     */
    public static void saveQrCodeResponseData(Context context, String key, QrCodeResponse qrCodeResponse) {
        setStringPreference(context, key, new Gson().toJson(qrCodeResponse));
    }

    /**
     * Returns null when no QR session reply is stored under the key.
     */
    public static QrCodeResponse getQrCodeResponseData(Context context, String key) {
        String json = getStringPreference(context, key);
        if (json == null) {
            return null;
        }
        // Stored text that is not valid JSON makes Gson throw instead of returning null.
        return new Gson().fromJson(json, QrCodeResponse.class);
    }
}
