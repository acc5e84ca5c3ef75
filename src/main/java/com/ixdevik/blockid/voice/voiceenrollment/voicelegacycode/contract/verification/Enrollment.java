package com.ixdevik.blockid.voice.voiceenrollment.voicelegacycode.contract.verification;

/**
 * Reply to one enrollment recording, mapped by Gson.
 */
public class Enrollment {
    public String enrollmentStatus;
    /**
     * Both counts stay 0 when the reply lacks them, since Gson leaves primitives at their
     * defaults.
     */
    public int enrollmentsCount;
    public int remainingEnrollments;
}
