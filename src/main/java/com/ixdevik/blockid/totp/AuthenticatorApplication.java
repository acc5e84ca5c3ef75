package com.ixdevik.blockid.totp;

import android.app.Application;

import com.ixdevik.blockid.totp.testability.DependencyInjector;

/**
 * Application base class: hands the application context to {@link DependencyInjector}.
 */
public class AuthenticatorApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity, service or receiver is created, so the injector already has a
        // context when they start.
        DependencyInjector.setContext(getApplicationContext());
    }
}
