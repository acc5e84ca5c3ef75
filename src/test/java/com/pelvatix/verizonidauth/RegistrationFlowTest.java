/*
 * Walks the app from the splash screen through update prompts, registration and phrase backup,
 * using followTo to step from screen to screen. The update tests make the server report an app or
 * Android version higher than the device's and expect the matching prompt. The EULA tests open the
 * dialog through openEula, which also stores the registration screen in a field for later
 * following. The licence check is expected to refuse, and runUntilRefused picks that refusal out
 * of the main looper. A DID is created only when the base module flag is set beforehand.
 */
package com.pelvatix.verizonidauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixdevik.blockid.licensing.InvalidLicenseKeyException;
import com.pelvatix.verizonidauth.helper.KeyChainService;
import com.pelvatix.verizonidauth.ui.AppVersionActivity;
import com.pelvatix.verizonidauth.ui.MnemonicActivity;
import com.pelvatix.verizonidauth.ui.OsUpdateActivity;
import com.pelvatix.verizonidauth.ui.PinEnrollActivity;
import com.pelvatix.verizonidauth.ui.RegistrationActivity;
import com.pelvatix.verizonidauth.ui.SplashActivity;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import standin.StandInServer;

/**
 * Update prompts, registration (EULA, licence, wallet, DID) and recovery phrase backup.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationFlowTest {

    /**
     * Started in setUp and stopped in tearDown for each test.
     */
    private StandInServer server;
    private Context context;
    /** The registration screen that openEula showed. */
    private Activity registration;

    @Before
    public void setUp() {
        server = StandInServer.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newerAppVersionPromptsAndIgnoreGoesOnToRegistration() {
        // The server reports 9.9.9 as the current app version, newer than the installed one, so
        // the splash starts the update prompt.
        server.company.setAppVersion("9.9.9");
        // Makes the system biometric manager report that it cannot authenticate for this test.
        noFingerprintHardware();
        AppDriver.device(true);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity shown = followTo(splash, AppVersionActivity.class);
        ShadowActivity.IntentForResult prompt = shadowOf(splash).getNextStartedActivityForResult();
        // The splash started the prompt for result with request code 10, and it acts on the result
        // delivered under that code.
        assertEquals(10, prompt.requestCode);

        buttonWithText(shown, "Ignore").performClick();
        assertTrue(shown.isFinishing());
        // Returns Ignore's result to the splash, which then goes on to registration.
        shadowOf(splash).receiveResult(prompt.intent, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());

        followTo(splash, RegistrationActivity.class);
    }

    @Test
    public void ignoringTheAppUpdateWhileTheSplashWasPausedOpensRegistrationOnce() {
        server.company.setAppVersion("9.9.9");
        noFingerprintHardware();
        AppDriver.device(true);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Activity shown = followTo(splash.get(), AppVersionActivity.class);
        ShadowActivity.IntentForResult prompt = shadowOf(splash.get()).getNextStartedActivityForResult();

        // As on a phone: the prompt covers the splash, and the result comes before it resumes.
        splash.pause();
        buttonWithText(shown, "Ignore").performClick();
        shadowOf(splash.get()).receiveResult(prompt.intent, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
        // After a pause, the result arrives before the resume; the count below checks that
        // registration is started exactly once across both events.
        splash.resume();
        AppDriver.run(2000);

        int registrations = 0;
        // Drains every started activity and counts only those whose component is
        // RegistrationActivity; intents without a component are skipped.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && RegistrationActivity.class.getName().equals(next.getComponent().getClassName())) {
                registrations++;
            }
        }
        assertEquals(1, registrations);
    }

    @Test
    public void olderOsThanServersOpensOsUpdateAlsoWithAnEnrolledFinger() {
        // Robolectric's device has fingerprint hardware with a finger enrolled.
        server.company.setAndroidVersion("99");
        AppDriver.device(true);

        followTo(Robolectric.buildActivity(SplashActivity.class).setup().get(), OsUpdateActivity.class);
    }

    @Test
    public void olderOsThanServersOpensOsUpdate() {
        // The server reports Android version 99, so the device's OS is the older one.
        server.company.setAndroidVersion("99");
        noFingerprintHardware();
        AppDriver.device(true);

        followTo(Robolectric.buildActivity(SplashActivity.class).setup().get(), OsUpdateActivity.class);
    }

    @Test
    public void agreeToEulaRunsLicenceCheckWhichRefuses() {
        Dialog eula = openEula();
        WebView web = eula.findViewById(R.id.web);
        // The EULA is loaded into the WebView as data, so the last loaded data holds its text.
        assertTrue(shadowOf(web).getLastLoadData().data.contains("END USER LICENCE AGREEMENT"));
        Button agree = eula.findViewById(R.id.btn_agree);
        // Agree stays disabled until the confirm box is checked.
        assertFalse(agree.isEnabled());
        ((CheckBox) eula.findViewById(R.id.cb_confirm)).setChecked(true);
        agree.performClick();

        // Without the base module flag, agreeing runs the licence check, which refuses; the
        // refusal comes out as an exception on the main looper.
        assertNotNull(runUntilRefused());
        String refused = context.getString(R.string.license_not_valid);
        // The toast can come some looper runs after the exception, so this polls at most 100 runs
        // of 100.
        for (int i = 0; i < 100 && !refused.equals(ShadowToast.getTextOfLatestToast()); i++) {
            AppDriver.run(100);
        }
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // A refused licence leaves no did stored.
        assertNull(SharedPrefsUtils.getStringPreference(context, "did"));
        // Exactly one licenseCheck request reached auth.example.
        assertEquals(1, server.received("auth.example", "/api/v1/rest/licenseCheck").size());
    }

    @Test
    public void behindTheLicenceRegistersDidAndShowsPhrase() throws Exception {
        Dialog eula = openEula();
        ((CheckBox) eula.findViewById(R.id.cb_confirm)).setChecked(true);
        // Sets the flag that a granted licence would set. The check below still expects the
        // refusal to be thrown, yet the wallet and DID are created.
        SharedPrefsUtils.setBooleanPreference(context, "prefs_is_enable_base_sdk", true);
        eula.findViewById(R.id.btn_agree).performClick();

        assertNotNull(runUntilRefused());
        Activity shown = followTo(registration, MnemonicActivity.class);
        ArrayList<String> words = shown.getIntent().getStringArrayListExtra("mnemonics");
        // The recovery phrase has 12 words, and they must equal the JSON array stored under
        // mnemonics_keys.
        assertEquals(12, words.size());
        assertEquals(words, Arrays.asList(new Gson().fromJson(
                SharedPrefsUtils.getStringPreference(context, "mnemonics_keys"), String[].class)));
        String did = SharedPrefsUtils.getStringPreference(context, "did");
        // The did is 40 characters long: the wallet address with its 0x prefix removed, as
        // RegisteredUser also stores it.
        assertEquals(40, did.length());
        // Reads the encrypted registration record stored in base64 under
        // qrCodeRegistrationBase64String; it must carry the same did.
        JSONObject record = KeyChainService.retrieveJSONDataFromBase64(context, "qrCodeRegistrationBase64String");
        assertEquals(did, record.getString("did"));
        assertTrue(record.getBoolean("is_registration_complete"));
        // Polls at most 100 runs until the company side of the server knows the did.
        for (int i = 0; i < 100 && !server.company.isRegistered(did); i++) {
            AppDriver.run(100);
        }
        assertTrue(server.company.isRegistered(did));
    }

    @Test
    public void backupConfirmsPhraseAndSplashGoesOnToPinEnrol() throws Exception {
        // A null PIN leaves the PIN not enrolled, which is why the splash goes on to PIN enrolment
        // after backup.
        RegisteredUser user = RegisteredUser.register(server, null);
        // With the backup flag cleared, the splash sends a registered user to the phrase screen.
        SharedPrefsUtils.setBooleanPreference(context, "account_backup", false);
        AppDriver.device(true);
        Activity shown = followTo(Robolectric.buildActivity(SplashActivity.class).setup().get(), MnemonicActivity.class);

        shown.findViewById(R.id.btn_recover_account).performClick();
        AppDriver.run(200);
        String words = ((TextView) shown.findViewById(R.id.txt_phrase_words)).getText().toString();
        // The words are numbered from 1 and joined by newlines, so the text starts with "1. word"
        // followed by a newline and ends with "12. word" and no trailing newline.
        assertTrue(words.startsWith("1. " + user.wallet.getMnemonic().get(0) + "\n"));
        assertTrue(words.endsWith("\n12. " + user.wallet.getMnemonic().get(11)));
        Button confirm = shown.findViewById(R.id.btn_phrase_confirm);
        assertFalse(confirm.isEnabled());
        ((CheckBox) shown.findViewById(R.id.cb_phrase_confirm)).setChecked(true);
        confirm.performClick();

        // Confirming sets account_backup, and a new splash then reads it, as the last line checks.
        assertTrue(SharedPrefsUtils.getBooleanPreference(context, "account_backup", false));
        followTo(shown, PinEnrollActivity.class);
        followTo(Robolectric.buildActivity(SplashActivity.class).setup().get(), PinEnrollActivity.class);
    }

    /** Splash to Registration, tap Register, and wait for the EULA dialog. */
    private Dialog openEula() {
        AppDriver.device(true);
        registration = followTo(Robolectric.buildActivity(SplashActivity.class).setup().get(), RegistrationActivity.class);
        registration.findViewById(R.id.btn_register).performClick();
        // The dialog appears only after looper work, so this polls at most 100 runs.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
            AppDriver.run(100);
        }
        Dialog eula = ShadowDialog.getLatestDialog();
        assertNotNull(eula);
        // Lets the WebView load its data before callers read it.
        AppDriver.run(200);
        return eula;
    }

    /**
     * Follows the screens from the shown one until one of the expected class shows (the shared
     * machine can be slow to answer), and fails if none does within 20 s.
     */
    private static Activity followTo(Activity shown, Class<? extends Activity> expected) {
        // A wall-clock deadline of 20 s, because each follow may wait on the server; the loop ends
        // as soon as the expected class shows.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!expected.isInstance(shown) && System.currentTimeMillis() < deadline) {
            shown = AppDriver.follow(shown, 500);
        }
        // The message names the screen that was reached, showing where the flow stopped.
        assertTrue("showing " + shown, expected.isInstance(shown));
        return shown;
    }

    /** Runs the main looper until the licence refusal is thrown there, and returns it. */
    private static InvalidLicenseKeyException runUntilRefused() {
        for (int i = 0; i < 100; i++) {
            try {
                // An exception thrown by a posted task comes out of the looper run wrapped in a
                // RuntimeException.
                AppDriver.run(100);
            } catch (RuntimeException e) {
                // Walks the cause chain, so the refusal is found however deeply it is wrapped; any
                // other failure is rethrown unchanged.
                for (Throwable t = e; t != null; t = t.getCause()) {
                    if (t instanceof InvalidLicenseKeyException) {
                        return (InvalidLicenseKeyException) t;
                    }
                }
                throw e;
            }
        }
        // null means no refusal came within 100 runs, and callers assert that the result is
        // non-null.
        return null;
    }

    /** The host's part: a device with no fingerprint hardware. */
    private void noFingerprintHardware() {
        // Gets the Robolectric shadow behind the system BiometricManager so that what it reports
        // can be changed.
        ShadowBiometricManager biometric = Shadow.extract(context.getSystemService(BiometricManager.class));
        biometric.setCanAuthenticate(false);
    }

    private static Button buttonWithText(Activity activity, String text) {
        Button found = find(activity.getWindow().getDecorView(), text);
        assertNotNull(found);
        return found;
    }

    private static Button find(View view, String text) {
        // contentEquals compares the button's CharSequence text with the wanted string, whatever
        // CharSequence type the button holds.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        // Searches the view tree depth first. The first match in child order wins, and null means
        // no button has that text.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
