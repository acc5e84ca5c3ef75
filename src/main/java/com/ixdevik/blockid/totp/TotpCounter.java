package com.ixdevik.blockid.totp;

/**
 * Maps time (seconds since 1970-01-01 UTC) to the TOTP counter value T = floor(time / timeStep)
 * of RFC 6238, counting from the Unix epoch.
 */
public class TotpCounter {

    /** Length of one counter step in seconds. */
    private final long mTimeStep;

    /**
     * @param timeStep length of one step in seconds; must be positive.
     */
    public TotpCounter(long timeStep) {
        if (timeStep < 1) {
            throw new IllegalArgumentException("Time step must be positive: " + timeStep);
        }
        mTimeStep = timeStep;
    }

    public long getTimeStep() {
        return mTimeStep;
    }

    /**
     * Counter value at the given time, e.g. 59 s with a 30 s step gives 1.
     */
    public long getValueAtTime(long time) {
        // floorDiv rounds toward minus infinity, so each value covers one whole step even before
        // 1970. For example, -1 s gives -1.
        return Math.floorDiv(time, mTimeStep);
    }

    /**
     * Time (seconds) at which the given counter value starts.
     */
    public long getValueStartTime(long value) {
        // Inverse of getValueAtTime. For example, value 2 with a 30 s step starts at 60 s.
        return value * mTimeStep;
    }
}
