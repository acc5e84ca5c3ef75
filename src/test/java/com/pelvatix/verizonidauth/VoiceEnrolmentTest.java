package com.pelvatix.verizonidauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ixdevik.blockid.voice.voiceenrollment.ui.VoiceDetectionActivity;
import com.pelvatix.verizonidauth.helper.KeyChainService;
import com.pelvatix.verizonidauth.ui.LandingActivity;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;
import com.pelvatix.verizonidauth.utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import standin.StandInServer;

/** From the app: the Identity Safe voice row enrols and VoiceHelper stores voicedata locally and on the server. */
@RunWith(RobolectricTestRunner.class)
public class VoiceEnrolmentTest {

    private StandInServer server;

    @Before
    public void setUp() {
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void voiceRowEnrolsAndStoresTheVoiceInTheRecordAndOnTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RegisteredUser user = RegisteredUser.register(server, "12345678");
        AppDriver.device(true);
        // precondition: a granted licence with the voice module (OK4), and the microphone allowed
        SharedPrefsUtils.setBooleanPreference(app, "prefs_is_enable_Voice_enroll", true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        landing.findViewById(R.id.btn_identity_Safe).performClick();
        // Runs whatever the first tap posted to the main looper before the voice row is tapped.
        shadowOf(Looper.getMainLooper()).idle();

        landing.findViewById(R.id.dl_voice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(landing).getNextStartedActivityForResult();
        // Request code 200 marks the voice screen; the loop passes over any other activity started
        // for a result before it.
        while (started.requestCode != 200) {
            // skips any other screen the row's tap started
            started = shadowOf(landing).getNextStartedActivityForResult();
        }
        assertEquals(VoiceDetectionActivity.class.getName(), started.intent.getComponent().getClassName());

        // The voice screen's result, as VoiceDetectionActivity returns it after the verified enrolment.
        String profileId = UUID.randomUUID().toString();
        // Copying the started intent keeps its component and extras, so the reply carries them
        // along with the three enrolment extras added below.
        Intent result = new Intent(started.intent);
        result.putExtra("isVoiceEnrolled", true);
        result.putExtra("enrolledVoiceId", profileId);
        result.putExtra("enrolledVoicePhrase", "my voice is my passport verify me");
        // Delivers the reply to the landing activity as the result of the request started for that
        // intent.
        shadowOf(landing).receiveResult(started.intent, Activity.RESULT_OK, result);
        // Polls at most 400 times with 25 ms of run time each, about 10 seconds in all. If voice
        // is still not marked as enrolled by then, the loop just ends and the assertions below
        // fail.
        for (int i = 0; i < 400 && !Utils.isVoiceEnrolled(app); i++) {
            AppDriver.run(25);
        }

        JSONObject voice = KeyChainService.retrieveJSONDataFromBase64(app, "qrCodeRegistrationBase64String")
                .getJSONObject("voicedata");
        assertEquals(profileId, voice.getString("ENROLLED_VOICE_ID"));
        assertEquals("my voice is my passport verify me", voice.getString("ENROLLED_VOICE_PHRASE"));
        // The server keeps the record encrypted, so it is decrypted with the wallet private key
        // before use. This checks what the app sent, not only what it stored on the device.
        JSONObject sent = new JSONObject(Utils.getDecryptedStringFromWalletPrivateKey(server.company.record(user.did), app));
        assertEquals(profileId, sent.getJSONObject("voicedata").getString("ENROLLED_VOICE_ID"));
        assertEquals(user.did, sent.getString("did"));
        assertEquals(landing.getString(R.string.user_info_update_completed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, landing.findViewById(R.id.switch_btn_voice_recognition_on).getVisibility());
    }
}
