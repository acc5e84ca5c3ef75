package com.ixdevik.blockid.totp;

import java.util.Collection;

/**
 * Holds the counter and clock used for time-based One Time Passcodes.
 */
public class OtpProvider implements OtpSource {

    /** Default interval in seconds used for generating otpcode */
    public static final int DEFAULT_INTERVAL = 30;

    /** Counter used for generating TOTP based codes. */
    private final TotpCounter mTotpCounter;

    /** Clock used for generating TOTP based codes. */
    private final TotpClock mTotpClock;

    /**
     * Counter used to generate time-based codes.
     */
    @Override
    public TotpCounter getTotpCounter() {
        return mTotpCounter;
    }

    /**
     * Clock used to generate the time-dependent OTP for TOTP based accounts.
     */
    @Override
    public TotpClock getTotpClock() {
        return mTotpClock;
    }

    /**
     * Construct an OTPProvider with a {@link TotpCounter} using the given time step.
     * @param totpCounterTimeStepInSec - Parameter for the {@link TotpCounter}
     * @param totpClock - Parameter for the {@link TotpClock}
     */
    public OtpProvider(int totpCounterTimeStepInSec, TotpClock totpClock) {
        // The time step is passed unchecked to TotpCounter, which decides how to treat zero or
        // negative values.
        mTotpCounter = new TotpCounter(totpCounterTimeStepInSec);
        mTotpClock = totpClock;
    }

    /**
     * Construct an OTPProvider. This constructor will use a default
     * TOTP counter step value of {@value #DEFAULT_INTERVAL} seconds.
     * @param totpClock - Clock for use in OTP computation
     */
    public OtpProvider(TotpClock totpClock) {
        this(DEFAULT_INTERVAL, totpClock);
    }

    /**
     * Returns zero without adding to outAccounts.
     */
    @Override
    public int enumerateAccounts(Collection<String> outAccounts) {
        return 0;
    }

    /**
     * Always returns null; callers must not expect a code from this class.
     */
    @Override
    public String getNextCode(String email) throws OtpSourceException {
        return null;
    }

    /**
     * Always returns null regardless of the challenge.
     */
    @Override
    public String respondToChallenge(String email, String challenge) throws OtpSourceException {
        return null;
    }
}
