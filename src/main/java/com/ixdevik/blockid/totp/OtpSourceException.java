package com.ixdevik.blockid.totp;

/**
 * Exception thrown by an {@link OtpSource} under exceptional conditions.
 */
public class OtpSourceException extends Exception {
    /**
     * Checked exception, so every getNextCode or respondToChallenge caller must handle it.
     */
    public OtpSourceException(String message) {
        super(message);
    }

    public OtpSourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
