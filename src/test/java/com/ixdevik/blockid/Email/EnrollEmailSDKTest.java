/*
 * Robolectric tests of EnrollEmailSDK.sendAndEnrollEmail. With the e-mail module flag set, it
 * starts a SENDTO composer for a result. With the flag clear, it starts nothing and shows the
 * licence-refused toast. Setup creates the SDK on the test application, then builds a bare
 * Activity to launch from, so the composer intent can be read back from its shadow.
 */
package com.ixdevik.blockid.Email;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.ixdevik.blockid.AppBlockIdSDK;
import com.ixdevik.blockid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The e-mail enrolment composer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EnrollEmailSDKTest {

    private static final String MAILBOX = "enroll@tenant.example";
    /**
     * Passed through as an opaque body; the test only checks that it arrives unchanged in
     * EXTRA_TEXT.
     */
    private static final String ENCRYPTED_DID = "Zm9vYmFyc2FsdHNhbHRzYWx0aXZpdml2aXZpdml2aXZjaXBoZXJ0ZXh0Y2lwaGVydGV4dA==";

    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new AppBlockIdSDK(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Writes the module flag into default preferences; commit() stores it synchronously, so it is
     * in place before sendAndEnrollEmail reads it.
     */
    private void emailModule(boolean licensed) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("prefs_is_enable_email", licensed).commit();
    }

    @Test
    public void composerIsAddressedToMailboxWithEncryptedDidAsBody() {
        emailModule(true);
        new EnrollEmailSDK(activity).sendAndEnrollEmail(MAILBOX, "Enroll my e-mail", ENCRYPTED_DID, 106);

        // Gives both the intent and the request code; 106 must come back exactly as passed.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(106, started.requestCode);
        Intent intent = started.intent;
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        // The address must appear both as the mailto data and in EXTRA_EMAIL, and the subject and
        // body must arrive untouched.
        assertEquals("mailto:" + MAILBOX, intent.getDataString());
        assertArrayEquals(new String[]{MAILBOX}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Enroll my e-mail", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(ENCRYPTED_DID, intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutEmailModuleLicenceNoComposerOpens() {
        emailModule(false);
        new EnrollEmailSDK(activity).sendAndEnrollEmail(MAILBOX, "Enroll my e-mail", ENCRYPTED_DID, 106);

        // Null means no activity was started at all, not only that no composer was.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(app.getString(R.string.license_not_valid), ShadowToast.getTextOfLatestToast());
    }
}
