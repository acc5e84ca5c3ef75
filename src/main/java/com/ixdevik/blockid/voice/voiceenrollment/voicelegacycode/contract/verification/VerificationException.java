package com.ixdevik.blockid.voice.voiceenrollment.voicelegacycode.contract.verification;

/**
 * Thrown when the speaker service refuses or cannot run a verification.
 */
public class VerificationException extends Exception {
    /**
     * The message holds the status and reply body, or the network error text.
     */
    public VerificationException(String message) {
        super(message);
    }
}
