/*
 * Fetches a user's phone number and delivers it through LiveData. getPhoneNumberDataResponse turns
 * a bidID into a request body with GetPhoneNumberFactory. getPhoneNumberData then sends that body
 * with the global header through Retrofit and returns before the reply arrives. On a 200 reply,
 * the body's "data" string is decrypted with the EcdsaOperation made in the constructor and parsed
 * by Gson into the object that is posted. Status codes go into the phoneNumberObject field, which
 * is shared between calls.
 */
package com.ixdevik.blockid.api.phonedetail.getphonenumber;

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

public class GetPhoneNumberRestService extends AndroidViewModel {

    /**
     * Replaced on every getPhoneNumberDataResponse call; the callback posts to whichever LiveData
     * it holds when the reply arrives.
     */
    private MutableLiveData<JsonObject> getPhoneNumberResponse;
    private final static String STATUS_CODE = "code";
    private final static String STATUS_MESSAGE = "statusMessage";
    private final static String NAME_VALUE_PAIRS = "nameValuePairs";
    private Activity activity;
    private EcdsaOperation ecdsaOperation;
    private JsonObject phoneNumberObject;
    private Gson gson = null;



    public GetPhoneNumberRestService(@NonNull Activity application) {
        super(application.getApplication());
        this.activity = application;
        phoneNumberObject = new JsonObject();
        ecdsaOperation = new EcdsaOperation(this.activity);
        gson = new Gson();
    }


    public MutableLiveData<JsonObject> getPhoneNumberDataResponse(String bidID) {
        getPhoneNumberResponse = null;
        if (getPhoneNumberResponse == null) {
            GetPhoneNumberFactory factory = new GetPhoneNumberFactory(this.activity);
            getPhoneNumberResponse = new MutableLiveData<>();
            JsonObject jsonObject = factory.createUserPhoneNumerJson(bidID);
            getPhoneNumberData(this.activity, jsonObject);
        }
        return getPhoneNumberResponse;
    }


    private void getPhoneNumberData(Activity activity, JsonObject jsonObject) {
        Call<JsonObject> call = RestApiBuilder.getInstance(activity, BaseUrlUtil.BASE_URL).getService(ServiceInteractor.class).getPhoneNumber(GlobalHeader.getGlobalStaticHeader(this.activity), jsonObject);
        ServiceURLchecker.GET_SERVICE_URL_WHEN_EACH_API_GET_HIT(call.request().url().toString());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    String dataRes;
                    if (response.code() == 200) {
                        JsonObject jsonObject = response.body();
                        // A body without "data" makes get return null and getAsString throw. That
                        // exception, and any exception from decrypting or parsing, ends in the
                        // catch, which posts EXCEPTION.
                        String encryptedData = jsonObject.get("data").getAsString();
                        dataRes = ecdsaOperation.getDeCryptedData(encryptedData);
                        // The parsed object replaces phoneNumberObject. A later non-200 reply or
                        // exception therefore adds its status to this earlier phone data and posts
                        // it again.
                        phoneNumberObject = gson.fromJson(dataRes, JsonObject.class);
                        phoneNumberObject.addProperty(STATUS_CODE, MessageValue.SUCCESS);
                        getPhoneNumberResponse.postValue(phoneNumberObject);
                    } else {
                        phoneNumberObject.addProperty(STATUS_CODE, MessageValue.TRYAGAIN);
                        getPhoneNumberResponse.postValue(phoneNumberObject);
                    }
                } catch (Exception e) {
                    phoneNumberObject.addProperty(STATUS_CODE, MessageValue.EXCEPTION);
                    phoneNumberObject.addProperty(STATUS_MESSAGE, e.getMessage());
                    getPhoneNumberResponse.postValue(phoneNumberObject);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Unlike the HTTP error paths, no Exception here posts a value, so an observer
                // receives nothing. SocketTimeoutException only shows a toast on the Activity,
                // while ConnectException and other Exceptions show a toast with the SDK instance
                // and call callAppLandingActivyt.
                if (t instanceof SocketTimeoutException) {
                    Toast.makeText(activity, "Please check your internet connection", Toast.LENGTH_LONG).show();
                } else if (t instanceof ConnectException) {
                    Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.slow_Connection_detected, Toast.LENGTH_LONG).show();
                    Utils.callAppLandingActivyt();
                } else if (t instanceof Exception) {
                    Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.something_Went_wrong, Toast.LENGTH_LONG).show();
                    Utils.callAppLandingActivyt();
                } else {
                    // Only a Throwable that is not an Exception, such as an Error, reaches this
                    // branch and posts ERROR with its message.
                    phoneNumberObject.addProperty(STATUS_CODE, MessageValue.ERROR);
                    phoneNumberObject.addProperty(STATUS_MESSAGE, t.getMessage());
                    getPhoneNumberResponse.postValue(phoneNumberObject);
                }
            }
        });
    }
}
