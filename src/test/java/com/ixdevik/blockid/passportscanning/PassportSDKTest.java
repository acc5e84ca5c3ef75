/*
 * Checks the passport scan flow. With the passport preference enabled, PassportSDK starts
 * PassportScanActivity for a result, and the activity turns recognized MRZ text and a camera
 * picture into PassportDetail JSON stored in PP_DataHolder. Each test feeds text blocks through
 * receiveDetections first, then bytes through onPictureTaken, and reads the stored JSON back with
 * Gson. PP_DataHolder is static, shared state, so setUp clears it to keep a value from an earlier
 * test from meeting the assertions.
 */
package com.ixdevik.blockid.passportscanning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.vision.text.DetectedTextBlocks;
import com.google.gson.Gson;
import com.ixdevik.blockid.AppBlockIdSDK;
import com.ixdevik.blockid.passportscanning.abstraction.PassportSDK;
import com.ixdevik.blockid.passportscanning.model.PP_DataHolder;
import com.ixdevik.blockid.passportscanning.model.PassportDetail;
import com.ixdevik.blockid.passportscanning.ui.PassportScanActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PassportSDKTest {

    /** TD3 machine readable zone made for this test (check digits computed per ICAO 9303). */
    private static final String MRZ_1 = "P<UTOSMITH<<JOHN<PAUL<<<<<<<<<<<<<<<<<<<<<<<";
    private static final String MRZ_2 = "L898902C36UTO8501156M3001156<<<<<<<<<<<<<<06";

    private Activity host;

    @Before
    public void setUp() {
        new AppBlockIdSDK(RuntimeEnvironment.getApplication());
        PP_DataHolder.setData(null);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("prefs_is_enable_passport", true).commit();
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void mrzComesBackAsPassportDetail() {
        // The request code 2000 is checked below to come back unchanged on the recorded start.
        new PassportSDK("YOUR_PASSPORT_SDK_KEY").callPassportScanSdk(host, 2000);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(2000, started.requestCode);
        // The scan screen is built from the exact intent the SDK started, so any extras the SDK
        // set reach the activity.
        PassportScanActivity scan = Robolectric.buildActivity(PassportScanActivity.class, started.intent).setup().get();

        // The text recognizer's delivery (OCR puts spaces in the MRZ), then the camera's picture.
        scan.receiveDetections(DetectedTextBlocks.of("PASSPORT", "UTOPIA", MRZ_1.replace("<<J", "<< J") + "\n" + MRZ_2));
        // Picture bytes; the detail is expected to carry their NO_WRAP Base64 text unchanged.
        byte[] page = {(byte) 0xFF, (byte) 0xD8, 4, 5, 6, (byte) 0xFF, (byte) 0xD9};
        scan.onPictureTaken(page);

        // Once both text and picture are in, the screen is expected to finish itself with
        // RESULT_OK.
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        PassportDetail detail = new Gson().fromJson(PP_DataHolder.getData(), PassportDetail.class);
        assertEquals("JOHN", detail.getFirstName());
        assertEquals("SMITH", detail.getLastName());
        assertEquals("L898902C3", detail.getDocumentNumber());
        assertEquals("850115", detail.getDateOfBirth());
        assertEquals("300115", detail.getDateOfExpiry());
        assertEquals(Base64.encodeToString(page, Base64.NO_WRAP), detail.getImageInBase64());
    }

    @Test
    public void misreadMrzIsSkippedUntilAFrameReadsBothLines() {
        PassportScanActivity scan = Robolectric.buildActivity(PassportScanActivity.class).setup().get();
        // substring(1) drops the first character, leaving the second line at 43 of its 44
        // characters; this frame must be skipped rather than stored.
        scan.receiveDetections(DetectedTextBlocks.of(MRZ_1 + "\n" + MRZ_2.substring(1)));
        scan.receiveDetections(DetectedTextBlocks.of(MRZ_1 + "\n" + MRZ_2));
        // One byte is enough here, because only the document number from the second, complete
        // frame is checked.
        scan.onPictureTaken(new byte[]{1});
        assertEquals("L898902C3", new Gson().fromJson(PP_DataHolder.getData(), PassportDetail.class).getDocumentNumber());
    }
}
