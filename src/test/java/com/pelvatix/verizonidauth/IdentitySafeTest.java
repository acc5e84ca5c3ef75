/*
 * Writes a licence name and a 6 by 4 picture into the stored registration record, opens the
 * Identity Safe tab, and checks the texts, the picture, the switch states and the copy of the DID.
 * The record is read, extended, encrypted with the wallet key and saved before Landing is built,
 * so the screen finds the changed record when it opens.
 */
package com.pelvatix.verizonidauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pelvatix.verizonidauth.helper.KeyChainService;
import com.pelvatix.verizonidauth.model.dldatamodel.DriverLicenceFormatedData;
import com.pelvatix.verizonidauth.ui.LandingActivity;
import com.pelvatix.verizonidauth.utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/**
 * The Identity Safe tab shows the name, DID, level of assurance, trust score and picture
 * that the stored record gives, and a tap on the DID copies it.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentitySafeTest {

    private StandInServer server;

    @Before
    public void setUp() {
        // Each test starts its own server, and registration happens inside the test, before the
        // record is changed.
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsWhatTheRecordGivesAndCopiesTheDid() throws Exception {
        RegisteredUser user = RegisteredUser.register(server, "12345678");
        Context context = RuntimeEnvironment.getApplication();
        // The record as a licence enrolment and a profile picture leave it.
        DriverLicenceFormatedData licence = new DriverLicenceFormatedData();
        licence.setDlFirstName("JANE");
        licence.setDlLastName("ROE");
        JSONObject record = KeyChainService.retrieveJSONDataFromBase64(context, Utils.REGISTRATION_KEY);
        // enrolledDL is stored as a JSON string made by Gson, nested inside the JSON record.
        record.put("enrolledDL", new Gson().toJson(licence));
        // The bitmap is 6 by 4, so the width of 6 checked further down shows that the picture on
        // screen came from this record.
        record.put("profileImageName", Utils.encodeBase64Bitmap(Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888)));
        Utils.saveRawBase64String(context, Utils.getEncryptedStringFromWalletPrivateKey(record.toString(), context), true);

        // The device is set up only after the record is saved, and Landing is built after that.
        AppDriver.device(true);
        Activity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        landing.findViewById(R.id.btn_identity_Safe).performClick();
        // Allows 300 ms of driven time for the tab to fill in its views.
        AppDriver.run(300);

        // The shown name joins the licence's first and last names with a space.
        assertEquals("JANE ROE", text(landing, R.id.txt_user_name));
        assertEquals(user.did, text(landing, R.id.txt_user_email));
        assertEquals("Level of Assurance: 2", text(landing, R.id.txt_level_of_assurance));
        // PIN 10, fingerprint (the device has one enrolled) 10, licence 15.
        assertEquals("Trust Score: 35", text(landing, R.id.txt_trust_score));
        ImageView picture = landing.findViewById(R.id.users_image);
        assertEquals(6, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        View pinRow = landing.findViewById(R.id.dl_pin);
        assertEquals(View.VISIBLE, pinRow.findViewById(R.id.switch_identity_row_on).getVisibility());
        // The on and off states are separate views, one visible and one gone. The PIN row and the
        // licence switch show on, while face recognition stays off.
        assertEquals(View.VISIBLE, landing.findViewById(R.id.Switch_btn_dl_on).getVisibility());
        assertEquals(View.GONE, landing.findViewById(R.id.Switch_btn_dl).getVisibility());
        assertEquals(View.VISIBLE, landing.findViewById(R.id.switch_btn_face_recognition).getVisibility());
        assertEquals(View.GONE, landing.findViewById(R.id.switch_btn_face_recognition_on).getVisibility());

        // A tap on the DID both copies it to the clipboard and opens a dialog, and both are
        // checked below.
        landing.findViewById(R.id.txt_user_email).performClick();
        AppDriver.run(100);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(user.did, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private static String text(Activity activity, int id) {
        // The view is cast to TextView, so an id that names another view type fails with
        // ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
