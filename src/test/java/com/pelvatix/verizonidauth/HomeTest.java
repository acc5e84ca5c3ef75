/*
 * Checks the Home passcode against an RFC 6238 value computed in the test, the copy button, and
 * the swipe-up that asks the server for a cloud OTP session. rfc6238 gives the expected code for a
 * time, and swipeUp feeds touch events to the passcode view. swipeAndAwaitSlideBack waits for the
 * layout's animation to change and checks that exactly one session request reached the server.
 * Each test registers a user against a fresh StandInServer and sets up the device before Landing
 * is built.
 */
package com.pelvatix.verizonidauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixdevik.blockid.api.cloudotp.CloudOtpSessionRestService;
import com.pelvatix.verizonidauth.ui.LandingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import standin.StandInServer;

/**
 * Home shows the RFC 6238 passcode of the DID and copies it; a swipe up on it answers a
 * cloud OTP session. The totp package is instrumented so that its clock reads Robolectric's time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixdevik.blockid.totp")
public class HomeTest {

    private StandInServer server;
    private RegisteredUser user;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        user = RegisteredUser.register(server, "12345678");
        AppDriver.device(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** RFC 6238 (HMAC-SHA1, 30 s steps, 6 digits) with the DID's bytes as the key. */
    private static String rfc6238(String did, long unixMillis) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(did.getBytes(), "HmacSHA1"));
        // The counter is whole 30 s steps since the epoch, written big-endian in 8 bytes. For
        // 1_700_000_030_000 ms that is 1_700_000_030 s / 30 = 56_666_667, and 30 s later it is
        // 56_666_668.
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(unixMillis / 1000 / 30).array());
        // The low nibble of the last byte picks an offset from 0 to 15, so offset + 3 is at most
        // 18 and stays inside the 20-byte SHA-1 hash.
        int offset = hash[hash.length - 1] & 0xf;
        // Masking the first byte with 0x7f drops the sign bit, so binary is a non-negative 31-bit
        // number.
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        // The %06d format keeps leading zeros, so a remainder of 42 is shown as 000042.
        return String.format("%06d", binary % 1_000_000);
    }

    @Test
    public void homeShowsPasscodeOfEachStepAndCopiesIt() throws Exception {
        // 20 s into a 30 s step.
        long start = 1_700_000_030_000L;
        // The clock is set before Landing is built, so the first passcode shown belongs to this
        // step.
        SystemClock.setCurrentTimeMillis(start);
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        TextView passcode = landing.findViewById(R.id.txt_passcode);
        assertEquals(rfc6238(user.did, start), passcode.getText().toString());

        // Idling 30 s on the main looper crosses the step boundary 10 s in, so the view must have
        // refreshed itself to the next step's code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        String next = rfc6238(user.did, start + 30_000);
        // This guards the test itself: if both steps gave the same code, the refresh check below
        // would prove nothing.
        assertNotEquals(rfc6238(user.did, start), next);
        assertEquals(next, passcode.getText().toString());

        landing.findViewById(R.id.btn_copy_passcode).performClick();
        ClipboardManager clipboard = (ClipboardManager) landing.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(next, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** An upward fling on the passcode, as the finger makes it. */
    private static void swipeUp(View view) {
        // All three events share one down time, and y falls from 400 to 100 over 80 ms, a
        // 300-pixel upward move.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, 50, 250, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_UP, 50, 100, 0));
    }

    /** Swipes up and waits until the reply slides the layout back; true when it did. */
    private boolean swipeAndAwaitSlideBack(LandingActivity landing) {
        View layout = landing.findViewById(R.id.constraintLayout);
        swipeUp(landing.findViewById(R.id.txt_passcode));
        // The animation read right after the swipe is the slide-out. The loop then waits, for up
        // to 200 runs of 100 ms, until the layout carries a different animation.
        Animation slidOut = layout.getAnimation();
        for (int i = 0; i < 200 && layout.getAnimation() == slidOut; i++) {
            AppDriver.run(100);
        }
        assertEquals(1, server.received("tenant.example", "/api/v1/rest/cloudOtpSession").size());
        // Returns false when the swipe started no animation, or when no other animation replaced
        // it within the wait.
        return slidOut != null && layout.getAnimation() != slidOut;
    }

    @Test
    public void swipeUpOnPendingSessionThanksTheUser() {
        // The session is made pending before Landing is built, so the one request the swipe sends
        // finds it.
        server.company.pendingCloudOtp(user.did);
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();

        assertTrue(swipeAndAwaitSlideBack(landing));
        assertEquals(landing.getString(R.string.thank_cloud_otp), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void twoSessionRequestsInARowEachGetTheirReply() {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        CloudOtpSessionRestService service = new CloudOtpSessionRestService(landing);
        AtomicReference<JsonObject> first = new AtomicReference<>();
        AtomicReference<JsonObject> second = new AtomicReference<>();
        // Two requests come from one service, each observed on its own LiveData. The test needs
        // both replies within 5000 ms and then reads the code field of the first.
        service.getCloudOtpDataResponse(user.did).observeForever(first::set);
        service.getCloudOtpDataResponse(user.did).observeForever(second::set);

        assertTrue(AppDriver.runUntil(() -> first.get() != null && second.get() != null, 5000));
        assertEquals("40", first.get().get("code").getAsString());
    }

    @Test
    public void swipeUpWithoutSessionOnlySlidesBack() {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();

        assertTrue(swipeAndAwaitSlideBack(landing));
        // With no pending session the slide-back still happens, but no toast is shown.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
