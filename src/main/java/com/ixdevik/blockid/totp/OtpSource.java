package com.ixdevik.blockid.totp;

import java.util.Collection;

/**
 * An OTP code source that supports generating the next OTP code for a secret (string) key.
 */
public interface OtpSource {

    /**
     * Retrieves a list of all OTP-based accounts.
     *
     * @param outAccounts - A collection of valid account names.
     * @return Number of accounts added to out
     */
    int enumerateAccounts(Collection<String> outAccounts);

    /**
     * Gets the next verification code for the specified account.
     * @param email Email Id of the account for which to compute the next verification code
     * @throws OtpSourceException if the code cannot be computed.
     */
    String getNextCode(String email) throws OtpSourceException;

    /**
     * Returns the next verification code for the specified account, using the given
     * challenge as input.
     * @param email Email Id of the account for which to compute the next verification code
     * @param challenge The challenge to be used in computing the next verification code.
     * @return The next verification code for the given account, in response to a challenge.
     */
    String respondToChallenge(String email, String challenge) throws OtpSourceException;

    /**
     * Counter used to generate time-based codes.
     */
    TotpCounter getTotpCounter();

    /**
     * Clock used to generate the time-dependent OTP for TOTP based accounts.
     */
    TotpClock getTotpClock();
}
