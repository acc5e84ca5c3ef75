/*
 * Drives the app's account screens under Robolectric against a local server: restoring from the 12
 * recovery words, enrolling an eight-digit PIN that is typed twice, and unlocking by face or
 * fingerprint. Each test registers a user on the server with RegisteredUser, sets the device state
 * with AppDriver.device, opens Splash and follows it to whichever screen it routes to. The helpers
 * next and AppDriver.follow move forward by running the main looper in real time and opening each
 * activity that gets started. The face tests use FaceScanSDKTest.PictureCamera, so the camera
 * returns the JPEG that scanFace stores in FaceScanSDKTest.cameraJpeg. The checks look at server
 * request counts, stored preferences and the keychain record.
 */
package com.pelvatix.verizonidauth;

import static com.pelvatix.verizonidauth.TestFaces.face;
import static com.pelvatix.verizonidauth.TestFaces.otherFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.ixdevik.blockid.face.faceidenrollment.abstraction.FaceScanSDKTest;
import com.ixdevik.blockid.face.faceidenrollment.facedetection.faceexpressiondetector.SmileGraphicFaceTracker;
import com.ixdevik.blockid.face.faceidenrollment.ui.FaceEnrollingActivity;
import com.ixdevik.blockid.face.faceidenrollment.ui.SmileDetectionActivity;
import com.pelvatix.verizonidauth.helper.KeyChainService;
import com.pelvatix.verizonidauth.ui.LandingActivity;
import com.pelvatix.verizonidauth.ui.LoginActivity;
import com.pelvatix.verizonidauth.ui.PinEnrollActivity;
import com.pelvatix.verizonidauth.ui.RegistrationActivity;
import com.pelvatix.verizonidauth.ui.RestoreAccountActivity;
import com.pelvatix.verizonidauth.ui.SplashActivity;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;
import com.pelvatix.verizonidauth.utils.Utils;

import org.bitcoinj.crypto.MnemonicCode;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Restore from the 12 words, PIN enrolment, unlock with the face or the fingerprint.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FaceScanSDKTest.PictureCamera.class)
public class AccountFlowTest {

    /**
     * This is the Face service host; the test server answers and counts requests for it per path,
     * such as detect and verify.
     */
    private static final String FACE_HOST = "westus.api.cognitive.microsoft.com";

    private StandInServer server;
    private Application app;

    @Before
    public void setUp() {
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void restoreRebuildsTheWalletAndGetsTheStoredRecordBack() throws Exception {
        // The old phone: registered, PIN enrolled through the app, so the server holds the record.
        RegisteredUser user = RegisteredUser.register(server, null);
        // The device is set up with a screen lock and a connected network before Splash decides
        // where to route.
        AppDriver.device(true);
        Activity shown = startApp();
        // On failure, the assertion message lists the visible texts of the shown screen.
        assertTrue(AppDriver.texts(shown).toString(), shown instanceof PinEnrollActivity);
        Activity landing = enrolPin(shown, "13572468");
        assertTrue(landing instanceof LandingActivity);
        // These calls take the old phone's landing screen through onPause and onStop, as leaving
        // the app would, before its preferences are wiped.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(landing);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(landing);

        // The new phone: nothing stored; the licence granted (OK0) as the test's precondition.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // Clearing the preferences also removed the licence flag, so it is set again for the new
        // phone.
        SharedPrefsUtils.setBooleanPreference(app, "prefs_is_enable_base_sdk", true);
        shown = startApp();
        assertTrue(shown instanceof RegistrationActivity);
        shown.findViewById(R.id.btn_recover_account).performClick();
        shown = AppDriver.follow(shown, 500);
        assertTrue(shown instanceof RestoreAccountActivity);

        ((EditText) shown.findViewById(R.id.et_restore_phrase)).setText(String.join(" ", user.wallet.getMnemonic()));
        shown.findViewById(R.id.btn_restore_account).performClick();
        // Restoring waits for server replies, so the wait is up to 30 s.
        shown = next(shown, 30_000);

        assertTrue(shown instanceof LoginActivity);
        assertEquals(user.did, SharedPrefsUtils.getStringPreference(app, "did"));
        assertEquals(user.wallet.getPrivateKey(), SharedPrefsUtils.getStringPreference(app, "wallet_private_key"));
        // The PIN enrolled on the old phone comes back in the keychain record, which shows the
        // server's stored record was fetched and written locally.
        assertEquals("13572468", record().getString("pinEnrolled"));
        assertEquals(user.did, record().getString("did"));
        assertEquals(1, server.received("tenant.example", "/api/v1/rest/restoreUser").size());
    }

    @Test
    public void restoreOfWordsWithNoAccountSaysSoAndKeepsNothing() throws Exception {
        SharedPrefsUtils.setBooleanPreference(app, "prefs_is_enable_base_sdk", true);
        AppDriver.device(true);
        Activity shown = startApp();
        shown.findViewById(R.id.btn_recover_account).performClick();
        shown = AppDriver.follow(shown, 500);

        // 16 random bytes are 128 bits of entropy, so MnemonicCode gives 12 valid words (128 bits
        // plus a 4-bit checksum make 132 bits, which is 12 words of 11 bits). The phrase therefore
        // passes word checks but matches no registered account.
        byte[] entropy = new byte[16];
        new SecureRandom().nextBytes(entropy);
        List<String> words = MnemonicCode.INSTANCE.toMnemonic(entropy);
        ((EditText) shown.findViewById(R.id.et_restore_phrase)).setText(String.join(" ", words));
        shown.findViewById(R.id.btn_restore_account).performClick();
        String noAccount = shown.getString(R.string.restore_no_account);
        // This polls up to 300 times at about 100 ms each, roughly 30 s, for the no-account toast.
        for (int i = 0; i < 300 && !noAccount.equals(ShadowToast.getTextOfLatestToast()); i++) {
            AppDriver.run(100);
        }

        assertEquals(noAccount, ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.received("tenant.example", "/api/v1/rest/restoreUser").size());
        // Nothing else is started, so the restore screen stays, and no did is stored.
        assertTrue(AppDriver.follow(shown, 500) instanceof RestoreAccountActivity);
        assertEquals(null, SharedPrefsUtils.getStringPreference(app, "did"));
    }

    @Test
    public void eightDigitPinEnteredTwiceIsStoredAndSent() throws Exception {
        RegisteredUser user = RegisteredUser.register(server, null);
        AppDriver.device(true);
        Activity shown = startApp();
        assertTrue(shown instanceof PinEnrollActivity);

        assertTrue(enrolPin(shown, "24681357") instanceof LandingActivity);

        assertEquals("24681357", record().getString("pinEnrolled"));
        assertEquals(1, server.received("tenant.example", "/api/v1/rest/registerDidObject").size());
        // The server keeps the record the app sent, encrypted under the wallet key; decrypting it
        // with the app's key gives JSON that holds the PIN.
        String sent = Utils.getDecryptedStringFromWalletPrivateKey(server.company.record(user.did), app);
        assertEquals("24681357", new JSONObject(sent).getString("pinEnrolled"));
    }

    @Test
    public void pinMismatchAsksAgainFromTheStart() throws Exception {
        RegisteredUser user = RegisteredUser.register(server, null);
        AppDriver.device(true);
        Activity shown = startApp();
        EditText pin = shown.findViewById(R.id.txt_pin_eight);

        // The field empties after the first eight digits, which is how the screen shows it is
        // waiting for the second entry.
        pin.setText("11112222");
        runUntil(() -> pin.getText().length() == 0);
        pin.setText("33334444");
        AppDriver.run(100);
        // A second PIN that differs from the first brings up a dialog, and its positive button
        // sends the screen back to asking for a new PIN.
        AlertDialog mismatch = (AlertDialog) ShadowDialog.getLatestDialog();
        mismatch.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.run(100);
        assertEquals(shown.getString(R.string.enter_new_pin),
                ((TextView) shown.findViewById(R.id.lbl_pin_heading)).getText().toString());
        // A mismatch sends nothing to the server.
        assertTrue(server.received("tenant.example", "/api/v1/rest/registerDidObject").isEmpty());

        // After a mismatch, a full pair of matching entries still completes enrolment.
        assertTrue(enrolPin(shown, "55556666") instanceof LandingActivity);
        String sent = Utils.getDecryptedStringFromWalletPrivateKey(server.company.record(user.did), app);
        assertEquals("55556666", new JSONObject(sent).getString("pinEnrolled"));
    }

    @Test
    public void faceUnlocksWithTheEnrolledFaceOnlyAndAWrongOneReturnsToLogin() throws Exception {
        // The enrolled LiveID comes from face(0); the login scans use other pictures.
        Activity login = loginWithEnrolledFace();

        // Another person's face: the Face service's verify answers no match, login shows again.
        scanFace(login, R.id.btn_login_face, otherFace());
        Activity shown = next(login, 20_000);
        assertEquals("Face doesn't match with Enrolled LiveID!", ShadowToast.getTextOfLatestToast());
        assertTrue(shown instanceof LoginActivity);

        // face(3) is another picture of the enrolled person, and it unlocks.
        scanFace(shown, R.id.btn_login_face, face(3));
        assertTrue(next(shown, 20_000) instanceof LandingActivity);
        // There are two verify calls: one for the rejected face and one for the accepted face.
        assertEquals(2, server.received(FACE_HOST, "/face/v1.0/verify").size());
    }

    @Test
    public void faceScanInWhichNoFaceIsFoundDoesNotUnlock() throws Exception {
        Activity login = loginWithEnrolledFace();
        // The Face service finds a face in the scan's own picture, then none in the pictures the
        // login compares: it answers an empty list (the stand-in finds one in any picture, so this
        // test answers detect itself).
        int before = server.received(FACE_HOST, "/face/v1.0/detect").size();
        server.route(FACE_HOST, "/face/v1.0/detect", exchange -> {
            // The request body is read before the reply is sent.
            StandInServer.readBytes(exchange);
            // Only the detect whose count is before + 1 gets a face id; every later detect gets an
            // empty list.
            boolean scan = server.received(FACE_HOST, "/face/v1.0/detect").size() == before + 1;
            StandInServer.sendJson(exchange, 200, scan ? "[{\"faceId\":\"" + UUID.randomUUID() + "\"}]" : "[]");
        });

        scanFace(login, R.id.btn_login_face, face(3));
        Activity shown = next(login, 20_000);

        // When no face is found, the app shows the data_not_fetched toast, goes back to login and
        // never calls verify.
        assertEquals(login.getString(R.string.data_not_fetched), ShadowToast.getTextOfLatestToast());
        assertTrue(String.valueOf(shown), shown instanceof LoginActivity);
        assertTrue(server.received(FACE_HOST, "/face/v1.0/verify").isEmpty());
    }

    @Test
    public void fingerprintUnlocksAndAnUnknownFingerIsRefused() throws Exception {
        // The user is registered with PIN 12345678 already enrolled, so Splash routes to login.
        RegisteredUser.register(server, "12345678");
        AppDriver.device(true);
        Activity login = startApp();
        assertTrue(login instanceof LoginActivity);

        login.findViewById(R.id.btn_login_fingerprint).performClick();
        runUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());

        // A failed biometric attempt shows the refusal toast, and the login screen stays open for
        // another try.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        String refused = login.getString(R.string.login_finger_failed);
        runUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        // A successful session on the same prompt moves on to landing.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(next(login, 10_000) instanceof LandingActivity);
    }

    // ---------------------------------------------------------------- helpers

    /** Types the PIN in the 8-digit field twice, as the screen asks, and waits for the next screen. */
    private static Activity enrolPin(Activity pinScreen, String pin) {
        // After eight digits the field clears and the heading changes to enter_pin_once_again; the
        // second identical entry finishes enrolment.
        EditText field = pinScreen.findViewById(R.id.txt_pin_eight);
        field.setText(pin);
        runUntil(() -> field.getText().length() == 0);
        assertEquals(pinScreen.getString(R.string.enter_pin_once_again),
                ((TextView) pinScreen.findViewById(R.id.lbl_pin_heading)).getText().toString());
        field.setText(pin);
        return next(pinScreen, 20_000);
    }

    /** Runs the looper until the condition holds (at most 20 s). */
    private static void runUntil(BooleanSupplier condition) {
        AppDriver.runUntil(condition, 20_000);
    }

    /** Opens the app at Splash and follows it to the screen it routes to (the replies may be slow). */
    private static Activity startApp() {
        // If Splash has already routed within the 500 ms settle, that screen is returned; if
        // Splash is still showing, this waits up to 30 s for its replies.
        Activity shown = AppDriver.launch(SplashActivity.class, null, 500);
        return shown instanceof SplashActivity ? next(shown, 30_000) : shown;
    }

    /**
     * Runs the looper until the app starts another screen (intents with no component, such as the
     * network settings one, are passed over), then follows it.
     */
    private static Activity next(Activity shown, long timeoutMillis) {
        // peekNextStartedActivity does not take the intent off the queue, so follow below can
        // still open it.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                break;
            }
            // An intent with no component, such as the network settings one, is taken off the
            // queue so that it does not stop the wait.
            if (started != null) {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            AppDriver.run(100);
        }
        return AppDriver.follow(shown, 500);
    }

    private JSONObject record() {
        // The record is the JSON the app keeps in the keychain under REGISTRATION_KEY, stored as
        // Base64.
        return KeyChainService.retrieveJSONDataFromBase64(app, Utils.REGISTRATION_KEY);
    }

    /**
     * A registered user with a PIN and a LiveID enrolled from the Identity Safe face row through
     * the face SDK's screens, with the face module granted; returns the login screen.
     */
    private Activity loginWithEnrolledFace() throws Exception {
        RegisteredUser.register(server, "12345678");
        // The face module preference and the camera permission must both be in place before the
        // face control starts a scan.
        SharedPrefsUtils.setBooleanPreference(app, "prefs_is_enable_face_enroll", true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        AppDriver.device(true);
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        landing.findViewById(R.id.btn_identity_Safe).performClick();
        AppDriver.run(200);
        // The enrolment scan from the Identity Safe face row uses face(0).
        scanFace(landing, R.id.dl_face, face(0));
        // The looper runs until the app reports the face as enrolled, and then a little longer for
        // pending work.
        runUntil(() -> Utils.isFaceEnrolled(app));
        AppDriver.run(500);
        // Activities started during enrolment are cleared, so startApp follows only what Splash
        // starts.
        shadowOf(app).clearNextStartedActivities();

        Activity login = startApp();
        assertTrue(login instanceof LoginActivity);
        return login;
    }

    /**
     * Taps the face control and runs the face SDK's smile and enrolling screens (the blink screen
     * only passes its extras on); their result goes back to the host. The phone's part: the
     * preview surface appears, the camera takes the captured picture and the detector reports a
     * smile.
     */
    private void scanFace(Activity host, int faceControl, Bitmap captured) throws Exception {
        host.findViewById(faceControl).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // Both face controls start the face SDK for a result with request code 500; the test
        // checks this.
        assertEquals(500, started.requestCode);
        shadowOf(host).clearNextStartedActivities();

        // Front camera info at id 0 gives the smile screen a camera to open.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        SmileDetectionActivity smile = Robolectric.buildActivity(SmileDetectionActivity.class,
                new Intent(started.intent).setClass(app, SmileDetectionActivity.class)).setup().get();
        SurfaceView surface = (SurfaceView) ((ViewGroup) smile.findViewById(com.ixdevik.blockid.R.id.preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // surfaceCreated is called on each registered callback, as a real surface would do; a copy
        // of the list is walked because callbacks may change the list during the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG quality is 95, and the bytes go where PictureCamera returns them as the captured
        // picture.
        captured.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        FaceScanSDKTest.cameraJpeg = jpeg.toByteArray();
        // The tracker gets the smile screen's own communicator, read by reflection, so onUpdate
        // with a detected face reports a smile to that screen, which then starts enrolling.
        new SmileGraphicFaceTracker(app, smile.findViewById(com.ixdevik.blockid.R.id.faceOverlay),
                (SmileGraphicFaceTracker.SmileDetectorCommunicator) FaceScanSDKTest.field(smile, "smileDetectorCommunicator"), smile)
                .onUpdate(null, FaceScanSDKTest.face(0.95f, 0.9f));

        FaceEnrollingActivity enrolling = Robolectric.buildActivity(FaceEnrollingActivity.class,
                shadowOf(smile).getNextStartedActivity()).setup().get();
        runUntil(enrolling::isFinishing);
        // The enrolling screen's result code and intent are handed to the host as the answer to
        // its original request.
        shadowOf(host).receiveResult(started.intent, shadowOf(enrolling).getResultCode(), shadowOf(enrolling).getResultIntent());
    }
}
