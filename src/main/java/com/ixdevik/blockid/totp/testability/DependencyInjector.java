package com.ixdevik.blockid.totp.testability;

import android.content.Context;

import com.ixdevik.blockid.totp.OtpProvider;
import com.ixdevik.blockid.totp.OtpSource;
import com.ixdevik.blockid.totp.TotpClock;

/**
 * Hands out the objects the TOTP screens share: the application context and the OTP provider.
 */
public class DependencyInjector {

    /**
     * Every access is synchronized, so a context set on one thread is seen by reads on another.
     */
    private static Context sContext;

    private DependencyInjector() {
    }

    /**
     * The application context set by AuthenticatorApplication.onCreate (null before that).
     */
    public static synchronized Context getContext() {
        return sContext;
    }

    public static synchronized void setContext(Context context) {
        sContext = context;
    }

    /**
     * An OTP provider with the default 30-second counter and the wall clock. The name only labels
     * the caller: the code itself comes from TotpHelper with the DID.
     */
    public static OtpSource getOtpProvider(String name) {
        // Each call builds a new provider and clock, so callers share no state.
        return new OtpProvider(new TotpClock());
    }
}
