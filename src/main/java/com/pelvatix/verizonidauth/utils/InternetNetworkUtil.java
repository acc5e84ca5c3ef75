package com.pelvatix.verizonidauth.utils;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import com.pelvatix.verizonidauth.network.ConnectivityReceiver;

/**
 * Connection check, offline message and the network settings screen, for the app's screens.
 */
public class InternetNetworkUtil {

    public static boolean isInternetConnected(Activity activity) {
        return ConnectivityReceiver.isConnected(activity);
    }

    public static void showInternetMessage(Activity activity) {
        Toast.makeText(activity, "No internet connection. Please check your network settings.", Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the system's network settings screen when there is no connection to use.
     */
    public static void openSettings(Activity activity) {
        // When a connection exists nothing opens, so calling this while online does nothing.
        if (!isInternetConnected(activity)) {
            activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }
}
