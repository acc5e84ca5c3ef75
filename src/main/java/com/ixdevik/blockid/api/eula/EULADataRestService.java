/*
 * Sends one EULA request and delivers its outcome through LiveData. getEULADataResponse has an
 * EuLaDataFactory turn the constructor's data into a request body via EcdsaWrapper, and
 * EULAResponseInJSON sends that body with the caller's url through Retrofit, returning before any
 * reply. The callback then posts either the response body or a JsonObject carrying a "code"
 * status, sometimes with "statusMessage", to the LiveData held in the eulaDataResponse field.
 * Every failure status is written into the single eulaJsonObject kept by this view model.
 */
package com.ixdevik.blockid.api.eula;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.JsonObject;
import com.ixdevik.blockid.AppBlockIdSDK;
import com.ixdevik.blockid.CommonUtils.Utils;
import com.ixdevik.blockid.R;
import com.ixdevik.blockid.apicluster.BaseUrlUtil;
import com.ixdevik.blockid.apicluster.RestApiBuilder;
import com.ixdevik.blockid.apicluster.ServiceInteractor;
import com.ixdevik.blockid.apicluster.ServiceURLchecker;
import com.ixdevik.blockid.network.NoConnectionException;
import com.ixdevik.blockid.statuskeyvalue.MessageValue;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EULADataRestService extends AndroidViewModel {

    /**
     * eulaJsonObject keeps its keys between failures: after an exception adds statusMessage, a
     * later non-200 reply overwrites only code and still carries that old message.
     */
    private JsonObject eulaJsonObject,eulaJsonReqObj;
    private MutableLiveData<JsonObject> eulaDataResponse = null;
    private String url;
    private final static String STATUS_CODE = "code";
    private final static String STATUS_MESSAGE = "statusMessage";
    private Activity activity;
    /**
     * Every request from this instance is built from this constructor string, whatever url is
     * passed later.
     */
    private String emptyData;

    public EULADataRestService(@NonNull Activity application, String data) {
        super(application.getApplication());
        this.activity= application;
        eulaJsonObject = new JsonObject();
        emptyData = data;
    }


    /**
     * The field is cleared first, so each call makes a new LiveData and sends a new request. The
     * callback reads the field when the reply arrives, so a second call made before the first
     * reply makes both replies land in the second LiveData.
     */
    public MutableLiveData<JsonObject> getEULADataResponse(String url) {
        eulaDataResponse = null;
        if (eulaDataResponse == null) {
            EuLaDataFactory factory = new EuLaDataFactory(this.activity);
            eulaDataResponse = new MutableLiveData<>();
            EULAResponseInJSON(this.activity, factory.createUpdateEULAJson(emptyData), url);
            Log.i("url_ghost",url);
        }
        return eulaDataResponse;
    }


    private void EULAResponseInJSON(Activity context, JsonObject jsonObject, String url) {
        Call<JsonObject> call = RestApiBuilder.getInstance(context, BaseUrlUtil.BASE_URL).getService(ServiceInteractor.class).getEULAJsonData(url,jsonObject);
        // request() gives the Call's request without sending it, so its URL can go to
        // ServiceURLchecker before enqueue.
        ServiceURLchecker.GET_SERVICE_URL_WHEN_EACH_API_GET_HIT(call.request().url().toString());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    // On 200 one value is posted, the response body, so that its fields and the
                    // status travel together; "code" 200 is added when the body has none.
                    if (response.code() == 200) {
                        JsonObject body = response.body();
                        // A 200 with no body leaves body null, so this throws NullPointerException
                        // and the catch posts EXCEPTION instead.
                        if (!body.has(STATUS_CODE)) {
                            body.addProperty(STATUS_CODE, MessageValue.SUCCESS);
                        }
                        eulaDataResponse.postValue(body);
                    } else {
                        eulaJsonObject.addProperty(STATUS_CODE, MessageValue.TRYAGAIN);
                        eulaDataResponse.postValue(eulaJsonObject);
                    }

                } catch (Exception e) {
                    e.getMessage();
                    eulaJsonObject.addProperty(STATUS_CODE, MessageValue.EXCEPTION);
                    // A null exception message is stored as a JSON null under statusMessage.
                    eulaJsonObject.addProperty(STATUS_MESSAGE, e.getMessage());
                    eulaDataResponse.postValue(eulaJsonObject);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // An Exception (timeout, no connection or any other) is posted as "10", as a
                // refused reply is, so the observer stops waiting; the branches below still show a
                // toast and may navigate away.
                if (t instanceof Exception) {
                    eulaJsonObject.addProperty(STATUS_CODE, MessageValue.TRYAGAIN);
                    eulaDataResponse.postValue(eulaJsonObject);
                }
                // SocketTimeoutException only shows a toast on the request's Activity.
                // ConnectException, NoConnectionException and any other Exception show a toast
                // with the SDK instance and call callAppSplashActivity.
                if (t instanceof SocketTimeoutException) {
                    Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_LONG).show();
                } else if (t instanceof ConnectException) {
                    Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.slow_Connection_detected, Toast.LENGTH_LONG).show();
                    Utils.callAppSplashActivity();
                } else if (t instanceof NoConnectionException) {
                    Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.something_Went_wrong, Toast.LENGTH_LONG).show();
                    Utils.callAppSplashActivity();

                } else if (t instanceof Exception) {
                    Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.something_Went_wrong, Toast.LENGTH_LONG).show();
                    Utils.callAppSplashActivity();
                } else {
                    // Reached only for a Throwable that is not an Exception, such as an Error;
                    // this is the only value posted for it.
                    eulaJsonObject.addProperty(STATUS_CODE, MessageValue.ERROR);
                    eulaJsonObject.addProperty(STATUS_MESSAGE, t.getMessage());
                    eulaDataResponse.postValue(eulaJsonObject);
                }
            }
        });
    }
}
