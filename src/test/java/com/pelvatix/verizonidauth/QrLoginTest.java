/*
 * Drives the QR login flow end to end under Robolectric. Each test starts its own server,
 * registers a user whose record holds the PIN 12345678, and sets up the device through AppDriver.
 * A login session created on the server yields QR text, which deliverScan hands to Home as a
 * scanner result. scan then follows Home to the login screen, and either enterPins or the
 * biometric shadow gives consent. Results are checked against the server's list of completed
 * logins and the latest toast.
 */
package com.pelvatix.verizonidauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.pelvatix.verizonidauth.ui.LandingActivity;
import com.pelvatix.verizonidauth.ui.PinEnrollActivity;
import com.pelvatix.verizonidauth.ui.QRLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import standin.CompanyApi;
import standin.StandInServer;

/**
 * A QR login session scanned on Home, consented with the PIN or the fingerprint factor, is
 * verified at the server; three wrong PINs or a refused finger fail it.
 */
@RunWith(RobolectricTestRunner.class)
public class QrLoginTest {

    /**
     * Started in setUp and stopped in tearDown, so each test counts completed logins from a newly
     * started server.
     */
    private StandInServer server;
    private RegisteredUser user;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        // This is the PIN that enterPins must type to succeed; other eight-digit texts count as
        // wrong attempts.
        user = RegisteredUser.register(server, "12345678");
        AppDriver.device(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps "Scan to login" and returns the text to Home as the scanner returns it. */
    private LandingActivity deliverScan(String qrText) {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        landing.findViewById(R.id.btn_scan_to_login).performClick();
        // The scanner is the one started for request 107.
        ShadowActivity.IntentForResult scanner = shadowOf(landing).getNextStartedActivityForResult();
        // Passes over any other for-result starts that Home made on the tap, and stops at the
        // first one with request code 107.
        while (scanner != null && scanner.requestCode != 107) {
            scanner = shadowOf(landing).getNextStartedActivityForResult();
        }
        // Returns the scanned text under the qrcode_result extra with RESULT_OK, as a scanner
        // returning normally would.
        shadowOf(landing).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("qrcode_result", qrText));
        // The scanner screen itself is not opened: its result has just been handed back.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drained
        }
        return landing;
    }

    /** Scans the session's QR text and follows Home to the login screen it opens. */
    private QRLoginActivity scan(String qrText) {
        // Home fetches the session and opens the next screen; AppDriver.follow is given 1000 as
        // its limit.
        Activity shown = AppDriver.follow(deliverScan(qrText), 1000);
        assertTrue(shown instanceof QRLoginActivity);
        return (QRLoginActivity) shown;
    }

    /** Confirms with the PIN factor and types each PIN in turn on the PIN screen; hands its result back. */
    private void enterPins(QRLoginActivity login, String... pins) {
        // The confirmation button starts the PIN screen for result, and the code 1404 ties that
        // result back to this login screen.
        login.findViewById(R.id.btnConfirmation).performClick();
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(1404, request.requestCode);
        // Builds the PIN screen from the exact intent the login started, so it receives the same
        // extras.
        PinEnrollActivity pinScreen = Robolectric.buildActivity(PinEnrollActivity.class, request.intent).setup().get();
        EditText pin = pinScreen.findViewById(R.id.txt_pin_eight);
        // Each setText is one attempt. The right PIN finishes the screen after one attempt; wrong
        // PINs finish it only after the third.
        for (String typed : pins) {
            pin.setText(typed);
            // Lets the screen's queued work for this attempt run before the next text is typed.
            AppDriver.run(100);
        }
        assertTrue(pinScreen.isFinishing());
        // Returns the PIN screen's result code and intent to the login screen, as Android would
        // when the screen closes.
        shadowOf(login).receiveResult(request.intent, shadowOf(pinScreen).getResultCode(), shadowOf(pinScreen).getResultIntent());
    }

    private static void awaitFinish(Activity activity) {
        // Polls at most 100 runs of 50, so the wait is bounded; callers then assert on isFinishing
        // or the server, which is where a timeout shows.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            AppDriver.run(50);
        }
    }

    @Test
    public void scannedSessionLogsInWithPin() {
        // The second argument lists the attributes the session asks for, and the third names the
        // consent factor.
        String qrText = server.company.newLoginSession(user.did, "givenName,email", "pin");
        QRLoginActivity login = scan(qrText);

        enterPins(login, "12345678");
        awaitFinish(login);

        assertTrue(login.isFinishing());
        assertEquals(1, server.company.loginsDone().size());
        CompanyApi.Login done = server.company.loginsDone().get(0);
        // The completed login holds the did in lower case, so the registered did is lowercased for
        // comparison.
        assertEquals(user.did.toLowerCase(), done.did);
        assertEquals("pin", done.authType);
        assertEquals("Your pin verification has been done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void threeWrongPinsFailTheLogin() {
        String qrText = server.company.newLoginSession(user.did, "givenName,email", "pin");
        QRLoginActivity login = scan(qrText);

        enterPins(login, "87654321", "87654321", "87654321");
        AppDriver.run(300);

        assertTrue(login.isFinishing());
        assertEquals(0, server.company.loginsDone().size());
        assertEquals("Your pin verification failed. " + login.getString(R.string.authentication_failed),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachSessionOfTwoInARowLogsIn() {
        // Two sessions against the same server and user, run one after the other; the running
        // total of logins must equal the round number.
        for (int round = 1; round <= 2; round++) {
            QRLoginActivity login = scan(server.company.newLoginSession(user.did, "givenName,email", "pin"));
            enterPins(login, "12345678");
            awaitFinish(login);
            assertEquals("round " + round, round, server.company.loginsDone().size());
        }
    }

    @Test
    public void fingerprintFactorLogsInWhenTheFingerIsAccepted() {
        QRLoginActivity login = scan(server.company.newLoginSession(user.did, "givenName,email", "fingerprint"));

        login.findViewById(R.id.btnConfirmation).performClick();
        // Gives the login screen time to show the biometric prompt before the shadow answers it.
        AppDriver.run(100);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        awaitFinish(login);

        assertEquals(1, server.company.loginsDone().size());
        assertEquals("fingerprint", server.company.loginsDone().get(0).authType);
    }

    @Test
    public void fingerprintFactorFailsWithItsMessageWhenTheFingerIsRefused() {
        QRLoginActivity login = scan(server.company.newLoginSession(user.did, "givenName,email", "fingerprint"));

        login.findViewById(R.id.btnConfirmation).performClick();
        AppDriver.run(100);
        // A single refusal ends the login, as the assertions below expect.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        AppDriver.run(100);

        assertTrue(login.isFinishing());
        assertEquals("Your fingerprint verification failed. " + login.getString(R.string.authentication_failed),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.company.loginsDone().size());
    }

    @Test
    public void sessionReplyThatCannotBeReadIsReported() {
        String qrText = server.company.newLoginSession(user.did, "givenName,email", "pin");
        // Replaces the session fetch route on tenant.example with a reply that has only a code and
        // message, so Home cannot read a session from it.
        server.route("tenant.example", CompanyApi.QR_FETCH_PATH,
                exchange -> StandInServer.sendJson(exchange, 200, "{\"code\":\"200\",\"message\":\"SUCCESS\"}"));
        LandingActivity landing = deliverScan(qrText);
        String exception = landing.getString(R.string.exception);
        // Waits up to 5000 for the generic exception toast instead of a fixed time.
        AppDriver.runUntil(() -> exception.equals(ShadowToast.getTextOfLatestToast()), 5000);

        assertEquals(exception, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherQrTextIsRefusedWithoutAsking() {
        // QR text with a path other than the login session's, which Home must reject.
        LandingActivity landing = deliverScan("https://tenant.example/api/v1/rest/other/" + user.did);
        AppDriver.run(200);

        assertEquals("Wrong QR code", ShadowToast.getTextOfLatestToast());
        // The progress bar is GONE again, so a refused scan leaves Home idle.
        assertEquals(View.GONE, landing.findViewById(R.id.progress_bar_landing).getVisibility());
        // No request reached the server on that path.
        assertTrue(server.received("tenant.example", "/api/v1/rest/other").isEmpty());
    }
}
