/*
 * Detects faces in a bitmap with the Face API REST client and records the found face id.
 * detectFaceImage compresses the bitmap to JPEG and runs a DetectionTask off the UI thread; its
 * result, or its failure, goes through setUiAfterDetection, which saves the id under the
 * "DL_FACE_ID" preference and then calls the communicator on the UI thread. A failed request calls
 * onException and then OnSuccessResponse(false), so a listener receives both.
 */
package com.ixdevik.blockid.dlppfaceenrolling;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.microsoft.projectoxford.face.FaceServiceClient;
import com.microsoft.projectoxford.face.FaceServiceRestClient;
import com.microsoft.projectoxford.face.contract.Face;
import com.ixdevik.blockid.R;
import com.ixdevik.blockid.face.faceutils.FaceSharedPrefsUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.UUID;

public class DLppFaceEnrollmentService {
    private UUID detectedFaceID;
    private Activity activity;
    private DLppFaceEnrollmentServiceCommunicator dLppFaceEnrollmentServiceCommunicator;
    private String subscriptionKey;

    public DLppFaceEnrollmentService(Activity activity, DLppFaceEnrollmentServiceCommunicator dLppFaceEnrollmentServiceCommunicator,String key) {
        this.activity = activity;
        this.dLppFaceEnrollmentServiceCommunicator = dLppFaceEnrollmentServiceCommunicator;
        this.subscriptionKey = key;
    }

    public void detectFaceImage(Bitmap imageBitmap, int index) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Quality 100 keeps JPEG loss to a minimum; the bytes are held in memory and fed to the
        // client as a stream.
        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        ByteArrayInputStream inputStream =
                new ByteArrayInputStream(outputStream.toByteArray());
        new DetectionTask(index).execute(inputStream);
    }


    private class DetectionTask extends AsyncTask<InputStream, String, Face[]> {
        /**
         * Starts true and is cleared only when the request throws, which tells setUiAfterDetection
         * that result is null.
         */
        private boolean mSucceed = true;
        private int mIndex;

        DetectionTask(int index) {
            mIndex = index;
        }

        @Override
        protected Face[] doInBackground(InputStream... params) {
            // A new client is built for each task, from the endpoint string resource and the key
            // given to the constructor.
            FaceServiceClient faceServiceClient = new FaceServiceRestClient(activity.getString(R.string.cognative_api_end_point), subscriptionKey);
            try {
                // Asks for face ids, without landmarks or extra attributes.
                return faceServiceClient.detect(params[0], true, false, null);
            } catch (final Exception e) {
                mSucceed = false;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dLppFaceEnrollmentServiceCommunicator.onException(e.getMessage());
                    }
                });
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(Face[] result) {
            setUiAfterDetection(result, mIndex, mSucceed);
        }

        private void setUiAfterDetection(Face[] result, int index, boolean succeed) {
            // An image in which no face is found is a failure, like a failed request.
            if (succeed && result.length > 0) {
                // When several faces are found, the last one wins.
                for (Face face : result) {
                    detectedFaceID = face.faceId;
                }
                // Written before the callback, because the listening screen reads the id from
                // preferences when notified.
                FaceSharedPrefsUtils.setStringPreference(activity, "DL_FACE_ID", String.valueOf(detectedFaceID));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dLppFaceEnrollmentServiceCommunicator.OnSuccessResponse(succeed);

                    }
                });

            } else {
                // Overwrites the preference with an empty string so no id from an earlier
                // detection is left behind.
                FaceSharedPrefsUtils.setStringPreference(activity, "DL_FACE_ID", "");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dLppFaceEnrollmentServiceCommunicator.OnSuccessResponse(false);
                    }
                });
            }
        }
    }

    public interface DLppFaceEnrollmentServiceCommunicator {
        public void OnSuccessResponse(boolean isSuccess);

        public void onException(String message);
    }
}
