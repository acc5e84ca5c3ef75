/*
 * Checks VerifyWithMelissa against a StandInServer once the enrolled-verification preference is
 * on: verify sends an options map and reads the Results string of the first record in the JSON
 * reply. setUp must run first, because it builds the SDK on the Robolectric application, writes
 * the preference, starts the server and makes a host activity. tearDown stops the server. A full
 * street with a five-digit postal code must give VR01 on the contact-verify path, while a
 * shortened address must give AE01 and AE02 and no VR01.
 */
package com.ixdevik.blockid.mellisa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.ixdevik.blockid.AppBlockIdSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VerifyWithMelissaTest {

    private StandInServer server;
    private Activity activity;
    /**
     * The callback passed to VerifyWithMelissa sets this field, and the wait loop in verify polls
     * it; JUnit's fresh instance per test starts it at null.
     */
    private JsonObject reply;

    @Before
    public void setUp() {
        new AppBlockIdSDK(RuntimeEnvironment.getApplication());
        // commit, not apply, writes the flag at once, before the verifier is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("prefs_is_enroll_mellisa_verification", true).commit();
        server = StandInServer.start();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The options as IdentityVerificationActivity builds them from an enrolled licence. */
    private String verify(String address, String postal) throws InterruptedException {
        HashMap<String, String> options = new HashMap<>();
        options.put("act", "Verify");
        options.put("full", "JOHN SMITH");
        options.put("city", "USA");
        options.put("a1", address);
        options.put("postal", postal);
        options.put("ctry", "USA");
        options.put("cols", "");
        options.put("comp", "Melissa+Data");
        options.put("format", "JSON");
        options.put("id", "YOUR_MELISSA_LICENSE_KEY");
        options.put("opt", "");
        new VerifyWithMelissa(activity, "YOUR_MELISSA_LICENSE_KEY", r -> reply = r).verifyContactAddress(options);
        // Waits for at most 200 rounds of 25 ms, about 5 s, and idles the main looper each round
        // so that a reply posted to it reaches the callback. If no reply comes, reply stays null
        // and the next line throws NullPointerException.
        for (int i = 0; i < 200 && reply == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return reply.getAsJsonArray("Records").get(0).getAsJsonObject().get("Results").getAsString();
    }

    @Test
    public void goodAddressIsVerified() throws Exception {
        assertTrue(verify("123 MAIN ST", "95814").contains("VR01"));
        // Index 0 is the first request the server received.
        assertEquals("/v3/WEB/ContactVerify/doContactVerify", server.received().get(0).path);
    }

    @Test
    public void badAddressIsNotVerified() throws Exception {
        String results = verify("MAIN ST", "9581");
        assertFalse(results.contains("VR01"));
        assertTrue(results.contains("AE01") && results.contains("AE02"));
    }
}
