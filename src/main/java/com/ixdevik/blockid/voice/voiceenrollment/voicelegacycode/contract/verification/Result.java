package com.ixdevik.blockid.voice.voiceenrollment.voicelegacycode.contract.verification;

/**
 * Outcome of a verification.
 */
public enum Result {
    /**
     * Gson matches these names exactly, including case, and an unknown value maps to null.
     */
    ACCEPT,
    REJECT
}
