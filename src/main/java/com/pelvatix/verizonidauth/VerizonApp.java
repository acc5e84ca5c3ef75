/*
 * Application subclass that, each time the process starts, creates the AppBlockIdSDK, passes it a
 * JSON URL configuration, installs a logging tree and updates the security provider. It also
 * starts key generation when no private key is stored. A connectivity receiver repeats the key
 * check when a connection is available and shows a snack otherwise. Acting as its own activity
 * lifecycle callback, it counts started activities to detect the app leaving the foreground,
 * keeping the result in a static flag. A static application context is exposed through
 * getContext().
 */
package com.pelvatix.verizonidauth;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.Gson;
import com.ixdevik.blockid.AppBlockIdSDK;
import com.ixdevik.blockid.ecdsawapper.EcdsaWrapper;
import com.ixdevik.blockid.totp.AuthenticatorApplication;
import com.pelvatix.verizonidauth.network.NetworkHelper;
import com.pelvatix.verizonidauth.ui.LoginActivity;
import com.pelvatix.verizonidauth.ui.RegistrationActivity;
import com.pelvatix.verizonidauth.utils.AppLogger;
import com.pelvatix.verizonidauth.utils.ReleaseTree;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;
import com.pelvatix.verizonidauth.verizonappservice.VerizonAppService;

import timber.log.Timber;

public class VerizonApp extends AuthenticatorApplication implements Application.ActivityLifecycleCallbacks {
    private static Application instance;
    Context context;
    /**
     * Static, so it outlives individual activities. It is set true when the last started activity
     * stops for a reason other than a configuration change, and read in onActivityStarted.
     */
    private static boolean isInBackground;
    private static Context mContext;
    /**
     * Starts minus stops; 0 means no activity is currently started.
     */
    private int activityReferences = 0;
    /**
     * Taken from the activity that stopped last, so a rotation, which stops and then restarts the
     * activity, is not treated as leaving the app.
     */
    private boolean isActivityChangingConfigurations = false;


    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = this;
        // Must be assigned before the SDK, providerInstaller() and checkECDSAKeyPair() run,
        // because they use mContext directly or through getContext().
        mContext = getApplicationContext();

        // Constructed before configurationOfAppURL(), which then hands the SDK its URL settings;
        // the instance itself is not kept.
        new AppBlockIdSDK(mContext);
        configurationOfAppURL();

        Timber.plant(new ReleaseTree());

        // Runs on the main thread during startup; installIfNeeded is the synchronous variant and
        // returns only once the provider is updated or an exception is thrown.
        providerInstaller();

        checkECDSAKeyPair();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // CONNECTIVITY_ACTION is a sticky broadcast, so onReceive can fire right after
        // registration with the current network state.
        registerReceiver(networkChangeReceiver, intentFilter);

        registerActivityLifecycleCallbacks(this);
    }

    private void configurationOfAppURL() {
        // setCommunityName is called twice, and the builder keeps the later value. The port is
        // null with the port flag false.
        AppLevelDynamicURLBuilder appLevelDynamicURLBuilder = new AppLevelDynamicURLBuilder.UrlBuilder()
                .setProtocolType("https:")
                .setTanentName("tenant.example")
                .setCommunityName("default")
                .setUrlPort(null)
                .checkIfPortAvailable(false)
                .setCommunityName("tenant.example")
                .setHeaderValue("tenant.example")
                .build();

        // Gson omits null fields by default, so urlPort is absent from the JSON, and every other
        // field appears under its field name.
        String jsonString = new Gson().toJson(appLevelDynamicURLBuilder);
        AppBlockIdSDK.applyURLFromApplication(jsonString, mContext);
    }

    public VerizonApp() {
        super();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        stopService(new Intent(this, VerizonAppService.class));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The count rises before the check, so the first visible activity gives 1. Example:
        // returning from the background (count 0, flag true), an activity starts, the count
        // becomes 1, it is not a configuration change, and the foreground branch runs.
        ++activityReferences;
        if (activityReferences == 1 && !isActivityChangingConfigurations && isInBackground) {
            // App enters foreground
            AppLogger.LogD("TAG", "app went to foreground");
            SharedPrefsUtils.getStringPreference(this, "did");
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Read before the decrement so the value belongs to the activity now stopping; during a
        // rotation it is true and this stop is not counted as going to the background.
        isActivityChangingConfigurations = activity.isChangingConfigurations();
        --activityReferences;
        // Example: with two activities started (count 2), both stop normally, the count goes to 1
        // and then 0, and only the second stop marks the app as in the background.
        if (activityReferences == 0 && !isActivityChangingConfigurations) {
            // App enters background
            isInBackground = true;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Runs for every destroyed activity, including activities recreated for a configuration
        // change.
        stopService(new Intent(getApplicationContext(), VerizonAppService.class));
    }

    private void startServiceForBt() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(getApplicationContext(), VerizonAppService.class));
        } else {
            startService(new Intent(getApplicationContext(), VerizonAppService.class));
        }
    }

    private void gotoRegistrationScreen(Activity activity) {
        new Handler().postDelayed(() -> {
            activity.startActivity(new Intent(VerizonApp.this, RegistrationActivity.class));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                activity.overridePendingTransition(R.anim.slide_up, R.anim.stay);
            }
        }, 1000);
    }

    private void callLoginActivity(Activity activity) {
        final Intent intent = new Intent(instance, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        isInBackground = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            activity.overridePendingTransition(R.anim.slide_up, R.anim.stay);
        }
    }

    /**
     * Returns the application context saved in onCreate; it is null before onCreate runs.
     */
    public static Context getContext() {
        return mContext;
    }

    /**
     * Fires on each connectivity change. With a connection it repeats the key check so a missing
     * key gets created; without one it shows the offline snack.
     */
    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkHelper.isInternetConnectionAvailable(getApplicationContext())) {
                checkECDSAKeyPair();
            } else {
                NetworkHelper.showSnack(false, getApplicationContext());
            }
        }
    };

    private void providerInstaller() {
        // Update the security provider
        try {
            // Uses the static context, which onCreate assigns before calling this method.
            ProviderInstaller.installIfNeeded(getContext());
        } catch (GooglePlayServicesRepairableException e) {
            // Repairable case: posts a system notification that lets the user fix Google Play
            // services, and startup continues.
            GoogleApiAvailability.getInstance().showErrorNotification(getApplicationContext(), e.getConnectionStatusCode());
        } catch (GooglePlayServicesNotAvailableException e) {
            // Play services unavailable: the error is only printed and startup continues with the
            // existing provider.
            e.printStackTrace();
        }
    }

    /**
     * Generation starts only when the stored preference is null, so once a key is saved later
     * calls do nothing. Generation runs on a new plain thread, off the main thread, and each call
     * made before a key is saved starts its own thread.
     */
    private void checkECDSAKeyPair() {
        String privateKey = SharedPrefsUtils.getStringPreference(getContext(), "appPrivateKey");
        if (privateKey == null) {
            Thread thread = new Thread() {

                @Override
                public void run() {
                    generateECDSAKeyPair();
                }
            };
            thread.start();
        }
    }

    private void generateECDSAKeyPair() {
        // Constructing the wrapper is the whole step; the instance is not kept.
        EcdsaWrapper ecdsaWrapper = new EcdsaWrapper(getApplicationContext());
    }
}
