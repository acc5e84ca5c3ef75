package com.ixdevik.blockid.phoneNumber.helper;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.ixdevik.blockid.AppBlockIdSDK;
import com.ixdevik.blockid.R;
import com.ixdevik.blockid.licensing.LicenseMangement;

/**
 * Phone-number enrolment by SMS: checks for a SIM and sends the enrolment SMS (the encrypted DID)
 * to the service number; the outcome of the send goes to the SmsSendListener, and once sent the
 * SmsListener is asked to poll the server for the enrolled number.
 */
public class SmsHelper {

    /** Action of the broadcast fired by the SMS's "sent" PendingIntent. */
    static final String ACTION_SMS_SENT = "com.ixdevik.blockid.phoneNumber.SMS_SENT";

    private final Activity activity;
    private final SmsSendObserver.SmsSendListener smsSendListener;
    private final SmsListener smsListener;
    private final String did;

    /**
     * Callbacks of the enrolment flow, implemented by the app.
     */
    public interface SmsListener {
        /** SEND_SMS is not granted; the app asks for it. */
        void requestSmsPermission();

        /** (Re)start polling the server for the number the SMS enrolled. */
        void tryToGetPhoneNumberEnrollStatusAgain();

        void phoneNumberEnroll(String phoneNumber, Boolean status);

        /** Sending failed with an exception. */
        void phoneNumberEnrollException(Exception e);
    }

    public SmsHelper(Activity activity, SmsSendObserver.SmsSendListener smsSendListener, SmsListener smsListener, String did) {
        this.activity = activity;
        this.smsSendListener = smsSendListener;
        this.smsListener = smsListener;
        this.did = did;
    }

    /**
     * True when a SIM is inserted and ready.
     */
    public boolean isSimExists() {
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Any state other than READY, such as absent, locked or unknown, counts as no SIM.
        return telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * Sends text to phoneNumber (licence module OK6 and SEND_SMS required). The carrier's answer
     * arrives through the sent PendingIntent at an SmsSendObserver.
     */
    public void sendSMS(String phoneNumber, String text) {
        if (!LicenseMangement.isEnablePhonenumber()) {
            Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.license_not_valid, Toast.LENGTH_LONG).show();
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            // Nothing is sent here; sendSMS has to be called again after the grant.
            smsListener.requestSmsPermission();
            return;
        }
        try {
            Context appContext = activity.getApplicationContext();
            // A new observer is made for each SMS and unregisters itself after its one broadcast.
            SmsSendObserver smsSendObserver = new SmsSendObserver(status -> {
                smsSendListener.onSmsSendEvent(status);
                if (status) {
                    // The server links the number when the SMS reaches it: poll for the result.
                    smsListener.tryToGetPhoneNumberEnrollStatusAgain();
                }
            });
            // It is registered on the application context so it outlives the activity.
            // SmsSendObserver unregisters from that same context.
            appContext.registerReceiver(smsSendObserver, new IntentFilter(ACTION_SMS_SENT));
            // The package is explicit, so the broadcast reaches only this app.
            Intent sent = new Intent(ACTION_SMS_SENT).setPackage(appContext.getPackageName());
            PendingIntent sentIntent = PendingIntent.getBroadcast(appContext, 0, sent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // A null service centre means the default one. Only the sent result is requested, with
            // no delivery report.
            SmsManager.getDefault().sendTextMessage(phoneNumber, null, text, sentIntent, null);
        } catch (Exception e) {
            // Catches failures from registering or sending, such as an empty number. The send
            // listener is then never called.
            smsListener.phoneNumberEnrollException(e);
        }
    }
}
