/*
 * Fetches QR code data from a URL supplied by the caller and delivers it through LiveData. The
 * constructor fixes the bid and the data string. getQrCodeDataResponse builds the body with
 * QrCodeDataFactory, queues the request with the full global header, and returns a new
 * MutableLiveData at once. On HTTP 200 the callback posts the raw response body without decrypting
 * it. Other outcomes post the shared qrCodeJsonObject with a MessageValue code.
 */
package com.ixdevik.blockid.api.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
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
import com.ixdevik.blockid.network.NoConnectionException;
import com.ixdevik.blockid.statuskeyvalue.MessageValue;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import javax.net.ssl.HttpsURLConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QrCodeDataRestService extends AndroidViewModel {

    private static final String STATUS_CODE = "code";
    private static final String STATUS_MESSAGE = "statusMessage";
    private Activity activity;


    /**
     * Replaced on each getQrCodeDataResponse call. The anonymous callback reads this field when it
     * runs, so the reply to an earlier request posts to whichever instance the field holds at that
     * moment.
     */
    private MutableLiveData<JsonObject> qrCodeDataResponse = null;
    private JsonObject qrCodeJsonObject;
    private String bidID;
    private String emptyData;
    private JsonObject qrJsonReqObj;
    private String url;

    /**
     * bidID and emptyData stay fixed for the life of the service, so every request from one
     * instance carries the same body contents. Only the URL changes from call to call.
     */
    public QrCodeDataRestService(@NonNull Activity application, String bidID, String emptyData) {
        super(application.getApplication());

        this.activity = application;
        qrCodeJsonObject = new JsonObject();
        this.bidID = bidID;
        this.emptyData = emptyData;
    }

    public MutableLiveData<JsonObject> getQrCodeDataResponse(String ghostUrl) {
        qrCodeDataResponse = null;
        if (qrCodeDataResponse == null) {
            QrCodeDataFactory qrCodeDataFactory = new QrCodeDataFactory(activity);
            qrCodeDataResponse = new MutableLiveData<JsonObject>();
            // The body, including the wrapper's work, is built on the calling thread before the
            // call is queued. The log line runs after the request has started.
            qrQtCodeResponseInJSON(activity, bidID, qrCodeDataFactory.createUpdateQrCodeJson(bidID, emptyData), ghostUrl);
            Log.i("url_ghost", ghostUrl);

        }

        return qrCodeDataResponse;

    }

    private void qrQtCodeResponseInJSON(Activity activity, String bid, JsonObject requestBodyJson, String ghostUrl) {

        Call<JsonObject> rawCall = RestApiBuilder.getInstance(activity, BaseUrlUtil.BASE_URL).getService(ServiceInteractor.class)
                .getQRCodeJsonData(GlobalHeader.getGlobalFullHeader(activity), ghostUrl, requestBodyJson);
        ServiceURLchecker.GET_SERVICE_URL_WHEN_EACH_API_GET_HIT(rawCall.request().url().toString());
        rawCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    if (response.code() == HttpsURLConnection.HTTP_OK) {
                        // One value is posted, the response body, so that its fields and the
                        // status travel together; "code" 200 is added when the body has none.
                        JsonObject body = response.body();
                        // A null body throws here, and the catch block reports it as
                        // MessageValue.EXCEPTION.
                        if (!body.has(STATUS_CODE)) {
                            body.addProperty(STATUS_CODE, String.valueOf(HttpsURLConnection.HTTP_OK));
                        }
                        qrCodeDataResponse.postValue(body);

                    } else {
                        // The codes are "10" for a non-200 status or a failed request, "20" for an
                        // exception while handling the response and "30" for a Throwable that is
                        // not an Exception.
                        qrCodeJsonObject.addProperty(STATUS_CODE, MessageValue.TRYAGAIN);
                        qrCodeDataResponse.postValue(qrCodeJsonObject);
                    }
                } catch (Exception e) {
                    // addProperty replaces an existing key. Keys not set on this path, such as
                    // statusMessage from an earlier failure on this instance, keep their old
                    // values in the posted object.
                    qrCodeJsonObject.addProperty(STATUS_CODE, MessageValue.EXCEPTION);
                    qrCodeJsonObject.addProperty(STATUS_MESSAGE, e.getMessage());
                    qrCodeDataResponse.postValue(qrCodeJsonObject);
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                // An Exception (timeout, no connection or any other) is posted as "10", as a
                // refused reply is, so the observer stops waiting; the branches below still show a
                // toast and may navigate away.
                if (t instanceof Exception) {
                    qrCodeJsonObject.addProperty(STATUS_CODE, MessageValue.TRYAGAIN);
                    qrCodeDataResponse.postValue(qrCodeJsonObject);
                }
                // Every Exception has already been posted above. That makes the final else,
                // reached only for a Throwable that is not an Exception (an Error, for example),
                // the only path that posts MessageValue.ERROR with the Throwable's message.
                if (t instanceof SocketTimeoutException) {
                    Toast.makeText(activity, "Please check your internet connection", Toast.LENGTH_LONG).show();
                } else if (t instanceof ConnectException) {
                    {
                        // The toast uses the SDK application context rather than the activity, and
                        // Utils then opens the splash screen.
                        Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.slow_Connection_detected, Toast.LENGTH_LONG).show();
                        Utils.callAppSplashActivity();
                    }
                } else if (t instanceof NoConnectionException) {

                    try {
                        Toast.makeText(activity, "Please check your internet connection", Toast.LENGTH_LONG).show();
                        // The splash screen is found by class name at run time. If the class is
                        // absent, the stack trace is printed and the user stays on the current
                        // screen after the toast.
                        Class<?> splashClass = Class.forName("com.pelvatix.blockid.ui.SplashActivity");
                        Intent intent = new Intent(activity, splashClass);
                        activity.startActivity(intent);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }

                } else if (t instanceof Exception) {

                    Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.something_Went_wrong, Toast.LENGTH_LONG).show();
                    Utils.callAppSplashActivity();

                } else {
                    qrCodeJsonObject.addProperty(STATUS_CODE, MessageValue.ERROR);
                    qrCodeJsonObject.addProperty(STATUS_MESSAGE, t.getMessage());
                    qrCodeDataResponse.postValue(qrCodeJsonObject);
                }

            }

        });

    }


}
