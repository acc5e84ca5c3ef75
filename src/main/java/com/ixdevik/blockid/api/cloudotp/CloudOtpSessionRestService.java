/*
 * Runs the cloud OTP session request and delivers its outcome through LiveData.
 * getCloudOtpDataResponse builds the encrypted body with CloudOtpFactory, starts an asynchronous
 * Retrofit call and returns a fresh MutableLiveData at once; the callback later posts a JsonObject
 * carrying a status code. A 200 reply whose "data" is a JSON object goes to parseCloudIsLogin, and
 * any other 200 reply goes to parseCloudMessage, which decrypts "data" with EcdsaOperation. Most
 * results are built in the shared cloudOtpObject field.
 */
package com.ixdevik.blockid.api.cloudotp;

import android.app.Activity;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.ixdevik.blockid.AppBlockIdSDK;
import com.ixdevik.blockid.CommonUtils.Utils;
import com.ixdevik.blockid.R;
import com.ixdevik.blockid.api.GlobalHeader;
import com.ixdevik.blockid.api.phonedetail.EcdsaOperation;
import com.ixdevik.blockid.apicluster.BaseUrlUtil;
import com.ixdevik.blockid.apicluster.RestApiBuilder;
import com.ixdevik.blockid.apicluster.ServiceInteractor;
import com.ixdevik.blockid.apicluster.ServiceURLchecker;
import com.ixdevik.blockid.ecdsawapper.EcdsaWrapper;
import com.ixdevik.blockid.statuskeyvalue.MessageValue;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CloudOtpSessionRestService extends AndroidViewModel {

    private static final String STATUS_CODE = "code";
    private static final String STATUS_MESSAGE = "statusMessage";
    private Activity activity;
    private MutableLiveData<JsonObject> cloudOtpDataResponse;
    /**
     * Shared by every request of this instance; addProperty replaces a key already present but
     * leaves the others, so a "statusMessage" from an earlier failure is still there when a later
     * non-200 reply sets only "code".
     */
    private JsonObject cloudOtpObject = new JsonObject();
    private EcdsaWrapper ecdsaWrapper;
    private EcdsaOperation ecdsaOperation;

    public CloudOtpSessionRestService(@NonNull Activity app) {
        super(app.getApplication());
        this.activity = app;
        ecdsaOperation = new EcdsaOperation(activity);
        ecdsaWrapper = new EcdsaWrapper(activity);
    }

    public MutableLiveData<JsonObject> getCloudOtpDataResponse(String bid) {
        // Each call replaces the field with a new LiveData and sends a new request, so a caller
        // must observe the object this call returns, not one from an earlier call.
        cloudOtpDataResponse = null;
        if (cloudOtpDataResponse == null) {
            CloudOtpFactory factory = new CloudOtpFactory(activity);
            cloudOtpDataResponse =  new MutableLiveData<>();
            callCloudOtpService(activity, factory.createCloudOtpJson(bid));
        }
        return cloudOtpDataResponse;
    }

    /**
     * Results are posted to cloudOtpDataResponse with a string "code": "200" success, "40"
     * rejected, not required or the request failed, "20" parse or decrypt error, "30"
     * non-exception failure.
     */
    private void callCloudOtpService(Activity mainActivity, JsonObject mainJsonObject) {
        // The reply goes to the LiveData this request was started for, even if a later call has
        // replaced the field by then.
        final MutableLiveData<JsonObject> cloudOtpDataResponse = this.cloudOtpDataResponse;
        Call<JsonObject> getCloudOTPSessionJSON = RestApiBuilder.getInstance(mainActivity, BaseUrlUtil.BASE_URL).getService(ServiceInteractor.class).
                cloudOTPSession(GlobalHeader.getGlobalStaticHeader(mainActivity), mainJsonObject);
        String apiName = getCloudOTPSessionJSON.request().url().toString();
        ServiceURLchecker.GET_SERVICE_URL_WHEN_EACH_API_GET_HIT(apiName);
        getCloudOTPSessionJSON.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                try {
                    // If body() is null on a 200 reply, the NullPointerException at has reaches
                    // the catch below, which posts an exception result with its message.
                    JsonObject jsonObject = response.body();
                    if (response.code() == 200) {
                        // Only a JSON object under "data" is read directly; anything else, such as
                        // a string "data" or no "data" at all, goes to parseCloudMessage, which
                        // reads "data" as an encrypted string.
                        if (jsonObject.has("data") && jsonObject.get("data").isJsonObject()) {
                            JsonObject obj = jsonObject.get("data").getAsJsonObject();
                            parseCloudIsLogin(obj, cloudOtpDataResponse);
                        } else {
                            parseCloudMessage(jsonObject, cloudOtpDataResponse);
                        }
                    } else {
                        // Any status other than exactly 200 posts login-failed with no new
                        // message, so a 201 is handled like a 500.
                        cloudOtpObject.addProperty(STATUS_CODE, MessageValue.LOGIN_FAILED);
                        cloudOtpDataResponse.postValue(cloudOtpObject);
                    }
                } catch (Exception ex) {
                    cloudOtpObject.addProperty(STATUS_CODE, MessageValue.EXCEPTION);
                    cloudOtpObject.addProperty(STATUS_MESSAGE, ex.getMessage());
                    cloudOtpDataResponse.postValue(cloudOtpObject);
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                // An Exception (timeout, no connection or any other) is posted as "40", as a
                // refused reply is, so the observer stops waiting; the branches below still show a
                // toast and may navigate away.
                if (t instanceof Exception) {
                    cloudOtpObject.addProperty(STATUS_CODE, MessageValue.LOGIN_FAILED);
                    cloudOtpDataResponse.postValue(cloudOtpObject);
                }
                if (t instanceof SocketTimeoutException) {
                    Toast.makeText(mainActivity, "Please check your internet connection", Toast.LENGTH_LONG).show();
                } else if (t instanceof ConnectException) {
                    Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.slow_Connection_detected, Toast.LENGTH_LONG).show();
                    Utils.callAppSplashActivity();
                } else if (t instanceof Exception) {
                    Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.something_Went_wrong, Toast.LENGTH_LONG).show();
                    Utils.callAppSplashActivity();
                } else {
                    // Reached only for a Throwable that is not an Exception, such as an Error; no
                    // branch above posted for it, so this posts the error code with its message.
                    cloudOtpObject.addProperty(STATUS_CODE, MessageValue.ERROR);
                    cloudOtpObject.addProperty(STATUS_MESSAGE, t.getMessage());
                    cloudOtpDataResponse.postValue(cloudOtpObject);
                }
            }
        });
    }


    /**
     * Handles a plaintext "data" object. Its own "code" decides: "200" in any letter case posts
     * the server object itself, so the observer sees the server's "code" rather than the success
     * value set on cloudOtpObject; other codes post login-failed. A missing "isLogin" or "code"
     * gives a NullPointerException, which is not a JsonParseException and so is caught in
     * onResponse instead.
     */
    private void parseCloudIsLogin(JsonObject obj, MutableLiveData<JsonObject> cloudOtpDataResponse) {
        try {
            String isLogin = obj.get("isLogin").getAsString();
            String code = obj.get(STATUS_CODE).getAsString();
            if (code.equalsIgnoreCase("200")) {
                cloudOtpObject.addProperty(STATUS_CODE, MessageValue.SUCCESS);
                cloudOtpDataResponse.postValue(obj);
            } else {
                cloudOtpObject.addProperty(STATUS_CODE, MessageValue.LOGIN_FAILED);
                cloudOtpObject.addProperty(STATUS_MESSAGE, "Login Failed");
                cloudOtpDataResponse.postValue(cloudOtpObject);
            }
        } catch (JsonParseException ex) {
            ex.printStackTrace();
            cloudOtpObject.addProperty(STATUS_CODE, MessageValue.EXCEPTION);
            cloudOtpObject.addProperty(STATUS_MESSAGE, ex.getMessage());
            cloudOtpDataResponse.postValue(cloudOtpObject);
        }
    }

    /**
     * Reads "message" and "code" from the outer reply. With code "200", the decrypted text must
     * parse as a JSON object whose "isLogin" reads as true, ignoring case ("True" passes, "yes"
     * does not); that object then becomes cloudOtpObject with the success code and the outer
     * message. Any other code, or an "isLogin" that is not true, posts login-failed with the
     * not-required message.
     */
    private void parseCloudMessage(JsonObject cloudObj, MutableLiveData<JsonObject> cloudOtpDataResponse) {
        try {
            String msg = cloudObj.get("message").getAsString();
            String code = cloudObj.get(STATUS_CODE).getAsString();
            if (code.equalsIgnoreCase("200")) {
                // If "data" is absent, get returns null and the NullPointerException passes to the
                // catch in onResponse.
                String data = cloudObj.get("data").getAsString();
                String dData = ecdsaOperation.getDeCryptedData(data);
                try {
                    JsonObject cloudOtpSessionObject = new JsonParser().parse(dData).getAsJsonObject();
                    if (Boolean.parseBoolean(cloudOtpSessionObject.get("isLogin").getAsString())) {
                        // Because STATUS_CODE is "code", any "code" inside the decrypted object is
                        // overwritten with the success value.
                        cloudOtpObject = cloudOtpSessionObject;
                        cloudOtpObject.addProperty(STATUS_CODE, MessageValue.SUCCESS);
                        cloudOtpObject.addProperty(STATUS_MESSAGE, msg);
                        cloudOtpDataResponse.postValue(cloudOtpObject);
                    } else {
                        cloudOtpObject.addProperty(STATUS_CODE, MessageValue.LOGIN_FAILED);
                        cloudOtpObject.addProperty(STATUS_MESSAGE, "Your Cloud OTP is not required at this time");
                        cloudOtpDataResponse.postValue(cloudOtpObject);
                    }
                } catch (Throwable ex) {
                    cloudOtpObject.addProperty(STATUS_CODE, MessageValue.EXCEPTION);
                    cloudOtpObject.addProperty(STATUS_MESSAGE, ex.getMessage());
                    cloudOtpDataResponse.postValue(cloudOtpObject);
                }
            } else {
                cloudOtpObject.addProperty(STATUS_CODE, MessageValue.LOGIN_FAILED);
                cloudOtpObject.addProperty(STATUS_MESSAGE, "Your Cloud OTP is not required at this time");
                cloudOtpDataResponse.postValue(cloudOtpObject);
            }
        } catch (JsonParseException ex) {
            ex.printStackTrace();
            cloudOtpObject.addProperty(STATUS_CODE, MessageValue.EXCEPTION);
            cloudOtpObject.addProperty(STATUS_MESSAGE, ex.getMessage());
            cloudOtpDataResponse.postValue(cloudOtpObject);
        }
    }


}
