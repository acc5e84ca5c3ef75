package com.pelvatix.verizonidauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.pelvatix.verizonidauth.ui.LandingActivity;
import com.pelvatix.verizonidauth.ui.LoginActivity;
import com.pelvatix.verizonidauth.ui.RegistrationActivity;
import com.pelvatix.verizonidauth.ui.SplashActivity;
import com.pelvatix.verizonidauth.ui.TouchIDActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Splash gets the server key and versions and routes; Login unlocks with the PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    private StandInServer server;

    @Before
    public void setUp() {
        // A new server for each test keeps the request counts asserted below from carrying over
        // from another test.
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void freshInstallGetsServerKeyAndOpensRegistration() {
        AppDriver.device(true);
        Activity shown = AppDriver.launch(SplashActivity.class, null, 2000);

        assertTrue(shown instanceof RegistrationActivity);
        // Exactly one call is expected: a retry or a second fetch of the key or version during
        // start-up would fail this.
        assertEquals(1, server.received("tenant.example", "/api/v1/rest/publicKey").size());
        assertEquals(1, server.received("tenant.example", "/api/v1/rest/androidVersion").size());
    }

    @Test
    public void withoutScreenLockAsksForOne() {
        AppDriver.device(false);
        Activity shown = AppDriver.launch(SplashActivity.class, null, 2000);

        assertTrue(shown instanceof TouchIDActivity);
    }

    @Test
    public void registeredUserUnlocksWithPinOnly() throws Exception {
        RegisteredUser.register(server, "12345678");
        AppDriver.device(true);
        Activity shown = AppDriver.launch(SplashActivity.class, null, 2000);
        assertTrue(shown instanceof LoginActivity);

        EditText pin = shown.findViewById(R.id.txt_login_pin);
        pin.setText("87654321");
        // No button is pressed after typing, so the toast checked next can only come from the app
        // reacting to the text itself, and this run gives it time to do so.
        AppDriver.run(200);
        assertEquals(shown.getString(R.string.login_wrong_pin), ShadowToast.getTextOfLatestToast());

        pin.setText("12345678");
        assertTrue(AppDriver.follow(shown, 1000) instanceof LandingActivity);
    }
}
