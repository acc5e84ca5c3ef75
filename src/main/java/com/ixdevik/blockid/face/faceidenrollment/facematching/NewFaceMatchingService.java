package com.ixdevik.blockid.face.faceidenrollment.facematching;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.JsonObject;
import com.microsoft.projectoxford.face.FaceServiceClient;
import com.microsoft.projectoxford.face.FaceServiceRestClient;
import com.microsoft.projectoxford.face.contract.VerifyResult;
import com.ixdevik.blockid.R;

import java.util.UUID;

public class NewFaceMatchingService extends AndroidViewModel {

    private String subscryptionKey;
    private Activity activity;
    private int index;
    private JsonObject jsonObject;
    private MutableLiveData<JsonObject> faceMatchingResult;

    public NewFaceMatchingService(Activity activity){
        super(activity.getApplication());
        this.activity=activity;
        this.jsonObject = new JsonObject();
    }


    /**
     * Every call drops the previous LiveData and starts a fresh verification, whose result is
     * posted into that LiveData alone.
     */
    public MutableLiveData<JsonObject> getFaceMatchedResult(UUID faceId0, UUID faceId1, String subscriptionKey){
        // Because of this reset the null check below always passes.
        this.faceMatchingResult=null;
        if(faceMatchingResult==null){
            faceMatchingResult = new MutableLiveData<>();
            loadFaceInfo(activity,faceId0,faceId1,subscriptionKey);
        }
        return faceMatchingResult;
    }





    /**
     * Runs the verification off the main thread; the result is posted later to the LiveData of
     * this call.
     */
    private void loadFaceInfo(Context context, UUID faceId0, UUID faceId1, String subscriptionKey) {
        new VerificationTask(context,faceId0,faceId1,subscriptionKey).execute();
    }

    /**
     * Sends both face IDs to the face service and turns the outcome into the shared JsonObject.
     */
    class VerificationTask extends AsyncTask<Void, String, VerifyResult> {
        // The IDs of two face to verify.
        private UUID mFaceId0;
        private UUID mFaceId1;
        private Context context;
        private String subscriptionKey;
        private MutableLiveData<JsonObject> matchingResult = faceMatchingResult;

        VerificationTask (Context context,UUID faceId0, UUID faceId1, String subscriptionKey) {
            this.context=context;
            mFaceId0 = faceId0;
            mFaceId1 = faceId1;
            this.subscriptionKey=subscriptionKey;
        }

        @Override
        protected VerifyResult doInBackground(Void... params) {
            // Get an instance of face service client to verify the two faces.
            FaceServiceClient faceServiceClient = new FaceServiceRestClient(context.getString(R.string.cognative_api_end_point), subscriptionKey);
            try{
                // Progress text is published but onProgressUpdate is not overridden, so nothing
                // shows it.
                publishProgress("Verifying...");
                // Start verification.
                return faceServiceClient.verify(
                        mFaceId0,      /* The first face ID to verify */
                        mFaceId1);     /* The second face ID to verify */
            } catch (Exception e) {
                // Any failure, including a network error or a bad key, ends as a null result,
                // which becomes code "10" below.
                publishProgress(e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(VerifyResult result) {
            setUiAfterVerification(result);
        }

        /**
         * Each result gets a JsonObject of its own, so a later run leaves it as it was posted.
         */
        private void setUiAfterVerification(VerifyResult result) {
            jsonObject = new JsonObject();
            if(result!=null){
                jsonObject.addProperty("code", "200");
                // Both branches write the same keys; only the value of isFaceIdentical differs.
                if(result.isIdentical){
                    jsonObject.addProperty("isFaceIdentical",result.isIdentical);
                    jsonObject.addProperty("confidenceLevel",result.confidence);
                    matchingResult.postValue(jsonObject);
                }
                else {
                    jsonObject.addProperty("isFaceIdentical",result.isIdentical);
                    jsonObject.addProperty("confidenceLevel",result.confidence);
                    matchingResult.postValue(jsonObject);
                }
            }
            else {
                jsonObject.addProperty("code", "10");
                jsonObject.addProperty("message", "Something went wrong...");
                matchingResult.postValue(jsonObject);
            }
        }
    }

}
