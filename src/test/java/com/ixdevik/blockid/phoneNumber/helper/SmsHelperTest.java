/*
 * Tests SmsHelper's enrolment SMS. The helper is built with a collector for send results, a
 * listener that counts permission and polling requests, and the DID. Sending needs the
 * phone-number licence preference and SEND_SMS. When both hold, the shadow SmsManager records the
 * message, and the test gives the carrier's answer by firing its sent PendingIntent and idling the
 * main looper. Success reports true and asks once to poll; failure reports false without polling.
 * No licence shows a toast, no permission asks for it, and an absent SIM makes isSimExists false.
 */
package com.ixdevik.blockid.phoneNumber.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.ixdevik.blockid.AppBlockIdSDK;
import com.ixdevik.blockid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The enrolment SMS. The carrier's part (accepting or refusing the message) is done by the
 * test through the SMS's own "sent" PendingIntent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmsHelperTest {

    private static final String DID = "0x8f2a6c1e9b3d4f5a7c8e0b1d2f3a4c5e6d7f8a9b";
    private static final String ENCRYPTED_DID = "q83vEjRWeJq83vEjRWeJq83vEjRWeJq83vEjRWeJq83vEjRWeJq83vEjRWeJq83vEjRWeJ=";

    private Application app;
    private Activity activity;
    /**
     * One entry per send result the helper reported, in order.
     */
    private final List<Boolean> sendEvents = new ArrayList<>();
    /**
     * Counts tryToGetPhoneNumberEnrollStatusAgain calls; 1 after a successful send and 0 after a
     * failed one.
     */
    private int pollRequests;
    private int permissionRequests;
    private SmsHelper smsHelper;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new AppBlockIdSDK(app);
        // Cleared so that lastSms() returns null unless this test sent something, which the
        // no-licence and no-permission tests rely on.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        smsHelper = new SmsHelper(activity, sendEvents::add, new SmsHelper.SmsListener() {
            @Override
            public void requestSmsPermission() {
                permissionRequests++;
            }

            @Override
            public void tryToGetPhoneNumberEnrollStatusAgain() {
                pollRequests++;
            }

            @Override
            public void phoneNumberEnroll(String phoneNumber, Boolean status) {
            }

            @Override
            public void phoneNumberEnrollException(Exception e) {
                // Any exception reported during enrolment fails the test at once instead of
                // passing silently.
                throw new AssertionError(e);
            }
        }, DID);
    }

    /**
     * Writes the licence flag as given but grants SEND_SMS either way, so the false case tests the
     * licence check on its own.
     */
    private void grantPhoneModuleAndSms(boolean licensed) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("prefs_is_enable_phone_number", licensed).commit();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
    }

    private ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    @Test
    public void enrolmentSmsReachesServiceNumberAndSentStartsPolling() throws Exception {
        grantPhoneModuleAndSms(true);
        assertTrue(smsHelper.isSimExists());

        smsHelper.sendSMS("+15555550100", ENCRYPTED_DID);
        ShadowSmsManager.TextSmsParams sms = lastSms();
        assertEquals("+15555550100", sms.getDestinationAddress());
        assertEquals(ENCRYPTED_DID, sms.getText());

        // Fires the sent intent with RESULT_OK, the outcome the helper's receiver gets when the
        // carrier accepts the message.
        sms.getSentIntent().send(app, Activity.RESULT_OK, null);
        // The sent result is delivered through the main looper, so sendEvents and pollRequests
        // change only after it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), sendEvents);
        assertEquals(1, pollRequests);
    }

    @Test
    public void carrierRefusalIsReportedAsNotSentWithoutPolling() throws Exception {
        grantPhoneModuleAndSms(true);
        smsHelper.sendSMS("+15555550100", ENCRYPTED_DID);

        // RESULT_ERROR_GENERIC_FAILURE plays a carrier refusal; any non-OK code is expected to be
        // reported as false.
        lastSms().getSentIntent().send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false), sendEvents);
        assertEquals(0, pollRequests);
    }

    @Test
    public void withoutPhoneModuleLicenceNoSmsIsSent() {
        grantPhoneModuleAndSms(false);
        smsHelper.sendSMS("+15555550100", ENCRYPTED_DID);
        assertNull(lastSms());
        // The licence check is expected to stop the send before SmsManager is reached, leaving
        // only the toast as evidence.
        assertEquals(app.getString(R.string.license_not_valid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutSmsPermissionTheAppIsAskedForIt() {
        // The licence is set but SEND_SMS is left ungranted, unlike in grantPhoneModuleAndSms.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("prefs_is_enable_phone_number", true).commit();
        smsHelper.sendSMS("+15555550100", ENCRYPTED_DID);
        // No message is recorded, and the listener's requestSmsPermission is called exactly once
        // instead.
        assertNull(lastSms());
        assertEquals(1, permissionRequests);
    }

    @Test
    public void noSimMeansNoPhoneEnrolment() {
        TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephonyManager).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertFalse(smsHelper.isSimExists());
    }
}
