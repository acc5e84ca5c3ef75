/*
 * Starts one of two host-app screens by class name from the SDK's application context, clearing
 * the task so the started screen is the only one left on it.
 */
package com.ixdevik.blockid.CommonUtils;

import android.content.Intent;

import com.ixdevik.blockid.AppBlockIdSDK;

/**
 * Returns from the SDK to the host application's screens, which the SDK knows only by name.
 */
public class Utils {

    private static final String SPLASH_ACTIVITY = "com.pelvatix.verizonidauth.ui.SplashActivity";
    private static final String LANDING_ACTIVITY = "com.pelvatix.verizonidauth.ui.LandingActivity";

    public static void callAppSplashActivity() {
        startAppActivity(SPLASH_ACTIVITY);
    }

    public static void callAppLandingActivyt() {
        startAppActivity(LANDING_ACTIVITY);
    }

    private static void startAppActivity(String className) {
        try {
            // Class.forName throws ClassNotFoundException when the host app has no class by that
            // name; the exception is only printed and no screen starts.
            Intent intent = new Intent(AppBlockIdSDK.getSDKInstance(), Class.forName(className));
            // NEW_TASK is needed because the start comes from an application context, not an
            // activity; CLEAR_TASK removes the screens already on that task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            AppBlockIdSDK.getSDKInstance().startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
