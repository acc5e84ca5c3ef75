package com.ixdevik.blockid.api;

import android.app.Activity;

import com.ixdevik.blockid.AppBlockIdSDK;

import java.util.LinkedHashMap;

/**
 * Tenant headers of the REST calls, from the URL settings the application passed to the SDK.
 */
public class GlobalHeader {

    /**
     * The activity is not used. The value is null until applyURLFromApplication has run.
     */
    public static String getGlobalStaticHeader(Activity activity) {
        return AppBlockIdSDK.getHeaderValue();
    }

    public static LinkedHashMap<String, String> getGlobalFullHeader(Activity activity) {
        // LinkedHashMap keeps the headers in the order they are put.
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        headers.put("X-TenantID", AppBlockIdSDK.getHeaderValue());
        headers.put("Content-Type", "application/json");
        return headers;
    }
}
