package com.pelvatix.verizonidauth.utils;

import android.util.Log;

import timber.log.Timber;

/**
 * Timber tree that writes every line to android.util.Log, so the app's own lines are in the log
 * buffer that ShowLogcatActivity dumps with "logcat -d".
 */
public class ReleaseTree extends Timber.Tree {

    private static final String DEFAULT_TAG = "VerizonApp";
    /** Longest message Log writes in one entry; longer ones are split. */
    private static final int MAX_LOG_LENGTH = 4000;

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        String logTag = (tag != null) ? tag : DEFAULT_TAG;
        // For example, a 9000-character message gives entries of 4000, 4000 and 1000 characters;
        // an empty message writes nothing.
        for (int start = 0; start < message.length(); start += MAX_LOG_LENGTH) {
            int end = Math.min(message.length(), start + MAX_LOG_LENGTH);
            Log.println(priority, logTag, message.substring(start, end));
        }
    }
}
