package com.ixdevik.blockid.totp;

import android.os.Handler;
import android.os.Looper;

/**
 * Ticks on the main looper every given period and tells its listener how many milliseconds are
 * left until the counter moves on, and when the counter value has changed.
 */
public class TotpCountdownTask {

    private final TotpCounter mCounter;
    private final TotpClock mClock;
    private final long mRemainingTimeNotificationPeriod;
    /**
     * Ticks are posted to the main looper, so the listener is always called on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    /**
     * Long.MIN_VALUE is never a real counter value, so the first tick always reports a change.
     */
    private long mLastSeenCounterValue = Long.MIN_VALUE;
    private boolean mShouldStop;
    private Listener mListener;

    /**
     * Listener notified of the time left in the current step and of counter changes.
     */
    public interface Listener {
        /**
         * @param millisRemaining time left until the counter changes to its next value.
         */
        void onTotpCountdown(long millisRemaining);

        /** The counter has moved to a new value (also called on the first tick). */
        void onTotpCounterValueChanged();
    }

    /**
     * @param counter counter that turns time into a value.
     * @param clock clock that gives the current time.
     * @param remainingTimeNotificationPeriod tick period in milliseconds.
     */
    public TotpCountdownTask(TotpCounter counter, TotpClock clock, long remainingTimeNotificationPeriod) {
        mCounter = counter;
        mClock = clock;
        mRemainingTimeNotificationPeriod = remainingTimeNotificationPeriod;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Notifies the listener at once and then every period until {@link #stop()}.
     */
    public void startAndNotifyListener() {
        // A stopped task stays stopped because mShouldStop is never reset.
        if (mShouldStop) {
            throw new IllegalStateException("Task already stopped and cannot be restarted.");
        }
        tick();
    }

    /**
     * Stops the ticks; no listener call follows.
     */
    public void stop() {
        mShouldStop = true;
        // This drops a tick that is already queued. The flag checked in tick() also covers a tick
        // that is already running.
        mHandler.removeCallbacks(mTick);
    }

    private void tick() {
        if (mShouldStop) {
            return;
        }
        long nowMillis = mClock.nowMillis();
        long counterValue = mCounter.getValueAtTime(Utilities.millisToSeconds(nowMillis));
        if (counterValue != mLastSeenCounterValue) {
            mLastSeenCounterValue = counterValue;
            if (mListener != null) {
                mListener.onTotpCounterValueChanged();
            }
        }
        // Time left runs to the start of the next value. For example, at 59,400 ms with a 30 s
        // step the value is 1, the next starts at 60,000 ms, and 600 ms are left.
        long nextValueStartMillis = Utilities.secondsToMillis(mCounter.getValueStartTime(counterValue + 1));
        if (mListener != null) {
            mListener.onTotpCountdown(nextValueStartMillis - nowMillis);
        }
        // The time left is recomputed from the clock on every tick, so delays in the queue do not
        // build up in the reported time.
        mHandler.postDelayed(mTick, mRemainingTimeNotificationPeriod);
    }
}
