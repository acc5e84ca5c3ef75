package com.ixdevik.blockid.totp;

/**
 * Clock read by the TOTP counter and the countdown: the device's wall-clock time.
 */
public class TotpClock {

    /**
     * Current time in milliseconds since 1970-01-01 UTC.
     */
    public long nowMillis() {
        // Wall-clock time, so changing the device clock also moves the counter.
        return System.currentTimeMillis();
    }
}
