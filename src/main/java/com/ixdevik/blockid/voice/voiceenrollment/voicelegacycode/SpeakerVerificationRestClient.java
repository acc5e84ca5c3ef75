/*
 * Sends one audio recording per call to a remote speaker-verification service and maps the JSON
 * reply with Gson. enroll and verify only build the endpoint URL from the profile id and hand the
 * stream to post, which reads it fully, posts it with the subscription key header and returns the
 * body. Any non-success status arrives as an IOException, which each public method rethrows as its
 * own checked exception. Calls block the calling thread, so they belong off the main thread.
 */
package com.ixdevik.blockid.voice.voiceenrollment.voicelegacycode;

import com.google.gson.Gson;
import com.ixdevik.blockid.apicluster.HostSetting;
import com.ixdevik.blockid.voice.voiceenrollment.voicelegacycode.contract.EnrollmentException;
import com.ixdevik.blockid.voice.voiceenrollment.voicelegacycode.contract.verification.Enrollment;
import com.ixdevik.blockid.voice.voiceenrollment.voicelegacycode.contract.verification.Verification;
import com.ixdevik.blockid.voice.voiceenrollment.voicelegacycode.contract.verification.VerificationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Blocking client of the speaker verification service: posts one WAV recording per call.
 */
public class SpeakerVerificationRestClient {

    private static final String SERVICE_URL = "https://westus.api.cognitive.microsoft.com/spid/v1.0/";
    private static final MediaType AUDIO = MediaType.parse("application/octet-stream");

    private final String subscriptionKey;
    /**
     * One OkHttp client per instance, configured through HostSetting before it is built.
     */
    private final OkHttpClient client = HostSetting.apply(new OkHttpClient.Builder()).build();
    private final Gson gson = new Gson();

    public SpeakerVerificationRestClient(String subscriptionKey) {
        this.subscriptionKey = subscriptionKey;
    }

    /**
     * Adds the recording to the profile's enrollments.
     */
    public Enrollment enroll(InputStream audio, UUID profileId) throws EnrollmentException {
        try {
            String reply = post(SERVICE_URL + "verificationProfiles/" + profileId + "/enroll", audio);
            // A successful reply with an empty body makes Gson return null here, not an
            // Enrollment.
            return gson.fromJson(reply, Enrollment.class);
        } catch (IOException e) {
            // Only the message is kept, e.g. "401 " followed by the reply body from post.
            throw new EnrollmentException(e.getMessage());
        }
    }

    /**
     * Checks the recording against the profile's enrollments.
     */
    public Verification verify(InputStream audio, UUID profileId) throws VerificationException {
        try {
            String reply = post(SERVICE_URL + "verify?verificationProfileId=" + profileId, audio);
            return gson.fromJson(reply, Verification.class);
        } catch (IOException e) {
            throw new VerificationException(e.getMessage());
        }
    }

    private String post(String url, InputStream audio) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The caller's stream is closed here once read, even when reading fails, so it cannot be
        // reused.
        try (InputStream in = audio) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        }
        Request request = new Request.Builder()
                .url(url)
                .header("Ocp-Apim-Subscription-Key", String.valueOf(subscriptionKey))
                .post(RequestBody.create(bytes.toByteArray(), AUDIO))
                .build();
        try (Response response = client.newCall(request).execute()) {
            // A missing body is read as "", so the error message below still has a status code.
            String body = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                // The body is read before this check, so a refused call still reports the
                // service's reply text.
                throw new IOException(response.code() + " " + body);
            }
            return body;
        }
    }
}
