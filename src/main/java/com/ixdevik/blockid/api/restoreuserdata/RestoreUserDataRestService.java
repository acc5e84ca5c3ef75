/*
 * Sends the restore-user POST as soon as this view model is built and exposes the outcome as
 * JsonObject LiveData. The constructor creates the inner RestoreUserData, and that class's
 * constructor enqueues the Retrofit call. Each callback branch writes keys into the one shared
 * restoreUserJsonObject and posts it. Observers read "code", "nameValuePairs" or "statusMessage"
 * from what arrives.
 */
package com.ixdevik.blockid.api.restoreuserdata;

import android.app.Activity;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.JsonObject;
import com.ixdevik.blockid.AppBlockIdSDK;
import com.ixdevik.blockid.CommonUtils.Utils;
import com.ixdevik.blockid.R;
import com.ixdevik.blockid.api.GlobalHeader;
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

public class RestoreUserDataRestService extends AndroidViewModel{

    /**
     * One object is mutated and reposted by every branch, so keys accumulate and addProperty on an
     * existing key replaces its value.
     */
    private JsonObject restoreUserJsonObject = new JsonObject();
    private RestoreUserData restoreUserDataResponse;
    private static final String STATUS_CODE = "code";
    /**
     * The same key is read from the response's data object and written into the posted object.
     */
    private static final String NAME_VALUE_PAIRS = "nameValuePairs";
    private static final String STATUS_MESSAGE = "statusMessage";

    /**
     * The view model outlives the activity (on rotation), so it keeps only the Application; the
     * activity is used only by the request it starts.
     */
    public RestoreUserDataRestService(@NonNull Activity application,JsonObject jsonObject) {
        super(application.getApplication());
        restoreUserDataResponse = new RestoreUserData(application,jsonObject);
    }

    /**
     * postValue delivers on the main thread, and posts made before delivery can collapse into the
     * latest one. An observer may therefore see a single value even when two were posted.
     */
    public MutableLiveData<JsonObject> getRestoreUserDataResponse() {
        return restoreUserDataResponse;
    }

    private void restoreUserPOSTRequestWithJSON(Activity activity,JsonObject jsonObject) {

        Call<JsonObject> jsonObjectCall = RestApiBuilder.getInstance(activity, BaseUrlUtil.BASE_URL).
                getService(ServiceInteractor.class).restoreUserData(GlobalHeader.getGlobalStaticHeader(activity),jsonObject);

        // The URL is taken from the built request before enqueueing and passed to
        // ServiceURLchecker.
        String url = jsonObjectCall.request().url().toString();

        ServiceURLchecker.GET_SERVICE_URL_WHEN_EACH_API_GET_HIT(url);
        jsonObjectCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                try {
                    // Only HTTP 200 counts as success; any other status, including other 2xx
                    // codes, takes the TRYAGAIN branch.
                    if(response.code() == 200) {
                        restoreUserJsonObject.addProperty(STATUS_CODE, MessageValue.SUCCESS);
                        // SUCCESS is posted before the payload is read. If reading the payload
                        // then throws, the catch overwrites "code" with EXCEPTION on this same
                        // object.
                        restoreUserDataResponse.postValue(restoreUserJsonObject);

                        // A null body or a missing "data" field throws here and is reported by the
                        // catch.
                        JsonObject dataObject = response.body().get("data").getAsJsonObject();
                        // nameValuePairs must be a JSON primitive; anything else makes getAsString
                        // throw into the catch.
                        String jwtPayload = dataObject.get(NAME_VALUE_PAIRS).getAsString();

                        restoreUserJsonObject.addProperty(NAME_VALUE_PAIRS, jwtPayload);
                        restoreUserDataResponse.postValue(restoreUserJsonObject);
                    }else {
                        // This branch writes no "code" key, so observers see only statusMessage.
                        restoreUserJsonObject.addProperty(STATUS_MESSAGE, MessageValue.TRYAGAIN);
                        restoreUserDataResponse.postValue(restoreUserJsonObject);
                    }
                } catch (Exception e) {
                    e.getMessage();
                    restoreUserJsonObject.addProperty(STATUS_CODE, MessageValue.EXCEPTION);
                    restoreUserJsonObject.addProperty(STATUS_MESSAGE, e.getMessage());
                    restoreUserDataResponse.postValue(restoreUserJsonObject);
                }
            }
            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                // Only non-Exception throwables post a value. A timeout just shows a toast, while
                // connection errors and other exceptions show a toast and open the splash screen
                // through Utils.callAppSplashActivity. Observers therefore receive nothing for
                // these failures.
                if (t instanceof SocketTimeoutException) {
                    Toast.makeText(activity, "Please check your internet connection", Toast.LENGTH_LONG).show();
                } else if (t instanceof ConnectException) {
                    Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.slow_Connection_detected, Toast.LENGTH_LONG).show();
                    Utils.callAppSplashActivity();
                } else if (t instanceof Exception) {
                    Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.something_Went_wrong, Toast.LENGTH_LONG).show();
                    Utils.callAppSplashActivity();
                } else {
                    restoreUserJsonObject.addProperty(STATUS_CODE, MessageValue.ERROR);
                    restoreUserJsonObject.addProperty(STATUS_MESSAGE, t.getMessage());
                    restoreUserDataResponse.postValue(restoreUserJsonObject);
                }
            }
        });
    }

    /**
     * Non-static so its constructor can call the outer request method. Creating it is what starts
     * the network call.
     */
    private class RestoreUserData extends MutableLiveData<JsonObject> {
        private RestoreUserData(Activity activity,JsonObject jsonObject) {
            restoreUserPOSTRequestWithJSON(activity,jsonObject);
        }
    }
}
