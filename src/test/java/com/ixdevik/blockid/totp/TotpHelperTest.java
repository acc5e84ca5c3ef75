package com.ixdevik.blockid.totp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import com.ixdevik.blockid.totp.testability.DependencyInjector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The Home passcode at fixed times. The totp package is instrumented so that its clock reads
 * Robolectric's time, which the test sets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.ixdevik.blockid.totp")
public class TotpHelperTest {

    /** RFC 6238 Appendix B's HMAC-SHA1 secret, used as the DID whose bytes are the key. */
    private static final String DID = "12345678901234567890";

    @Test
    public void passcodeForDidIsRfc6238CodeAtThatTime() {
        // RFC 6238 Appendix B, SHA1: T=59 -> 94287082, T=1111111109 -> 07081804 (last six digits).
        SystemClock.setCurrentTimeMillis(59_000L);
        // 59 / 30 gives counter 1; the six digits are the tail of the eight-digit RFC value.
        assertEquals("287082", TotpHelper.generateTotp(DID));
        // 1111111109 / 30 gives counter 37037036, the step covering 1111111080 to 1111111109.
        SystemClock.setCurrentTimeMillis(1_111_111_109_000L);
        assertEquals("081804", TotpHelper.generateTotp(DID));
    }

    @Test
    public void countdownReportsTimeLeftAndNextCounterValue() {
        // 1111111100 s is 20 s into its 30 s step: 10 s left.
        SystemClock.setCurrentTimeMillis(1_111_111_100_000L);
        OtpSource provider = DependencyInjector.getOtpProvider("com.pelvatix.verizonidauth.ui");
        List<Long> remaining = new ArrayList<>();
        int[] changes = {0};
        TotpCountdownTask task = new TotpCountdownTask(provider.getTotpCounter(), provider.getTotpClock(), 100);
        task.setListener(new TotpCountdownTask.Listener() {
            @Override
            public void onTotpCountdown(long millisRemaining) {
                remaining.add(millisRemaining);
            }

            @Override
            public void onTotpCounterValueChanged() {
                changes[0]++;
            }
        });

        // Starting must report one counter change and a first countdown at once, before any looper
        // time passes.
        task.startAndNotifyListener();
        assertEquals(1, changes[0]);
        // 1111111100 - 1111111080 = 20 s into the step, 30 - 20 = 10 s left.
        assertEquals(10_000L, (long) remaining.get(0));
        // Same code as at T=1111111109: both times fall in counter 37037036.
        assertEquals("081804", TotpHelper.generateTotp(DID));

        // Ten seconds later the clock reaches 1111111110, the start of counter 37037037: a second
        // change and a full 30 000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10_000));
        assertEquals(2, changes[0]);
        assertEquals(30_000L, (long) remaining.get(remaining.size() - 1));
        assertEquals("050471", TotpHelper.generateTotp(DID)); // T=1111111111 -> 14050471

        task.stop();
        int ticks = remaining.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After stop, five more seconds of looper time must add no countdown ticks.
        assertEquals(ticks, remaining.size());
    }
}
