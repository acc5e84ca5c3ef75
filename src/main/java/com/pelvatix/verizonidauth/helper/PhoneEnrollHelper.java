/*
 * Drives the phone-number enrollment row of a screen: it binds a labeled switch, spinner and text
 * view from a given root view, and on tap or toggle either offers removal of an enrolled number or
 * starts enrollment. Enrollment asks for SMS permissions through Dexter on API 23 and up, sends
 * the encrypted did by SMS through SmsHelper, then asks the server for the status, possibly
 * polling every 10 seconds against a shared countdown. A confirmed number, or a removal, is
 * written into the registration JSON held by KeyChainService, re-encrypted and uploaded with
 * UpdateUserDataRestService. All server answers arrive as LiveData observed on the activity, which
 * must therefore be a LifecycleOwner. The switch, spinner, progress dialog, timer and countdown
 * are the shared state each step reads and updates.
 */
package com.pelvatix.verizonidauth.helper;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.google.gson.JsonObject;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.ixdevik.blockid.api.phonedetail.getphonenumber.GetPhoneNumberRestService;
import com.ixdevik.blockid.api.phonedetail.initiatephonenumber.InitiatePhoneNumberRestService;
import com.ixdevik.blockid.api.phonedetail.sendphonenumber.SendPhoneNumberRestService;
import com.ixdevik.blockid.api.updateuserdata.UpdateUserDataRestService;
import com.ixdevik.blockid.ecdsawapper.EcdsaWrapper;
import com.ixdevik.blockid.phoneNumber.helper.SmsHelper;
import com.ixdevik.blockid.phoneNumber.helper.SmsSendObserver;
import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.helper.toggleButton.LabeledSwitch;
import com.pelvatix.verizonidauth.helper.toggleButton.OnToggledListener;
import com.pelvatix.verizonidauth.utils.AppLogger;
import com.pelvatix.verizonidauth.utils.InternetNetworkUtil;
import com.pelvatix.verizonidauth.utils.RuntimePermissionUtils;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;
import com.pelvatix.verizonidauth.utils.Utils;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PhoneEnrollHelper {
    /**
     * enrollPhone passes this to requestUsersPermission, which compares it with SEND_SMS; both
     * hold 300, so the Dexter request runs.
     */
    private static final int SEND_SMS_CODE = 300;
    /**
     * Request code sent with the direct platform permission request in
     * smsListener.requestSmsPermission.
     */
    private static final int SMS_PERMISSION_CODE = 0;
    SmsHelper smsHelper;
    private ProgressDialog progressDialog;
    /**
     * Both tap handlers do nothing while this is true, and only the constructor sets it, so a
     * helper built with true ignores every tap and toggle.
     */
    boolean isProgressBarVisible;
    Context context;
    private PermissionCommunicator permissionCommunicator;
    Activity activity;
    /**
     * Read once from shared preferences at construction; the SMS carries its encrypted form, while
     * the status, initiate and update requests read the preference again.
     */
    private String did;
    private AVLoadingIndicatorView phoneAvi;
    private View vwPhone;
    private View v;
    private LabeledSwitch mSwitch_btn_phone_number;
    private View vw_enroll_phone_number;
    private UpdateUserDataRestService updateUserDataRestServiceModel;
    private SendPhoneNumberRestService sendPhoneNumberRestService;
    private InitiatePhoneNumberRestService initiatePhoneNumberRestService;
    /**
     * Shared by every polling round; java.util.Timer runs its tasks on one background thread of
     * its own, so scheduled work has to be handed back to the main thread.
     */
    private Timer enrollPhoneNumberTimer = new Timer();
    private GetPhoneNumberRestService getPhoneNumberRestService;
    private TextView txtPhone;
    /**
     * phoneNumber and phonestatus are passed to smsListener.phoneNumberEnroll after an upload;
     * nothing in this class assigns them, so that call sees "" and false.
     */
    private String phoneNumber = "";
    private Boolean phonestatus = false;
    private int SEND_SMS = 300;
    /**
     * Last encrypted registration JSON built for upload; updateUserEnrolledData saves this field,
     * not its parameter, once the server answers 200.
     */
    private String encodedJSON = "";


    /**
     * Countdown of status polls per SMS round: enrollPhone sets it to 5 and each tick subtracts 1,
     * querying only while the result is above 0. Starting from 5 that gives at most 4 queries, at
     * 10, 20, 30 and 40 seconds, and the tick at 50 seconds cancels the timer.
     */
    private int phoneTimer = 5;
    private String encryptedData = "";
    private String encrypteddid = "";
    /**
     * True from choosing Remove until an enrolled number is uploaded; updateUserEnrolledData reads
     * it to decide whether a 200 answer leaves the switch off or on.
     */
    private boolean isPhoneMarkedForRemove = false;


    /**
     * Field initializers such as phoneCommunicator, smsListener and smsSendListener run before
     * this body, so they are already set when stored or passed on here. The view v must contain
     * every id bound in setPhoneNumberSwitch.
     */
    public PhoneEnrollHelper(View v, Context context, Activity activity, boolean isProgressBarVisible) {
        this.context = context;
        this.activity = activity;
        this.permissionCommunicator = phoneCommunicator;
        this.did = SharedPrefsUtils.getStringPreference(context, "did");
        // SmsHelper is handed both listeners defined below along with the stored did.
        smsHelper = new SmsHelper(activity, smsSendListener, smsListener, did);
        this.v = v;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Please wait...");
        // Not cancellable, so the user cannot dismiss it while a request is in flight; each
        // response handler hides it.
        progressDialog.setCancelable(false);
        this.isProgressBarVisible = isProgressBarVisible;
        setPhoneNumberSwitch();
    }

    private void setPhoneNumberSwitch() {
        mSwitch_btn_phone_number = v.findViewById(R.id.switch_btn_phone_number);
        txtPhone = v.findViewById(R.id.txtPhone);
        txtPhone.setTypeface(Utils.setIdentityRowText(context));
        vw_enroll_phone_number = v.findViewById(R.id.dl_phone);
        phoneAvi = v.findViewById(R.id.phoneAvi);
        vwPhone = v.findViewById(R.id.vwPhone);
        // Captured once at setup; both handlers below restore the switch to this value, not to the
        // current stored flag, when they refuse a change.
        Boolean isPhoneErolled = Utils.isPhoneEnrolled(activity);
        mSwitch_btn_phone_number.setOn(isPhoneErolled);
        // With no SIM the switch is disabled; the handlers still check again and show a toast
        // instead of acting.
        if (smsHelper.isSimExists()) {
            mSwitch_btn_phone_number.setEnable(true);
        } else {
            mSwitch_btn_phone_number.setEnable(false);
        }
        // Tapping the row and flipping the switch go through the same checks: a SIM must exist,
        // the progress flag must be false and the device must be online. Only then does
        // handleEnrollPhoneTextView choose between removal and enrollment.
        vw_enroll_phone_number.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (smsHelper.isSimExists()) {
                    if (!isProgressBarVisible) {
                        if (InternetNetworkUtil.isInternetConnected(activity)) {
                            handleEnrollPhoneTextView();
                        } else {
                            mSwitch_btn_phone_number.setOn(isPhoneErolled);
                            InternetNetworkUtil.showInternetMessage(activity);
                        }
                    }
                } else {
                    mSwitch_btn_phone_number.setOn(isPhoneErolled);
                    Toast.makeText(activity, activity.getResources().getString(R.string.sim_not_available), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Same path as the row tap; a refused toggle is undone by setting the switch back to the
        // value captured at setup.
        mSwitch_btn_phone_number.setOnToggledListener(new OnToggledListener() {
            @Override
            public void onSwitched(LabeledSwitch labeledSwitch, boolean isOn) {
                if (smsHelper.isSimExists()) {
                    if (!isProgressBarVisible) {
                        if (InternetNetworkUtil.isInternetConnected(activity)) {
                            handleEnrollPhoneTextView();
                        } else {
                            mSwitch_btn_phone_number.setOn(isPhoneErolled);
                            InternetNetworkUtil.showInternetMessage(activity);
                        }
                    }
                } else {
                    mSwitch_btn_phone_number.setOn(isPhoneErolled);
                    Toast.makeText(activity, activity.getResources().getString(R.string.sim_not_available), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Resyncs the switch with the stored enrollment flag through checkPhoneEnroll.
     */
    private void setPhoneHelper() {
        checkPhoneEnroll();
    }

    /**
     * Starts one SMS round and refills the poll countdown. On API 23 and up the SMS goes out only
     * after phoneCommunicator hears that both SMS permissions were granted; below that,
     * permissions are granted at install, so the encrypted did is sent at once with the spinner
     * shown in place of the row icon.
     */
    private void enrollPhone() {
        phoneTimer = 5;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestUsersPermission(SEND_SMS_CODE);
        } else {
            phoneAvi.show();
            vwPhone.setVisibility(View.INVISIBLE);
            String data = new EcdsaWrapper(context).encryptData(did, context);
            smsHelper.sendSMS("+15555550100", data);
        }
    }

    /**
     * Shown after a denial; Cancel keeps the switch off, and the settings button only opens the
     * app's settings page.
     */
    private void showPermissionsAlertForSMS() {
        new AlertDialog.Builder(context)
                .setTitle("Permissions required!")
                .setMessage("App needs few permissions to work properly. Grant them in settings.")
                .setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RuntimePermissionUtils.openSettings(activity);
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSwitch_btn_phone_number.setOn(false);
                    }
                })
                .show();
    }

    private void checkPhoneEnroll() {
        if (getPhoneEnrollStatus()) {
            mSwitch_btn_phone_number.setOn(true);
        } else {
            mSwitch_btn_phone_number.setOn(false);
        }
    }

    /**
     * Ticks fire on the Timer's worker thread and are forwarded to the main thread. This is
     * reached only through smsListener.tryToGetPhoneNumberEnrollStatusAgain, which swaps in a
     * fresh Timer first.
     */
    private void setTimerForPhoneNumber() {
        TimerTask statusCheckTask = new TimerTask() {
            @Override
            public void run() {
                // The status request shows a dialog and observes LiveData, so it must run on the main thread
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tryToGetPhoneNumberEnrollStatusAgain();
                    }
                });
            }
        };
        enrollPhoneNumberTimer.scheduleAtFixedRate(statusCheckTask, 10000, 10000);//10 sec delay
    }

    private void tryToGetPhoneNumberEnrollStatusAgain() {
        // phoneTimer is reset only when a new SMS is sent (enrollPhone), so a restart within one
        // round continues from the remaining count; once it is 0 or below, every later tick only cancels.
        phoneTimer = phoneTimer - 1;
        if (phoneTimer > 0) {
            getPhoneNumberEnrollStatusWithJSON();
        } else {
            enrollPhoneNumberTimer.cancel();
        }
    }

    /**
     * Entry point for a permitted tap or toggle: an enrolled number leads to the removal dialog;
     * otherwise enrollment also needs a finished QR registration.
     */
    private void handleEnrollPhoneTextView() {
        if (getPhoneEnrollStatus()) {
            showRemovePhoneAlert();
        } else {
            if (Utils.isRegistrationComplete(context)){
                enrollPhone();
            }else{
                Toast.makeText(context, "Please complete your registration by scanning QR code first", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Not cancellable, so one of the two buttons must close it. OK puts the switch back on, since
     * the tap or toggle may have flipped it.
     */
    private void showRemovePhoneAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Phone Number is already enrolled.");
        builder.setIcon(R.drawable.logo);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mSwitch_btn_phone_number.setOn(true);
            }
        });
        builder.setNegativeButton("Remove", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Removal edits the stored registration JSON instead of calling a delete request:
                // the phoneNumber key is dropped, the rest is re-encrypted with the wallet key and
                // uploaded.
                JSONObject jsonObject = KeyChainService.retrieveJSONDataFromBase64(context, "qrCodeRegistrationBase64String");
                // org.json's remove returns null without error when the key is absent, so a second
                // removal still uploads the unchanged JSON.
                jsonObject.remove("phoneNumber");
                encodedJSON = Utils.getEncryptedStringFromWalletPrivateKey(jsonObject.toString(), context);
                // This flag is cleared again when an enrolled number is uploaded.
                isPhoneMarkedForRemove = true;
                updateUserEnrolledData(encodedJSON);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Posts the given value as did together with a fixed phoneNumber; a 200 answer moves on to the
     * status query, any other code shows the server's message.
     */
    public void sendPhoneNumber(final String data) {
        progressDialog.show();
        JsonObject postDataJsonObject = new JsonObject();
        postDataJsonObject.addProperty("did", data);
        postDataJsonObject.addProperty("phoneNumber", "1234567890");
        sendPhoneNumberRestService = new SendPhoneNumberRestService(activity);
        sendPhoneNumberRestService.getPhoneNumberDataResponse(postDataJsonObject.toString()).observe((LifecycleOwner) activity, new Observer<JsonObject>() {
            @Override
            public void onChanged(@Nullable JsonObject jsonObject) {
                progressDialog.hide();
                // Codes are compared as strings, so only the exact text "200" counts as success.
                String code = jsonObject.get("code").getAsString();
                if (code.equals("200")) {
                    try {
                        getPhoneNumberEnrollStatusWithJSON();
                    } catch (Exception e) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                                smsListener.phoneNumberEnrollException(e);
                            }
                        });
                    }
                } else {
                    String message = jsonObject.get("message").getAsString();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends {"did": ...} encrypted with EcdsaWrapper to the status endpoint and maps the answer
     * onto the row. It runs right after a send or initiate request answers 200, and on each
     * polling tick while the countdown stays above 0. Errors while building the request are only
     * printed; errors while reading the answer reset the spinner and switch and go to
     * smsListener.phoneNumberEnrollException.
     */
    public void getPhoneNumberEnrollStatusWithJSON() {
        try {
            String data = SharedPrefsUtils.getStringPreference(activity, "did");
            JsonObject postDataJsonObject = new JsonObject();
            postDataJsonObject.addProperty("did", data);
            encryptedData = new EcdsaWrapper(activity).encryptData(postDataJsonObject.toString(), activity);
            progressDialog.show();
            getPhoneNumberRestService = new GetPhoneNumberRestService(activity);
            getPhoneNumberRestService.getPhoneNumberDataResponse(encryptedData).observe((LifecycleOwner) activity, new Observer<JsonObject>() {
                @Override
                public void onChanged(@Nullable JsonObject jsonObject) {
                    progressDialog.hide();
                    AppLogger.LogE("jsonObject", jsonObject.toString());
                    try {
                        String code = jsonObject.get("code").getAsString();
                        if (code.equals("200")) {
                            String status = jsonObject.get("status").getAsString();
                            // Only a "true" status with a phoneNumber field counts as enrolled;
                            // a missing field resets the switch and shows the not-enrolled message,
                            // any other status (not linked yet) only resets the spinner and switch.
                            if (status.equalsIgnoreCase("true")) {
                                if (jsonObject.has("phoneNumber")) {
                                    // This local shadows the phoneNumber field; both null checks
                                    // below test the local.
                                    String phoneNumber = jsonObject.get("phoneNumber").getAsString();
                                    if (phoneNumber != null) {
                                        // The enrollPhoneNumber transaction is recorded before the
                                        // upload's result is known.
                                        Utils.createAndSaveTransactionWithType(context, "enrollPhoneNumber", true, "Transactions");
                                        JSONObject registrationJSON = KeyChainService.retrieveJSONDataFromBase64(context, "qrCodeRegistrationBase64String");
                                        if (phoneNumber != null) {
                                            // A tick already queued on the main thread subtracts 1
                                            // first, so -1 becomes -2, fails the above-0 test and
                                            // takes the cancel branch instead of querying again.
                                            phoneTimer = -1;
                                            enrollPhoneNumberTimer.cancel();
                                            // The number is put back into the registration JSON
                                            // and the remove flag cleared before encoding, so the
                                            // upload restores the number and its 200 answer leaves
                                            // the switch on.
                                            registrationJSON.put("phoneNumber", phoneNumber);
                                            isPhoneMarkedForRemove = false;
                                            encodedJSON = Utils.getEncryptedStringFromWalletPrivateKey(registrationJSON.toString(), context);
                                            updateUserEnrolledData(encodedJSON);
                                            phoneAvi.hide();
                                            vwPhone.setVisibility(View.VISIBLE);
                                            mSwitch_btn_phone_number.setOn(true);
                                        }
                                    } else {
                                        phoneAvi.hide();
                                        vwPhone.setVisibility(View.VISIBLE);
                                        mSwitch_btn_phone_number.setOn(false);
                                        Toast.makeText(context, activity.getResources().getString(R.string.phone_no_not_enroll), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    phoneAvi.hide();
                                    vwPhone.setVisibility(View.VISIBLE);
                                    mSwitch_btn_phone_number.setOn(false);
                                    Toast.makeText(context, activity.getResources().getString(R.string.phone_no_not_enroll), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        phoneAvi.hide();
                                        vwPhone.setVisibility(View.VISIBLE);
                                        mSwitch_btn_phone_number.setOn(false);
                                    }
                                });
                            }
                        } else if (code.equals("10")) {
                            phoneAvi.hide();
                            vwPhone.setVisibility(View.VISIBLE);
                            mSwitch_btn_phone_number.setOn(false);
                            Toast.makeText(context, activity.getResources().getString(R.string.try_again), Toast.LENGTH_LONG).show();
                        } else if (code.equals("20")) {
                            phoneAvi.hide();
                            vwPhone.setVisibility(View.VISIBLE);
                            mSwitch_btn_phone_number.setOn(false);
                            Toast.makeText(context, activity.getResources().getString(R.string.exception), Toast.LENGTH_LONG).show();
                        } else if (code.equals("30")) {
                            Toast.makeText(context, activity.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                        } else {
                            phoneAvi.hide();
                            vwPhone.setVisibility(View.VISIBLE);
                            mSwitch_btn_phone_number.setOn(false);
                            String message = jsonObject.get("message").getAsString();
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            // Any unlisted code restarts polling with a fresh Timer, continuing
                            // from the current countdown instead of a new 5.
                            smsListener.tryToGetPhoneNumberEnrollStatusAgain();
                        }
                    } catch (Exception e) {
                        phoneAvi.hide();
                        vwPhone.setVisibility(View.VISIBLE);
                        mSwitch_btn_phone_number.setOn(false);
                        Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                        smsListener.phoneNumberEnrollException(e);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Callbacks handed to SmsHelper; the timer methods here are also called from this class's own
     * response handlers.
     */
    SmsHelper.SmsListener smsListener = new SmsHelper.SmsListener() {
        @Override
        public void requestSmsPermission() {
            // Direct platform request for both SMS permissions with request code 0; its result is
            // delivered to the activity's onRequestPermissionsResult, not to this class.
            activity.requestPermissions(new String[]{Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS}, SMS_PERMISSION_CODE);
        }

        @Override
        public void tryToGetPhoneNumberEnrollStatusAgain() {
            // Restart polling of the enrollment status
            enrollPhoneNumberTimer.cancel();
            // A cancelled timer cannot be scheduled again
            enrollPhoneNumberTimer = new Timer();
            setTimerForPhoneNumber();
        }

        @Override
        public void phoneNumberEnroll(String phoneNumber, Boolean status) {
            // Cancels polling whatever the status; a true status also records an enrollPhoneNumber
            // transaction and turns the switch on.
            enrollPhoneNumberTimer.cancel();
            if (status) {
                Utils.createAndSaveTransactionWithType(context, "enrollPhoneNumber", true, "Transactions");
                mSwitch_btn_phone_number.setOn(true);
            } else {
                mSwitch_btn_phone_number.setOn(false);
            }
        }

        @Override
        public void phoneNumberEnrollException(Exception e) {
            // Concatenating with "" shows the exception's toString, class name included, rather
            // than only its message.
            Toast.makeText(context, "" + e, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Uploads an encrypted registration JSON for the stored did. On 200 the switch goes off if
     * removal is pending, then phoneNumberEnroll runs at once (LiveData delivers on the main
     * thread, where runOnUiThread runs immediately), cancels the timer and, with phonestatus
     * false, turns the switch off; finally it goes on again unless removal is pending. Net result:
     * off after Remove, on after enrollment.
     */
    private void updateUserEnrolledData(final String encodedJSON) {
        progressDialog.show();
        String data = SharedPrefsUtils.getStringPreference(activity, "did");
        updateUserDataRestServiceModel = new UpdateUserDataRestService(activity, data, encodedJSON);
        updateUserDataRestServiceModel.getUpdateUserDataResponse().observe((LifecycleOwner) activity, new Observer<JsonObject>() {
            @Override
            public void onChanged(@Nullable JsonObject jsonObject) {
                progressDialog.hide();
                String code = jsonObject.get("code").getAsString();
                if (code.equals("200")) {
                    if (isPhoneMarkedForRemove) {
                        mSwitch_btn_phone_number.setOn(false);
                    }
                    // Saves the field, which both callers set to the same string they pass in, so
                    // the stored copy matches what the server accepted.
                    Utils.saveRawBase64String(activity, PhoneEnrollHelper.this.encodedJSON, true);
                    Toast.makeText(context, context.getResources().getString(R.string.user_info_update_completed), Toast.LENGTH_LONG).show();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            smsListener.phoneNumberEnroll(phoneNumber, phonestatus);
                        }
                    });
                    phoneAvi.hide();
                    vwPhone.setVisibility(View.VISIBLE);
                    if (!isPhoneMarkedForRemove) {
                        mSwitch_btn_phone_number.setOn(true);
                    }
                } else if (code.equals("10")) {
                    mSwitch_btn_phone_number.setOn(false);
                    Toast.makeText(context, activity.getResources().getString(R.string.try_again), Toast.LENGTH_LONG).show();
                } else if (code.equals("20")) {
                    mSwitch_btn_phone_number.setOn(false);
                    Toast.makeText(context, activity.getResources().getString(R.string.exception), Toast.LENGTH_LONG).show();
                } else if (code.equals("30")) {
                    mSwitch_btn_phone_number.setOn(false);
                    Toast.makeText(context, activity.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                } else {
                    // Unlisted codes only turn the switch off; no message is shown to the user.
                    mSwitch_btn_phone_number.setOn(false);
                    jsonObject.get("message").getAsString();
                    AppLogger.LogD("", "");
                }
            }
        });
    }

    /**
     * Reached when a send is reported as failed: it posts the did with an encrypted {"bid": did}
     * under ecdsaBid and, on a 200 answer, checks the status once. Error codes reset the spinner
     * and switch; a null response changes nothing.
     */
    private void initiatePhoneNumber() {
        try {
            EcdsaWrapper ecdsaWrapper = new EcdsaWrapper(activity);
            String data = SharedPrefsUtils.getStringPreference(activity, "did");
            JsonObject postDataJsonObject = new JsonObject();
            postDataJsonObject.addProperty("bid", data);
            String encryptedData = ecdsaWrapper.encryptData(postDataJsonObject.toString(), activity);
            JsonObject finalObject = new JsonObject();
            finalObject.addProperty("did", data);
            finalObject.addProperty("ecdsaBid", encryptedData);
            Log.i("postJson", finalObject.toString());
            initiatePhoneNumberRestService = new InitiatePhoneNumberRestService(activity);
            initiatePhoneNumberRestService.getInitiatePhoneNumberDataResponse(finalObject.toString(), "devconsole.example").observe((LifecycleOwner) activity, new Observer<JsonObject>() {
                @Override
                public void onChanged(@Nullable JsonObject jsonObject) {
                    progressDialog.cancel();
                    if (jsonObject != null) {
                        Log.i("respJson", jsonObject.toString());
                        String code = jsonObject.get("code").getAsString();
                        if (code.equals("200")) {
                            getPhoneNumberEnrollStatusWithJSON();
                        } else if (code.equals("10")) {
                            Toast.makeText(context, activity.getResources().getString(R.string.try_again), Toast.LENGTH_LONG).show();
                            phoneAvi.hide();
                            vwPhone.setVisibility(View.VISIBLE);
                            mSwitch_btn_phone_number.setOn(false);
                        } else if (code.equals("20")) {
                            Toast.makeText(context, activity.getResources().getString(R.string.exception), Toast.LENGTH_LONG).show();
                            phoneAvi.hide();
                            vwPhone.setVisibility(View.VISIBLE);
                            mSwitch_btn_phone_number.setOn(false);
                        } else if (code.equals("30")) {
                            Toast.makeText(context, activity.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                            phoneAvi.hide();
                            vwPhone.setVisibility(View.VISIBLE);
                            mSwitch_btn_phone_number.setOn(false);
                        } else {
                            String message = jsonObject.get("message").getAsString();
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            phoneAvi.hide();
                            vwPhone.setVisibility(View.VISIBLE);
                            mSwitch_btn_phone_number.setOn(false);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors the stored flag read through Utils.isPhoneEnrolled; the switch position is not
     * consulted.
     */
    public boolean getPhoneEnrollStatus() {
        if (Utils.isPhoneEnrolled(activity)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A false send status falls back to the initiate request, which then queries the status; a
     * true one restores the row icon and sets the switch off.
     */
    SmsSendObserver.SmsSendListener smsSendListener = new SmsSendObserver.SmsSendListener() {
        @Override
        public void onSmsSendEvent(boolean status) {
            Toast.makeText(context, status ? "SMS was sent" : "SMS not sent", Toast.LENGTH_SHORT).show();
            if (!status) {
                initiatePhoneNumber();
            } else {
                phoneAvi.hide();
                vwPhone.setVisibility(View.VISIBLE);
                mSwitch_btn_phone_number.setOn(false);
            }
        }
    };


    /**
     * Acts only for code 300; any other code does nothing. Both denial branches report false, so a
     * permanent and a plain denial lead to the same settings dialog, and the rationale callback
     * continues at once without explaining first.
     */
    public void requestUsersPermission(final int requestCode) {
        if (requestCode == SEND_SMS) {
            Dexter.withActivity(activity)
                    .withPermissions(
                            Manifest.permission.SEND_SMS,
                            Manifest.permission.READ_SMS
                    ).withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {

                    if (report.areAllPermissionsGranted()) {
                        permissionCommunicator.isSmsPermissionAllowed(true);
                    } else if (!report.isAnyPermissionPermanentlyDenied()) {
                        permissionCommunicator.isSmsPermissionAllowed(false);
                    } else if (report.isAnyPermissionPermanentlyDenied()) {
                        permissionCommunicator.isSmsPermissionAllowed(false);
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    token.continuePermissionRequest();
                }
            }).check();
        }
    }

    /* Permission communicator. */
    public interface PermissionCommunicator {
        /**
         * Called with true to turn the switch off, false to turn it on.
         */
        void isPhoneNumberRemoved(boolean isPhoneNumberRemoved);

        void isSmsPermissionAllowed(boolean status);
    }

    /* Permission communication. */
    PermissionCommunicator phoneCommunicator = new PermissionCommunicator() {
        @Override
        public void isPhoneNumberRemoved(boolean status) {
            if (status) {
                mSwitch_btn_phone_number.setOn(false);
            } else {
                mSwitch_btn_phone_number.setOn(true);
            }
        }

        @Override
        public void isSmsPermissionAllowed(boolean status) {
            // Granted: the spinner replaces the row icon and the did is encrypted again and sent
            // by SMS to the same fixed number as on older platforms.
            if (status) {
                phoneAvi.show();
                vwPhone.setVisibility(View.INVISIBLE);
                EcdsaWrapper ecdSaWrapperModel = new EcdsaWrapper(context);
                String encryptedData = ecdSaWrapperModel.encryptData(did, context);
                smsHelper.sendSMS("+15555550100", encryptedData);
            } else {
                // Denied: the switch is set off before the settings dialog opens.
                mSwitch_btn_phone_number.setOn(false);
                showPermissionsAlertForSMS();
            }
        }
    };
}
