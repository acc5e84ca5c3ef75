/*
 * Fetches the latest OS version from the backend as soon as the service is built. The private
 * OsVersion LiveData starts the Retrofit call in its own constructor, and getOsVersionDataResponse
 * returns that same instance every time, so one service object makes one request. The callback
 * posts the reply body, marked with a success code, only when the server reports code "200" and
 * message "SUCCESS". Results are written into the shared osVersionObject field before posting.
 */
package com.ixdevik.blockid.api.deviceosversion;

import android.app.Activity;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixdevik.blockid.AppBlockIdSDK;
import com.ixdevik.blockid.CommonUtils.Utils;
import com.ixdevik.blockid.R;
import com.ixdevik.blockid.api.GlobalHeader;
import com.ixdevik.blockid.api.phonedetail.EcdsaOperation;
import com.ixdevik.blockid.apicluster.BaseUrlUtil;
import com.ixdevik.blockid.apicluster.RestApiBuilder;
import com.ixdevik.blockid.apicluster.ServiceInteractor;
import com.ixdevik.blockid.apicluster.ServiceURLchecker;
import com.ixdevik.blockid.statuskeyvalue.MessageValue;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * <h>OSversionRestService</h>
 * <p>To call the latest OS version Api</p>
 *
 */
public class OSVersionRestService extends AndroidViewModel {
    private static final String STATUS_CODE = "code";
    private static final String STATUS_MESSAGE = "statusMessage";
    private Activity activity;
    private OsVersion osVersionResponse;
    private JsonObject osVersionObject = new JsonObject();
    private Gson gson = null;
    private EcdsaOperation ecdsaOperation;

    public OSVersionRestService(@NonNull Activity app) {
        super(app.getApplication());
        this.activity = app;
        ecdsaOperation = new EcdsaOperation(activity);
        gson = new Gson();
        // The enqueue callback reads this field, which is assigned only after the OsVersion
        // constructor returns, so it relies on the callback running after construction has
        // finished.
        osVersionResponse = new OsVersion(activity);
    }

    /**
     * @return response of the OS version call
     */
    public MutableLiveData<JsonObject> getOsVersionDataResponse() {
        return osVersionResponse;
    }

    /**
     * Because the LiveData starts the request itself, fetching again needs a new service instance.
     */
    private class OsVersion extends MutableLiveData<JsonObject> {
        private OsVersion(Activity activity) {
            getOsVersion(activity);
        }
    }

    private void getOsVersion(Activity mainActivity) {
        Call<JsonObject> getOSVersionJSON = RestApiBuilder.getInstance(mainActivity,
                BaseUrlUtil.BASE_URL).getService(ServiceInteractor.class).getLatestOSversion(GlobalHeader.getGlobalStaticHeader(mainActivity));
        String apiName = getOSVersionJSON.request().url().toString();
        ServiceURLchecker.GET_SERVICE_URL_WHEN_EACH_API_GET_HIT(apiName);
        getOSVersionJSON.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                try {
                    JsonObject jsonObject = response.body();
                    // A missing "code" or "message", or a null body from a non-2xx reply, throws a
                    // NullPointerException that the catch turns into an exception result.
                    String responseCode = jsonObject.get("code").getAsString();
                    String message = jsonObject.get("message").getAsString();

                    // Both checks are exact and case-sensitive: code "200" with message "Success"
                    // posts nothing, and neither does any other code, so the observer gets no
                    // value for those replies.
                    if (responseCode.equals("200") && message.equals("SUCCESS")) {
                        osVersionObject = jsonObject;
                        // STATUS_CODE is "code", so this replaces the server's "200" in the reply
                        // object with the success value.
                        osVersionObject.addProperty(STATUS_CODE, MessageValue.SUCCESS);
                        osVersionResponse.postValue(osVersionObject);
                    }
                } catch (Exception ex) {
                    osVersionObject.addProperty(STATUS_CODE, MessageValue.EXCEPTION);
                    osVersionObject.addProperty(STATUS_MESSAGE, ex.getMessage());
                    osVersionResponse.postValue(osVersionObject);
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                // Unlike the cloud OTP service, an Exception here posts nothing; only a Throwable
                // that is not an Exception reaches the last branch and posts an error.
                if (t instanceof SocketTimeoutException) {
                    Toast.makeText(mainActivity, "Please check your internet connection", Toast.LENGTH_LONG).show();
                } else if (t instanceof ConnectException) {
                    Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.slow_Connection_detected, Toast.LENGTH_LONG).show();
                    Utils.callAppSplashActivity();
                } else if (t instanceof Exception) {
                    Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.something_Went_wrong, Toast.LENGTH_LONG).show();
                    Utils.callAppSplashActivity();
                } else {
                    osVersionObject.addProperty(STATUS_CODE, MessageValue.ERROR);
                    osVersionObject.addProperty(STATUS_MESSAGE, t.getMessage());
                    osVersionResponse.postValue(osVersionObject);
                }
            }
        });
    }
}
