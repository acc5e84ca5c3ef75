/*
 * Enrols and removes the phone number and the e-mail address from the Identity Safe rows against a
 * StandInServer, playing the carrier's and the mailbox's part by hand. A phone enrolment taps the
 * row, completes the sent SMS through its PendingIntent, and waits until the app's key is known at
 * the server. It then delivers the SMS at the server from DEVICE_NUMBER and waits for
 * Utils.isPhoneEnrolled; e-mail does the same with the composer's result and mailDelivered.
 * Removal taps an enrolled row and presses the dialog's negative button. record and serverRecord
 * read the local and server copies, and saveRecordWith seeds the local one before Landing opens.
 */
package com.pelvatix.verizonidauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;


import standin.StandInServer;

/**
 * From the Identity Safe rows: the phone number by SMS and the e-mail address by mail,
 * each enrolled and removed. The carrier's and the mailbox's part is done by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneEmailTest {

    /**
     * The number the SMS is delivered from at the server, which differs from the destination the
     * app sends to.
     */
    private static final String DEVICE_NUMBER = "+15555550123";
    private static final String ADDRESS = "user@mail.example";

    private StandInServer server;
    private Application app;

    @Before
    public void setUp() {
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void phoneRowSendsSmsAndEnrolsTheNumberTheServerLinked() throws Exception {
        RegisteredUser user = RegisteredUser.register(server, "12345678");
        // The preference and both SMS permissions are set before Landing is built.
        SharedPrefsUtils.setBooleanPreference(app, "prefs_is_enable_phone_number", true);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS);
        LandingActivity landing = openIdentitySafe().get();

        landing.findViewById(R.id.dl_phone).performClick();
        AppDriver.run(300);
        // The app's SMS as the shadow SmsManager recorded it. Its text is what the test later
        // delivers at the server.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+15555550100", sms.getDestinationAddress());
        // Firing the sent PendingIntent with RESULT_OK reports the SMS as sent, as the carrier
        // would.
        sms.getSentIntent().send(app, Activity.RESULT_OK, null);
        // The SMS reaches the server while the app polls (the server knows the app's key from then on).
        AppDriver.runUntil(() -> !server.company.appPublicKeys().isEmpty(), 30_000);
        // smsDelivered returns the DID the server linked to the sending number, and it must be
        // this user's.
        assertEquals(user.did, server.company.smsDelivered(DEVICE_NUMBER, sms.getText()));
        AppDriver.runUntil(() -> Utils.isPhoneEnrolled(app), 60_000);

        // The number must reach the local record, the server's encrypted copy and the switch.
        assertEquals(DEVICE_NUMBER, record().getString("phoneNumber"));
        assertEquals(DEVICE_NUMBER, serverRecord(user).getString("phoneNumber"));
        assertTrue(landing.findViewById(R.id.switch_btn_phone_number).isActivated());
    }

    @Test
    public void phoneCanBeEnrolledAgainAfterRemovalOnTheSameScreen() throws Exception {
        RegisteredUser.register(server, "12345678");
        SharedPrefsUtils.setBooleanPreference(app, "prefs_is_enable_phone_number", true);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS);
        LandingActivity landing = openIdentitySafe().get();
        // The switch is found once, before the loop, so both rounds check that the same view
        // instance follows each change.
        View phoneSwitch = landing.findViewById(R.id.switch_btn_phone_number);

        for (int round = 1; round <= 2; round++) {
            landing.findViewById(R.id.dl_phone).performClick();
            AppDriver.run(300);
            ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
            sms.getSentIntent().send(app, Activity.RESULT_OK, null);
            AppDriver.runUntil(() -> !server.company.appPublicKeys().isEmpty(), 30_000);
            server.company.smsDelivered(DEVICE_NUMBER, sms.getText());
            // Each round allows 40_000 ms for the app's polling to pick up the delivered SMS.
            AppDriver.runUntil(() -> Utils.isPhoneEnrolled(app), 40_000);
            assertEquals("round " + round, DEVICE_NUMBER, record().optString("phoneNumber"));
            assertTrue("round " + round, phoneSwitch.isActivated());
            if (round == 1) {
                landing.findViewById(R.id.dl_phone).performClick();
                AppDriver.run(100);
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                // Round 1 ends with the number removed, so round 2 enrols again on the same
                // Landing without rebuilding it.
                AppDriver.runUntil(() -> !Utils.isPhoneEnrolled(app), 30_000);
                assertFalse(phoneSwitch.isActivated());
            }
        }
    }

    @Test
    public void unsentSmsFallsBackToTheServerAndStopsTheSpinnerWhenNoNumberIsLinked() throws Exception {
        RegisteredUser user = RegisteredUser.register(server, "12345678");
        SharedPrefsUtils.setBooleanPreference(app, "prefs_is_enable_phone_number", true);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS);
        LandingActivity landing = openIdentitySafe().get();

        landing.findViewById(R.id.dl_phone).performClick();
        AppDriver.run(300);
        // vwPhone is hidden while the request is under way.
        assertEquals(View.INVISIBLE, landing.findViewById(R.id.vwPhone).getVisibility());
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()
                .send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        // The sent PendingIntent fires with RESULT_ERROR_GENERIC_FAILURE, so the SMS does not
        // count as sent. The wait ends once vwPhone is visible again, or after 20_000 ms.
        AppDriver.runUntil(() -> landing.findViewById(R.id.vwPhone).getVisibility() == View.VISIBLE, 20_000);

        // The failed SMS still starts the phone flow at the server, with exactly one
        // isValidPhoneNumber request. Since no number is linked, nothing is enrolled.
        assertTrue(server.company.phoneInitiated(user.did));
        assertEquals(1, server.received("tenant.example", "/api/v1/rest/isValidPhoneNumber").size());
        assertEquals(View.VISIBLE, landing.findViewById(R.id.vwPhone).getVisibility());
        assertFalse(landing.findViewById(R.id.switch_btn_phone_number).isActivated());
        assertFalse(Utils.isPhoneEnrolled(app));
    }

    @Test
    public void removingThePhoneNumberClearsIt() throws Exception {
        RegisteredUser user = RegisteredUser.register(server, "12345678");
        // The number is put in the local record before Landing opens, so the switch starts out
        // activated.
        saveRecordWith("phoneNumber", DEVICE_NUMBER);
        LandingActivity landing = openIdentitySafe().get();
        assertTrue(landing.findViewById(R.id.switch_btn_phone_number).isActivated());

        landing.findViewById(R.id.dl_phone).performClick();
        AppDriver.run(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Removal completes asynchronously, so the test waits until Utils.isPhoneEnrolled turns
        // false.
        AppDriver.runUntil(() -> !Utils.isPhoneEnrolled(app), 30_000);

        assertFalse(record().has("phoneNumber"));
        // Both the local and the server copy lose the key, not just the local one.
        assertFalse(serverRecord(user).has("phoneNumber"));
        assertFalse(landing.findViewById(R.id.switch_btn_phone_number).isActivated());
    }

    @Test
    public void emailRowOpensComposerAndEnrolsTheAddressTheMailboxLinked() throws Exception {
        RegisteredUser user = RegisteredUser.register(server, "12345678");
        SharedPrefsUtils.setBooleanPreference(app, "prefs_is_enable_email", true);
        LandingActivity landing = openIdentitySafe().get();

        // The composer never runs; its intent is answered with RESULT_OK as if the mail had been
        // sent.
        ShadowActivity.IntentForResult composer = composeEnrolmentMail(landing);
        shadowOf(landing).receiveResult(composer.intent, Activity.RESULT_OK, null);
        // The mail reaches the mailbox while the app polls (the server knows the app's key from then on).
        AppDriver.runUntil(() -> !server.company.appPublicKeys().isEmpty(), 60_000);
        // mailDelivered gets the composer's body text and returns the DID linked to ADDRESS.
        assertEquals(user.did, server.company.mailDelivered(ADDRESS, composer.intent.getStringExtra(Intent.EXTRA_TEXT)));
        AppDriver.runUntil(() -> Utils.isEmailEnrolled(app), 90_000);

        assertEquals(ADDRESS, record().getString("userEmail"));
        // The server profile is read as JSON, so userEmail must be a string there.
        assertEquals(ADDRESS, server.company.profile(user.did).get("userEmail").getAsString());
        assertEquals(View.VISIBLE, landing.findViewById(R.id.switch_btn_email_on).getVisibility());
    }

    @Test
    public void removingTheEmailClearsIt() throws Exception {
        RegisteredUser user = RegisteredUser.register(server, "12345678");
        saveRecordWith("userEmail", ADDRESS);
        LandingActivity landing = openIdentitySafe().get();
        assertEquals(View.VISIBLE, landing.findViewById(R.id.switch_btn_email_on).getVisibility());

        landing.findViewById(R.id.dl_email).performClick();
        AppDriver.run(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.runUntil(() -> !Utils.isEmailEnrolled(app), 30_000);

        assertFalse(record().has("userEmail"));
        assertEquals("", server.company.profile(user.did).get("userEmail").getAsString());
        // After removal the off switch is visible again.
        assertEquals(View.VISIBLE, landing.findViewById(R.id.switch_btn_email).getVisibility());
    }

    @Test
    public void unlinkedDidEndsWithEmailNotFound() throws Exception {
        RegisteredUser.register(server, "12345678");
        SharedPrefsUtils.setBooleanPreference(app, "prefs_is_enable_email", true);
        LandingActivity landing = openIdentitySafe().get();

        ShadowActivity.IntentForResult composer = composeEnrolmentMail(landing);
        shadowOf(landing).receiveResult(composer.intent, Activity.RESULT_OK, null);
        // No mail is ever delivered, so the app's polling never finds a link. Up to 240_000 ms are
        // allowed for the dialog to appear.
        AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 240_000);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Email not found", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The count is taken at the server: five emailvalidate polls had been received by the time
        // the dialog showed.
        assertEquals(5, server.received("tenant.example", "/api/v1/rest/emailvalidate/").size());
        assertFalse(record().has("userEmail"));
        assertEquals(View.VISIBLE, landing.findViewById(R.id.switch_btn_email).getVisibility());
    }

    @Test
    public void emailRowAnswersATapRightAfterAnEnrolment() throws Exception {
        RegisteredUser user = RegisteredUser.register(server, "12345678");
        SharedPrefsUtils.setBooleanPreference(app, "prefs_is_enable_email", true);
        ActivityController<LandingActivity> controller = openIdentitySafe();
        LandingActivity landing = controller.get();

        // Two enrolments, the address removed in between. The composer covers Landing and hands
        // its result back before Landing resumes, as on a phone.
        for (int round = 1; round <= 2; round++) {
            if (round == 2) {
                landing.findViewById(R.id.dl_email).performClick();
                AppDriver.run(100);
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                AppDriver.runUntil(() -> !Utils.isEmailEnrolled(app), 30_000);
            }
            ShadowActivity.IntentForResult composer = composeEnrolmentMail(landing);
            // Pausing before the result and resuming after it gives the order a phone has, where
            // onActivityResult arrives while Landing is paused.
            controller.pause();
            shadowOf(landing).receiveResult(composer.intent, Activity.RESULT_OK, null);
            controller.resume();
            // Here the mail is delivered with the DID as its text rather than the composer's body.
            server.company.mailDelivered(ADDRESS, user.did);
            // The wait also requires the progress bar to be gone, so the next tap does not land
            // while the enrolment is still shown as busy.
            AppDriver.runUntil(() -> Utils.isEmailEnrolled(app)
                    && landing.findViewById(R.id.progress_bar_landing).getVisibility() == View.GONE, 60_000);
        }

        landing.findViewById(R.id.dl_email).performClick();
        AppDriver.run(100);
        // After the second enrolment, a tap on the row must still open a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void removedAddressDoesNotComeBackWithTheNextEnrolment() throws Exception {
        RegisteredUser user = RegisteredUser.register(server, "12345678");
        SharedPrefsUtils.setBooleanPreference(app, "prefs_is_enable_email", true);
        // ADDRESS is enrolled locally and delivered at the server before Landing opens, so the old
        // address exists on both sides before it is removed.
        saveRecordWith("userEmail", ADDRESS);
        server.company.mailDelivered(ADDRESS, user.did);
        LandingActivity landing = openIdentitySafe().get();
        landing.findViewById(R.id.dl_email).performClick();
        AppDriver.run(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.runUntil(() -> !Utils.isEmailEnrolled(app), 30_000);

        // The new address's mail arrives only after the first poll.
        ShadowActivity.IntentForResult composer = composeEnrolmentMail(landing);
        shadowOf(landing).receiveResult(composer.intent, Activity.RESULT_OK, null);
        // Waits for the first emailvalidate request and then 500 ms more, so at least one poll
        // runs before the new mail exists.
        AppDriver.runUntil(() -> !server.received("tenant.example", "/api/v1/rest/emailvalidate/").isEmpty(), 60_000);
        AppDriver.run(500);
        server.company.mailDelivered("second@mail.example", composer.intent.getStringExtra(Intent.EXTRA_TEXT));
        AppDriver.runUntil(() -> Utils.isEmailEnrolled(app), 60_000);

        assertEquals("second@mail.example", record().getString("userEmail"));
        // Both emailOf and the profile must give the second address, so the removed one is not
        // restored.
        assertEquals("second@mail.example", server.company.emailOf(user.did));
        assertEquals("second@mail.example", server.company.profile(user.did).get("userEmail").getAsString());
    }

    /** A registered user's Landing screen on the Identity Safe tab. */
    private ActivityController<LandingActivity> openIdentitySafe() {
        // device(true) is called before Landing is built, and the 500 ms after the tab click lets
        // the rows settle.
        AppDriver.device(true);
        ActivityController<LandingActivity> controller = Robolectric.buildActivity(LandingActivity.class).setup();
        controller.get().findViewById(R.id.btn_identity_Safe).performClick();
        AppDriver.run(500);
        return controller;
    }

    /** Taps the e-mail row and returns the composer it opens. */
    private ShadowActivity.IntentForResult composeEnrolmentMail(LandingActivity landing) {
        landing.findViewById(R.id.dl_email).performClick();
        AppDriver.run(1_000);
        // The row starts the composer for a result. The helper checks that it is ACTION_SENDTO
        // with request code 106 and returns it unanswered, so each caller chooses the result.
        ShadowActivity.IntentForResult composer = shadowOf(landing).getNextStartedActivityForResult();
        assertNotNull(composer);
        assertEquals(Intent.ACTION_SENDTO, composer.intent.getAction());
        assertEquals(106, composer.requestCode);
        return composer;
    }

    private void saveRecordWith(String key, String value) throws Exception {
        // Reads the current local record, adds one key, and writes it back encrypted with the
        // wallet key, the same way the record is stored.
        JSONObject record = record().put(key, value);
        Utils.saveRawBase64String(app, Utils.getEncryptedStringFromWalletPrivateKey(record.toString(), app), true);
    }

    private JSONObject record() {
        return KeyChainService.retrieveJSONDataFromBase64(app, "qrCodeRegistrationBase64String");
    }

    /** The record blob the server stored for the user, read with the wallet key that wrote it. */
    private JSONObject serverRecord(RegisteredUser user) throws Exception {
        // The server's blob is decrypted with this app's wallet key, so it only parses if that
        // same key encrypted it.
        return new JSONObject(Utils.getDecryptedStringFromWalletPrivateKey(server.company.record(user.did), app));
    }
}
