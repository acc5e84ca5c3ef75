package com.ixdevik.blockid.face.faceidenrollment.faceenrolling.faceone;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.JsonObject;
import com.microsoft.projectoxford.face.FaceServiceClient;
import com.microsoft.projectoxford.face.FaceServiceRestClient;
import com.microsoft.projectoxford.face.contract.Face;
import com.ixdevik.blockid.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.UUID;

/**
 * View model that detects a face in one bitmap through the face service and publishes the result
 * as a JSON object with "code" and "faceID".
 */
public class FaceOneEnrollmentService extends AndroidViewModel {
    private UUID detectedFaceID = null;
    private Activity activity;
    private MutableLiveData<JsonObject> faceOneEnrolledData;
    private JsonObject jsonObject;
    private Bitmap bitmap;
    private int index;
    private String subscryptionKey;


    public FaceOneEnrollmentService(@NonNull Activity activity) {
        super(activity.getApplication());
        this.activity = activity;
        jsonObject=new JsonObject();
    }

    /**
     * The field is cleared first, so the null check always passes: every call creates a new
     * LiveData and starts a new detection, whose result is posted into that LiveData alone.
     */
    public MutableLiveData<JsonObject> getFaceOneEnrolledData(Bitmap bitmap, int index,String subscriptionKey){
        faceOneEnrolledData=null;
        if (faceOneEnrolledData== null){
            faceOneEnrolledData=new MutableLiveData<>();
            loadFaceInfo(activity,bitmap,index,subscriptionKey);
        }
        return faceOneEnrolledData;
    }

    private void loadFaceInfo(Context context, Bitmap bitmap, int mIndex, String subscriptionKey) {
        // Put the image into an input stream for detection.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // JPEG at quality 100 keeps the upload as close to the bitmap as JPEG allows; the whole
        // image is buffered in memory before sending.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
        InputStream imageInputStream = new ByteArrayInputStream(output.toByteArray());
        new DetectionTask(context, mIndex, subscriptionKey).execute(imageInputStream);

    }

    /**
     * Inner class so the result callback can write into the view model's JSON object; each task
     * posts into the LiveData of the call that started it.
     */
    class DetectionTask extends AsyncTask<InputStream, String, Face[]> {
        private boolean mSucceed = true;
        private int mIndex;
        private Context context;
        private String subscriptionKey;
        private MutableLiveData<JsonObject> enrolledData = faceOneEnrolledData;
        DetectionTask(Context context, int mIndex, String subscriptionKey) {
            this.mIndex = mIndex;
            this.context = context;
            this.subscriptionKey = subscriptionKey;
        }
        @Override
        protected Face[] doInBackground(InputStream... params) {

            // Get an instance of face service client to detect faces in image.
            FaceServiceClient faceServiceClient = new FaceServiceRestClient(context.getString(R.string.cognative_api_end_point),subscriptionKey);
            try{
                // Start detection.
                return faceServiceClient.detect(
                        params[0],  /* Input stream of image to detect */
                        true,       /* Whether to return face ID */
                        false,      /* Whether to return face landmarks */
                        /* Which face attributes to analyze */
                        null);
            }  catch (Exception e) {
                // Any failure, network or service, is reduced to this flag; the exception itself
                // is not passed on.
                mSucceed = false;
                return null;
            }
        }

        @Override
        protected void onPostExecute(Face[] result) {
            setUiAfterDetection(result, mSucceed);
        }
        private void setUiAfterDetection(Face[] result, boolean succeed) {
            // Each result gets an object of its own, so a later run leaves it as it was posted.
            jsonObject = new JsonObject();
            if(succeed){
                // With several faces the last one's ID wins; with an empty array the ID is the
                // text "null", which the caller reads as no face found.
                detectedFaceID = null;
                for (Face faceResult: result){
                    detectedFaceID = faceResult.faceId;
                }
                jsonObject.addProperty("code", "200");
                jsonObject.addProperty("faceID", String.valueOf(detectedFaceID));
                enrolledData.postValue(jsonObject);
            }else {
                jsonObject.addProperty("code", "30");
                // On failure the ID from an earlier run, or the text "null", is still sent.
                jsonObject.addProperty("faceID", String.valueOf(detectedFaceID));
                enrolledData.postValue(jsonObject);
            }

        }
    }
}
