/*
 * Tests the face scan path: a blink screen, then a smile screen that takes a picture, then an
 * enrolling screen that sends the picture to the detect route and returns a face id. Robolectric
 * runs with native graphics and the PictureCamera shadow, which hands cameraJpeg to the JPEG
 * callback, so any test that reaches a picture must set cameraJpeg first. Detector results are
 * delivered by calling the trackers directly, with communicators pulled out of the screens by the
 * field helper. showPreview fires the surface callbacks that open the camera. setUp registers one
 * front camera and starts the StandInServer, whose detect route answerDetect can replace; other
 * tests call the enrolment and matching services directly and read the code and faceID fields of
 * their LiveData.
 */
package com.ixdevik.blockid.face.faceidenrollment.abstraction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.graphics.PointF;
import android.hardware.Camera;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.lifecycle.LiveData;

import com.google.android.gms.vision.face.Contour;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;
import com.google.gson.JsonObject;
import com.ixdevik.blockid.AppBlockIdSDK;
import com.ixdevik.blockid.R;
import com.ixdevik.blockid.face.faceidenrollment.facedetection.camearpreviewoverlay.CameraPreview;
import com.ixdevik.blockid.face.faceidenrollment.facedetection.camearpreviewoverlay.GraphicOverlay;
import com.ixdevik.blockid.face.faceidenrollment.facedetection.faceexpressiondetector.EyeGraphicTracker;
import com.ixdevik.blockid.face.faceidenrollment.facedetection.faceexpressiondetector.SmileGraphicFaceTracker;
import com.ixdevik.blockid.face.faceidenrollment.faceenrolling.faceenroll.FaceEnrollmentService;
import com.ixdevik.blockid.face.faceidenrollment.faceenrolling.faceone.FaceOneEnrollmentService;
import com.ixdevik.blockid.face.faceidenrollment.faceenrolling.facetwo.FaceTwoEnrollmentService;
import com.ixdevik.blockid.face.faceidenrollment.facematching.NewFaceMatchingService;
import com.ixdevik.blockid.face.faceidenrollment.ui.FaceEnrollingActivity;
import com.ixdevik.blockid.face.faceidenrollment.ui.FaceEyeBlinkDetectionSDK;
import com.ixdevik.blockid.face.faceidenrollment.ui.SmileDetectionActivity;
import com.ixdevik.blockid.face.faceutils.FaceSharedPrefsUtils;
import com.pelvatix.verizonidauth.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntPredicate;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class, shadows = FaceScanSDKTest.PictureCamera.class)
public class FaceScanSDKTest {

    /** JPEG the camera hands over when a picture is taken (the host's part). */
    public static byte[] cameraJpeg;

    /** The phone's camera: takePicture delivers the test's JPEG as the sensor would. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * The Camera this shadow is attached to, passed back to the callback as its camera
         * argument.
         */
        @RealObject Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            // Only the JPEG callback is invoked, synchronously; the shutter, raw and postview
            // callbacks are ignored, and a null JPEG callback makes the call do nothing.
            if (jpeg != null) {
                jpeg.onPictureTaken(cameraJpeg, camera);
            }
        }
    }

    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        new AppBlockIdSDK(app);
        server = StandInServer.start();
        // Camera id 0 is registered as front-facing so the camera source finds a front camera;
        // cameraScreensCanBeLeftAndReturnedTo later clears it so opening fails.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void blinkThenSmileEnrolsTheFaceWithAFaceIdFromTheFaceService() throws Exception {
        // The face module flag must be true before callScanFaceSdk; without it only the licence
        // toast appears, as the last test shows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefs_is_enable_face_enroll", true).commit();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        new FaceScanSDK("YOUR_FACE_SDK_LICENSE_KEY").callScanFaceSdk(host, 500);

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(500, started.requestCode);
        shadowOf(host).clearNextStartedActivities();
        FaceEyeBlinkDetectionSDK blink = Robolectric.buildActivity(FaceEyeBlinkDetectionSDK.class, started.intent).setup().get();

        // The face detector's part: one face, eyes open, then closed, then open.
        EyeGraphicTracker eyes = new EyeGraphicTracker(1, (GraphicOverlay) blink.findViewById(R.id.faceOverlay),
                (EyeGraphicTracker.EyeBlinkDetectorCommunicator) field(blink, "eyeBlinkDetectorCommunicator"));
        // Eyes at 0.95 count as open and 0.05 as closed. Open then open starts nothing; the closed
        // frame followed by an open one completes a single blink.
        eyes.onNewItem(1, face(0.95f, 0.1f));
        eyes.onUpdate(null, face(0.95f, 0.1f));
        assertNull(shadowOf(blink).getNextStartedActivity());
        eyes.onUpdate(null, face(0.05f, 0.1f));
        eyes.onUpdate(null, face(0.95f, 0.1f));

        // The completed blink starts the smile screen and finishes the blink screen.
        Intent smileIntent = shadowOf(blink).getNextStartedActivity();
        assertEquals(SmileDetectionActivity.class.getName(), smileIntent.getComponent().getClassName());
        assertTrue(blink.isFinishing());
        // The face blinks again before the screen is gone: no second smile screen.
        eyes.onUpdate(null, face(0.05f, 0.1f));
        eyes.onUpdate(null, face(0.95f, 0.1f));
        assertNull(shadowOf(blink).getNextStartedActivity());
        SmileDetectionActivity smile = Robolectric.buildActivity(SmileDetectionActivity.class, smileIntent).setup().get();

        // Opens the camera through the preview surface, so the smile screen has a camera to take
        // its picture with.
        showPreview(smile);
        Bitmap photo = facePhoto();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        // Set before the smile, so PictureCamera delivers this JPEG of the 120×160 photo when the
        // picture is taken.
        cameraJpeg = jpeg.toByteArray();

        SmileGraphicFaceTracker smiling = new SmileGraphicFaceTracker(app, (GraphicOverlay) smile.findViewById(R.id.faceOverlay),
                (SmileGraphicFaceTracker.SmileDetectorCommunicator) field(smile, "smileDetectorCommunicator"), smile);
        // A smile probability of 0.2 starts nothing; 0.9 on the next update takes the picture and
        // starts enrolment.
        smiling.onUpdate(null, face(0.95f, 0.2f));
        assertNull(shadowOf(smile).getNextStartedActivity());
        smiling.onUpdate(null, face(0.95f, 0.9f));

        Intent enrollIntent = shadowOf(smile).getNextStartedActivity();
        assertEquals(FaceEnrollingActivity.class.getName(), enrollIntent.getComponent().getClassName());
        // Tracking is off, so the next frame's smiling face gets a tracker and a picture of its own:
        // no second enrolling screen.
        new SmileGraphicFaceTracker(app, (GraphicOverlay) smile.findViewById(R.id.faceOverlay),
                (SmileGraphicFaceTracker.SmileDetectorCommunicator) field(smile, "smileDetectorCommunicator"), smile)
                .onUpdate(null, face(0.95f, 0.9f));
        assertNull(shadowOf(smile).getNextStartedActivity());
        // The enrolling screen sends the picture to the detect route; runUntil allows up to 10,000
        // ms for it to finish.
        FaceEnrollingActivity enrolling = Robolectric.buildActivity(FaceEnrollingActivity.class, enrollIntent).setup().get();
        assertTrue(AppDriver.runUntil(enrolling::isFinishing, 10_000));

        assertEquals(Activity.RESULT_OK, shadowOf(enrolling).getResultCode());
        Intent result = shadowOf(enrolling).getResultIntent();
        // enrolledImagePath holds a URI string. Its path is read straight from disk and decoded,
        // and the 120×160 size survives JPEG encoding even where individual pixels shift.
        byte[] stored = Files.readAllBytes(Paths.get(Uri.parse(result.getStringExtra("enrolledImagePath")).getPath()));
        Bitmap enrolled = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        assertEquals(photo.getWidth(), enrolled.getWidth());
        assertEquals(photo.getHeight(), enrolled.getHeight());
        UUID faceId = UUID.fromString(result.getStringExtra("faceIdInString"));
        assertNotNull(faceId);
        List<StandInServer.Received> detect = server.received("westus.api.cognitive.microsoft.com", "/face/v1.0/detect");
        assertEquals(1, detect.size());
        // The key given to FaceScanSDK is sent as the Ocp-Apim-Subscription-Key header of the
        // single detect request.
        assertEquals("YOUR_FACE_SDK_LICENSE_KEY", detect.get(0).header("Ocp-Apim-Subscription-Key"));
    }

    @Test
    public void anImageInWhichTheFaceServiceFindsNoFaceIsNotEnrolled() throws Exception {
        // Every detect request in this test is answered with no face.
        answerDetect(count -> false);
        File picture = new File(app.getFilesDir(), "smile.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            facePhoto().compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // Stores the file URI of the JPEG just written under enrolled_face_image_path; it is the
        // only picture this test provides.
        FaceSharedPrefsUtils.setStringPreference(app, "enrolled_face_image_path", Uri.fromFile(picture).toString());

        FaceEnrollingActivity enrolling = Robolectric.buildActivity(FaceEnrollingActivity.class,
                new Intent().putExtra("apiKey", "YOUR_FACE_SDK_LICENSE_KEY")).setup().get();

        // Back to the caller (which may be the login screen) with no face, and no other screen opened.
        assertTrue(AppDriver.runUntil(enrolling::isFinishing, 10_000));
        // The failure shows as RESULT_CANCELED together with the something_Went_wrong toast.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(enrolling).getResultCode());
        assertEquals(app.getString(R.string.something_Went_wrong), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(enrolling).getNextStartedActivity());
    }

    @Test
    public void eachFaceServiceCallAnswersTheCallThatAskedAndNoFaceBringsNoEarlierFaceId() {
        // The counter numbers detect requests from 1 in the order the server handles them:
        // requests 1, 3 and 5 get a face, and 2, 4 and 6 get none.
        answerDetect(count -> count % 2 == 1);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap photo = facePhoto();
        FaceEnrollmentService enroll = new FaceEnrollmentService(host);
        FaceOneEnrollmentService one = new FaceOneEnrollmentService(host);
        FaceTwoEnrollmentService two = new FaceTwoEnrollmentService(host);

        // Each service is asked again before its first answer is back; the Face service finds a
        // face in the first image of each pair and none in the second.
        List<LiveData<JsonObject>> answers = Arrays.asList(
                enroll.getFaceEnrolledData(photo, 0, "KEY"), enroll.getFaceEnrolledData(photo, 0, "KEY"),
                one.getFaceOneEnrolledData(photo, 0, "KEY"), one.getFaceOneEnrolledData(photo, 0, "KEY"),
                two.getFaceTwoEnrolledData(photo, 0, "KEY"), two.getFaceTwoEnrolledData(photo, 0, "KEY"));
        // Waits up to 10,000 ms until all six LiveData hold a value, so every call is answered
        // even when a second call is made before the first returns.
        assertTrue(AppDriver.runUntil(() -> answers.stream().allMatch(answer -> answer.getValue() != null), 10_000));

        // Indices 0, 2 and 4 are the first call to each service; each must carry code 200 and a
        // faceID that parses as a UUID.
        for (int i = 0; i < 6; i += 2) {
            assertEquals("200", answers.get(i).getValue().get("code").getAsString());
            assertNotNull(UUID.fromString(answers.get(i).getValue().get("faceID").getAsString()));
        }
        // Enrolment reports the failure; the face-matching steps send "null", which their caller
        // reads as no face found.
        assertEquals("30", answers.get(1).getValue().get("code").getAsString());
        assertEquals("null", answers.get(3).getValue().get("faceID").getAsString());
        assertEquals("null", answers.get(5).getValue().get("faceID").getAsString());

        // Two comparisons asked at once, of faces the Face service does not know: each is answered.
        NewFaceMatchingService matching = new NewFaceMatchingService(host);
        LiveData<JsonObject> first = matching.getFaceMatchedResult(UUID.randomUUID(), UUID.randomUUID(), "KEY");
        LiveData<JsonObject> second = matching.getFaceMatchedResult(UUID.randomUUID(), UUID.randomUUID(), "KEY");
        assertTrue(AppDriver.runUntil(() -> first.getValue() != null && second.getValue() != null, 10_000));
        // A comparison of faces the server never returned comes back as code "10"; the second
        // answer only has to arrive.
        assertEquals("10", first.getValue().get("code").getAsString());
    }

    @Test
    public void cameraScreensCanBeLeftAndReturnedToAlsoWhenTheCameraDoesNotOpen() {
        // setup() runs create, start and resume. The preview surface is shown next, so a camera
        // source exists before the pause and resume cycles.
        ActivityController<FaceEyeBlinkDetectionSDK> blink = Robolectric.buildActivity(FaceEyeBlinkDetectionSDK.class).setup();
        showPreview(blink.get());
        blink.pause().resume().pause().resume();
        // mCameraSource is static on the screen class, so it is read through the class, not the
        // instance.
        assertNotNull(FaceEyeBlinkDetectionSDK.mCameraSource);

        // No camera opens on the next return; leaving the screen after that does not crash.
        ShadowCamera.clearCameraInfo();
        // With no camera info left, this resume finds no camera, and the final pause must still
        // complete.
        blink.pause().resume().pause();
        // The smile screen goes through the same cycle while no camera is registered.
        ActivityController<SmileDetectionActivity> smile = Robolectric.buildActivity(SmileDetectionActivity.class).setup();
        showPreview(smile.get());
        smile.pause().resume().pause();
    }

    @Test
    public void backOnTheSmileScreenReopensBlinkWithTheKeyAndTheCallersResult() {
        SmileDetectionActivity smile = Robolectric.buildActivity(SmileDetectionActivity.class,
                new Intent().putExtra("apiKey", "YOUR_FACE_SDK_LICENSE_KEY")).setup().get();

        // Back starts the blink screen again, carrying the same apiKey extra.
        smile.onBackPressed();

        Intent blink = shadowOf(smile).getNextStartedActivity();
        assertEquals(FaceEyeBlinkDetectionSDK.class.getName(), blink.getComponent().getClassName());
        assertEquals("YOUR_FACE_SDK_LICENSE_KEY", blink.getStringExtra("apiKey"));
        // FLAG_ACTIVITY_FORWARD_RESULT makes the reopened blink screen deliver its result to
        // whoever started the smile screen.
        assertTrue((blink.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
    }

    @Test
    public void withoutTheFaceModuleOnlyTheLicenceRefusalShows() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        // The face module flag is never set in this test, so the call is refused.
        new FaceScanSDK("YOUR_FACE_SDK_LICENSE_KEY").callScanFaceSdk(host, 500);

        assertEquals(app.getString(R.string.license_not_valid), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }

    /** A face with both eyes at the given open probability. */
    public static Face face(float eyesOpen, float smiling) {
        // Every face gets id 1 and the same position and size, with no landmarks or contours; only
        // the eye and smile probabilities change between calls.
        return new Face(1, new PointF(10, 10), 100, 120, 0, 0, 0, new Landmark[0], new Contour[0],
                eyesOpen, eyesOpen, smiling, 1);
    }

    /**
     * A 120×160 picture: a pale blue background, a skin-toned oval 80 by 120, and two dark grey
     * eyes of radius 6 at (45,65) and (75,65). Its size is what the enrolment test compares.
     */
    private static Bitmap facePhoto() {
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

    /** The phone's part: the preview surface appears, so the camera source opens the front camera. */
    private static void showPreview(Activity screen) {
        // The CameraPreview's first child is cast to SurfaceView, and the holder from
        // getFakeSurfaceHolder is what surfaceCreated receives.
        SurfaceView surface = (SurfaceView) ((CameraPreview) screen.findViewById(R.id.preview)).getChildAt(0);
        SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Loops over a copy of the callback list, so a callback that adds or removes callbacks
        // during surfaceCreated does not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /** The Face service finds one face in the images whose number (from 1) passes the test, none in the others. */
    private void answerDetect(IntPredicate withFace) {
        // An AtomicInteger, because the server handles requests on its own threads; the count
        // covers every request made while this route is set.
        AtomicInteger count = new AtomicInteger();
        server.route("westus.api.cognitive.microsoft.com", "/face/v1.0/detect", exchange -> {
            // The request body is read in full before the reply is sent.
            StandInServer.readBytes(exchange);
            StandInServer.sendJson(exchange, 200, withFace.test(count.incrementAndGet())
                    ? "[{\"faceId\":\"" + UUID.randomUUID() + "\"}]" : "[]");
        });
    }

    public static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the owner's own class, so the field must be declared
        // there and not inherited; setAccessible allows reading private fields.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
