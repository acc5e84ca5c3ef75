package com.ixdevik.blockid.totp;

/**
 * Time unit conversions used by the TOTP classes.
 */
public class Utilities {

    public static final long SECOND_IN_MILLIS = 1000;

    private Utilities() {
    }

    public static long secondsToMillis(long timeSeconds) {
        return timeSeconds * SECOND_IN_MILLIS;
    }

    public static long millisToSeconds(long timeMillis) {
        // Integer division drops the milliseconds. For example, 1,999 ms gives 1 s.
        return timeMillis / SECOND_IN_MILLIS;
    }
}
