/*
 * Serves as the entry screen, with register and restore buttons that act only while a connectivity
 * receiver reports the network as up. The receiver is registered in onResume and unregistered in
 * onPause, and it keeps its result in isConnectedToNet, which is false until the receiver first
 * runs. Register fetches the EULA text, turns it into HTML and passes it to EULAPopUp; restore
 * opens RestoreAccountActivity on top of this screen. Back must be pressed twice within 2000 ms to
 * leave.
 */
package com.pelvatix.verizonidauth.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.ixdevik.blockid.api.eula.EULADataRestService;
import com.ixdevik.blockid.api.registeruser.RegisterUserRestService;
import com.ixdevik.blockid.passportscanning.faceocrutils.SharedPrefsUtils;
import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.helper.EULAPopUp;
import com.pelvatix.verizonidauth.network.NetworkHelper;
import com.pelvatix.verizonidauth.utils.AppLogger;
import com.pelvatix.verizonidauth.utils.Utils;

public class RegistrationActivity extends BiometricActivity {


    private Button btnRegister;
    private Button btnRestore;

    private View rootView;
    private EULADataRestService eulaDataRestService;
    private Intent mNemonicIntent;
    private RegisterUserRestService registerUserRestService;
    private ProgressDialog dialog;
    private String did;
    /**
     * Set by the first back press and cleared 2000 ms later by a posted Runnable.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private boolean isConnectedToNet;
    private String eularesponse = "";
    /**
     * Only updates the flag and, when offline, shows the snackbar; the buttons read the flag when
     * tapped.
     */
    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkHelper.isInternetConnectionAvailable(getApplicationContext())) {
                isConnectedToNet = true;
            } else {
                isConnectedToNet = false;
                NetworkHelper.showSnack(false, getApplicationContext());
            }
        }
    };

    Context context;

    /**
     * Example: a back press at 0 ms shows the toast, and another at 1500 ms exits; at 2500 ms the
     * flag has already been reset, so the toast shows again.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        rootView = findViewById(android.R.id.content);
        context = this;
        mNemonicIntent = new Intent(RegistrationActivity.this, MnemonicActivity.class);
        progressBar = findViewById(R.id.progress_bar_landing);
        setView();
    }

    /**
     * Polls a preference every 1000 ms, starting 1000 ms after the call, and hides the progress
     * bar once it is true; while it stays false the Runnable keeps re-posting itself on the same
     * Handler.
     */
    public void runThreadToChkTrustScore() {
        Log.e("TAG", "TS Done11");
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // SharedPrefsUtils here is the class imported from the other package, not the
                // app's own class that setView names in full.
                boolean isTrustScoreAccept = SharedPrefsUtils.getBooleanPreference(getApplicationContext(), "prefs_is_license_key_generated", false);
                Log.e("TAG", "Call 11");
                if (isTrustScoreAccept) {
                    progressBar.setVisibility(View.GONE);
                    Log.e("TAG", "Call 11111");
                } else
                    handler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * Registration here is paired with the unregister in onPause, so the receiver runs only while
     * the screen is in front, and isConnectedToNet can still hold the value from before a pause.
     */
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangeReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(networkChangeReceiver);
    }

    private void setView() {
        btnRegister = rootView.findViewById(R.id.btn_register);
        btnRestore = rootView.findViewById(R.id.btn_recover_account);

        // Resets the account_backup preference to false every time this screen is created.
        com.pelvatix.verizonidauth.utils.SharedPrefsUtils.setBooleanPreference(RegistrationActivity.this, "account_backup", false);
        btnRegister.setTypeface(Utils.setButtonText(getApplicationContext()));
        btnRestore.setTypeface(Utils.setButtonText(getApplicationContext()));
    }

    /**
     * Returns a dialog that is already shown and cannot be cancelled; the caller must dismiss it.
     */
    private ProgressDialog showProgressDialog(String message) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(message);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /**
     * Takes a View, which suits an android:onClick binding. The progress bar shown here is hidden
     * by getEulaData's observer on any response, or right away if starting the request throws.
     */
    public void gotoRegisterActivity(View view) {
        if (isConnectedToNet) {
            try {
                progressBar.setVisibility(View.VISIBLE);
                getEulaData("https://auth.example/api/v1/rest/default/eula");

            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
            }
        } else {
            NetworkHelper.showSnack(false, getApplicationContext());
        }
    }

    /**
     * The observer runs for each emitted response: code 200 carries the EULA in data, codes 10, 20
     * and 30 map to toasts, and any other code shows nothing.
     */
    private void getEulaData(String urlEula) {

        eulaDataRestService = new EULADataRestService(this, "");
        eulaDataRestService.getEULADataResponse(urlEula).observe(this, jsonObject -> {
            Log.e("test", "test");
            String code = jsonObject.get("code").getAsString();
            progressBar.setVisibility(View.GONE);

            if (code.equals("200")) {

                String eula = jsonObject.get("data").getAsString();
                // Only CRLF pairs become line breaks: "A\r\nB" gives
                // "<html><body>A<br/>B</body></html>", while a lone \n is left as it is.
                eularesponse = "<html><body>" + eula.replace("\r\n", "<br/>") + "</body></html>";
                EULAPopUp eulaPopUp = new EULAPopUp();
                if (eularesponse != null && !eularesponse.equals("")) {
                    eulaPopUp.createpopup(RegistrationActivity.this, eularesponse, context);
                } else {
                    eulaPopUp.createWallet(RegistrationActivity.this);
                }
            } else if (code.equals("10")) {
                Toast.makeText(RegistrationActivity.this, getResources().getString(R.string.try_again), Toast.LENGTH_LONG).show();

            } else if (code.equals("20")) {
                Toast.makeText(RegistrationActivity.this, getResources().getString(R.string.exception), Toast.LENGTH_LONG).show();

            } else if (code.equals("30")) {
                Toast.makeText(RegistrationActivity.this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();

            } else {
                jsonObject.get("message").getAsString();
                AppLogger.LogD("", "");
            }
        });
    }

    /**
     * Starts restore without finishing this screen, so back returns here.
     */
    public void gotoRestoreActivity(View view) {
        if (isConnectedToNet) {
            startActivity(new Intent(this, RestoreAccountActivity.class));
        } else {
            NetworkHelper.showSnack(false, getApplicationContext());
        }
    }

    /**
     * Builds an alert with a title, a message and a warning icon; its OK button only closes it.
     */
    private void setEmailDialog(String title, String description, Boolean dialogtype) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
        builder.setTitle(title);
        builder.setMessage(description);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
}
