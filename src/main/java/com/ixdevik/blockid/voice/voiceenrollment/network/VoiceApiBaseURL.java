/*
 * Base URLs for the Retrofit services; each ends in a slash so relative endpoint paths append
 * after it.
 */
package com.ixdevik.blockid.voice.voiceenrollment.network;

public class VoiceApiBaseURL {

    public static final String BASE_URL = "https://api.service.example/v1/registry/";

    public static final String QRCODE_BASE_URL="https://demo.service.example/v1/registry/";
    public static final String VOICE_PHRASE_URL = "https://westus.api.cognitive.microsoft.com/spid/v1.0/";

}
