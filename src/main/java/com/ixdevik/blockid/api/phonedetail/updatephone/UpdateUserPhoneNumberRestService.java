/*
 * Sends a phone number to the getPhoneNumber endpoint and reports the outcome through LiveData.
 * The body comes from SendPhoneNumberFactory, so the number is wrapped without encryptData. On a
 * 200 response a SUCCESS status is posted, then the "data" field is decrypted with EcdsaOperation,
 * parsed by Gson and posted. Failures post status objects keyed by "code" and "statusMessage", or
 * only show a toast.
 */
package com.ixdevik.blockid.api.phonedetail.updatephone;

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
import com.ixdevik.blockid.api.phonedetail.sendphonenumber.SendPhoneNumberFactory;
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

public class UpdateUserPhoneNumberRestService extends AndroidViewModel {
    private static final String STATUS_CODE = "code";
    private static final String NAME_VALUE_PAIRS = "nameValuePairs";
    private static final String STATUS_MESSAGE = "statusMessage";
    private Activity activity;
    private MutableLiveData<JsonObject> phoneNumberEnrolledResponse;
    private Gson gson =null;
    private EcdsaOperation ecdsaOperation;
    /**
     * Shared by every request of this instance. Each outcome adds or replaces keys on this single
     * object before posting it.
     */
    private JsonObject phoneNumberObject = new JsonObject();

    public UpdateUserPhoneNumberRestService(@NonNull Activity application, JsonObject restoreUserPhoneNumberResponse) {
        super(application.getApplication());
        activity = application;
        // The success path needs both of these: EcdsaOperation to decrypt the "data" field and
        // Gson to parse the result.
        ecdsaOperation =new EcdsaOperation(activity);
        gson =new Gson();
    }

    public MutableLiveData<JsonObject> getPhoneNumberEnrolledDataResponse(String phoneNumber) {
        // The reset makes the null check always pass, so every call creates a new LiveData and
        // sends a new request. Callbacks read the field when they fire, so a late response posts
        // into the newest LiveData.
        phoneNumberEnrolledResponse = null;
        if (phoneNumberEnrolledResponse == null) {
            SendPhoneNumberFactory phoneNumberFactory = new SendPhoneNumberFactory(activity);
            phoneNumberEnrolledResponse = new MutableLiveData<>();
            userPhoneNumber(activity, phoneNumberFactory.createPhoneNumberJson(phoneNumber));
        }
        return phoneNumberEnrolledResponse;
    }

    private void userPhoneNumber(Activity activity, JsonObject object) {
        Call<JsonObject> call = RestApiBuilder.getInstance(activity, BaseUrlUtil.BASE_URL)
                .getService(ServiceInteractor.class).getPhoneNumber(GlobalHeader.getGlobalStaticHeader(activity), object);

        // call.request() builds the request without sending it, so its URL can go to
        // ServiceURLchecker before enqueue.
        ServiceURLchecker.GET_SERVICE_URL_WHEN_EACH_API_GET_HIT(call.request().url().toString());

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    if (response.code() == 200) {

                        // A 200 with no body, or a body without "data", throws
                        // NullPointerException in the lines below. The catch then adds EXCEPTION
                        // to the same status object that was just posted as SUCCESS.
                        JsonObject mJsonObject = response.body();
                        phoneNumberObject.addProperty(STATUS_CODE,MessageValue.SUCCESS);
                        // SUCCESS is posted before decryption. Any failure in the decrypt or parse
                        // steps still reaches the catch afterwards.
                        phoneNumberEnrolledResponse.postValue(phoneNumberObject);

                        // The "data" field holds the encrypted payload
                        String dataReceived = mJsonObject.get("data").getAsString();
                        String decryptedStringObject = ecdsaOperation.getDeCryptedData(dataReceived);
                        // Gson turns the decrypted text into a JsonObject. postValue keeps only
                        // the latest pending value, so right after the SUCCESS post, observers may
                        // see only this decrypted object.
                        JsonObject preEnrolled = gson.fromJson(decryptedStringObject, JsonObject.class);
                        phoneNumberEnrolledResponse.postValue(preEnrolled);

                    } else {
                        // Any code other than 200, for example 204 or 500, is reported as
                        // TRYAGAIN.
                        phoneNumberObject.addProperty(STATUS_CODE,MessageValue.TRYAGAIN);
                        phoneNumberEnrolledResponse.postValue(phoneNumberObject);
                    }

                } catch (Exception e) {
                    // Exceptions from reading, decrypting or parsing the response are posted as
                    // EXCEPTION with their message.
                    phoneNumberObject.addProperty(STATUS_CODE,MessageValue.EXCEPTION);
                    phoneNumberObject.addProperty(STATUS_MESSAGE,e.getMessage());
                    phoneNumberEnrolledResponse.postValue(phoneNumberObject);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                // The timeout check comes first because SocketTimeoutException is also an
                // Exception. A timeout shows a toast and posts nothing.
                if (t instanceof SocketTimeoutException) {
                    Toast.makeText(activity, "Please check your internet connection", Toast.LENGTH_LONG).show();
                } else if (t instanceof ConnectException) {
                    // ConnectException and every other Exception show a toast and call
                    // Utils.callAppLandingActivyt without posting a value.
                    Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.slow_Connection_detected, Toast.LENGTH_LONG).show();
                    Utils.callAppLandingActivyt();
                } else if (t instanceof Exception) {
                    Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.something_Went_wrong, Toast.LENGTH_LONG).show();
                    Utils.callAppLandingActivyt();
                } else {
                    // Only a Throwable that is not an Exception, such as an Error, is posted here
                    // as ERROR with its message.
                    phoneNumberObject.addProperty(STATUS_CODE,MessageValue.ERROR);
                    phoneNumberObject.addProperty(STATUS_MESSAGE,t.getMessage());
                    phoneNumberEnrolledResponse.postValue(phoneNumberObject);
                }
            }

        });
    }
}
