/*
 * Runs the voice verification factor end to end under Robolectric against a local HTTP server that
 * answers the speaker API. setUp builds the SDK on the test application, turns the voice enroll
 * preference on and sets the phrase the server reports as spoken. tearDown clears the shadow audio
 * source and stops the server. Each test first writes an enrolment WAV with recordEnrolment and
 * then calls verify, which opens the phrase screen, plays a tone into its microphone, taps verify
 * and waits for the result screen to finish. In these tests a tone at the enrolment frequency is
 * accepted and a different frequency is rejected.
 */
package com.ixdevik.blockid.voice.voiceverification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;


import com.ixdevik.blockid.AppBlockIdSDK;
import com.ixdevik.blockid.R;
import com.ixdevik.blockid.voice.ToneMicrophone;
import com.ixdevik.blockid.voice.voiceenrollment.waverecorder.WavRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.SpeakerApi;
import standin.StandInServer;

/** The voice factor (verify a fresh recording against the enrolled voice). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VoiceVerificationSDKTest {

    /**
     * The same PHRASE goes to the server as what was said and to the SDK as what is expected, and
     * verify checks that the phrase screen shows it.
     */
    private static final String PHRASE = "my voice is my passport verify me";
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() {
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        // The instance is not kept; it is built only for what its constructor does to the
        // application.
        new AppBlockIdSDK(app);
        // precondition: a granted licence with the voice module (OK4)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefs_is_enable_Voice_enroll", true).commit();
        server.speaker.setSpokenPhrase(PHRASE);
    }

    @After
    public void tearDown() {
        // The ShadowAudioRecord source is static state, so clearing it stops one test's tone from
        // feeding the next test's recordings.
        ShadowAudioRecord.clearSource();
        server.stop();
    }

    @Test
    public void acceptsTheEnrolledVoiceAndRejectsAnother() throws Exception {
        // The returned microphone plays the same 180 Hz tone as the enrolment, so the first verify
        // below must be accepted.
        ToneMicrophone user = recordEnrolment(180);

        Intent accepted = verify(user);
        assertTrue(accepted.getBooleanExtra("isVoiceVerified", false));
        // An accepted verify leaves the profile id in the default preferences, and the enroll path
        // for that id is built from it.
        String profileId = PreferenceManager.getDefaultSharedPreferences(app).getString("ENROLLED_VOICE_PROFILE_ID", null);
        assertNotNull(profileId);
        String enroll = SpeakerApi.BASE_PATH + "verificationProfiles/" + profileId + "/enroll";
        // By this point the server has had exactly 3 enroll requests for the stored profile.
        assertEquals(3, server.received(SpeakerApi.HOST, enroll).size());

        // Enrolment called with the stored profile id enrols that profile once more and verifies it.
        List<String> calls = new CopyOnWriteArrayList<>();
        // The service is called directly with the stored id, and the proxy communicator records
        // each callback as a string.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new EnrolledVoiceVerificationService(host, "voice-key", communicator(calls)).callServiceForEnrollVoiceRecord(profileId);
        // The service answers asynchronously, so the main looper runs until the first callback is
        // recorded.
        ToneMicrophone.runLooperUntil(() -> !calls.isEmpty());
        assertEquals("isVoiceHasVerified [true, " + profileId + "]", calls.get(0));
        // The direct call adds one enroll request, so the count goes from 3 to 4.
        assertEquals(4, server.received(SpeakerApi.HOST, enroll).size());

        // A 420 Hz tone differs from the enrolled 180 Hz voice, so the result is not verified and
        // carries the message "Invalid phrase".
        Intent rejected = verify(ToneMicrophone.speaking(420));
        assertFalse(rejected.getBooleanExtra("isVoiceVerified", true));
        assertEquals("Invalid phrase", rejected.getStringExtra("message"));
    }

    @Test
    public void aRejectedEnrolmentCheckOrAFailedProfileLookupFinishesAsNotVerified() throws Exception {
        recordEnrolment(180);
        // No stored profile: a new one is enrolled with the recording and checked against another voice.
        Intent rejected = verify(ToneMicrophone.speaking(420));
        assertFalse(rejected.getBooleanExtra("isVoiceVerified", true));
        assertEquals("Invalid phrase", rejected.getStringExtra("message"));

        // A random UUID is an id the server has never created, so the lookup fails with "Voice
        // profile not found".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ENROLLED_VOICE_PROFILE_ID", UUID.randomUUID().toString()).commit();
        Intent notFound = verify(ToneMicrophone.speaking(180));
        assertFalse(notFound.getBooleanExtra("isVoiceVerified", true));
        assertEquals("Voice profile not found", notFound.getStringExtra("message"));

        // This overrides the profiles route so it answers status 200 with an error body; the test
        // expects that error text as the message, so a 200 status alone does not count as
        // verified.
        server.route(SpeakerApi.HOST, SpeakerApi.BASE_PATH + "verificationProfiles/",
                exchange -> StandInServer.sendJson(exchange, 200, "{\"error\":\"InternalError\"}"));
        Intent failed = verify(ToneMicrophone.speaking(180));
        assertFalse(failed.getBooleanExtra("isVoiceVerified", true));
        assertEquals("InternalError", failed.getStringExtra("message"));
    }

    /** The enrolment recording of the user's voice, as voice enrolment leaves it; returns the user's voice. */
    private static ToneMicrophone recordEnrolment(double hertz) {
        ToneMicrophone user = ToneMicrophone.speaking(hertz);
        // The recording is written to the path the verification service reads its enrolled voice
        // from.
        WavRecorder enrolment = new WavRecorder(EnrolledVoiceVerificationService.getEnrolledVoiceFilePathName());
        // startRecording runs on its own thread, and its checked exception is rethrown unchecked
        // because a Runnable cannot throw one.
        Thread recording = new Thread(() -> {
            try {
                enrolment.startRecording();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The recording thread starts while the tone plays, and it is stopped only after speak
        // returns.
        user.speak(recording::start);
        enrolment.stopRecording();
        return user;
    }

    /** A communicator that notes each call as "method [arguments]". */
    private static EnrolledVoiceVerificationService.EnrolledVoiceVerificationServiceCommunicator communicator(List<String> calls) {
        // A dynamic proxy implements every method of the communicator interface, so any callback
        // the service makes is recorded without writing each method.
        return (EnrolledVoiceVerificationService.EnrolledVoiceVerificationServiceCommunicator) Proxy.newProxyInstance(
                VoiceVerificationSDKTest.class.getClassLoader(),
                new Class<?>[]{EnrolledVoiceVerificationService.EnrolledVoiceVerificationServiceCommunicator.class},
                (proxy, method, args) -> {
                    // For example, isVoiceHasVerified(true, id) is recorded as "isVoiceHasVerified
                    // [true, id]", the form the first test compares against.
                    calls.add(method.getName() + " " + Arrays.toString(args));
                    return null;
                });
    }

    /** Runs the voice factor once with what the microphone hears; returns the screen's result. */
    private Intent verify(ToneMicrophone mic) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK is started with request code 300; it launches its phrase screen for a result on
        // the host.
        new VoiceVerificationSDK("voice-key").callVoiceVerificationSdk(host, 300, PHRASE);
        // The intent the SDK started is reopened as SelectedPhraseVerificationActivity, because
        // Robolectric only records started activities and does not open them.
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        SelectedPhraseVerificationActivity record =
                Robolectric.buildActivity(SelectedPhraseVerificationActivity.class, started).setup().get();
        assertEquals(PHRASE, ((TextView) record.findViewById(R.id.txt_enrolled_phrase)).getText().toString());
        // The tap on verify happens while the tone plays, so the screen records the microphone
        // input.
        mic.speakInto(record, () -> record.findViewById(R.id.btn_voice_verifiy).performClick());

        Intent next = shadowOf(record).getNextStartedActivity();
        VerificationViaVoiceActivity screen = Robolectric.buildActivity(VerificationViaVoiceActivity.class, next).setup().get();
        // The result screen posts its work to the main looper, so the looper runs until the screen
        // calls finish.
        ToneMicrophone.runLooperUntil(screen::isFinishing);
        // The result code is RESULT_OK for both accepted and rejected voices; the outcome is in
        // the isVoiceVerified and message extras.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }
}
