package com.ixdevik.blockid.totp;

import org.apache.commons.codec.binary.Base32;

import java.security.SecureRandom;

/**
 * Secret and time-interval helpers for {@link TotpHelper}.
 */
public class TOTPUtils {

    /** Bytes of a generated secret (80 bits, 16 Base32 characters). */
    private static final int SECRET_SIZE = 10;

    /**
     * A new random secret, Base32 encoded.
     */
    public static String generateSecret() {
        // Ten bytes is 80 bits, a multiple of 5, so Base32 gives exactly 16 characters with no
        // padding.
        byte[] buffer = new byte[SECRET_SIZE];
        new SecureRandom().nextBytes(buffer);
        return new Base32().encodeAsString(buffer);
    }

    /**
     * The RFC 6238 counter value now: Unix seconds / {@value OtpProvider#DEFAULT_INTERVAL}, read
     * through the same counter and clock the passcode countdown uses.
     */
    public static long getCurrentInterval() {
        TotpClock clock = new TotpClock();
        // The milliseconds are truncated first. For example, 59,999 ms becomes 59 s, which is
        // counter 1 with a 30 s interval.
        return new TotpCounter(OtpProvider.DEFAULT_INTERVAL)
                .getValueAtTime(Utilities.millisToSeconds(clock.nowMillis()));
    }
}
