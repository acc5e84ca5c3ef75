package com.pelvatix.verizonidauth.utils;

import timber.log.Timber;

/**
 * The app's log calls. They go through Timber, so they reach whatever tree VerizonApp planted
 * (ReleaseTree).
 */
public class AppLogger {

    /**
     * The tag applies to this one call only; Timber clears it after the line is logged.
     */
    public static void LogD(String tag, String message) {
        Timber.tag(tag).d(message);
    }

    public static void LogE(String tag, String message) {
        Timber.tag(tag).e(message);
    }
}
