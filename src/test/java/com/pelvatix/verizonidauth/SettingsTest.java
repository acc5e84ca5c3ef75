/*
 * Exercises the Settings screen for a registered user whose PIN is enrolled. One test toggles
 * switches and rebuilds the screen to check that the values were stored. Others tap cards and open
 * the screen each tap started, using the static helpers tap, opened and drainStarted, which read
 * the application's queue of started intents. tap drains that queue first, so opened sees only the
 * starts made by that tap. The remaining tests cover the offline check, the PIN-gated recovery
 * phrase and the passcode dialog on the build label.
 */
package com.pelvatix.verizonidauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvatix.verizonidauth.ui.AboutActivity;
import com.pelvatix.verizonidauth.ui.DefaultCurrencyActivity;
import com.pelvatix.verizonidauth.ui.LibraryListActivity;
import com.pelvatix.verizonidauth.ui.LicenseDescActivity;
import com.pelvatix.verizonidauth.ui.MnemonicActivity;
import com.pelvatix.verizonidauth.ui.PinEnrollActivity;
import com.pelvatix.verizonidauth.ui.SettingActivity;
import com.pelvatix.verizonidauth.ui.ZeroTrustSecurityCheckActivity;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * The Settings switches keep their preferences across a restart, and each card opens its
 * screen with its content.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private StandInServer server;
    private RegisteredUser user;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        // The recovery test types this enrolled PIN.
        user = RegisteredUser.register(server, "12345678");
        AppDriver.device(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void switchesKeepTheirValuesAcrossARestart() {
        ActivityController<SettingActivity> first = Robolectric.buildActivity(SettingActivity.class).setup();
        // Switch state is read through isActivated, which is the state the screen toggles.
        assertFalse(first.get().findViewById(R.id.switch_btn_backup).isActivated());
        first.get().findViewById(R.id.switch_btn_backup).performClick();
        first.get().findViewById(R.id.switch_btn_exp_doc).performClick();
        first.get().findViewById(R.id.switch_btn_exp_doc).performClick();
        // Three taps on the export switch go off, on, off, on, so it ends on.
        first.get().findViewById(R.id.switch_btn_exp_doc).performClick();
        // Destroying the first instance makes the rebuilt screen read its switch state from
        // preferences.
        first.pause().stop().destroy();

        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(again.findViewById(R.id.switch_btn_backup).isActivated());
        assertTrue(again.findViewById(R.id.switch_btn_exp_doc).isActivated());
        // The PIN switch shows the enrolment state of the record.
        assertEquals(View.VISIBLE, again.findViewById(R.id.switch_btn_pin_on).getVisibility());
        // Because the record has a PIN enrolled, the "on" variant of the PIN switch shows and the
        // plain one is hidden.
        assertEquals(View.GONE, again.findViewById(R.id.switch_btn_pin).getVisibility());
    }

    @Test
    public void cardsOpenTheirScreens() {
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();

        // tap drains earlier starts, clicks the card, and builds the activity that the started
        // intent names.
        Activity about = tap(settings.get(), R.id.cardAcknowledment, AboutActivity.class);
        assertEquals(about.getString(R.string.acknowledgement_text), text(about, R.id.txt_about_acknowledgement));

        Activity zeroTrust = tap(settings.get(), R.id.cardZeroTrust, ZeroTrustSecurityCheckActivity.class);
        assertEquals(zeroTrust.getString(R.string.check_passed_lock_set), text(zeroTrust, R.id.txt_check_screen_lock));

        Activity licences = tap(settings.get(), R.id.cardLicenseCheck, LibraryListActivity.class);
        RecyclerView libraries = licences.findViewById(R.id.rv_library_list);
        // The first library row is expected to be AndroidX; tapping it opens that library's
        // licence text.
        View firstLibrary = libraries.getChildAt(0);
        assertEquals("AndroidX", ((TextView) firstLibrary.findViewById(R.id.tv_lib_name)).getText().toString());
        Activity licence = tap(firstLibrary, LicenseDescActivity.class);
        assertEquals("AndroidX", text(licence, R.id.tv_toolbar_title));
        assertTrue(text(licence, R.id.tv_license_desc).startsWith("Licensed under the Apache License"));

        Activity currencies = tap(settings.get(), R.id.cardDefaultCurrency, DefaultCurrencyActivity.class);
        RecyclerView list = currencies.findViewById(R.id.rv_default_currency);
        // Picks row 1, the second currency; its check image then becomes visible.
        list.getChildAt(1).findViewById(R.id.rl_currency_layout).performClick();
        AppDriver.run(100);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.img_currency_image).getVisibility());
        // Back in Settings the stored choice shows on the card.
        settings.pause().resume();
        // The pause and resume make Settings show the stored choice, EUR for row 1, on the card.
        assertEquals("EUR", text(settings.get(), R.id.txtCurrency));
    }

    @Test
    public void cardsStayClosedWithoutAConnection() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen's connection check treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Clears the starts made while opening Settings, so only starts from the tap below are
        // checked.
        drainStarted();

        settings.findViewById(R.id.cardDebug).performClick();
        AppDriver.run(100);
        assertEquals("No internet connection. Please check your network settings.", ShadowToast.getTextOfLatestToast());
        Intent intent;
        // Any remaining start must have no component, so no app screen was opened; implicit
        // intents are allowed.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            assertNull(intent.getComponent());
        }
    }

    @Test
    public void recoveryAsksForThePinThenShowsThePhrase() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Activity pin = tap(settings, R.id.cardRecovery, PinEnrollActivity.class);
        ((EditText) pin.findViewById(R.id.txt_pin_eight)).setText("12345678");
        // Typing the enrolled PIN passes the PIN check, which starts the phrase screen.
        AppDriver.run(100);

        Activity mnemonic = opened(MnemonicActivity.class);
        mnemonic.findViewById(R.id.btn_recover_account).performClick();
        AppDriver.run(200);
        String words = text(mnemonic, R.id.txt_phrase_words);
        assertTrue(words.startsWith("1. " + user.wallet.getMnemonic().get(0)));
        assertTrue(words.contains("12. " + user.wallet.getMnemonic().get(11)));
    }

    @Test
    public void fifthTapOnTheBuildLabelAsksForThePasscode() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView build = settings.findViewById(R.id.txtAppVersion2);
        // The build label shows a fixed build code.
        assertEquals("(Build : 5EA87D3E)", build.getText().toString());
        // Four taps only count up and open nothing; the fifth tap opens the passcode dialog.
        for (int i = 0; i < 4; i++) {
            build.performClick();
        }
        assertNull(ShadowDialog.getLatestDialog());
        build.performClick();
        // A wrong passcode closes the dialog with a toast and leaves the logcat preference off.
        enterPasscode("314b4073");
        assertEquals("Please enter valid passcode", ShadowToast.getTextOfLatestToast());
        assertFalse(SharedPrefsUtils.getBooleanPreference(settings, "PREFS_SHOW_LOGCAT", false));

        // The count stays at one, so the next tap asks again.
        build.performClick();
        // The accepted passcode enables the debugger and sets PREFS_SHOW_LOGCAT.
        enterPasscode("314b40736d4073");
        assertEquals("Successfully enabled debugger.", ShadowToast.getTextOfLatestToast());
        assertTrue(SharedPrefsUtils.getBooleanPreference(settings, "PREFS_SHOW_LOGCAT", false));
    }

    private static void enterPasscode(String passcode) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the tap opened no dialog or the dialog is not showing.
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.et_passcode)).setText(passcode);
        dialog.findViewById(R.id.btn_confirm).performClick();
        AppDriver.run(100);
        // The dialog closes on confirm whether or not the passcode was accepted.
        assertFalse(dialog.isShowing());
    }

    /** Taps the view and opens the activity of the given class that the tap started. */
    static Activity tap(Activity from, int viewId, Class<? extends Activity> expected) {
        return tap(from.findViewById(viewId), expected);
    }

    static Activity tap(View view, Class<? extends Activity> expected) {
        drainStarted();
        view.performClick();
        AppDriver.run(100);
        return opened(expected);
    }

    /** Opens the started activity of the given class; other starts (system screens) are passed over. */
    static Activity opened(Class<? extends Activity> expected) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Only intents whose component names the expected class match; other intents are taken
            // off the queue and dropped, so a later call cannot see them.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(expected.getName())) {
                Activity shown = Robolectric.buildActivity(expected, intent).setup().get();
                AppDriver.run(100);
                return shown;
            }
        }
        // Reached when the queue runs empty without a match.
        throw new AssertionError(expected.getSimpleName() + " was not started");
    }

    static void drainStarted() {
        // Empties the application's queue of started activities.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // passed over
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
