package com.ixdevik.blockid;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * SDK singleton: holds the application context and the server URL parts that the application
 * passes in as JSON (protocolType, tanentName, urlPort, isPortAvailable, communityName, header).
 */
public class AppBlockIdSDK {

    /** REST path under the tenant host. */
    public static String mApiUser = "/api/v1/rest";
    public static String mTanentID;
    private static String mHeader;
    private static String mBaseUrl;
    private static Context mContext;

    /**
     * Keeps the application context, not the activity, because the static field outlives any
     * single screen.
     */
    public AppBlockIdSDK(Context context) {
        mContext = context.getApplicationContext();
    }

    public static Context getSDKInstance() {
        return mContext;
    }

    /**
     * Reads the application's URL settings; the base URL is protocol//tenant[:port]/api/v1/rest/.
     */
    public static void applyURLFromApplication(String urlJson, Context context) {
        JsonObject url = new Gson().fromJson(urlJson, JsonObject.class);
        mTanentID = url.get("tanentName").getAsString();
        // Without a "header" entry, the tenant name is also used as the X-TenantID value.
        mHeader = url.has("header") ? url.get("header").getAsString() : mTanentID;
        // The port is added only when urlPort is present and isPortAvailable is true.
        // isPortAvailable is read only when urlPort is present.
        String port = url.has("urlPort") && url.get("isPortAvailable").getAsBoolean()
                ? ":" + url.get("urlPort").getAsString() : "";
        mBaseUrl = url.get("protocolType").getAsString() + "//" + mTanentID + port + mApiUser + "/";
        // A context set earlier by the constructor is kept; this only fills one in when none was
        // set.
        if (mContext == null) {
            mContext = context.getApplicationContext();
        }
    }

    public static String getBaseUrlForApplication() {
        return mBaseUrl;
    }

    /** The tenant header value sent as X-TenantID. */
    public static String getHeaderValue() {
        return mHeader;
    }
}
