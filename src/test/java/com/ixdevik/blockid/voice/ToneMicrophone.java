package com.ixdevik.blockid.voice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * The host's microphone in voice tests: a voice-like tone (a fundamental with three harmonics and
 * a little noise) at 16 kHz, fed to AudioRecord through ShadowAudioRecord.
 */
public final class ToneMicrophone implements ShadowAudioRecord.AudioRecordSource {

    private final double hertz;
    /**
     * Fixed seed: the noise, and so every sample, is the same on every run.
     */
    private final Random noise = new Random(7);
    private long delivered;

    private ToneMicrophone(double hertz) {
        this.hertz = hertz;
    }

    /** Makes this tone what the microphone hears. */
    public static ToneMicrophone speaking(double hertz) {
        ToneMicrophone mic = new ToneMicrophone(hertz);
        ShadowAudioRecord.setSource(mic);
        return mic;
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        try {
            // Each read takes at least 10 ms; an interrupt ends the wait early but keeps the
            // thread's interrupt flag set.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // delivered is shared with delivered(), which speak reads from the test thread while reads
        // fill the buffer.
        synchronized (this) {
            // Writes 16-bit little-endian PCM, low byte first; a trailing odd byte is left
            // untouched.
            for (int i = 0; i + 1 < sizeInBytes; i += 2) {
                // delivered counts samples, 16 000 per second of audio.
                double t = (delivered++) / 16000.0;
                double s = 0;
                for (int k = 1; k <= 4; k++) {
                    s += Math.sin(2 * Math.PI * hertz * k * t) / k;
                }
                // Harmonics 1 to 4 at amplitude 1/k peak below 2.08, so 2.08 * 6000 is about 12
                // 500 plus noise with sd 300, inside the short range.
                short v = (short) (s * 6000 + noise.nextGaussian() * 300);
                audioData[offsetInBytes + i] = (byte) v;
                audioData[offsetInBytes + i + 1] = (byte) (v >> 8);
            }
            // Only whole samples are reported: a request for 101 bytes returns 100.
            return sizeInBytes - (sizeInBytes & 1);
        }
    }

    private synchronized long delivered() {
        return delivered;
    }

    /** Runs start (which starts a recording) and waits until a second of audio has been captured. */
    public void speak(Runnable start) {
        long from = delivered();
        start.run();
        // 16000 samples is one second at 16 kHz, counted from the samples already delivered before
        // start.
        runLooperUntil(() -> delivered() - from >= 16000);
    }

    /** Speaks into the screen's recording dialog (tag "dialog") opened by tap, then closes it. */
    public void speakInto(FragmentActivity screen, Runnable tap) {
        speak(tap);
        ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog")).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until condition holds (network replies arrive on it), at most 10 s. */
    public static void runLooperUntil(BooleanSupplier condition) {
        // 400 passes of 25 ms looper time plus a 25 ms sleep: at most 10 s of looper time.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // One last check, so a condition that became true on the final pass still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
