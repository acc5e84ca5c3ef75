/*
 * Runs voice enrolment end to end. VoiceEnrollingSdk starts VoiceDetectionActivity, which talks to
 * StandInServer's speaker API, while ToneMicrophone feeds tones in as AudioRecord input. The
 * helper open waits until the phrase list and a remaining count of 3 are shown. The helper enrol
 * records one tone per call and waits for the count to drop or the screen to finish. The tests
 * cover a finished enrolment and its result, a rejected voice reopening the screen, a rotation
 * mid-recording, message reporting in VoiceDetectionServices, and a missing licence. tearDown
 * clears the shared audio source and stops the server.
 */
package com.ixdevik.blockid.voice.voiceenrollment.voiceabstraction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdevik.blockid.AppBlockIdSDK;
import com.ixdevik.blockid.R;
import com.ixdevik.blockid.voice.ToneMicrophone;
import com.ixdevik.blockid.voice.voiceenrollment.ui.VoiceDetectionActivity;
import com.ixdevik.blockid.voice.voiceenrollment.ui.service.VoiceDetectionServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import okhttp3.OkHttpClient;

import standin.SpeakerApi;
import standin.StandInServer;

/** Voice enrolment through the SDK screen against the speaker stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VoiceEnrollingSdkTest {

    private StandInServer server;

    @Before
    public void setUp() {
        server = StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        new AppBlockIdSDK(app);
        // precondition: a granted licence with the voice module (OK4)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefs_is_enable_Voice_enroll", true).commit();
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        server.stop();
    }

    @Test
    public void enrolsThreeRecordingsThenReturnsTheVerifiedVoice() {
        // Captures what the OkHttpClient logger writes during this test so the assertions below
        // can read it; the handler is removed after the run so it does not carry over into other
        // tests.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        StreamHandler okHttpLog = new StreamHandler(log, new SimpleFormatter());
        Logger.getLogger(OkHttpClient.class.getName()).addHandler(okHttpLog);
        VoiceDetectionActivity screen = open().get();
        RecyclerView phrases = screen.findViewById(R.id.phrase_recycler_view);
        // Row 1 is picked, which is why open waits for more than one phrase row.
        TextView row = phrases.getChildAt(1).findViewById(R.id.txt_voice_phrase);
        String phrase = row.getText().toString();
        row.performClick();
        // Tells the server which phrase the recordings say, matching the row the click just
        // selected.
        server.speaker.setSpokenPhrase(phrase);

        // Three tones at one pitch, one for each of the 3 remaining enrolments that open waited
        // for.
        enrol(screen, 180, 180, 180);
        ToneMicrophone.runLooperUntil(screen::isFinishing);
        Logger.getLogger(OkHttpClient.class.getName()).removeHandler(okHttpLog);
        // StreamHandler buffers its output, so it must be flushed before log is read.
        okHttpLog.flush();

        ShadowActivity shadow = shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertTrue(result.getBooleanExtra("isVoiceEnrolled", false));
        assertEquals(phrase, result.getStringExtra("enrolledVoicePhrase"));
        String profileId = result.getStringExtra("enrolledVoiceId");
        List<StandInServer.Received> enrolments =
                server.received(SpeakerApi.HOST, SpeakerApi.BASE_PATH + "verificationProfiles/" + profileId + "/enroll");
        assertEquals(3, enrolments.size());
        // The key given to VoiceEnrollingSdk must arrive as the subscription header.
        assertEquals("voice-key", enrolments.get(0).header("Ocp-Apim-Subscription-Key"));
        assertEquals(1, server.received(SpeakerApi.HOST, SpeakerApi.BASE_PATH + "verify").size());
        // The voice client's log shows neither the subscription key nor a body.
        String logged = log.toString();
        // The header name must appear, which proves that headers are logged at all and gives the
        // negative checks below their meaning.
        assertTrue(logged.contains("Ocp-Apim-Subscription-Key"));
        assertFalse(logged.contains("YOUR_SUBSCRIPTION_KEY"));
        assertFalse(logged.contains("{\"locale\":\"en-us\"}"));
        assertFalse(logged.contains(phrase));
    }

    @Test
    public void aRejectedVoiceReopensTheScreenWithTheKeyAndClosesThisOne() {
        VoiceDetectionActivity screen = open().get();
        // The third tone's pitch differs from the first two; this run is expected to end in a
        // reopened screen, not a result.
        enrol(screen, 180, 180, 420);
        // Waits for the screen to start another activity instead of finishing with a result.
        ToneMicrophone.runLooperUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);

        Intent again = shadowOf(screen).getNextStartedActivity();
        assertEquals(VoiceDetectionActivity.class.getName(), again.getComponent().getClassName());
        // The reopened screen must carry the same apiKey extra so the retry uses the original key.
        assertEquals("voice-key", again.getStringExtra("apiKey"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRotationWhileRecordingClosesTheRecordingAndEnrolmentGoesOn() {
        ActivityController<VoiceDetectionActivity> controller = open();
        // Starts one recording and waits for a second of audio, but leaves the recording dialog
        // open.
        ToneMicrophone.speaking(180).speak(() -> controller.get().findViewById(R.id.btn_voice_enroll).performClick());

        // Recreates the activity, as a configuration change would, while the dialog is showing.
        controller.recreate();
        VoiceDetectionActivity screen = controller.get();
        TextView remaining = screen.findViewById(R.id.txt_remaining_enroll_count);
        // The new instance must show 3 enrolments still to go, and no fragment tagged "dialog" may
        // remain.
        ToneMicrophone.runLooperUntil(() -> "3".contentEquals(remaining.getText()));
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("dialog"));
        // One more recording shows that enrolment still proceeds on the recreated screen.
        enrol(screen, 180);
    }

    @Test
    public void servicesReportAMissingProfileIdAndAFailedProfileListAsMessages() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        // A dynamic proxy records only the names of the communicator methods called and returns
        // null, so no real screen is needed.
        VoiceDetectionServices.VoiceServiceCommunicator screen = (VoiceDetectionServices.VoiceServiceCommunicator) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{VoiceDetectionServices.VoiceServiceCommunicator.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VoiceDetectionServices services = new VoiceDetectionServices(host, screen, "voice-key");

        // a recording to upload, before any profile id is stored
        Files.write(Paths.get(VoiceDetectionServices.getFilePathName()), new byte[44]);
        services.callServiceForUpLoadVoiceRecord();
        // Waits for the upload attempt to report back; the final assertion expects
        // voiceRecognitionMessage.
        ToneMicrophone.runLooperUntil(() -> calls.size() == 1);

        // Routes the profile-list path to a 500 JSON error so that getProfiles takes its failure
        // path.
        server.route(SpeakerApi.HOST, SpeakerApi.BASE_PATH + "verificationProfiles",
                exchange -> StandInServer.sendJson(exchange, 500, "{\"error\":\"InternalError\"}"));
        services.getProfiles();
        ToneMicrophone.runLooperUntil(() -> calls.size() == 2);
        // Both failures must be reported through the same message method, and nothing else may be
        // called.
        assertEquals(Arrays.asList("voiceRecognitionMessage", "voiceRecognitionMessage"), calls);
    }

    @Test
    public void withoutTheVoiceLicenceStartsNothing() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("prefs_is_enable_Voice_enroll", false).commit();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // With the voice flag false, the SDK must start no activity and show the licence-invalid
        // toast instead.
        new VoiceEnrollingSdk("voice-key").callVoiceEnrollingSdk(host, 200);
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(host.getString(R.string.license_not_valid), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the enrolment screen as the SDK starts it and waits for its phrases and new profile. */
    private static ActivityController<VoiceDetectionActivity> open() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new VoiceEnrollingSdk("voice-key").callVoiceEnrollingSdk(host, 200);
        // The started intent is reused as is, so the apiKey extra reaches the screen just as it
        // would from a real caller.
        Intent started = shadowOf(host).getNextStartedActivity();
        ActivityController<VoiceDetectionActivity> controller = Robolectric.buildActivity(VoiceDetectionActivity.class, started).setup();
        RecyclerView phrases = controller.get().findViewById(R.id.phrase_recycler_view);
        TextView remaining = controller.get().findViewById(R.id.txt_remaining_enroll_count);
        // Both conditions are needed: row 1 must exist for getChildAt(1) in the first test, and
        // the count must already read 3 before enrol compares against it.
        ToneMicrophone.runLooperUntil(() -> phrases.getChildCount() > 1 && "3".contentEquals(remaining.getText()));
        return controller;
    }

    /** Records one enrolment per tone, each waiting for the server's count or the screen's end. */
    private static void enrol(VoiceDetectionActivity screen, double... hertz) {
        TextView remaining = screen.findViewById(R.id.txt_remaining_enroll_count);
        for (int i = 0; i < hertz.length; i++) {
            ToneMicrophone.speaking(hertz[i]).speakInto(screen, () -> screen.findViewById(R.id.btn_voice_enroll).performClick());
            // After the i-th recording the count should read 2 - i, so three tones give 2, 1, 0.
            String expected = String.valueOf(2 - i);
            // The isFinishing check lets the wait end when the screen closes instead of updating
            // the count, for example after the last recording.
            ToneMicrophone.runLooperUntil(() -> expected.contentEquals(remaining.getText()) || screen.isFinishing());
        }
    }
}
