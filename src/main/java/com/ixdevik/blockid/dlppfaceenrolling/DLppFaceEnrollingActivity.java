/*
 * Runs face detection on the image passed in and returns the enrolled face to the caller. onCreate
 * reads the extras through setBackground, builds a DLppFaceEnrollmentService with the key read
 * there, and starts detection when the image decoded. The service reports back through the
 * communicator field: on success the screen returns the image as PNG bytes with the face id the
 * service stored in preferences; on failure or an exception it only hides the progress bar and
 * stays open.
 */
package com.ixdevik.blockid.dlppfaceenrolling;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ixdevik.blockid.R;
import com.ixdevik.blockid.face.faceutils.FaceSharedPrefsUtils;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

public class DLppFaceEnrollingActivity extends AppCompatActivity {
    private Context context;
    private ProgressBar progressBar;
    private DLppFaceEnrollmentService dLppFaceEnrollmentService;
    private UUID detectedFaceID;
    private String imageUri;
    private String imageDrawablePath;
    private static Bitmap recieveBitmap;
    private RelativeLayout rl_background_image;
    private String colorCode;
    private Bitmap bmp;
    private String apiKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dlpp_face_enrolling);
        context = this;
        progressBar = findViewById(R.id.progressBar);
        rl_background_image = findViewById(R.id.rl_background_image);

        // Must run before the service is built, because it is what fills apiKey and bmp.
        setBackground();
        dLppFaceEnrollmentService = new DLppFaceEnrollmentService(this, communicator, apiKey);
        if (bmp != null) {
            progressBar.setVisibility(View.VISIBLE);
            dLppFaceEnrollmentService.detectFaceImage(bmp, 0);
        }
    }


    DLppFaceEnrollmentService.DLppFaceEnrollmentServiceCommunicator communicator = new DLppFaceEnrollmentService.DLppFaceEnrollmentServiceCommunicator() {
        @Override
        public void OnSuccessResponse(boolean isSuccess) {
            progressBar.setVisibility(View.GONE);
            if (isSuccess) {
                // The service writes this preference before calling back, so it holds the id from
                // this detection.
                String uid = FaceSharedPrefsUtils.getStringPreference(getApplicationContext(), "DL_FACE_ID");
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                // Reuses the launching intent, so its original extras, including the key and input
                // image, go back with the result.
                Intent imageIntent = getIntent();
                imageIntent.putExtra("dlEnrolledFace", byteArray);
                imageIntent.putExtra("dlFaceId", uid);
                setResult(RESULT_OK, imageIntent);
                finish();
            }
        }

        @Override
        public void onException(String message) {
            progressBar.setVisibility(View.GONE);
            Log.e("tag", "" + message);
        }
    };

    private void setBackground() {
        Intent intent = getIntent();
        if (intent != null) {
            apiKey = intent.getStringExtra("apiKey");
            byte[] image = intent.getByteArrayExtra("imageInByteArray");
            if (image != null) {
                bmp = BitmapFactory.decodeByteArray(image, 0, image.length);
            }
            imageDrawablePath = intent.getStringExtra("imageDrawable");
            if (imageDrawablePath != null) {
                // The extra must be a decimal resource id; non-numeric text makes parseInt throw
                // NumberFormatException.
                int backgroundImageID = Integer.parseInt(imageDrawablePath);
                rl_background_image.setBackgroundResource(backgroundImageID);
            }
        }
    }
}
