/*
 * Reports whether the device has an active network, counting one that is still connecting.
 */
package com.ixdevik.blockid.apicluster;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InterNetUtil {

    public static boolean isConnectedToNetwork(Activity activity) {
        boolean result = false;
        android.net.ConnectivityManager cm =
                (android.net.ConnectivityManager) activity.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        // The result stays false when there is no ConnectivityManager or no active network;
        // otherwise isConnectedOrConnecting decides it.
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                result = ni.isConnectedOrConnecting();
            } else {
                result = false;
            }
        }
        return result;
    }
}
