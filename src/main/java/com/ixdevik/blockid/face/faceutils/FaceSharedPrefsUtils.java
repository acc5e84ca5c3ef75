package com.ixdevik.blockid.face.faceutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * Static helpers over the default shared preferences file for string values used by the face
 * module.
 */
public final class FaceSharedPrefsUtils {

    /**
     * No-args constructor for preventing class instantiation.
     */
    private FaceSharedPrefsUtils() {
    }

    /**
     * Returns string preference.
     *
     * @param context the context
     * @param key     the key for the preference
     * @return string value of specified key
     */
    public static String getStringPreference(Context context, String key) {
        String preference = null;
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(context);
        // The null check leaves the result null when no preferences object is returned, the same
        // as when the key is absent.
        if (prefs != null) {
            preference = prefs.getString(key, null);
        }
        return preference;
    }

    /**
     * Sets string preference.
     *
     * @param context the context
     * @param key     the key for the preference
     * @param value   the value for the key
     * @return success or failure of commit
     */

    public static boolean setStringPreference(Context context,
                                              String key,
                                              String value) {

        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(context);
        // An empty or null key is rejected before any write, so callers get false rather than a
        // stored entry under an empty key.
        if (prefs != null && !TextUtils.isEmpty(key)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            // commit writes synchronously and reports whether the write reached storage; it blocks
            // the calling thread until done.
            return editor.commit();
        }
        return false;
    }

}
