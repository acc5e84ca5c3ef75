/*
 * Runs the last enrollment step and returns the face ID it gets back. It reads the stored face
 * image path from shared preferences, and the key and background drawable from the launching
 * intent. onCreate fills these fields in setBackground, then enrollFace sends the decoded image to
 * the enrollment service and hands each JsonObject posted to the service's LiveData to
 * setFaceEnrolledResult. A code of "200" finishes with RESULT_OK and the face ID and image paths
 * as extras. The progress bar marks a request in flight and also gates the back button.
 */
package com.ixdevik.blockid.face.faceidenrollment.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.google.gson.JsonObject;
import com.ixdevik.blockid.R;
import com.ixdevik.blockid.face.faceidenrollment.faceenrolling.faceenroll.FaceEnrollmentService;
import com.ixdevik.blockid.face.faceutils.FaceSharedPrefsUtils;
import com.ixdevik.blockid.face.faceutils.FaceUriToBitmapConverter;
import com.ixdevik.blockid.network.NetworkUtils;

import java.io.IOException;

public class FaceEnrollingActivity extends AppCompatActivity {

    /**
     * Filled from the "apiKey" extra in setBackground and passed to the enrollment request; null
     * when the extra is missing.
     */
    private String cognitiveSubscriptionKey;
    private String imageDrawablePath;
    private Context mContext;
    private String colorCode;
    private String imageUri;
    private RelativeLayout rl_background_image;
    private String apiKey;
    private ProgressBar progressBar;
    private FaceEnrollmentService faceEnrollmentServiceModel;
    private Activity activity;

    @Override
    protected void onResume(){
        super.onResume();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_enrolling);
        activity = this;
        mContext = FaceEnrollingActivity.this;
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        rl_background_image=(RelativeLayout)findViewById(R.id.rl_background_image);
        
        imageUri = FaceSharedPrefsUtils.getStringPreference(activity,"enrolled_face_image_path");

        // setBackground must run first, because it sets cognitiveSubscriptionKey, which enrollFace
        // sends with the request.
        setBackground();
        enrollFace();

    }

    private void enrollFace() {

        // When offline, no request is made; this screen starts IdentitySafeActivity but does not
        // finish itself.
        if(!NetworkUtils.isInternetOn(this)) {
            try {
                Toast.makeText(mContext, "Please check your internet connection!", Toast.LENGTH_LONG).show();

                // The class is resolved by name at run time; if it cannot be found, the exception
                // is swallowed and nothing is opened.
                Intent intent = new Intent(mContext, Class.forName("com.ixdevik.blockid.ui.IdentitySafeActivity"));
                mContext.startActivity(intent);
            } catch (ClassNotFoundException e) {
                e.getMessage();
            }

        } else {
            imageUri = FaceSharedPrefsUtils.getStringPreference(activity,"enrolled_face_image_path");
            // A null or empty path sends nothing, so no result is ever posted and the screen just
            // stays open.
            if (!(imageUri == null || imageUri.equals(""))) {
                try {
                    // An IOException while decoding skips the request and hides the progress bar.
                    Bitmap bitmap = FaceUriToBitmapConverter.handleSamplingAndRotationBitmap(activity, Uri.parse(imageUri));
                    faceEnrollmentServiceModel = new FaceEnrollmentService(activity);
                    progressBar.setVisibility(View.VISIBLE);
                    // The observer is bound to this activity's lifecycle, so LiveData delivers
                    // posted values only while the activity is started; the callback hides the
                    // progress bar before handling the JsonObject.
                    faceEnrollmentServiceModel.getFaceEnrolledData(bitmap, 0,cognitiveSubscriptionKey).observe(this, new Observer<JsonObject>() {
                        @Override
                        public void onChanged(@Nullable JsonObject jsonObject) {
                            progressBar.setVisibility(View.GONE);
                            setFaceEnrolledResult(jsonObject);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Back is ignored while the progress bar is visible, that is, from the request until its
        // result arrives or a decode failure hides it.
        if (progressBar.getVisibility() == View.GONE) {
            super.onBackPressed();
        }
    }

    /**
     * Expects "code" to be present; "200" returns the face ID and stored image paths, "30" (the
     * service failed or found no face) returns to the caller with no result, and any other code
     * is ignored.
     */
    private void setFaceEnrolledResult(JsonObject jsonObject) {
        String code = jsonObject.get("code").getAsString();

        if (code.equals("200")) {
            // The network is checked again when the result arrives; if offline, only a toast is
            // shown and the screen stays open without a result.
            if (NetworkUtils.isInternetOn(mContext)) {

                String enrolledImagePath = FaceSharedPrefsUtils.getStringPreference(activity,"enrolled_face_image_path");
                String loginFaveImagePath = FaceSharedPrefsUtils.getStringPreference(activity, "login_face_image_path");
                String qrLoginFaceImage = FaceSharedPrefsUtils.getStringPreference(activity, "qr_login_face_image_path");
                String faceId = null;
                if (jsonObject.get("faceID").getAsString() != null) {
                    faceId = jsonObject.get("faceID").getAsString();
                    Intent intent = new Intent();
                    intent.putExtra("enrolledImagePath", enrolledImagePath);
                    intent.putExtra("faceIdInString", faceId);
                    intent.putExtra("loginFaceImagePath", loginFaveImagePath);
                    intent.putExtra("qrloginImagePath", qrLoginFaceImage);

                    // setResult must come before finish. The blink and smile screens launch with
                    // FLAG_ACTIVITY_FORWARD_RESULT, so this result reaches the activity that
                    // started that chain.
                    activity.setResult(RESULT_OK, intent);
                    activity.finish();
                } else {
                    String message = jsonObject.get("message").getAsString();
                    Log.d("","");
                }
            } else {
                Toast.makeText(mContext, "Please check your internet connection!", Toast.LENGTH_LONG).show();
            }
        } else if (code.equals("30")) {
            Toast.makeText(mContext, R.string.something_Went_wrong, Toast.LENGTH_LONG).show();
            // The caller, which may be a login screen, is shown again and gets no face.
            activity.finish();
        }
    }

    private void setBackground() {
        Intent intent=getIntent();
        if(intent!=null)
        {
            cognitiveSubscriptionKey=intent.getStringExtra("apiKey");
            imageDrawablePath=intent.getStringExtra("imageDrawable");
            if(imageDrawablePath!=null){
                // The extra must be a decimal resource ID string; otherwise Integer.parseInt
                // throws NumberFormatException inside onCreate.
                int id=Integer.parseInt(imageDrawablePath);
                rl_background_image.setBackgroundResource(id);
            }
        }

    }
}
