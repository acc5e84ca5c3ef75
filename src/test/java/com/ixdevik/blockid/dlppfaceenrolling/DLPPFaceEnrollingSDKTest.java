/*
 * Runs the document-photo face enrolment in Robolectric with native graphics, so real bitmaps are
 * drawn, PNG-encoded and decoded. DLPPFaceEnrollingSDK queues an enrolling screen for result on
 * the host. The tests build that screen from the queued intent, or from a hand-made one, let it
 * call the detect route on the StandInServer, and read the result intent and preferences it
 * leaves. setUp enables the passport and driving-licence flags before any screen exists, and
 * tearDown stops the server.
 */
package com.ixdevik.blockid.dlppfaceenrolling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.ixdevik.blockid.AppBlockIdSDK;
import com.ixdevik.blockid.R;
import com.ixdevik.blockid.face.faceidenrollment.ui.FaceEnrollingActivity;
import com.ixdevik.blockid.face.faceutils.FaceSharedPrefsUtils;
import com.pelvatix.verizonidauth.AppDriver;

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

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class DLPPFaceEnrollingSDKTest {
    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        new AppBlockIdSDK(app);
        server = StandInServer.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("prefs_is_enable_passport", true)
                .putBoolean("prefs_is_enable_driving_license", true).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void documentPhotoIsEnrolledAndItsFaceIdReturned() throws Exception {
        // The host's shadow records the intent started for result, which is where request code 7
        // is checked.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        byte[] documentPhoto = png(documentFace());

        // Takes the subscription key and the PNG bytes; nothing runs yet beyond queuing an intent
        // on the host.
        new DLPPFaceEnrollingSDK("YOUR_FACE_SUBSCRIPTION_KEY").callDLppFaceEnrollingSdk(host, 7, documentPhoto);

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        DLppFaceEnrollingActivity enrolling = Robolectric.buildActivity(DLppFaceEnrollingActivity.class, started.intent).setup().get();
        // Waits up to 200 rounds of main-looper work with a 25 ms sleep after each, about 5
        // seconds for the detect reply. A screen still open afterwards fails on the result code
        // below.
        for (int i = 0; i < 200 && !enrolling.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }

        assertEquals(Activity.RESULT_OK, shadowOf(enrolling).getResultCode());
        Intent result = shadowOf(enrolling).getResultIntent();
        // UUID.fromString throws on any text that is not a UUID, so this line already checks the
        // face id's format.
        UUID faceId = UUID.fromString(result.getStringExtra("dlFaceId"));
        assertNotNull(faceId);
        byte[] face = result.getByteArrayExtra("dlEnrolledFace");
        Bitmap returned = BitmapFactory.decodeByteArray(face, 0, face.length);
        // The returned face decodes to a bitmap as wide as the 90-pixel source photo.
        assertEquals(documentFace().getWidth(), returned.getWidth());
        // Counts the requests the server received on the detect path: exactly one for one photo.
        assertEquals(1, server.received("westus.api.cognitive.microsoft.com", "/face/v1.0/detect").size());
    }

    @Test
    public void documentPhotoInWhichNoFaceIsFoundGivesNoFaceId() {
        server.route("westus.api.cognitive.microsoft.com", "/face/v1.0/detect", exchange -> {
            // The request body is read in full before the reply, and an empty array means no face
            // was found.
            StandInServer.readBytes(exchange);
            StandInServer.sendJson(exchange, 200, "[]");
        });

        // Built directly from an intent carrying apiKey and imageInByteArray, with no host
        // activity in between.
        DLppFaceEnrollingActivity enrolling = Robolectric.buildActivity(DLppFaceEnrollingActivity.class, new Intent()
                .putExtra("apiKey", "YOUR_FACE_SUBSCRIPTION_KEY").putExtra("imageInByteArray", png(documentFace()))).setup().get();
        View progress = enrolling.findViewById(R.id.progressBar);
        // The progress bar turning GONE marks the end of the attempt; AppDriver.runUntil allows up
        // to 10,000 ms for it.
        assertTrue(AppDriver.runUntil(() -> progress.getVisibility() == View.GONE, 10_000));

        assertEquals(Activity.RESULT_CANCELED, shadowOf(enrolling).getResultCode());
        // When detection finds nothing, the screen cancels and nothing is saved under DL_FACE_ID.
        assertEquals("", FaceSharedPrefsUtils.getStringPreference(app, "DL_FACE_ID"));
    }

    @Test
    public void drawableIdReachesTheEnrollingScreenAsText() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        // The longer overload also takes a color resource id and a text color; the id has to reach
        // the enrolling screen and paint its background.
        new DLPPFaceEnrollingSDK("YOUR_FACE_SUBSCRIPTION_KEY")
                .callDLppFaceEnrollingSdk(host, 8, png(documentFace()), android.R.color.darker_gray, "#FFFFFF");

        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        // The started intent is used to build FaceEnrollingActivity, the screen whose background
        // is checked.
        FaceEnrollingActivity enrolling = Robolectric.buildActivity(FaceEnrollingActivity.class, started).setup().get();
        Drawable background = enrolling.findViewById(R.id.rl_background_image).getBackground();
        // Resolving darker_gray through the app gives the color value that the ColorDrawable
        // background must hold.
        assertEquals(app.getColor(android.R.color.darker_gray), ((ColorDrawable) background).getColor());
    }

    /**
     * A 90×120 white picture with a skin-toned oval from (15,15) to (75,105), 60 by 90 pixels and
     * centred. Its width is what the first test compares after enrolment.
     */
    private static Bitmap documentFace() {
        Bitmap bitmap = Bitmap.createBitmap(90, 120, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(210, 170, 140));
        canvas.drawOval(15, 15, 75, 105, paint);
        return bitmap;
    }

    /**
     * PNG is lossless, so the quality of 100 is ignored and the decoded bitmap keeps the exact
     * size.
     */
    private static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
