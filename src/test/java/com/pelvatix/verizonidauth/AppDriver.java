package com.pelvatix.verizonidauth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as the phone would: runs the main looper in real time and opens each activity
 * that the shown one starts, until the screen settles.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /**
     * The phone's part at start: a screen lock set or not, and the sticky connectivity broadcast
     * that the system keeps for a connected network.
     */
    public static void device(boolean screenLock) {
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsDeviceSecure(screenLock);
        // A sticky broadcast is kept, so receivers registered later still get it when they
        // register.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Runs the main looper for about the given time, letting network replies arrive. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each pass advances the paused looper's clock by 50 ms; the 20 ms sleep gives network
            // threads real time to post replies. The looper clock therefore runs ahead of wall
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller and stops early.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Runs the main looper in real time until the condition holds or maxMillis have passed; tells whether it holds. */
    public static boolean runUntil(BooleanSupplier condition, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            run(50);
        }
        // Checks again after the loop, so the result reflects the state when the wait ended.
        return condition.getAsBoolean();
    }

    /** Launches the activity and follows the activities it starts until none is started for a while. */
    public static Activity launch(Class<? extends Activity> activityClass, Intent intent, long settleMillis) {
        Activity shown = Robolectric.buildActivity(activityClass, intent).setup().get();
        return follow(shown, settleMillis);
    }

    /** Follows started activities from the shown one until none is started for settleMillis. */
    public static Activity follow(Activity shown, long settleMillis) {
        long quietSince = System.currentTimeMillis();
        // A 60 s cap stops a chain of screens that keeps starting new ones from looping forever.
        long deadline = quietSince + 60_000;
        // Only a quiet gap of settleMillis ends the wait; each opened screen restarts it.
        while (System.currentTimeMillis() - quietSince < settleMillis && System.currentTimeMillis() < deadline) {
            run(100);
            // This takes the intent off the queue; a start with no component is dropped and
            // nothing is opened for it.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                shown = open(next);
                quietSince = System.currentTimeMillis();
            }
        }
        return shown;
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) {
        try {
            Class<? extends Activity> cls =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            // An intent naming a class that cannot be loaded fails the test.
            throw new AssertionError(e);
        }
    }

    /** The texts of the visible text views on the activity's screen, top to bottom. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view is skipped together with all of its children, even visible ones.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
