/*
 * Drives the Identity Safe fingerprint row and the BiometricUtility prompt under Robolectric,
 * answering each prompt through ShadowBiometricPrompt. Each test starts a fresh StandInServer and
 * registers a user before the device is set up, and stops the server afterwards. Both tests first
 * cancel a prompt with error 13 and then accept one, so the row or the listener must react to both
 * outcomes in that order.
 */
package com.pelvatix.verizonidauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixdevik.blockid.fingerprintdialog.BiometricUtility;
import com.ixdevik.blockid.fingerprintdialog.IBiometricResponseListener;
import com.pelvatix.verizonidauth.ui.LandingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * The Identity Safe fingerprint row shows the fingerprint prompt; the sensor's answer turns
 * the row on or off.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        RegisteredUser.register(server, "12345678");
        AppDriver.device(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits for the prompt's answer, which reaches the screen through the main looper. */
    private static void awaitVisible(View view) {
        // Polls at most 100 times with 50 ms of driven time each, so a view gets about 5000 ms to
        // become visible before the assertion below fails.
        for (int i = 0; i < 100 && view.getVisibility() != View.VISIBLE; i++) {
            AppDriver.run(50);
        }
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void fingerprintRowEnrolsThroughThePrompt() {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        ((BottomNavigationView) landing.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.btn_identity_Safe);
        // The tab is switched through the bottom navigation's selected item rather than a click,
        // and the 200 ms run lets the tab's views settle before the row is looked up.
        AppDriver.run(200);
        View row = landing.findViewById(R.id.dl_finger);

        // The user backs out of the prompt: the row is off.
        row.performClick();
        AppDriver.run(200);
        // A prompt must be open before it can be answered, because the shadow call on the next
        // line acts on whichever prompt is current.
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(13, "Cancel");
        // The row is looked up again by id rather than reused through row, so the check reads
        // whatever view holds dl_finger once the answer has been handled.
        awaitVisible(landing.findViewById(R.id.dl_finger).findViewById(R.id.switch_identity_row_off));

        // The finger is accepted: the row is on.
        landing.findViewById(R.id.dl_finger).performClick();
        AppDriver.run(200);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        awaitVisible(landing.findViewById(R.id.dl_finger).findViewById(R.id.switch_identity_row_on));
        // After a success the two switch views hold one state: on is visible and off is gone, so
        // the row cannot show both.
        assertEquals(View.GONE, landing.findViewById(R.id.dl_finger).findViewById(R.id.switch_identity_row_off).getVisibility());
    }

    @Test
    public void utilityPromptHandsEachAnswerToItsListener() {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        List<String> answers = new ArrayList<>();
        IBiometricResponseListener listener = new IBiometricResponseListener() {
            @Override
            public void onAuthError(int errorCode, String errString) {
                answers.add("error " + errorCode);
            }

            @Override
            public void onAuthSuccess() {
                answers.add("success");
            }

            @Override
            public void onAuthFailed() {
                answers.add("failed");
            }
        };

        // Each answer goes through a new BiometricUtility with the same listener. Waiting until
        // answers.size() reaches 1 before the second prompt opens keeps the two answers in a fixed
        // order.
        new BiometricUtility(landing, listener).showFingerprintDialog();
        AppDriver.run(200);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(13, "Cancel");
        AppDriver.runUntil(() -> answers.size() == 1, 5000);
        new BiometricUtility(landing, listener).showFingerprintDialog();
        AppDriver.run(200);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        AppDriver.runUntil(() -> answers.size() == 2, 5000);

        // Only the error and the success are recorded, with no onAuthFailed call between them.
        assertEquals(List.of("error 13", "success"), answers);
    }
}
