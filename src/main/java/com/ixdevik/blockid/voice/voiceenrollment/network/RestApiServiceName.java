package com.ixdevik.blockid.voice.voiceenrollment.network;

/**
 * Holds the REST API method names used by the voice service requests.
 */

public class RestApiServiceName {

    /**
     * Path segments appended to the Retrofit base URL, which must end in "/".
     */
    public static final String verificationProfiles = "verificationProfiles";
    public static final String verificationPhrases = "verificationPhrases";

}
