package com.pelvatix.verizonidauth;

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
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.vision.text.DetectedTextBlocks;
import com.google.zxing.client.android.Intents;
import com.ixdevik.blockid.drivinglicencescanning.OcrDetectorProcessor;
import com.ixdevik.blockid.drivinglicencescanning.absraction.DL_DataHolder;
import com.ixdevik.blockid.drivinglicencescanning.pdf_417.pdfui.VisionPdfActivity;
import com.ixdevik.blockid.drivinglicencescanning.ui.DLtutorialOneActivity;
import com.ixdevik.blockid.drivinglicencescanning.ui.OcrCaptureActivity;
import com.ixdevik.blockid.passportscanning.model.PP_DataHolder;
import com.ixdevik.blockid.passportscanning.ui.PassportScanActivity;
import com.karumi.dexter.DexterActivity;
import com.pelvatix.verizonidauth.helper.KeyChainService;
import com.pelvatix.verizonidauth.ui.IdentityVerificationActivity;
import com.pelvatix.verizonidauth.ui.LandingActivity;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * J13, J14, J15, J20: the licence and passport rows of the Identity Safe take the SDK scans, compare the
 * faces through the Face service and store the documents; the primary document switch; identity
 * verification through the address service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentsTest {

    /** Back of the licence: AAMVA header, directory of two subfiles, then the DL subfile. */
    private static final String PDF417 = "@\n\u001e\rANSI 636014080002DL00410230ZC02710012"
            + "DLDAQD1234567\nDCSSMITH\nDACJOHN\nDADPAUL\nDBD01102020\nDBB01151985\nDBA01152028\nDBC1\n"
            + "DAG123 MAIN ST\nDAISACRAMENTO\nDAJCA\nDAK958140000  \nDCGUSA\r";
    private static final String[] FRONT = {"CALIFORNIA", "DRIVER LICENSE", "DL D1234567", "EXP 01/15/2028",
            "LN SMITH", "FN JOHN PAUL", "123 MAIN ST", "SACRAMENTO, CA 95814", "DOB 01/15/1985", "SEX M",
            "ISS 01/10/2020"};
    /** TD3 machine readable zone of the same holder (check digits per ICAO 9303). */
    private static final String MRZ_1 = "P<UTOSMITH<<JOHN<PAUL<<<<<<<<<<<<<<<<<<<<<<<";
    private static final String MRZ_2 = "L898902C36UTO8501156M3001156<<<<<<<<<<<<<<06";

    private StandInServer server;
    private RegisteredUser user;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        DL_DataHolder.setData(null);
        PP_DataHolder.setData(null);
        user = RegisteredUser.register(server, "12345678");
        // What a granted licence sets for these modules.
        SharedPrefsUtils.setBooleanPreference(app, "prefs_is_enable_face_enroll", true);
        SharedPrefsUtils.setBooleanPreference(app, "prefs_is_enable_driving_license", true);
        SharedPrefsUtils.setBooleanPreference(app, "prefs_is_enable_passport", true);
        SharedPrefsUtils.setBooleanPreference(app, "prefs_is_enroll_mellisa_verification", true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void licenceScanIsCheckedComparedAndStored() throws Exception {
        LandingActivity landing = identitySafe();
        enrolLiveId(landing, face());

        LandingActivity shown = enrolLicence(landing, face(), PDF417);

        JSONObject record = record();
        JSONObject dl = new JSONObject(record.getString("enrolledDL"));
        assertEquals("D1234567", dl.getString("dlNumber"));
        assertEquals("SMITH", dl.getString("dlLastName"));
        assertFalse(record.getBoolean("isPassportChosenAsPrimaryDocument"));
        assertEquals(1, server.received("westus.api.cognitive.microsoft.com", "/face/v1.0/verify").size());
        assertTrue(SharedPrefsUtils.getBooleanPreference(app, "prefs_face_dlface_matched", false));
        JSONObject stored = new JSONObject(Utils.getDecryptedStringFromWalletPrivateKey(server.company.record(user.did), app));
        assertEquals(record.getString("enrolledDL"), stored.getString("enrolledDL"));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.Switch_btn_dl_on).getVisibility());
        assertTrue(AppDriver.texts(shown).contains("Level of Assurance: 2"));
    }

    // ------------------------------------------------------------------ driving the app

    /** LandingActivity with the Identity Safe tab tapped. */
    private LandingActivity identitySafe() {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        landing.findViewById(R.id.btn_identity_Safe).performClick();
        idle();
        return landing;
    }

    /** Taps the LiveID row and returns the face SDK's result as it returns it (camera part: the photo). */
    private void enrolLiveId(LandingActivity landing, Bitmap photo) throws Exception {
        landing.findViewById(R.id.dl_face).performClick();
        ShadowActivity.IntentForResult scan = startedForResult(landing, 500);
        File file = new File(app.getFilesDir(), "liveid.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(photo));
        }
        Intent result = new Intent()
                .putExtra("enrolledImagePath", Uri.fromFile(file).toString())
                .putExtra("faceIdInString", "00000000-0000-0000-0000-000000000001");
        shadowOf(landing).receiveResult(scan.intent, Activity.RESULT_OK, result);
        waitFor(() -> Utils.isFaceEnrolled(app));
        AppDriver.run(300);
    }

    /**
     * Taps the licence row and runs the licence SDK's screens (camera part: the front's OCR text and
     * picture, the back's PDF417 text); the SDK returns to LandingActivity, which is shown.
     */
    private LandingActivity enrolLicence(LandingActivity landing, Bitmap front, String pdf417) throws Exception {
        landing.findViewById(R.id.dllayout).performClick();
        ShadowActivity.IntentForResult started = startedForResult(landing, 49374);

        DLtutorialOneActivity tutorial = Robolectric.buildActivity(DLtutorialOneActivity.class, started.intent).setup().get();
        tutorial.findViewById(com.ixdevik.blockid.R.id.btn_dl_tutorial_next).performClick();
        OcrCaptureActivity ocr = Robolectric.buildActivity(OcrCaptureActivity.class,
                shadowOf(tutorial).getNextStartedActivity()).setup().get();
        new OcrDetectorProcessor(ocr, ocr.findViewById(com.ixdevik.blockid.R.id.ocr_graphic_overlay))
                .receiveDetections(DetectedTextBlocks.of(FRONT));
        idle();
        new com.ixdevik.blockid.drivinglicencescanning.ui.ocrUtils.OcrDetectorProcessor(
                ocr.findViewById(com.ixdevik.blockid.R.id.dl_face_graphic_overlay)).receiveDetections(DetectedTextBlocks.of(FRONT));
        ocr.onPictureTaken(jpeg(front));

        VisionPdfActivity pdf = Robolectric.buildActivity(VisionPdfActivity.class,
                shadowOf(ocr).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult barcode = shadowOf(pdf).getNextStartedActivityForResult();
        shadowOf(pdf).receiveResult(barcode.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, pdf417));
        idle();

        Intent back = shadowOf(pdf).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), back.getComponent().getClassName());
        LandingActivity shown = Robolectric.buildActivity(LandingActivity.class, back).setup().get();
        waitFor(() -> Utils.checkIfDLEnrolled(app));
        AppDriver.run(300);
        return shown;
    }

    /** The intent the activity started for the request code, after the permission screen if one opened. */
    private ShadowActivity.IntentForResult startedForResult(Activity activity, int requestCode) {
        for (int i = 0; i < 100; i++) {
            idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && DexterActivity.class.getName().equals(next.getComponent().getClassName())) {
                Robolectric.buildActivity(DexterActivity.class, next).setup();
            }
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                if (started.requestCode == requestCode) {
                    return started;
                }
            }
        }
        throw new AssertionError("nothing started for request " + requestCode);
    }

    private JSONObject record() {
        return KeyChainService.retrieveJSONDataFromBase64(app, "qrCodeRegistrationBase64String");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            AppDriver.run(50);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** The holder's face. */
    private static Bitmap face() {
        Bitmap bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(200, 220, 240));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(230, 180, 150));
        canvas.drawOval(20, 20, 100, 140, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(45, 65, 6, paint);
        canvas.drawCircle(75, 65, 6, paint);
        return bitmap;
    }

    private static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }
}
