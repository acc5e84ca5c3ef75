package com.ixdevik.blockid.phoneNumber.helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the broadcast of an SMS's "sent" PendingIntent once and reports whether the carrier
 * took the message (result code RESULT_OK) or refused it (any SmsManager error code).
 */
public class SmsSendObserver extends BroadcastReceiver {

    /**
     * Told once per SMS whether it was sent.
     */
    public interface SmsSendListener {
        void onSmsSendEvent(boolean status);
    }

    private final SmsSendListener smsSendListener;

    /**
     * There is one instance per SMS. A receiver registered without a handler runs on the main
     * thread, and so does the listener.
     */
    public SmsSendObserver(SmsSendListener smsSendListener) {
        this.smsSendListener = smsSendListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Registered for one message: it unregisters itself before reporting.
        context.getApplicationContext().unregisterReceiver(this);
        // getResultCode is the code the system set for the sent PendingIntent.
        smsSendListener.onSmsSendEvent(getResultCode() == Activity.RESULT_OK);
    }
}
