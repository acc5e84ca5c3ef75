package com.pelvatix.verizonidauth;

import static com.pelvatix.verizonidauth.TestFaces.face;
import static com.pelvatix.verizonidauth.TestFaces.otherFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixdevik.blockid.face.faceidenrollment.ui.FaceEyeBlinkDetectionSDK;
import com.pelvatix.verizonidauth.helper.FaceEnrollmentStatus;
import com.pelvatix.verizonidauth.helper.KeyChainService;
import com.pelvatix.verizonidauth.ui.LandingActivity;
import com.pelvatix.verizonidauth.utils.ImageEncodeAndDecode;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;
import com.pelvatix.verizonidauth.utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * From the app: the Identity Safe face row enrols (FaceHelper stores the picture in the record
 * and on the server), removes, and compares the enrolled face with the passport face.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceEnrolmentTest {

    /**
     * Preference key of the encrypted registration record that KeyChainService decodes.
     */
    private static final String RECORD = "qrCodeRegistrationBase64String";

    private StandInServer server;
    private RegisteredUser user;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        user = RegisteredUser.register(server, "12345678");
        AppDriver.device(true);
        // precondition: a granted licence with the face module (OK3), and the camera allowed
        SharedPrefsUtils.setBooleanPreference(app, "prefs_is_enable_face_enroll", true);
        // With the camera allowed, the face row's tap goes on to start the face SDK.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void faceRowEnrolsTheLiveIdAndSendsItToTheServer() throws Exception {
        LandingActivity landing = openIdentitySafe();
        // Before enrolment the row shows its not-enrolled switch.
        assertEquals(View.VISIBLE, landing.findViewById(R.id.switch_btn_face_recognition).getVisibility());

        Uri photo = photoFile(face(0));
        enrolFace(landing, photo);

        JSONObject record = KeyChainService.retrieveJSONDataFromBase64(app, RECORD);
        // The URI the SDK returned is kept as given, while faceimage_path holds the picture itself
        // as base64.
        assertEquals(photo.toString(), record.getString("facerecogimagepath"));
        Bitmap stored = ImageEncodeAndDecode.decodeBase64(record.getString("faceimage_path"));
        // The stored picture is 120 pixels wide, whatever the size of the photo file.
        assertEquals(120, stored.getWidth());
        // The same base64 string also serves as the profile picture.
        assertEquals(record.getString("faceimage_path"), record.getString("profileImageName"));
        JSONObject sent = new JSONObject(Utils.getDecryptedStringFromWalletPrivateKey(server.company.record(user.did), app));
        assertEquals(photo.toString(), sent.getString("facerecogimagepath"));
        assertEquals(record.getString("faceimage_path"), sent.getString("faceimage_path"));
        assertEquals(landing.getString(R.string.user_info_update_completed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, landing.findViewById(R.id.switch_btn_face_recognition_on).getVisibility());
    }

    @Test
    public void removingTheLiveIdClearsItFromTheRecordAndTheServer() throws Exception {
        // Sets up an already-enrolled user by writing the face fields into the record,
        // re-encrypting it and saving it, with no SDK round trip.
        JSONObject enrolled = KeyChainService.retrieveJSONDataFromBase64(app, RECORD);
        String face = ImageEncodeAndDecode.encodeToBase64(face(0));
        enrolled.put("facerecogimagepath", photoFile(face(0)).toString());
        enrolled.put("faceimage_path", face);
        enrolled.put("profileImageName", face);
        Utils.saveRawBase64String(app, Utils.getEncryptedStringFromWalletPrivateKey(enrolled.toString(), app), true);
        LandingActivity landing = openIdentitySafe();
        assertEquals(View.VISIBLE, landing.findViewById(R.id.switch_btn_face_recognition_on).getVisibility());

        landing.findViewById(R.id.dl_face).performClick();
        idle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for both the server's record and the local enrolled flag to be cleared, since they
        // finish separately.
        runUntil(() -> server.company.record(user.did) != null && !Utils.isFaceEnrolled(app));

        JSONObject record = KeyChainService.retrieveJSONDataFromBase64(app, RECORD);
        // Locally the keys are removed, while the copy sent to the server keeps them as empty
        // strings.
        assertFalse(record.has("faceimage_path"));
        assertFalse(record.has("profileImageName"));
        JSONObject sent = new JSONObject(Utils.getDecryptedStringFromWalletPrivateKey(server.company.record(user.did), app));
        assertEquals("", sent.getString("faceimage_path"));
        assertEquals("", sent.getString("profileImageName"));
        assertEquals(View.VISIBLE, landing.findViewById(R.id.switch_btn_face_recognition).getVisibility());
    }

    @Test
    public void enrolledFaceMatchingThePassportFaceIsMarkedMatched() throws Exception {
        withPassport(face(0));
        LandingActivity landing = openIdentitySafe();

        enrolFace(landing, photoFile(face(0)));
        runUntil(() -> SharedPrefsUtils.getBooleanPreference(app, "prefs_face_ppface_matched", false));

        // Two detect calls, one per picture (live face and passport face), then one verify call on
        // the two results.
        assertEquals(2, server.received("westus.api.cognitive.microsoft.com", "/face/v1.0/detect").size());
        assertEquals(1, server.received("westus.api.cognitive.microsoft.com", "/face/v1.0/verify").size());
        // The profile picture in the record must still decode after the match.
        runUntil(() -> ImageEncodeAndDecode.decodeBase64(
                KeyChainService.retrieveJSONDataFromBase64(app, RECORD).optString("profileImageName")) != null);
    }

    @Test
    public void enrolledFaceUnlikeThePassportFaceIsReportedAsAMismatch() throws Exception {
        withPassport(otherFace());
        LandingActivity landing = openIdentitySafe();

        enrolFace(landing, photoFile(face(0)));
        // The mismatch is reported in an AlertDialog, not a toast.
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(landing.getString(R.string.data_mismatched_with_pp), message.getText().toString());
        assertEquals(1, server.received("westus.api.cognitive.microsoft.com", "/face/v1.0/verify").size());
        assertFalse(SharedPrefsUtils.getBooleanPreference(app, "prefs_face_ppface_matched", false));
    }

    @Test
    public void aSecondComparisonOnTheSameHelperAnswersFromItsOwnUploadsOnly() throws Exception {
        LandingActivity landing = openIdentitySafe();
        List<Boolean> matches = new ArrayList<>();
        // The callback only collects each reported matched flag, so matches counts the comparisons
        // that reached a result.
        FaceEnrollmentStatus status = new FaceEnrollmentStatus(landing, landing, "key", (image, matched, from) -> matches.add(matched));
        // With the default routes, the same face twice is compared and reported as a match.
        status.compareTwoFaces("", face(0), face(0), 4);
        runUntil(() -> matches.size() == 1);

        // The Face service finds no face in the next pictures: nothing is compared.
        String detect = "/face/v1.0/detect";
        // From here on, every detect call returns an empty list of faces.
        server.route("westus.api.cognitive.microsoft.com", detect, exchange -> {
            StandInServer.readBytes(exchange);
            StandInServer.sendJson(exchange, 200, "[]");
        });
        status.compareTwoFaces("", face(0), otherFace(), 4);
        runUntil(() -> landing.getString(R.string.data_not_fetched).equals(ShadowToast.getTextOfLatestToast()));
        // When no face is found, the callback is not called; only the not-fetched toast appears.
        assertEquals(1, matches.size());

        // The second upload fails: the bar goes and the error is shown.
        int before = server.received("westus.api.cognitive.microsoft.com", detect).size();
        server.route("westus.api.cognitive.microsoft.com", detect, exchange -> {
            StandInServer.readBytes(exchange);
            boolean first = server.received("westus.api.cognitive.microsoft.com", detect).size() == before + 1;
            StandInServer.sendJson(exchange, first ? 200 : 500, first ? "[{\"faceId\":\"" + UUID.randomUUID() + "\"}]" : "{}");
        });
        status.compareTwoFaces("", face(0), face(0), 4);
        runUntil(() -> landing.findViewById(R.id.progress_bar_landing).getVisibility() == View.GONE);
        assertEquals("Some error occurred,Please try again", ShadowToast.getTextOfLatestToast());
        // Only the first comparison reached the callback, with true.
        assertEquals(Arrays.asList(true), matches);
    }

    /** Taps the face row, lets the camera permission through and returns the LiveID as the face SDK does. */
    private void enrolFace(LandingActivity landing, Uri photo) {
        landing.findViewById(R.id.dl_face).performClick();
        idle();
        // Skips any other started entries until it reaches request code 500, the face SDK's start.
        ShadowActivity.IntentForResult scan = startedForResult(landing, 500);
        assertEquals(FaceEyeBlinkDetectionSDK.class.getName(), scan.intent.getComponent().getClassName());

        Intent result = new Intent();
        // The app reads these two extras from the SDK's result; the URI becomes
        // facerecogimagepath.
        result.putExtra("enrolledImagePath", photo.toString());
        result.putExtra("faceIdInString", UUID.randomUUID().toString());
        shadowOf(landing).receiveResult(scan.intent, Activity.RESULT_OK, result);
        runUntil(() -> Utils.isFaceEnrolled(app));
    }

    private void withPassport(Bitmap passportFace) throws Exception {
        JSONObject record = KeyChainService.retrieveJSONDataFromBase64(app, RECORD);
        // The passport is stored in the record as a JSON string, next to its face picture as
        // base64.
        record.put("enrolledPassport", "{\"firstName\":\"ANNA\",\"lastName\":\"MARIA\"}");
        record.put("passport_faceimage_path", ImageEncodeAndDecode.encodeToBase64(passportFace));
        Utils.saveRawBase64String(app, Utils.getEncryptedStringFromWalletPrivateKey(record.toString(), app), true);
    }

    private LandingActivity openIdentitySafe() {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        landing.findViewById(R.id.btn_identity_Safe).performClick();
        idle();
        return landing;
    }

    private static ShadowActivity.IntentForResult startedForResult(Activity activity, int requestCode) {
        ShadowActivity.IntentForResult started;
        // Entries before the match are consumed and lost; the test fails when the queue runs out.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (started.requestCode == requestCode) {
                return started;
            }
        }
        throw new AssertionError("nothing started for request " + requestCode);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void runUntil(BooleanSupplier condition) {
        // Fails with "timed out" if the condition does not hold within 10,000 ms.
        assertTrue("timed out", AppDriver.runUntil(condition, 10_000));
    }

    private Uri photoFile(Bitmap photo) throws Exception {
        // A random name keeps each call's file apart; the picture is written as JPEG at quality
        // 95.
        File file = new File(app.getFilesDir(), "liveid-" + UUID.randomUUID() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The file URI stands in for the path the face SDK would return.
        return Uri.fromFile(file);
    }
}
