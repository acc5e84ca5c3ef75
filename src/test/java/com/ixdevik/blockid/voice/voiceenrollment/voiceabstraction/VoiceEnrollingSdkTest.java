package com.ixdevik.blockid.voice.voiceenrollment.voiceabstraction;

import static org.junit.Assert.assertEquals;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.SpeakerApi;
import standin.StandInServer;

/** J16a: voice enrolment through the SDK screen against the speaker stand-in. */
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
        ToneMicrophone mic = ToneMicrophone.speaking(180);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new VoiceEnrollingSdk("voice-key").callVoiceEnrollingSdk(host, 200);
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        VoiceDetectionActivity screen = Robolectric.buildActivity(VoiceDetectionActivity.class, started).setup().get();

        RecyclerView phrases = screen.findViewById(R.id.phrase_recycler_view);
        TextView remaining = screen.findViewById(R.id.txt_remaining_enroll_count);
        ToneMicrophone.runLooperUntil(() -> phrases.getChildCount() > 1 && "3".contentEquals(remaining.getText()));
        TextView row = phrases.getChildAt(1).findViewById(R.id.txt_voice_phrase);
        String phrase = row.getText().toString();
        row.performClick();
        server.speaker.setSpokenPhrase(phrase);

        for (int left = 2; left >= 0; left--) {
            mic.speakInto(screen, () -> screen.findViewById(R.id.btn_voice_enroll).performClick());
            String expected = String.valueOf(left);
            ToneMicrophone.runLooperUntil(() -> expected.contentEquals(remaining.getText()) || screen.isFinishing());
        }
        ToneMicrophone.runLooperUntil(screen::isFinishing);

        ShadowActivity shadow = shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertTrue(result.getBooleanExtra("isVoiceEnrolled", false));
        assertEquals(phrase, result.getStringExtra("enrolledVoicePhrase"));
        String profileId = result.getStringExtra("enrolledVoiceId");
        List<StandInServer.Received> enrolments =
                server.received(SpeakerApi.HOST, SpeakerApi.BASE_PATH + "verificationProfiles/" + profileId + "/enroll");
        assertEquals(3, enrolments.size());
        assertEquals("voice-key", enrolments.get(0).header("Ocp-Apim-Subscription-Key"));
        assertEquals(1, server.received(SpeakerApi.HOST, SpeakerApi.BASE_PATH + "verify").size());
    }

    @Test
    public void withoutTheVoiceLicenceStartsNothing() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("prefs_is_enable_Voice_enroll", false).commit();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new VoiceEnrollingSdk("voice-key").callVoiceEnrollingSdk(host, 200);
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(host.getString(R.string.license_not_valid), ShadowToast.getTextOfLatestToast());
    }
}
