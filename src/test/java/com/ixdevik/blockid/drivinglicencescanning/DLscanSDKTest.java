/*
 * Walks the driving-licence scan through its screens in Robolectric and checks the licence data it
 * produces. Detector output is pushed in by hand: text blocks go into the OCR processors, a
 * barcode into BarcodeReader, and barcode text into VisionPdfActivity as the scanner's result.
 * Each successful path leaves the licence as JSON in DL_DataHolder, which the tests read back with
 * Gson into CustomDriverLicenceData. setUp clears the holder so a value left by an earlier test
 * cannot pass. The prefs_is_enable_driving_license flag decides whether callDLscanSdk starts
 * anything at all.
 */
package com.ixdevik.blockid.drivinglicencescanning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.SparseArray;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.text.DetectedTextBlocks;
import com.google.gson.Gson;
import com.google.zxing.client.android.Intents;
import com.ixdevik.blockid.AppBlockIdSDK;
import com.ixdevik.blockid.R;
import com.ixdevik.blockid.drivinglicencescanning.absraction.DL_DataHolder;
import com.ixdevik.blockid.drivinglicencescanning.absraction.DLscanSDK;
import com.ixdevik.blockid.drivinglicencescanning.decoder.CustomDriverLicenceData;
import com.ixdevik.blockid.drivinglicencescanning.pdf_417.BarcodeReader;
import com.ixdevik.blockid.drivinglicencescanning.pdf_417.pdfui.BarcodeFragment;
import com.ixdevik.blockid.drivinglicencescanning.pdf_417.pdfui.VisionPdfActivity;
import com.ixdevik.blockid.drivinglicencescanning.ui.DLtutorialOneActivity;
import com.ixdevik.blockid.drivinglicencescanning.ui.OcrCaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DLscanSDKTest {

    /** Back of the licence: AAMVA header, directory of two subfiles, then the DL subfile. */
    private static final String PDF417 = "@\n\u001e\rANSI 636014080002DL00410230ZC02710012"
            + "DLDAQD1234567\nDCSSMITH\nDACJOHN\nDADPAUL\nDBD01102020\nDBB01151985\nDBA01152028\nDBC1\n"
            + "DAG123 MAIN ST\nDAISACRAMENTO\nDAJCA\nDAK958140000  \nDCGUSA\r";
    /**
     * The licence front's text lines as the recognizer delivers them; the stored OCR text is later
     * checked to contain two of them.
     */
    private static final String[] FRONT = {"CALIFORNIA", "DRIVER LICENSE", "DL D1234567", "EXP 01/15/2028",
            "LN SMITH", "FN JOHN PAUL", "123 MAIN ST", "SACRAMENTO, CA 95814", "DOB 01/15/1985", "SEX M",
            "ISS 01/10/2020"};

    private Activity host;

    @Before
    public void setUp() {
        new AppBlockIdSDK(RuntimeEnvironment.getApplication());
        // Reset before every test; barcodeThatIsNotALicenceIsRejected depends on this to assert
        // that nothing was stored.
        DL_DataHolder.setData(null);
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * Writes the licence module flag into default preferences and commits synchronously, so the
     * next callDLscanSdk already sees it.
     */
    private void license(boolean granted) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("prefs_is_enable_driving_license", granted).commit();
    }

    @Test
    public void frontOcrAndBackBarcodeComeBackAsLicenceData() {
        license(true);
        // Request code 49374 must come back unchanged on the intent started for result.
        new DLscanSDK("YOUR_API_KEY").callDLscanSdk(host, 49374);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(49374, started.requestCode);

        DLtutorialOneActivity tutorial = Robolectric.buildActivity(DLtutorialOneActivity.class, started.intent).setup().get();
        // Clicking Next is what starts OcrCaptureActivity, so that intent is read from the
        // tutorial's shadow rather than the host's.
        tutorial.findViewById(R.id.btn_dl_tutorial_next).performClick();
        OcrCaptureActivity ocr = Robolectric.buildActivity(OcrCaptureActivity.class,
                shadowOf(tutorial).getNextStartedActivity()).setup().get();

        // The text recognizer's deliveries: the licence comes into view, then its front is read.
        new OcrDetectorProcessor(ocr, ocr.findViewById(R.id.ocr_graphic_overlay)).receiveDetections(DetectedTextBlocks.of(FRONT));
        shadowOf(Looper.getMainLooper()).idle();
        // The capture button shows only after the processor's work runs on the main looper, which
        // is why the looper is idled first.
        assertEquals(View.VISIBLE, ocr.findViewById(R.id.btn_capture_dl).getVisibility());
        // A second processor, from ui.ocrUtils, reads the same lines against the face overlay;
        // both deliveries come before the picture is taken.
        new com.ixdevik.blockid.drivinglicencescanning.ui.ocrUtils.OcrDetectorProcessor(
                ocr.findViewById(R.id.dl_face_graphic_overlay)).receiveDetections(DetectedTextBlocks.of(FRONT));
        // These exact bytes must come back as the licence image, Base64-encoded with NO_WRAP.
        byte[] frontPicture = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        // Taking the picture starts VisionPdfActivity from the OCR screen, read from that screen's
        // shadow below.
        ocr.onPictureTaken(frontPicture);

        VisionPdfActivity pdf = Robolectric.buildActivity(VisionPdfActivity.class,
                shadowOf(ocr).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult scan = shadowOf(pdf).getNextStartedActivityForResult();
        // VisionPdfActivity launches a scanner for result; returning PDF417 under
        // Intents.Scan.RESULT with RESULT_OK is that scanner's answer.
        shadowOf(pdf).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, PDF417));
        shadowOf(Looper.getMainLooper()).idle();

        // The fields come from the barcode elements. For example, DAQ gives the number D1234567,
        // DBB 01151985 keeps its MMDDYYYY form, and DAK 958140000 is cut to the five-digit pin
        // 95814.
        CustomDriverLicenceData dl = new Gson().fromJson(DL_DataHolder.getData(), CustomDriverLicenceData.class);
        assertEquals("JOHN", dl.getDlFirstName());
        assertEquals("SMITH", dl.getDlLastName());
        assertEquals("D1234567", dl.getDlNumber());
        assertEquals("01151985", dl.getDlDateOfBirth());
        assertEquals("01152028", dl.getDlDateOfExpiry());
        assertEquals("01102020", dl.getDlDateOfIssue());
        assertEquals("123 MAIN ST", dl.getDlAddress());
        assertEquals("95814", dl.getDlPinCode());
        assertEquals("M", dl.getDlSex());
        assertEquals(Base64.encodeToString(frontPicture, Base64.NO_WRAP), dl.getDlImageBytes());
        // The raw OCR text is kept under dlOcrResult; if it were missing, the null would throw on
        // contains and fail the test.
        String ocrText = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("dlOcrResult", null);
        assertTrue(ocrText.contains("FN JOHN PAUL") && ocrText.contains("DOB 01/15/1985"));
    }

    @Test
    public void barcodeFragmentTurnsTheReadersBarcodeIntoLicenceData() {
        AppCompatActivity scanHost = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        BarcodeFragment fragment = new BarcodeFragment();
        // commitNow attaches the fragment at once, so its child BarcodeReader can be looked up on
        // the next line.
        scanHost.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        BarcodeReader reader = (BarcodeReader) fragment.getChildFragmentManager().findFragmentById(R.id.barcode_fragment);

        // The barcode detector's delivery.
        Barcode barcode = new Barcode();
        barcode.rawValue = PDF417;
        SparseArray<Barcode> barcodes = new SparseArray<>();
        barcodes.put(0, barcode);
        // The detections carry no frame metadata and report the detector as operational, so the
        // reader handles the raw value as if the camera had seen it.
        reader.receiveDetections(new Detector.Detections<>(barcodes, null, true));
        shadowOf(Looper.getMainLooper()).idle();

        // A readable licence finishes the host with RESULT_OK. The middle name, city, state and
        // country come from the DAD, DAI, DAJ and DCG elements.
        assertTrue(scanHost.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanHost).getResultCode());
        CustomDriverLicenceData dl = new Gson().fromJson(DL_DataHolder.getData(), CustomDriverLicenceData.class);
        assertEquals("PAUL", dl.getDlMiddleName());
        assertEquals("SACRAMENTO", dl.getDlCity());
        assertEquals("CA", dl.getDlState());
        assertEquals("USA", dl.getDlCountry());
        // No log message may contain the licence number, so the parsing path must not log raw
        // fields.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("D1234567"));
        }
    }

    @Test
    public void barcodeThatIsNotALicenceIsRejected() {
        // Built with no intent; once created, it launches the scanner for result, which is
        // answered two lines down.
        VisionPdfActivity pdf = Robolectric.buildActivity(VisionPdfActivity.class).setup().get();
        ShadowActivity.IntentForResult scan = shadowOf(pdf).getNextStartedActivityForResult();
        shadowOf(pdf).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, PDF417.replace("DLDAQ", "IDDAQ").replace("636014080002DL", "636014080002ID")));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(DL_DataHolder.getData());
    }

    @Test
    public void withoutLicenceModuleNoScanStarts() {
        license(false);
        new DLscanSDK("YOUR_API_KEY").callDLscanSdk(host, 49374);
        // With the flag false, nothing is started for result and only the license_not_valid toast
        // appears.
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.license_not_valid), ShadowToast.getTextOfLatestToast());
    }
}
