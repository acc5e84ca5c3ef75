/*
 * Writes the given URL to the debug log with an empty tag after a dashed prefix.
 */
package com.ixdevik.blockid.apicluster;

import android.util.Log;

public class ServiceURLchecker {
    public static void GET_SERVICE_URL_WHEN_EACH_API_GET_HIT(String urlValue) {
        Log.d("", "-------------" + urlValue);
    }
}
