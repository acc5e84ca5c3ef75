/*
 * Fetches the server public key as soon as this view model is constructed and posts the result as
 * JsonObject LiveData. The constructor prepares Gson and EcdsaOperation, then builds
 * PublicKeyData, whose constructor enqueues the Retrofit call. The body's "code", "message" and
 * "data" are copied into the shared publicKeyObject as retCode, message and publicKey. Its "code"
 * key holds SUCCESS only when the body's code reads "200".
 */
package com.ixdevik.blockid.api.serverpublickey;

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

public class ServerPublicKeyRestService extends AndroidViewModel {

    private PublicKeyData publicKeyDataResponse;
    /**
     * One object is mutated and posted by every branch; addProperty replaces keys that are already
     * present.
     */
    private JsonObject publicKeyObject = new JsonObject();
    private static final String STATUS_CODE = "code";
    private static final String STATUS_MESSAGE = "statusMessage";
    private Gson gson = null;
    private EcdsaOperation ecdsaOperation;

    /**
     * The view model outlives the activity (on rotation), so it keeps only the Application; the
     * activity is used only by the request it starts.
     */
    public ServerPublicKeyRestService(@NonNull Activity application, JsonObject jsonObject) {
        super(application.getApplication());
        ecdsaOperation = new EcdsaOperation(application.getApplication());
        gson = new Gson();
        // The request is enqueued from inside PublicKeyData's constructor, so it is sent once per
        // view model instance.
        publicKeyDataResponse= new PublicKeyData(application, jsonObject);
    }


    public MutableLiveData<JsonObject> getServerPublicKeyResponse() {
        return publicKeyDataResponse;
    }


    private void getPublicKeyFromServer(Activity activity, JsonObject jsonObject) {

        Call<JsonObject> jsonObjectCall = RestApiBuilder.getInstance(activity, BaseUrlUtil.BASE_URL).
                getService(ServiceInteractor.class).getServerPublicKey(GlobalHeader.getGlobalStaticHeader(activity),jsonObject);
        String url = jsonObjectCall.request().url().toString();

        ServiceURLchecker.GET_SERVICE_URL_WHEN_EACH_API_GET_HIT(url);
        jsonObjectCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                try {
                    // Success is judged by the body's own code field, not the HTTP status. For a
                    // non-2xx HTTP response Retrofit returns a null body, so the next line throws
                    // and the catch posts EXCEPTION.
                    JsonObject responseBody = response.body();
                    String retcode = responseBody.get("code").getAsString();
                    String message = responseBody.get("message").getAsString();
                    // All three fields are read before branching, so a missing or non-primitive
                    // code, message or data turns the whole response into the EXCEPTION case.
                    String pubKey = responseBody.get("data").getAsString();
                    // Removes every double-quote character; for example, a message read as "Key
                    // found" wrapped in quotes becomes Key found.
                    String formattedMessage = message.replace("\"", "");
                    // getAsString yields "200" whether the server sends the code as the number 200
                    // or the string "200".
                    if (retcode.equals("200")) {
                        publicKeyObject.addProperty(STATUS_CODE, MessageValue.SUCCESS);
                        publicKeyObject.addProperty("retCode", retcode);
                        publicKeyObject.addProperty("message", formattedMessage);
                        publicKeyObject.addProperty("publicKey", pubKey);
                        publicKeyDataResponse.postValue(publicKeyObject);
                    } else {
                        publicKeyObject.addProperty("retCode", retcode);
                        publicKeyObject.addProperty("message", formattedMessage);
                        publicKeyObject.addProperty("publicKey", pubKey);
                        publicKeyDataResponse.postValue(publicKeyObject);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    publicKeyObject.addProperty(STATUS_CODE, MessageValue.EXCEPTION);
                    publicKeyObject.addProperty(STATUS_MESSAGE, e.getMessage());
                    publicKeyDataResponse.postValue(publicKeyObject);
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                // Only non-Exception throwables post a value. A timeout just shows a toast, while
                // connection errors and other exceptions show a toast and open the splash screen,
                // so observers receive nothing for these failures.
                if (t instanceof SocketTimeoutException) {
                    Toast.makeText(activity, "Please check your internet connection", Toast.LENGTH_LONG).show();
                } else if (t instanceof ConnectException) {
                    Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.slow_Connection_detected, Toast.LENGTH_LONG).show();
                    Utils.callAppSplashActivity();
                } else if (t instanceof Exception) {
                    Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.something_Went_wrong, Toast.LENGTH_LONG).show();
                    Utils.callAppSplashActivity();
                } else {
                    publicKeyObject.addProperty(STATUS_CODE, MessageValue.ERROR);
                    publicKeyObject.addProperty(STATUS_MESSAGE, t.getMessage());
                    publicKeyDataResponse.postValue(publicKeyObject);
                }
            }
        });
    }

    /**
     * Non-static so its constructor can call the outer request method. Creating it is what sends
     * the request.
     */
    private class PublicKeyData extends MutableLiveData<JsonObject> {
        private PublicKeyData(Activity activity, JsonObject jsonObject) {
            getPublicKeyFromServer(activity, jsonObject);
        }
    }
}
