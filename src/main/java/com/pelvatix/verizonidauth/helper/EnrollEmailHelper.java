/*
 * Runs an email-enrollment toggle row. It finds the row, its spinner and its on/off buttons inside
 * the given view, shows the state from Utils.isEmailEnrolled, and sends taps either into
 * enrollment or into a remove dialog. Enrollment encrypts the stored did in a background task,
 * saves the result as "encrypteddid" and hands it to EnrollEmailSDK; startTimer then polls
 * UpdateEmailRestService with that saved value. A found address, or a removal with an empty
 * userEmail, goes through the same UpdateUserDataRestService update. Before each update,
 * encodedJSON and isEmailMarkedForRemove are set so the response observer knows what to save and
 * how to leave the switch.
 */
package com.pelvatix.verizonidauth.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwner;

import com.google.gson.JsonObject;
import com.ixdevik.blockid.Email.EnrollEmailSDK;
import com.ixdevik.blockid.api.phonedetail.updatevalidemail.UpdateEmailRestService;
import com.ixdevik.blockid.api.updateuserdata.UpdateUserDataRestService;
import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.network.NetworkHelper;
import com.pelvatix.verizonidauth.utils.AppLogger;
import com.pelvatix.verizonidauth.utils.InternetNetworkUtil;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;
import com.pelvatix.verizonidauth.utils.Utils;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Every LiveData observer here is bound to the activity through a cast to LifecycleOwner, so the
 * activity passed in must implement it or the request methods throw ClassCastException.
 */
public class EnrollEmailHelper {

    private View v;
    private AVLoadingIndicatorView emailAvi;
    private View emailView, emailSwitchView, mSwitch_btn_email_address;
    private View mSwitch_btn_email_addressON;
    private TextView txtEmail;
    private String did;
    private Context context;
    private Activity activity;
    private EnrollEmailSDK enrollEmailSDK;
    private String encryptedDid;
    private UpdateEmailRestService updateEmailRestService;
    /**
     * Set only by startTimer when online; it gates hiding the landing progress bar and cancelling
     * the timer in the response handlers, so responses outside a polling run leave both alone.
     */
    boolean hasStarted = false;
    /**
     * Created once per helper; a java.util.Timer cannot take new schedules after cancel(), so each
     * instance supports a single polling run.
     */
    private Timer enrollEmailTimer = new Timer();
    private UpdateUserDataRestService updateUserDataRestServiceModel;
    /**
     * Encrypted keychain JSON prepared before an update request; it is written to storage only
     * when that update answers code 200.
     */
    private String encodedJSON = "";
    private boolean isEmailMarkedForRemove = false;
    /**
     * Remaining poll attempts. Each tick with time above zero decrements it and polls, so the
     * starting 5 gives five checks; a found email sets it to -1 so any later tick ends polling.
     */
    private int time = 5;
    /**
     * Fixed at construction; when true, enrollMAil ignores every tap.
     */
    boolean isProgressBarVisible;

    /**
     * setEmailSwitch runs before isProgressBarVisible is assigned, which is harmless because only
     * the click listeners read that field, and they fire later.
     */
    public EnrollEmailHelper(View v, Context context, Activity activity, boolean isProgressBarVisible) {
        this.v = v;
        this.activity = activity;
        this.context = context;
        enrollEmailSDK = new EnrollEmailSDK(activity);
        setEmailSwitch();
        this.isProgressBarVisible = isProgressBarVisible;
    }

    /**
     * Calling this again re-reads did, re-syncs the switch and replaces all three click listeners.
     */
    public void setEmailSwitch() {
        mSwitch_btn_email_address = v.findViewById(R.id.switch_btn_email);
        mSwitch_btn_email_addressON = v.findViewById(R.id.switch_btn_email_on);
        emailSwitchView = v.findViewById(R.id.emailView);
        emailView = v.findViewById(R.id.dl_email);
        emailAvi = v.findViewById(R.id.emailAvi);
        txtEmail = v.findViewById(R.id.txtEmail);

        txtEmail.setTypeface(Utils.setIdentityRowText(context));

        // Cached here and reused by GetEncryptedData and updateUserEnrolledData, so a later
        // preference change is only seen after setEmailSwitch runs again.
        did = SharedPrefsUtils.getStringPreference(context, "did");

        setEmailEnrollment();


        setEmailSwitchListner();
    }

    /**
     * While the spinner is visible both buttons are hidden, so an enrollment in progress shows
     * neither state; otherwise the stored enrollment flag picks the visible button.
     */
    private void setEmailEnrollment() {
        if (emailAvi.getVisibility() == View.VISIBLE) {
            mSwitch_btn_email_addressON.setVisibility(View.GONE);
            mSwitch_btn_email_address.setVisibility(View.GONE);
        } else {
            if (Utils.isEmailEnrolled(activity.getApplicationContext())) {
                switchON();
            } else {
                switchOFF();
            }
        }
    }


    private void setEmailSwitchListner() {
        mSwitch_btn_email_address.setOnClickListener(view -> {
            enrollMAil();
        });

        mSwitch_btn_email_addressON.setOnClickListener(view -> {
            enrollMAil();
        });
        emailView.setOnClickListener(view -> {
            enrollMAil();
        });

    }

    /**
     * Acts only when not in progress-bar mode and the row is visible; hiding the row when
     * enrollment starts turns further taps into no-ops until something shows it again. Online and
     * enrolled opens the remove dialog, online and not enrolled starts the spinner and encryption,
     * offline restores the switch to the stored state and shows a message.
     */
    public void enrollMAil() {
        if (!isProgressBarVisible) {
            if (emailSwitchView.getVisibility() == View.VISIBLE) {
                if (InternetNetworkUtil.isInternetConnected(activity)) {
                    if (Utils.isEmailEnrolled(activity)) {
                        showEmailAlertDialog();
                    } else {
                        emailAvi.show();
                        emailSwitchView.setVisibility(View.GONE);
                        enrollEmailAddress();
                    }

                } else {
                    if (Utils.isEmailEnrolled(activity)) {
                        switchON();
                    } else {
                        switchOFF();
                    }
                    InternetNetworkUtil.showInternetMessage(activity);
                }
                InternetNetworkUtil.openSettings(activity);
            }
        }
    }

    /**
     * Not cancelable, so the user must pick OK, which keeps the switch on, or Remove. Remove
     * changes nothing in storage yet; the stripped keychain data is saved only if the server
     * answers 200. Any exception is printed and the switch is left as it was.
     */
    private void showEmailAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.emailAlreadyEnrolled));
        builder.setIcon(R.drawable.logo);
        builder.setPositiveButton("OK", (dialog, which) -> {
            switchON();
        });
        builder.setNegativeButton("Remove", (dialog, which) -> {
            try {
                JSONObject keyChainData = KeyChainService.retrieveJSONDataFromBase64(context, "qrCodeRegistrationBase64String");
                keyChainData.remove("userEmail");

                // Encrypted with the wallet private key for local storage, while the request body
                // below uses Utils.getEncryptedString.
                encodedJSON = Utils.getEncryptedStringFromWalletPrivateKey(keyChainData.toString(), context);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userEmail", "");
                String jsEncrStr = Utils.getEncryptedString(jsonObject.toString(), activity);
                // This tells the success handler to turn the switch off rather than leave it on;
                // an enrolled address clears it again.
                isEmailMarkedForRemove = true;
                updateUserEnrolledData(jsEncrStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void enrollEmailAddress() {
        new GetEncryptedData().execute();
    }

    /**
     * Sends the same stored encrypted value as both bid and data and as the call argument. Each
     * call builds a new service and a new observer.
     */
    private void checkEnrollEmailAddress() {
        AppLogger.LogE("data 2", SharedPrefsUtils.getStringPreference(context, "encrypteddid"));

        JsonObject my_did = new JsonObject();
        my_did.addProperty("bid", SharedPrefsUtils.getStringPreference(context, "encrypteddid"));
        my_did.addProperty("data", SharedPrefsUtils.getStringPreference(context, "encrypteddid"));
        updateEmailRestService = new UpdateEmailRestService(activity, my_did);
        updateEmailRestService.getEmailDataResponse(SharedPrefsUtils.getStringPreference(context, "encrypteddid")).observe((LifecycleOwner) activity, jsonObject -> {
            try {
                // A response with no code throws here and is caught and printed by the outer
                // catch.
                if (jsonObject.get("code").getAsString().equals("200")) {
                    try {
                        Boolean status = jsonObject.get("status").getAsBoolean();
                        // Email is read before status is checked, so a response without it is
                        // logged as malformed even when status is false.
                        String email = jsonObject.get("email").getAsString();
                        // Status false with code 200 means the address is not there yet; the UI
                        // and counter stay as they are and the next tick polls again.
                        if (!status) {
                            AppLogger.LogE("My App", "not found email");
                        } else {
                            if (hasStarted) {
                                activity.findViewById(R.id.progress_bar_landing).setVisibility(View.GONE);
                                enrollEmailTimer.cancel();
                            }
                            switchON();
                            emailAvi.hide();
                            emailSwitchView.setVisibility(View.VISIBLE);

                            // The keychain JSON gets the found address, and its encrypted copy
                            // waits in encodedJSON until the update succeeds.
                            JSONObject keyChainData = KeyChainService.retrieveJSONDataFromBase64(context, "qrCodeRegistrationBase64String");
                            keyChainData.put("userEmail", email);
                            encodedJSON = Utils.getEncryptedStringFromWalletPrivateKey(keyChainData.toString(), context);

                            JSONObject emailJSON = new JSONObject();
                            emailJSON.put("userEmail", email);
                            String jsEncrStr = Utils.getEncryptedString(emailJSON.toString(), activity);
                            isEmailMarkedForRemove = false;
                            updateUserEnrolledData(jsEncrStr);
                            time = -1;
                            // Recorded as soon as the server confirms the email, whatever the
                            // update request later returns.
                            Utils.createAndSaveTransactionWithType(context, "enrollEmail", true, "Transactions");
                        }
                    } catch (Throwable t) {
                        AppLogger.LogE("My App", "Could not parse malformed JSON: \"" + jsonObject.toString() + "\"");
                    }
                } else {

                    // Any code other than 200 ends a running poll and shows an error dialog with
                    // the switch off.
                    if (hasStarted) {
                        activity.findViewById(R.id.progress_bar_landing).setVisibility(View.GONE);
                        enrollEmailTimer.cancel();
                    }
                    switchOFF();
                    emailAvi.hide();
                    emailSwitchView.setVisibility(View.VISIBLE);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            setEmailDialog("Error", "Please try after some time", false);
                        }
                    });
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        });
    }

    /**
     * Shows the landing progress bar and posts did with the encrypted payload. On 200 it saves
     * encodedJSON and turns the switch off only for a removal. Codes 10, 20 and 30 turn it off
     * with their own toasts, and any other code turns it off without a toast.
     */
    private void updateUserEnrolledData(String jsEncrStr) {
        activity.findViewById(R.id.progress_bar_landing).setVisibility(View.VISIBLE);

        updateUserDataRestServiceModel = new UpdateUserDataRestService(activity, did, jsEncrStr);
        updateUserDataRestServiceModel.getUpdateUserDataResponse().observe((LifecycleOwner) activity, jsonObject -> {

            activity.findViewById(R.id.progress_bar_landing).setVisibility(View.GONE);
            String strCode = jsonObject.get("code").getAsString();
            if (strCode.equals("200")) {
                // After an add, the poll handler has already switched on, so only a removal needs
                // a change here.
                if (isEmailMarkedForRemove) {
                    switchOFF();
                }
                Utils.saveRawBase64String(activity, encodedJSON, true);
                Toast.makeText(context, context.getResources().getString(R.string.user_info_update_completed), Toast.LENGTH_LONG).show();

            } else if (strCode.equals("10")) {
                switchOFF();
                Toast.makeText(context, activity.getResources().getString(R.string.try_again), Toast.LENGTH_LONG).show();
            } else if (strCode.equals("20")) {
                switchOFF();
                Toast.makeText(context, activity.getResources().getString(R.string.exception), Toast.LENGTH_LONG).show();
            } else if (strCode.equals("30")) {
                switchOFF();
                Toast.makeText(context, activity.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            } else {
                switchOFF();
                jsonObject.get("message").getAsString();
                AppLogger.LogD("", "");
            }
        });

    }

    /**
     * onPreExecute and onPostExecute run on the main thread and toggle the landing progress bar.
     * doInBackground encrypts {"bid": did} off the main thread and stores it. onPostExecute passes
     * that value to sendAndEnrollEmail with the configured text and subject.
     */
    private class GetEncryptedData extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            activity.findViewById(R.id.progress_bar_landing).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            JsonObject my_did = new JsonObject();
            my_did.addProperty("bid", did);
            encryptedDid = Utils.getEncryptedString(my_did.toString(), activity);

            // Stored so checkEnrollEmailAddress polls with the same value that was sent in the
            // email.
            SharedPrefsUtils.setStringPreference(context, "encrypteddid", encryptedDid);
            AppLogger.LogE("data 1", encryptedDid);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            activity.findViewById(R.id.progress_bar_landing).setVisibility(View.GONE);
            String enrollEmail = context.getResources().getString(R.string.enrollEmail);
            String enrollEmailSubject = context.getResources().getString(R.string.enrollEmailSubject);
            enrollEmailSDK.sendAndEnrollEmail(enrollEmail, enrollEmailSubject, encryptedDid, 106);
        }
    }

    /**
     * Only OK applies isOn and restores the row and spinner; dismissing the dialog another way
     * leaves the views as they were.
     */
    private void setEmailDialog(String title, String message, Boolean isOn) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setIcon(R.drawable.logo);
        builder.setPositiveButton("OK", (dialog, which) -> {
            if (isOn) {
                switchON();
            } else {
                switchOFF();
            }
            emailAvi.hide();
            emailSwitchView.setVisibility(View.VISIBLE);
        });
        builder.show();
    }

    /**
     * When offline it restores the row, cancels the timer and shows a snack instead of polling.
     * When online the first tick comes after 30 s, and each tick runs its work on the UI thread.
     */
    public void startTimer() {
        if (NetworkHelper.isInternetConnectionAvailable(activity)) {
            hasStarted = true;
            // Polls the server every 30 seconds until the email shows up or the attempts run out
            TimerTask doAsynchronousTimerTask = new TimerTask() {
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {

                            // Shown on every tick, including the one that ends polling.
                            Toast.makeText(context, "Please wait your email enrolling", Toast.LENGTH_LONG).show();
                            // Starting from 5, ticks one to five poll and count down to 0, and the
                            // sixth tick at 180 s lands here. It shows "Email not found" only if
                            // the stored flag still says not enrolled.
                            if (time <= 0) {
                                if (!Utils.isEmailEnrolled(activity)) {
                                    switchOFF();
                                    emailAvi.hide();
                                    emailSwitchView.setVisibility(View.VISIBLE);
                                    setEmailDialog("Error", "Email not found", false);
                                }
                                if (hasStarted) {
                                    activity.findViewById(R.id.progress_bar_landing).setVisibility(View.GONE);
                                    enrollEmailTimer.cancel();
                                }
                            } else {
                                activity.findViewById(R.id.progress_bar_landing).setVisibility(View.VISIBLE);
                                time -= 1;
                                checkEnrollEmailAddress();
                            }
                        }
                    });
                }
            };
            enrollEmailTimer.scheduleAtFixedRate(doAsynchronousTimerTask, 30000, 30000);
        } else {
            resetEmailSwitch();
            enrollEmailTimer.cancel();
            NetworkHelper.showSnack(false, activity);
        }
    }

    /**
     * Restores the row and hides the spinner without touching which switch button is shown.
     */
    public void resetEmailSwitch() {
        emailAvi.hide();
        emailSwitchView.setVisibility(View.VISIBLE);
    }

    /**
     * The switch is two views with exactly one visible, except while setEmailEnrollment hides both
     * during loading.
     */
    public void switchOFF() {
        mSwitch_btn_email_address.setVisibility(View.VISIBLE);
        mSwitch_btn_email_addressON.setVisibility(View.GONE);
    }

    public void switchON() {
        mSwitch_btn_email_address.setVisibility(View.GONE);
        mSwitch_btn_email_addressON.setVisibility(View.VISIBLE);
    }

}
