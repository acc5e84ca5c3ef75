/*
 * Startup gate driven by a connectivity receiver, registered in onResume and unregistered in
 * onPause. Once online, the receiver fetches the server public key unless a stored flag says it is
 * already saved, then fetches the latest OS and app versions, then runs the device security
 * checks. Those checks send the user to a warning or update screen, or to routing that picks
 * mnemonic, login, PIN enrollment or registration from stored preferences. Update state is kept
 * both in fields and in preferences, so a later run in the same instance can skip the version
 * fetch.
 */
package com.pelvatix.verizonidauth.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.gson.JsonObject;
import com.ixdevik.blockid.api.deviceosversion.OSVersionRestService;
import com.ixdevik.blockid.api.deviceosversion.OSversionFactory;
import com.ixdevik.blockid.api.serverpublickey.ServerPublicKeyFactory;
import com.ixdevik.blockid.api.serverpublickey.ServerPublicKeyRestService;
import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.network.NetworkHelper;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;
import com.pelvatix.verizonidauth.utils.Utils;

public class SplashActivity extends BiometricActivity {
    /**
     * Static, so it lives for the whole process; it is only set when an app update is found, and
     * securityCheck needs it to be non-empty before opening the update screen.
     */
    private static String playStoreUrl = "";
    private Activity activity;
    private boolean isOSUpdateAvailable = false;
    private boolean isAppUpdateAvailable = false;
    private boolean isOSUpdateIgnored = false;
    private boolean isAppUpdateIgnored = false;
    /**
     * Both values are read once in onCreate and not refreshed on resume.
     */
    private boolean isEnrolledPIN = false;
    private boolean accBackup = false;
    private ProgressDialog progressDialog;
    private String latestAppVersion, latestAndroidOSVersion;

    private OSVersionRestService osVersionRestService = null;
    private ServerPublicKeyRestService serverPublicKeyRestService = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        activity = this;
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        isEnrolledPIN = Utils.isPindEnrolled(activity);
        accBackup = SharedPrefsUtils.getBooleanPreference(SplashActivity.this, "account_backup", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registering for CONNECTIVITY_ACTION delivers the current state right away, which starts
        // the key/version/security chain on each resume without waiting for a real network change.
        registerReceiver(networkChangeReceiver, intentFilter);

    }

    /**
     * The do/while(false) runs once, and each break exits at the first redirect. Order: rooted
     * device, no screen lock, fingerprint hardware with nothing enrolled, pending OS update,
     * pending app update, then routing. For example, a rooted device never reaches the update
     * checks. Any exception shows its message as a toast and stops.
     */
    private void securityCheck() {
        do {
            try {
                //Check Phone is rooted, if yes show alert
                if (Utils.isPhoneRooted(getApplicationContext())) {
                    Intent intent = new Intent(SplashActivity.this, RootedActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                }

                // Check Screen Lock enable or disabled, if not, show alert vice-versa
                if (!Utils.isDeviceSecure(getApplicationContext())) {
                    Intent intent = new Intent(SplashActivity.this, TouchIDActivity.class);
                    intent.putExtra("isDeviceNotSecure", true);
                    startActivity(intent);
                    finish();
                    break;
                }

                // Check for Fingerprint is supported in Device.
                if (Utils.isHardwareSupported(getApplicationContext())) {
                    if (!Utils.checkTouchEnable(getApplicationContext())) {
                        Intent intent = new Intent(SplashActivity.this, TouchIDActivity.class);
                        intent.putExtra("isThumbNotSecure", true);
                        startActivity(intent);
                        finish();
                        break;
                    }
                }
                if (isOSUpdateAvailable && !isOSUpdateIgnored) {
                    Intent intent = new Intent(getApplicationContext(), OsUpdateActivity.class);
                    intent.putExtra("enrollPIN", isEnrolledPIN);
                    intent.putExtra("accBackup", accBackup);
                    // CLEAR_TOP plus NEW_TASK starts the OS update screen as a task root, and this
                    // activity finishes right after.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                    break;
                } else if (isAppUpdateAvailable && !isAppUpdateIgnored) {
                    if (playStoreUrl != null && !playStoreUrl.equals("")) {
                        Intent intent = new Intent(getApplicationContext(), AppVersionActivity.class);
                        intent.putExtra("playStoreUrl", playStoreUrl);
                        // Started for result without finishing; request code 10 is matched in
                        // onActivityResult. If the URL is empty, this branch does nothing and
                        // routing is skipped.
                        startActivityForResult(intent, 10);
                    }
                } else {
                    checkEntryPoint();
                }
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                break;
            }
        } while (false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Balances the registration in onResume, so broadcasts are only handled while this screen
        // is in the foreground.
        unregisterReceiver(networkChangeReceiver);
    }

    /**
     * With a stored "did": no backup goes straight to MnemonicActivity, and with backup it goes to
     * login if a PIN is enrolled, otherwise to PIN enrollment. Without "did" it goes to
     * registration. Only the mnemonic route skips the 1000 ms delay.
     */
    private void checkEntryPoint() {
        if (!accBackup && SharedPrefsUtils.getStringPreference(SplashActivity.this, "did") != null) {
            Intent intent = new Intent(SplashActivity.this, MnemonicActivity.class);
            startActivity(intent);
            finish();
        } else if (accBackup && SharedPrefsUtils.getStringPreference(SplashActivity.this, "did") != null) {
            if (isEnrolledPIN) {
                gotoLandingScreen();
            } else {
                gotoPinEnroll();
            }
        } else {
            gotoRegistrationScreen();
        }
    }

    private void gotoLandingScreen() {
        // Each route waits 1000 ms before moving on, so the splash stays visible for that time. A
        // route that finds the splash already finishing was posted by a second run of the checks
        // (onActivityResult, then the sticky broadcast on resume) and does nothing.
        new Handler().postDelayed(() -> {
            if (isFinishing()) {
                return;
            }
            Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }, 1000);
    }

    private void gotoPinEnroll() {
        new Handler().postDelayed(() -> {
            if (isFinishing()) {
                return;
            }
            Intent intent = new Intent(SplashActivity.this, PinEnrollActivity.class);
            startActivity(intent);
            finish();
        }, 1000);
    }

    private void gotoRegistrationScreen() {
        new Handler().postDelayed(() -> {
            if (isFinishing()) {
                return;
            }
            Intent intent = new Intent(SplashActivity.this, RegistrationActivity.class);
            startActivity(intent);
            finish();
        }, 1000);
    }

    /**
     * "ispublicKey" is set by setPublicKey, so once a key has been saved, later launches skip the
     * key request.
     */
    private void checkServerKey() {
        boolean isPublicKey = SharedPrefsUtils.getBooleanPreference(getApplicationContext(), "ispublicKey", false);
        if (isPublicKey) {
            callOSAppVersion();
        } else {
            getServerPublicKey();
        }
    }

    /**
     * Both versions stay null until setOSVersionData fills them in this instance, so only the
     * first run fetches them. Later runs reuse the saved update flags instead. When offline, it
     * shows a snack and stops; the next connectivity broadcast tries again.
     */
    private void callOSAppVersion() {
        if (latestAndroidOSVersion == null && latestAppVersion == null) {
            if (NetworkHelper.isInternetConnectionAvailable(getApplicationContext())) {
                osVersionRestService = ViewModelProviders.of(this, new OSversionFactory(activity)).get(OSVersionRestService.class);
                osVersionRestService.getOsVersionDataResponse().observe(this, new Observer<JsonObject>() {
                    @Override
                    public void onChanged(@Nullable JsonObject osVersionData) {
                        progressDialog.cancel();
                        setOSVersionData(osVersionData);
                    }
                });
            } else {
                NetworkHelper.showSnack(false, getApplicationContext());
            }
        } else {
            isAppUpdateAvailable = SharedPrefsUtils.getBooleanPreference(getApplicationContext(), "isAppUpdateAvailable", false);
            isOSUpdateAvailable = SharedPrefsUtils.getBooleanPreference(getApplicationContext(), "isOsUpdateAvailable", false);
            securityCheck();
        }
    }

    /**
     * Reads data.appVersion, data.androidVersion and data.url. A null response or a missing field
     * throws, which hides the progress dialog and ends the chain without a redirect.
     */
    private void setOSVersionData(JsonObject osVersionData) {
        try {
            JsonObject jsonObject = osVersionData.get("data").getAsJsonObject();
            latestAppVersion = jsonObject.get("appVersion").getAsString();
            latestAndroidOSVersion = jsonObject.get("androidVersion").getAsString();
            String url = jsonObject.get("url").getAsString();
            if ((latestAppVersion != null) || (latestAndroidOSVersion != null)) {
                String installedAppVersion = Utils.checkDeviceAppVersion(this);
                String deviceOSVersion = Build.VERSION.RELEASE;
                boolean isAppUpdate = Utils.compareAppVersionNames(installedAppVersion, latestAppVersion);
                boolean isOSUpdate = Utils.isOsUpdateAvailable(deviceOSVersion, latestAndroidOSVersion);
                if (isAppUpdate) {
                    isAppUpdateAvailable = true;
                    playStoreUrl = url;
                    SharedPrefsUtils.setStringPreference(getApplicationContext(), "playStoreUrl", playStoreUrl);
                }
                // Saved even when false, so callOSAppVersion's reuse branch restores exactly what
                // this fetch found.
                SharedPrefsUtils.setBooleanPreference(getApplicationContext(), "isAppUpdateAvailable", isAppUpdateAvailable);
                if (isOSUpdate) {
                    isOSUpdateAvailable = true;
                }
                SharedPrefsUtils.setBooleanPreference(getApplicationContext(), "isOsUpdateAvailable", isOSUpdateAvailable);
                securityCheck();
            }
        } catch (Exception e) {
            String msg = e.getMessage();
            progressDialog.hide();
        }
    }

    /**
     * Every connectivity broadcast restarts the chain from the key check while online, which is
     * why later runs depend on the saved flags and the version fields being filled.
     */
    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkHelper.isInternetConnectionAvailable(getApplicationContext())) {
                checkServerKey();
            } else {
                NetworkHelper.showSnack(false, getApplicationContext());
            }
        }
    };

    /**
     * An outer "code" other than 200 shows the server's statusMessage and stops. If code is 200
     * but "retCode" is not, the request is made again through this same method.
     */
    private void getServerPublicKey() {
        serverPublicKeyRestService = ViewModelProviders.of(this, new ServerPublicKeyFactory(activity)).get(ServerPublicKeyRestService.class);
        serverPublicKeyRestService.getServerPublicKeyResponse().observe(this, new Observer<JsonObject>() {
            @Override
            public void onChanged(@Nullable JsonObject serverPublicKeyResponse) {
                progressDialog.cancel();
                if (serverPublicKeyResponse.get("code").getAsString().equals("200")) {
                    if (serverPublicKeyResponse.get("retCode").getAsString().equals("200")) {
                        setPublicKey(serverPublicKeyResponse);
                    } else {
                        getServerPublicKey();
                    }
                } else {
                    String msg = serverPublicKeyResponse.get("statusMessage").getAsString();
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Saves the key string and sets the "ispublicKey" flag before moving on to the version step,
     * so an interruption after this point still skips the key fetch next time.
     */
    private void setPublicKey(JsonObject serverPublicKeyResponse) {
        String message = serverPublicKeyResponse.get("message").getAsString();
        String pubKey = serverPublicKeyResponse.get("publicKey").getAsString();
        SharedPrefsUtils.setStringPreference(getApplicationContext(), "publicKey", pubKey);
        SharedPrefsUtils.setBooleanPreference(getApplicationContext(), "ispublicKey", true);
        callOSAppVersion();
    }

    /**
     * Only request 10 with RESULT_OK counts: it marks the app update as ignored and reruns the
     * checks, which then continue past the update branch to routing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10 && resultCode == RESULT_OK) {
            isAppUpdateAvailable = false;
            isAppUpdateIgnored = true;
            securityCheck();
        }
    }
}
