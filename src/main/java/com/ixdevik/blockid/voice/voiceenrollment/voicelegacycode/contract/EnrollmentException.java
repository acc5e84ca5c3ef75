package com.ixdevik.blockid.voice.voiceenrollment.voicelegacycode.contract;

/**
 * Thrown when the speaker service refuses or cannot take an enrollment.
 */
public class EnrollmentException extends Exception {
    /**
     * Carries only a message, with no cause or status code apart from the text.
     */
    public EnrollmentException(String message) {
        super(message);
    }
}
