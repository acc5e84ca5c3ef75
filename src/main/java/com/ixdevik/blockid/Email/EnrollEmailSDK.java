package com.ixdevik.blockid.Email;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.ixdevik.blockid.AppBlockIdSDK;
import com.ixdevik.blockid.R;
import com.ixdevik.blockid.licensing.LicenseMangement;

/**
 * E-mail enrolment: opens the user's mail composer addressed to the enrolment mailbox, with the
 * encrypted DID as the body. The service links the sender's address to the DID when the mail
 * arrives; the caller polls for it when the composer returns with the request code.
 */
public class EnrollEmailSDK {

    /**
     * Must be the activity whose onActivityResult handles the request code.
     */
    private Activity activity;

    public EnrollEmailSDK(Activity activity) {
        this.activity = activity;
    }

    /**
     * @param enrollEmailAddress the enrolment mailbox (recipient)
     * @param subject            the mail subject
     * @param encryptedDid       the encrypted DID, sent as the mail body
     * @param requestCode        the code the composer's result comes back under
     */
    public void sendAndEnrollEmail(String enrollEmailAddress, String subject, String encryptedDid, int requestCode) {
        if (LicenseMangement.isEnableEmail()) {
            // ACTION_SENDTO with a mailto: URI offers only apps that handle mailto links. The
            // recipient is also given in EXTRA_EMAIL.
            Intent mIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + enrollEmailAddress));
            mIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{enrollEmailAddress});
            mIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            mIntent.putExtra(Intent.EXTRA_TEXT, encryptedDid);
            // Only the composer's return comes back under requestCode. The enrolment itself is
            // confirmed by polling after the mail arrives.
            activity.startActivityForResult(mIntent, requestCode);
        } else {
            // As in the other SDK launchers: no composer, so the caller gets no result, only a toast.
            Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.license_not_valid, Toast.LENGTH_LONG).show();
        }
    }
}
