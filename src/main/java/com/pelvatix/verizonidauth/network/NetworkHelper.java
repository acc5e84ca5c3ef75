/*
 * Static helpers that check connectivity through ConnectivityReceiver and tell the user when it is
 * lost; the class also implements that receiver's listener interface. Message and color live in
 * static fields shared by every caller.
 */
package com.pelvatix.verizonidauth.network;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

public class NetworkHelper implements ConnectivityReceiver.ConnectivityReceiverListener {

    private static Snackbar snackbar ;
    private static String message = "";
    private static int color;
    private static TextView textView;
    private static View sbView;

    public static boolean isInternetConnectionAvailable(Context context) {
        return ConnectivityReceiver.isConnected(context);
    }

    public static void showSnack(boolean isConnected, Context context) {
        if (isConnected) {
            message = "Good! Connected to Internet";
            color = Color.WHITE;
        } else {
            message = "Sorry! Not connected to internet, please connect internet to resume the application";
            color = Color.RED;
            // Only the disconnected branch displays anything, as a long Toast; the connected
            // branch just updates the static message and color.
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {


    }
}
