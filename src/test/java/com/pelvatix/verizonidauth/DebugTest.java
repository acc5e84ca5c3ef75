package com.pelvatix.verizonidauth;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.pelvatix.verizonidauth.helper.KeyChainService;
import com.pelvatix.verizonidauth.ui.DebugActivity;
import com.pelvatix.verizonidauth.ui.LandingActivity;
import com.pelvatix.verizonidauth.ui.SettingActivity;
import com.pelvatix.verizonidauth.ui.ShowLogcatActivity;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;
import com.pelvatix.verizonidauth.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * The Settings debug card shows the stored registration record; the log viewer button on
 * Landing shows once its preference is set and opens the log viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        // Registration stores the record that the debug card shows.
        RegisteredUser.register(server, "12345678");
        AppDriver.device(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void debugCardShowsTheStoredRecord() {
        Context context = RuntimeEnvironment.getApplication();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Activity debug = SettingsTest.tap(settings, R.id.cardDebug, DebugActivity.class);

        // The screen shows the record in the same text form as JSONObject.toString.
        String record = KeyChainService.retrieveJSONDataFromBase64(context, Utils.REGISTRATION_KEY).toString();
        assertEquals(record, SettingsTest.text(debug, R.id.txtDebug));
    }

    @Test
    public void logViewerOpensFromLandingOnceItsPreferenceIsSet() {
        // The controller is kept so that the activity can be paused and resumed later.
        ActivityController<LandingActivity> landing = Robolectric.buildActivity(LandingActivity.class).setup();
        View fab = landing.get().findViewById(R.id.fab);
        // The button stays hidden until the preference is set.
        assertEquals(View.GONE, fab.getVisibility());

        // What the passcode dialog in Settings stores; Landing reads it when the user returns.
        SharedPrefsUtils.setBooleanPreference(landing.get(), "PREFS_SHOW_LOGCAT", true);
        landing.pause().resume();
        assertEquals(View.VISIBLE, fab.getVisibility());

        Activity viewer = SettingsTest.tap(fab, ShowLogcatActivity.class);
        // The viewer reads the device's log through the logcat tool, which only a phone has; off
        // a phone the read fails inside the viewer and the text stays empty.
        assertEquals("", SettingsTest.text(viewer, R.id.tv_show_logcat));
        // Refresh reads the log again and gets the same empty text.
        viewer.findViewById(R.id.btn_refresh).performClick();
        assertEquals("", SettingsTest.text(viewer, R.id.tv_show_logcat));
    }
}
