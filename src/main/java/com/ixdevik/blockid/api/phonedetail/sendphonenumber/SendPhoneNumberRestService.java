/*
 * Sends a string to the sendPhoneNumber endpoint and reports the outcome through LiveData.
 * SendPhoneNumberFactory wraps the string unencrypted, the Retrofit call is queued, and
 * getPhoneNumberDataResponse returns a new MutableLiveData at once. The callback posts the server
 * body and a status object keyed by "code", or a failure status with "statusMessage", or only
 * shows a toast.
 */
package com.ixdevik.blockid.api.phonedetail.sendphonenumber;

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

public class SendPhoneNumberRestService extends AndroidViewModel{
    private static final String STATUS_CODE = "code";
    private static final String STATUS_MESSAGE = "statusMessage";
    private Activity activity;
    private MutableLiveData<JsonObject> sendPhoneNumberResponse;
    /**
     * Shared by every request of this instance. Each outcome adds or replaces keys on this one
     * object before posting it.
     */
    private JsonObject phoneNumberObject = new JsonObject();

    public SendPhoneNumberRestService(@NonNull Activity application) {
        super(application.getApplication());
        activity = application;
    }

    public MutableLiveData<JsonObject> getPhoneNumberDataResponse(String mStringToEncrypt) {
        // The reset makes the null check always pass, so each call gets a new LiveData and a new
        // request. The callback reads the field when it fires, so a late response lands in the
        // newest LiveData.
        sendPhoneNumberResponse = null;
        if (sendPhoneNumberResponse == null) {
            SendPhoneNumberFactory sendPhoneNumberFactory = new SendPhoneNumberFactory(activity);
            sendPhoneNumberResponse = new MutableLiveData<>();
            sendPhone(activity, sendPhoneNumberFactory.createPhoneNumberJson(mStringToEncrypt));
        }
        return sendPhoneNumberResponse;
    }

    private void sendPhone(Activity activity, JsonObject object) {
        Call<JsonObject> call = RestApiBuilder.getInstance(activity, BaseUrlUtil.BASE_URL)
                .getService(ServiceInteractor.class).sendPhoneNumber(GlobalHeader.getGlobalStaticHeader(activity), object);

        // call.request() builds the request without sending it, which lets its URL be handed to
        // ServiceURLchecker before the call is queued.
        ServiceURLchecker.GET_SERVICE_URL_WHEN_EACH_API_GET_HIT(call.request().url().toString());

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    if (response.code() == 200) {

                        JsonObject mJsonObject = response.body();
                        phoneNumberObject.addProperty(STATUS_CODE,MessageValue.SUCCESS);
                        // The server body and the status object are posted back to back. postValue
                        // keeps only the latest pending value until the main thread runs, so
                        // observers may receive only the status object.
                        sendPhoneNumberResponse.postValue(mJsonObject);
                        sendPhoneNumberResponse.postValue(phoneNumberObject);

                    } else {
                        // Any code other than 200, including 201, is reported as TRYAGAIN.
                        phoneNumberObject.addProperty(STATUS_CODE,MessageValue.TRYAGAIN);
                        sendPhoneNumberResponse.postValue(phoneNumberObject);
                    }

                } catch (Exception e) {
                    // Exceptions raised while handling the response become EXCEPTION, with the
                    // exception message under "statusMessage".
                    phoneNumberObject.addProperty(STATUS_CODE,MessageValue.EXCEPTION);
                    phoneNumberObject.addProperty(STATUS_MESSAGE,e.getMessage());
                    sendPhoneNumberResponse.postValue(phoneNumberObject);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                // Timeouts are checked before the generic Exception branch, which would otherwise
                // catch them. They only show a toast and post nothing.
                if (t instanceof SocketTimeoutException) {
                    Toast.makeText(activity, "Please check your internet connection", Toast.LENGTH_LONG).show();
                } else if (t instanceof ConnectException) {
                    // Connection failures and other Exceptions show a toast and call
                    // Utils.callAppLandingActivyt without posting, so observers get no value.
                    Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.slow_Connection_detected, Toast.LENGTH_LONG).show();
                    Utils.callAppLandingActivyt();
                } else if (t instanceof Exception) {
                    Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.something_Went_wrong, Toast.LENGTH_LONG).show();
                    Utils.callAppLandingActivyt();
                } else {
                    // Reached only by a Throwable that is not an Exception, such as an Error,
                    // which is posted as ERROR with its message.
                    phoneNumberObject.addProperty(STATUS_CODE,MessageValue.ERROR);
                    phoneNumberObject.addProperty(STATUS_MESSAGE,t.getMessage());
                    sendPhoneNumberResponse.postValue(phoneNumberObject);
                }
            }

        });
    }

}
