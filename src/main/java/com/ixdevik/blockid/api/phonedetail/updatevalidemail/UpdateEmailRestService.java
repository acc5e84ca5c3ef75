/*
 * Sends the email update request and reports the outcome through LiveData. getEmailDataResponse
 * builds the body with UpdateEmailFactory, queues an asynchronous POST and returns a new
 * MutableLiveData right away. The Retrofit callback later posts one JsonObject to that LiveData.
 * On HTTP 200 the response's "data" string is decrypted with EcdsaOperation, parsed, and posted
 * with code "200". Other outcomes post emailObject with a MessageValue code and, in some cases, a
 * message.
 */
package com.ixdevik.blockid.api.phonedetail.updatevalidemail;

import android.app.Activity;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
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

import javax.net.ssl.HttpsURLConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateEmailRestService extends AndroidViewModel {

    private static final String STATUS_CODE = "code";
    private static final String STATUS_MESSAGE = "statusMessage";
    private static final String NAME_VALUE_PAIRS = "nameValuePairs";

    private EcdsaOperation ecdsaOperation;

    private Gson gson = null;

    private Activity activity;

    /**
     * Shared result for non-200 replies and errors. A successful reply replaces it with the
     * decrypted object, so any later error codes on this instance are added to that object.
     */
    private JsonObject emailObject = new JsonObject();

    private MutableLiveData<JsonObject> updateEmailResponse;

    /**
     * The body argument is not stored. Only the activity is kept: it is used for requests,
     * decryption and toasts, and its Application backs the AndroidViewModel.
     */
    public UpdateEmailRestService(@NonNull Activity application, JsonObject body) {
        super(application.getApplication());

        this.activity = application;
        ecdsaOperation = new EcdsaOperation(activity);
        gson = new Gson();

    }

    /**
     * Returns before the reply arrives, so callers must observe the LiveData. Each call makes a
     * new LiveData and a new request. The callback reads the field when it runs, so a late reply
     * posts to whichever LiveData the field holds by then.
     */
    public MutableLiveData<JsonObject> getEmailDataResponse(String emailID) {
        updateEmailResponse = null;
        if (updateEmailResponse == null) {
            UpdateEmailFactory updateEmailFactory = new UpdateEmailFactory(activity);
            updateEmailResponse = new MutableLiveData<JsonObject>();

            getEmailData(activity, updateEmailFactory.createEmailJson(emailID));

        }

        return updateEmailResponse;

    }

    private void getEmailData(Activity activity, JsonObject emailJson) {

        Call<JsonObject> emailResponse = RestApiBuilder.getInstance(activity, BaseUrlUtil.BASE_URL).getService(ServiceInteractor.class)
                .postEmailValidate(GlobalHeader.getGlobalStaticHeader((activity)), "default", emailJson);

        // The resolved request URL is handed to ServiceURLchecker before the call is queued.
        ServiceURLchecker.GET_SERVICE_URL_WHEN_EACH_API_GET_HIT(emailResponse.request().url().toString());

        emailResponse.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                try {
                    if (response.code() == HttpsURLConnection.HTTP_OK) {
                        JsonObject bodyEcdsa = response.body();
                        // A null body, or a missing "data" key, throws a NullPointerException in
                        // the next lines. The catch block reports it as MessageValue.EXCEPTION
                        // with the exception's message.
                        JsonElement dataNode = bodyEcdsa.get("data");
                        String stringData = dataNode.getAsString();

                        String deCryptDataValue = ecdsaOperation.getDeCryptedData(stringData);
                        JsonObject decryptedJsonObject = gson.fromJson(deCryptDataValue, JsonObject.class);

                        emailObject = decryptedJsonObject;
                        // The status is stored as the string "200", not as a number, so observers
                        // compare it as text.
                        emailObject.addProperty(STATUS_CODE, String.valueOf(HttpsURLConnection.HTTP_OK));
                        updateEmailResponse.postValue(emailObject);

                    } else {

                        emailObject.addProperty(STATUS_CODE, MessageValue.TRYAGAIN);
                        updateEmailResponse.postValue(emailObject);
                    }
                } catch (Exception e) {
                    emailObject.addProperty(STATUS_CODE, MessageValue.EXCEPTION);
                    emailObject.addProperty(STATUS_MESSAGE, e.getMessage());
                    updateEmailResponse.postValue(emailObject);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                // Only a Throwable that is not an Exception posts a value here. Timeouts, refused
                // connections and other exceptions show a toast, and the last two also open the
                // landing activity, without posting to the LiveData.
                if (t instanceof SocketTimeoutException) {
                    Toast.makeText(activity, "Please check your internet connection", Toast.LENGTH_LONG).show();
                } else if (t instanceof ConnectException) {
                    {
                        Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.slow_Connection_detected, Toast.LENGTH_LONG).show();
                        Utils.callAppLandingActivyt();
                    }
                } else if(t instanceof Exception){

                    Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.something_Went_wrong, Toast.LENGTH_LONG).show();
                    Utils.callAppLandingActivyt();

                } else {
                    emailObject.addProperty(STATUS_CODE, MessageValue.ERROR);
                    emailObject.addProperty(STATUS_MESSAGE, t.getMessage());
                    updateEmailResponse.postValue(emailObject);
                }
            }
        });

    }
}
