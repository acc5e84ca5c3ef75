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
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * The licence and passport rows of the Identity Safe take the SDK scans, compare the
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
    /**
     * The licence front as OCR text lines. The holder, number and dates match PDF417, so front and
     * back agree.
     */
    private static final String[] FRONT = {"CALIFORNIA", "DRIVER LICENSE", "DL D1234567", "EXP 01/15/2028",
            "LN SMITH", "FN JOHN PAUL", "123 MAIN ST", "SACRAMENTO, CA 95814", "DOB 01/15/1985", "SEX M",
            "ISS 01/10/2020"};
    /** TD3 machine readable zone of the same holder (check digits per ICAO 9303). */
    private static final String MRZ_1 = "P<UTOSMITH<<JOHN<PAUL<<<<<<<<<<<<<<<<<<<<<<<";
    /**
     * This line holds the document number L898902C3 and the birth date 850115 that the passport
     * tests read back.
     */
    private static final String MRZ_2 = "L898902C36UTO8501156M3001156<<<<<<<<<<<<<<06";

    private StandInServer server;
    private RegisteredUser user;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        // Both holders are set through static calls, so scan data left by an earlier test is
        // cleared here.
        DL_DataHolder.setData(null);
        PP_DataHolder.setData(null);
        user = RegisteredUser.register(server, "12345678");
        // What a granted licence sets for these modules.
        SharedPrefsUtils.setBooleanPreference(app, "prefs_is_enable_face_enroll", true);
        SharedPrefsUtils.setBooleanPreference(app, "prefs_is_enable_driving_license", true);
        SharedPrefsUtils.setBooleanPreference(app, "prefs_is_enable_passport", true);
        SharedPrefsUtils.setBooleanPreference(app, "prefs_is_enroll_mellisa_verification", true);
        // Camera permission is granted up front; startedForResult still steps through the
        // permission screen if one opens.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void licenceScanIsCheckedComparedAndStored() throws Exception {
        LandingActivity landing = identitySafe();
        enrolLiveId(landing, face(0));

        // The licence photo shows the same face as the LiveID.
        LandingActivity shown = enrolLicence(landing, face(0), PDF417);

        JSONObject record = record();
        JSONObject dl = new JSONObject(record.getString("enrolledDL"));
        assertEquals("D1234567", dl.getString("dlNumber"));
        assertEquals("SMITH", dl.getString("dlLastName"));
        assertEquals("PAUL", dl.getString("dlMiddleName"));
        // With only a licence, the passport is not the primary document.
        assertFalse(record.getBoolean("isPassportChosenAsPrimaryDocument"));
        // One face comparison: the licence face against the LiveID.
        assertEquals(1, server.received("westus.api.cognitive.microsoft.com", "/face/v1.0/verify").size());
        assertTrue(SharedPrefsUtils.getBooleanPreference(app, "prefs_face_dlface_matched", false));
        JSONObject stored = new JSONObject(Utils.getDecryptedStringFromWalletPrivateKey(server.company.record(user.did), app));
        assertEquals(record.getString("enrolledDL"), stored.getString("enrolledDL"));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.Switch_btn_dl_on).getVisibility());
        // A LiveID plus a licence shows level 2.
        assertTrue(AppDriver.texts(shown).contains("Level of Assurance: 2"));
    }

    @Test
    public void passportMrzIsComparedWithTheLiveIdAndStored() throws Exception {
        LandingActivity landing = identitySafe();
        enrolLiveId(landing, face(0));

        enrolPassport(landing, face(0));

        JSONObject record = record();
        JSONObject passport = new JSONObject(record.getString("enrolledPassport"));
        assertEquals("L898902C3", passport.getString("documentNumber"));
        assertEquals("850115", passport.getString("dateOfBirth"));
        // Once enrolled, the passport is the primary document, even without a licence.
        assertTrue(record.getBoolean("isPassportChosenAsPrimaryDocument"));
        // The stored value is the page photo's JPEG in Base64 with no line breaks. This relies on
        // the same bitmap encoding to the same bytes.
        assertEquals(Base64.encodeToString(jpeg(face(0)), Base64.NO_WRAP), record.getString("passport_faceimage_path"));
        assertEquals(1, server.received("westus.api.cognitive.microsoft.com", "/face/v1.0/verify").size());
        assertTrue(SharedPrefsUtils.getBooleanPreference(app, "prefs_face_ppface_matched", false));
        JSONObject stored = new JSONObject(Utils.getDecryptedStringFromWalletPrivateKey(server.company.record(user.did), app));
        assertEquals(record.getString("enrolledPassport"), stored.getString("enrolledPassport"));
        assertEquals("Face and Passport Face matched!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, landing.findViewById(R.id.mSwitch_btn_enroll_passport_number_on).getVisibility());
    }

    @Test
    public void bothDocumentsWithMatchingFacesAndAGoodAddressReachLevelThree() throws Exception {
        LandingActivity landing = identitySafe();
        enrolLiveId(landing, face(0));
        LandingActivity shown = enrolLicence(landing, face(0), PDF417);
        enrolPassport(shown, face(0));
        // Both documents' faces match the LiveID face, which the verification button requires.
        assertTrue(Utils.isPassportAndDLImageMatchedtoEnrolledFace(app));

        IdentityVerificationActivity verification = openVerification(shown);
        Button apply = verification.findViewById(R.id.btn_verify_identification);
        assertEquals("APPLY FOR VERIFICATION", apply.getText().toString());
        apply.performClick();
        waitFor(() -> record().optBoolean("isIdentityVerificationCompleted", false));
        AppDriver.run(300);

        StandInServer.Received check = server.received("address.melissadata.net", "/v3/WEB/ContactVerify/doContactVerify").get(0);
        // The query may encode the spaces as "+" or as "%20"; either form is accepted.
        assertTrue(check.query, check.query.contains("a1=123+MAIN+ST") || check.query.contains("a1=123%20MAIN%20ST"));
        assertEquals("3", ((TextView) verification.findViewById(R.id.txtLevelAssurance)).getText().toString());
        // After verification the button can no longer be used.
        assertFalse(apply.isEnabled());
        assertTrue(SharedPrefsUtils.getBooleanPreference(app, "isIdentityVerificationCompleted", false));
        JSONObject stored = new JSONObject(Utils.getDecryptedStringFromWalletPrivateKey(server.company.record(user.did), app));
        assertTrue(stored.getBoolean("isIdentityVerificationCompleted"));
    }

    @Test
    public void aVerifiedAddressWhoseRecordTheServerRefusesSaysSo() throws Exception {
        LandingActivity landing = identitySafe();
        enrolLiveId(landing, face(0));
        LandingActivity shown = enrolLicence(landing, face(0), PDF417);
        enrolPassport(shown, face(0));
        IdentityVerificationActivity verification = openVerification(shown);
        // The address check passes, but the record update that follows is refused with 500.
        server.route("tenant.example", "/api/v1/rest/registerDidObject",
                exchange -> StandInServer.sendJson(exchange, 500, "{\"code\":\"500\"}"));

        verification.findViewById(R.id.btn_verify_identification).performClick();

        String failed = app.getString(R.string.error);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // The local record is not marked verified when the server refuses it.
        assertFalse(record().optBoolean("isIdentityVerificationCompleted", false));
    }

    @Test
    public void anAddressWithoutHouseNumberIsNotVerified() throws Exception {
        LandingActivity landing = identitySafe();
        enrolLiveId(landing, face(0));
        // Only the house number is dropped from the street line.
        LandingActivity shown = enrolLicence(landing, face(0), PDF417.replace("DAG123 MAIN ST", "DAGMAIN ST"));
        enrolPassport(shown, face(0));

        IdentityVerificationActivity verification = openVerification(shown);
        verification.findViewById(R.id.btn_verify_identification).performClick();
        // Any request under /v3/ means the address service was asked; the looper then runs on for
        // its reply.
        waitFor(() -> !server.received("address.melissadata.net", "/v3/").isEmpty());
        AppDriver.run(1000);

        assertEquals("2", ((TextView) verification.findViewById(R.id.txtLevelAssurance)).getText().toString());
        assertFalse(SharedPrefsUtils.getBooleanPreference(app, "isIdentityVerificationCompleted", false));
        assertFalse(record().optBoolean("isIdentityVerificationCompleted", false));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void removingTheLiveIdPutsThePrimaryDocumentsFaceForward() throws Exception {
        LandingActivity landing = identitySafe();
        enrolLiveId(landing, face(0));
        enrolPassport(landing, face(0));
        String passportFace = record().getString("passport_faceimage_path");
        // Only updates sent after this point are searched below.
        int sent = updates().size();

        landing.findViewById(R.id.dl_face).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !Utils.isFaceEnrolled(app));
        AppDriver.run(1000);

        JSONObject priority = null;
        // The last update that carries the flag wins.
        for (JSONObject update : updates().subList(sent, updates().size())) {
            if (update.has("isPassportChosenAsPrimaryDocument")) {
                priority = update;
            }
        }
        assertNotNull(priority);
        assertTrue(priority.getBoolean("isPassportChosenAsPrimaryDocument"));
        assertEquals(passportFace, priority.getString("profileImageName"));
        JSONObject record = record();
        assertTrue(record.getBoolean("isPassportChosenAsPrimaryDocument"));
        assertEquals(passportFace, record.getString("profileImageName"));
        // With the LiveID gone, the document holder's name is shown.
        assertTrue(AppDriver.texts(landing).contains("JOHN SMITH"));
    }

    @Test
    public void licenceWhoseFrontDoesNotMatchItsBackIsRefused() throws Exception {
        LandingActivity landing = identitySafe();
        enrolLiveId(landing, face(0));
        int sent = updates().size();

        // Number, surname, first name and birth date are changed on the back, so none of them
        // matches FRONT.
        LandingActivity shown = scanLicence(landing, face(0), PDF417.replace("DAQD1234567", "DAQD7654321")
                .replace("DCSSMITH", "DCSJONES").replace("DACJOHN", "DACMARY").replace("DBB01151985", "DBB02201990"));
        AppDriver.run(1000);

        assertFalse(Utils.checkIfDLEnrolled(app));
        // A refused licence sends no update and makes no face request.
        assertEquals(sent, updates().size());
        assertTrue(server.received("westus.api.cognitive.microsoft.com", "/face/v1.0/").isEmpty());
        // The enrol switch, not the "_on" one, is visible, so the licence is not enrolled.
        assertEquals(View.VISIBLE, shown.findViewById(R.id.Switch_btn_dl).getVisibility());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void passportOfAnotherHolderThanTheLicenceIsRefused() throws Exception {
        LandingActivity landing = identitySafe();
        enrolLiveId(landing, face(0));
        LandingActivity shown = enrolLicence(landing, face(0), PDF417);
        int verified = server.received("westus.api.cognitive.microsoft.com", "/face/v1.0/verify").size();

        // The replacement is 16 characters, like "SMITH<<JOHN<PAUL", so the line keeps its 44
        // characters.
        scanPassport(shown, MRZ_1.replace("SMITH<<JOHN<PAUL", "DOE<<JANE<<<<<<<"), face(0));
        AppDriver.run(1000);

        assertFalse(Utils.isPassportEnrolled(app));
        // The passport is refused before any face comparison.
        assertEquals(verified, server.received("westus.api.cognitive.microsoft.com", "/face/v1.0/verify").size());
        // The progress bar is hidden again after the refusal.
        assertEquals(View.GONE, shown.findViewById(R.id.progress_bar_landing).getVisibility());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void documentsWithAnotherFaceThanTheLiveIdAreNotVerified() throws Exception {
        LandingActivity landing = identitySafe();
        enrolLiveId(landing, face(0));
        // The licence photo shows a different face than the LiveID.
        LandingActivity shown = scanLicence(landing, otherFace(), PDF417);
        // The face service finds another face: the app says so, and OK keeps the licence.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> Utils.checkIfDLEnrolled(app));
        AppDriver.run(300);
        enrolPassport(shown, otherFace());
        AppDriver.run(1000);
        assertFalse(Utils.isPassportAndDLImageMatchedtoEnrolledFace(app));

        IdentityVerificationActivity verification = openVerification(shown);
        Button apply = verification.findViewById(R.id.btn_verify_identification);
        // The button label states why verification cannot proceed.
        assertEquals("Face doesn't matched with Passport/DL Face.", apply.getText().toString());
        apply.performClick();
        AppDriver.run(1000);

        // With mismatched faces, the address service is never asked.
        assertTrue(server.received("address.melissadata.net", "/v3/").isEmpty());
        assertFalse(SharedPrefsUtils.getBooleanPreference(app, "isIdentityVerificationCompleted", false));
        assertEquals("2", ((TextView) verification.findViewById(R.id.txtLevelAssurance)).getText().toString());
    }

    @Test
    public void passportWhoseFaceDoesNotMatchTheLicenceIsNotMatchedToTheLiveId() throws Exception {
        LandingActivity landing = identitySafe();
        enrolLiveId(landing, face(0));
        LandingActivity shown = enrolLicence(landing, face(0), PDF417);
        scanPassport(shown, MRZ_1, otherFace());
        // The face service finds another face than the licence's: the app says so, and OK keeps the passport.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> Utils.isPassportEnrolled(app));
        AppDriver.run(1500);

        // The passport is kept, but it is not recorded as matching the licence.
        assertFalse(record().getBoolean("isPassportAndDLDataMatched"));
        assertFalse(Utils.isPassportAndDLImageMatchedtoEnrolledFace(app));
    }

    @Test
    public void licenceAfterPassportIsEnrolledWhenTheLiveIdUriIsNoBase64() throws Exception {
        // A LiveID file whose Uri has 4n+1 Base64 letters, which no Base64 text can have.
        String name = "liveid.jpg";
        // Non-Base64 characters are stripped and the name is grown until the length mod 4 is 1.
        // Each "a" adds one character, so at most three are added.
        while (Uri.fromFile(new File(app.getFilesDir(), name)).toString().replaceAll("[^A-Za-z0-9+/]", "").length() % 4 != 1) {
            name = "a" + name;
        }
        LandingActivity landing = identitySafe();
        enrolLiveId(landing, face(0), name);
        enrolPassport(landing, face(0));

        enrolLicence(landing, face(0), PDF417);

        assertEquals("D1234567", new JSONObject(record().getString("enrolledDL")).getString("dlNumber"));
        JSONObject stored = new JSONObject(Utils.getDecryptedStringFromWalletPrivateKey(server.company.record(user.did), app));
        assertEquals(record().getString("enrolledDL"), stored.getString("enrolledDL"));
    }

    @Test
    public void passportFirstWithMatchingFacesIsVerifiedWithTheLicenceCity() throws Exception {
        LandingActivity landing = identitySafe();
        enrolLiveId(landing, face(0));
        enrolPassport(landing, face(0));
        LandingActivity shown = enrolLicence(landing, face(0), PDF417);

        IdentityVerificationActivity verification = openVerification(shown);
        Button apply = verification.findViewById(R.id.btn_verify_identification);
        assertEquals("APPLY FOR VERIFICATION", apply.getText().toString());
        apply.performClick();
        waitFor(() -> record().optBoolean("isIdentityVerificationCompleted", false));

        String query = server.received("address.melissadata.net", "/v3/WEB/ContactVerify/doContactVerify").get(0).query;
        // The city comes from the licence, even though the passport was enrolled first.
        assertTrue(query, query.contains("city=SACRAMENTO"));
    }

    @Test
    public void removingThePassportMakesTheLicenceThePrimaryDocument() throws Exception {
        LandingActivity landing = identitySafe();
        enrolLiveId(landing, face(0));
        LandingActivity shown = enrolLicence(landing, face(0), PDF417);
        enrolPassport(shown, face(0));
        assertTrue(record().getBoolean("isPassportChosenAsPrimaryDocument"));

        shown.findViewById(R.id.constraintLayout3).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !Utils.isPassportEnrolled(app) && !record().optBoolean("isPassportChosenAsPrimaryDocument", true));
        AppDriver.run(1000);

        JSONObject record = record();
        // With the passport gone, the licence face becomes the profile image.
        assertEquals(record.getString("dl_faceimage_path"), record.getString("profileImageName"));
        JSONObject stored = new JSONObject(Utils.getDecryptedStringFromWalletPrivateKey(server.company.record(user.did), app));
        assertFalse(stored.has("enrolledPassport"));
        // The last update sent makes the passport no longer primary.
        assertFalse(updates().get(updates().size() - 1).getBoolean("isPassportChosenAsPrimaryDocument"));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.mSwitch_btn_enroll_passport_number).getVisibility());
    }

    @Test
    public void removingThePassportWithNoLicenceClearsIt() throws Exception {
        LandingActivity landing = identitySafe();
        enrolLiveId(landing, face(0));
        enrolPassport(landing, face(0));

        landing.findViewById(R.id.constraintLayout3).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !Utils.isPassportEnrolled(app));
        AppDriver.run(1000);

        JSONObject stored = new JSONObject(Utils.getDecryptedStringFromWalletPrivateKey(server.company.record(user.did), app));
        assertFalse(stored.has("enrolledPassport"));
        assertEquals(View.VISIBLE, landing.findViewById(R.id.mSwitch_btn_enroll_passport_number).getVisibility());
    }

    // ------------------------------------------------------------------ driving the app

    /** LandingActivity with the Identity Safe tab tapped. */
    private LandingActivity identitySafe() {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        landing.findViewById(R.id.btn_identity_Safe).performClick();
        idle();
        return landing;
    }

    private void enrolLiveId(LandingActivity landing, Bitmap photo) throws Exception {
        enrolLiveId(landing, photo, "liveid.jpg");
    }

    /** Taps the LiveID row and returns the face SDK's result as it returns it (camera part: the photo, in the named file). */
    private void enrolLiveId(LandingActivity landing, Bitmap photo, String fileName) throws Exception {
        landing.findViewById(R.id.dl_face).performClick();
        // The LiveID scan is found by its request code, 500.
        ShadowActivity.IntentForResult scan = startedForResult(landing, 500);
        File file = new File(app.getFilesDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(photo));
        }
        Intent result = new Intent()
                .putExtra("enrolledImagePath", Uri.fromFile(file).toString())
                .putExtra("faceIdInString", "00000000-0000-0000-0000-000000000001");
        shadowOf(landing).receiveResult(scan.intent, Activity.RESULT_OK, result);
        // Enrolment continues after the result is delivered, so the test waits for it.
        waitFor(() -> Utils.isFaceEnrolled(app));
        AppDriver.run(300);
    }

    /**
     * Taps the licence row and runs the licence SDK's screens (camera part: the front's OCR text and
     * picture, the back's PDF417 text); the SDK returns to LandingActivity, which is shown.
     */
    private LandingActivity enrolLicence(LandingActivity landing, Bitmap front, String pdf417) throws Exception {
        LandingActivity shown = scanLicence(landing, front, pdf417);
        waitFor(() -> Utils.checkIfDLEnrolled(app));
        AppDriver.run(300);
        return shown;
    }

    /** The licence SDK's screens up to the LandingActivity the SDK returns to. */
    private LandingActivity scanLicence(LandingActivity landing, Bitmap front, String pdf417) throws Exception {
        landing.findViewById(R.id.dllayout).performClick();
        // The licence flow is found by its request code, 49374.
        ShadowActivity.IntentForResult started = startedForResult(landing, 49374);

        DLtutorialOneActivity tutorial = Robolectric.buildActivity(DLtutorialOneActivity.class, started.intent).setup().get();
        // "Next" on the tutorial starts the OCR capture screen.
        tutorial.findViewById(com.ixdevik.blockid.R.id.btn_dl_tutorial_next).performClick();
        OcrCaptureActivity ocr = Robolectric.buildActivity(OcrCaptureActivity.class,
                shadowOf(tutorial).getNextStartedActivity()).setup().get();
        // Two processors, one for the text overlay and one for the face overlay, are fed the same
        // FRONT lines.
        new OcrDetectorProcessor(ocr, ocr.findViewById(com.ixdevik.blockid.R.id.ocr_graphic_overlay))
                .receiveDetections(DetectedTextBlocks.of(FRONT));
        idle();
        new com.ixdevik.blockid.drivinglicencescanning.ui.ocrUtils.OcrDetectorProcessor(
                ocr.findViewById(com.ixdevik.blockid.R.id.dl_face_graphic_overlay)).receiveDetections(DetectedTextBlocks.of(FRONT));
        // The taken picture moves the SDK on to the barcode screen.
        ocr.onPictureTaken(jpeg(front));

        VisionPdfActivity pdf = Robolectric.buildActivity(VisionPdfActivity.class,
                shadowOf(ocr).getNextStartedActivity()).setup().get();
        // The barcode screen starts a scan for a result, and the PDF417 text is returned under
        // Intents.Scan.RESULT.
        ShadowActivity.IntentForResult barcode = shadowOf(pdf).getNextStartedActivityForResult();
        shadowOf(pdf).receiveResult(barcode.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, pdf417));
        idle();

        // The SDK ends by starting a new LandingActivity rather than returning a result, so
        // callers go on with the returned activity.
        Intent back = shadowOf(pdf).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), back.getComponent().getClassName());
        return Robolectric.buildActivity(LandingActivity.class, back).setup().get();
    }

    /** Taps the passport row and returns the passport SDK's result (camera part: the MRZ text and the page picture). */
    private void enrolPassport(LandingActivity landing, Bitmap page) throws Exception {
        scanPassport(landing, MRZ_1, page);
        waitFor(() -> Utils.isPassportEnrolled(app));
        AppDriver.run(1500);
    }

    /** The passport SDK's scan with its result delivered to LandingActivity. */
    private ShadowActivity.IntentForResult scanPassport(LandingActivity landing, String mrz1, Bitmap page) throws Exception {
        landing.findViewById(R.id.constraintLayout3).performClick();
        ShadowActivity.IntentForResult started = startedForResult(landing, 2000);
        PassportScanActivity scan = Robolectric.buildActivity(PassportScanActivity.class, started.intent).setup().get();
        // The two MRZ lines form one text block, separated by a newline.
        scan.receiveDetections(DetectedTextBlocks.of("PASSPORT", mrz1 + "\n" + MRZ_2));
        scan.onPictureTaken(jpeg(page));
        // The scan's own result code and intent are handed to landing, as if the scan had
        // finished.
        shadowOf(landing).receiveResult(started.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        return started;
    }

    /** Taps the identity verification row of the Identity Safe and opens the screen it starts. */
    private IdentityVerificationActivity openVerification(LandingActivity landing) {
        // Cleared so that an activity started earlier is not taken for the verification screen.
        shadowOf(app).clearNextStartedActivities();
        landing.findViewById(R.id.dl_identity_verification).performClick();
        Intent next;
        // Other activities started by the tap are skipped.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null
                    && IdentityVerificationActivity.class.getName().equals(next.getComponent().getClassName())) {
                return Robolectric.buildActivity(IdentityVerificationActivity.class, next).setup().get();
            }
        }
        throw new AssertionError("identity verification not started");
    }

    /** The intent the activity started for the request code, after the permission screen if one opened. */
    private ShadowActivity.IntentForResult startedForResult(Activity activity, int requestCode) {
        // Up to 100 rounds. A permission screen is built so that its request can complete.
        for (int i = 0; i < 100; i++) {
            idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && DexterActivity.class.getName().equals(next.getComponent().getClassName())) {
                Robolectric.buildActivity(DexterActivity.class, next).setup();
            }
            ShadowActivity.IntentForResult started;
            // Started intents with other request codes are dropped.
            while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                if (started.requestCode == requestCode) {
                    return started;
                }
            }
        }
        throw new AssertionError("nothing started for request " + requestCode);
    }

    /** The changes the app sent with registerDidObject, decrypted with the wallet key, oldest first. */
    private List<JSONObject> updates() throws Exception {
        List<JSONObject> updates = new ArrayList<>();
        for (StandInServer.Received received : server.received("tenant.example", "/api/v1/rest/registerDidObject")) {
            // Each request body carries the update in "data", encrypted with the wallet key.
            String data = new JSONObject(received.body).getString("data");
            updates.add(new JSONObject(Utils.getDecryptedStringFromWalletPrivateKey(data, app)));
        }
        return updates;
    }

    private JSONObject record() {
        return KeyChainService.retrieveJSONDataFromBase64(app, "qrCodeRegistrationBase64String");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Waits at most 15 000 ms of looper time.
        assertTrue("condition not reached", AppDriver.runUntil(condition, 15_000));
    }

    private static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 95. The same bitmap must give the same bytes for the comparison of
        // passport faces to hold.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }
}
