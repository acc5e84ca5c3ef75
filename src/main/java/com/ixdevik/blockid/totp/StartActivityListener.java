package com.ixdevik.blockid.totp;

import android.content.Context;
import android.content.Intent;

/**
 * Listener callback interface for when an activity is to be invoked
 */
public interface StartActivityListener {
    /**
     * Called when an intent to start an activity, which would otherwise be invoked, is
     * intercepted.
     * @param  context  context invoking the intent
     * @param  intent   intercepted intent that would otherwise be invoked to start an activity
     * @return true if the intent should be launched, false otherwise
     */
    boolean onStartActivityInvoked(Context context, Intent intent);
}
