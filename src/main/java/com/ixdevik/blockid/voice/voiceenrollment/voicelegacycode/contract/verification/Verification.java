package com.ixdevik.blockid.voice.voiceenrollment.voicelegacycode.contract.verification;

/**
 * Reply to one verification recording, mapped by Gson.
 */
public class Verification {
    /**
     * Null when the reply has no result or an unknown one, so check it before switching on it.
     */
    public Result result;
    public double confidence;
    public String phrase;
}
