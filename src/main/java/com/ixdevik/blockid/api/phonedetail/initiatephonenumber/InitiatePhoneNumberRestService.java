/*
 * Sends the initiate-phone-number request and reports its outcome through LiveData.
 * getInitiatePhoneNumberDataResponse has InitiatePhoneNumberFactory encrypt and wrap the string,
 * queues the Retrofit call and returns a new MutableLiveData at once. The callback later posts a
 * status object keyed by "code", plus "statusMessage" on failure.
 */
package com.ixdevik.blockid.api.phonedetail.initiatephonenumber;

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

public class InitiatePhoneNumberRestService extends AndroidViewModel {
    private static final String STATUS_CODE = "code";
    private static final String STATUS_MESSAGE = "statusMessage";
    private Activity activity;
    private MutableLiveData<JsonObject> initiatePhoneNumberResponse;
    /**
     * Shared by every request made through this instance. Each outcome adds or replaces keys on
     * this same object, and this object is what gets posted.
     */
    private JsonObject phoneNumberObject = new JsonObject();
    private EcdsaOperation ecdsaOperation;


    public InitiatePhoneNumberRestService(@NonNull Activity application) {
        super(application.getApplication());
        activity = application;
    }

    public MutableLiveData<JsonObject> getInitiatePhoneNumberDataResponse(String stringToEncrypt, String tenantIDInt) {
        // Clearing the field makes the check below always pass, so every call creates a new
        // LiveData and sends a new request. Callbacks read the field when they fire, so a late
        // response to an earlier call posts into the newest LiveData.
        initiatePhoneNumberResponse = null;
        if (initiatePhoneNumberResponse == null) {
            InitiatePhoneNumberFactory initiatePhoneNumberFactory = new InitiatePhoneNumberFactory(activity);
            initiatePhoneNumberResponse = new MutableLiveData<>();
            initiatePhoneNumber(activity, initiatePhoneNumberFactory.createInitiatePhoneNumberJson(stringToEncrypt));
        }
        return initiatePhoneNumberResponse;

    }

    private void initiatePhoneNumber(Activity activity, JsonObject object) {
        Call<JsonObject> call = RestApiBuilder.getInstance(activity, BaseUrlUtil.BASE_URL)
                .getService(ServiceInteractor.class).initiatePhoneNumber(GlobalHeader.getGlobalStaticHeader(activity), object);


        // call.request() builds the request without sending it, so its resolved URL can be passed
        // to ServiceURLchecker before enqueue.
        ServiceURLchecker.GET_SERVICE_URL_WHEN_EACH_API_GET_HIT(call.request().url().toString());


        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    // Only code 200 counts as success. Observers get the status object, not the
                    // server body. Any other code, such as 201 or 404, becomes TRYAGAIN.
                    if (response.code() == 200) {
                        JsonObject mJsonObject = response.body();
                        phoneNumberObject.addProperty(STATUS_CODE,MessageValue.SUCCESS);
                        initiatePhoneNumberResponse.postValue(phoneNumberObject);
                    } else {
                        phoneNumberObject.addProperty(STATUS_CODE,MessageValue.TRYAGAIN);
                        initiatePhoneNumberResponse.postValue(phoneNumberObject);
                    }

                } catch (Exception e) {
                    // Any exception thrown while handling the response is reported as EXCEPTION,
                    // together with its message.
                    phoneNumberObject.addProperty(STATUS_CODE,MessageValue.EXCEPTION);
                    phoneNumberObject.addProperty(STATUS_MESSAGE,e.getMessage());
                    initiatePhoneNumberResponse.postValue(phoneNumberObject);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                // SocketTimeoutException is tested first because it is also an Exception and would
                // otherwise fall into the generic branch. A timeout only shows a toast and posts
                // nothing.
                if (t instanceof SocketTimeoutException) {
                    Toast.makeText(activity, "Please check your internet connection", Toast.LENGTH_LONG).show();
                } else if (t instanceof ConnectException) {
                    // ConnectException and every other Exception show a toast and call
                    // Utils.callAppLandingActivyt. Observers receive no value.
                    Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.slow_Connection_detected, Toast.LENGTH_LONG).show();
                    Utils.callAppLandingActivyt();
                } else if (t instanceof Exception) {
                    Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.something_Went_wrong, Toast.LENGTH_LONG).show();
                    Utils.callAppLandingActivyt();
                } else {
                    // Only a Throwable that is not an Exception, such as an Error, reaches this
                    // branch and is posted as ERROR.
                    phoneNumberObject.addProperty(STATUS_CODE,MessageValue.ERROR);
                    phoneNumberObject.addProperty(STATUS_MESSAGE,t.getMessage());
                    initiatePhoneNumberResponse.postValue(phoneNumberObject);
                }
            }
        });
    }

}
