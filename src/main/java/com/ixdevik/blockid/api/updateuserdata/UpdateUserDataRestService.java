/*
 * Sends an update-user POST and reports the outcome through LiveData as a JsonObject that carries
 * a "code" key. getUpdateUserDataResponse has UpdateUserFactory build the body from the stored bid
 * ID and string, then enqueues the call and returns a new LiveData. The Retrofit callback fills
 * that LiveData later with either the server body or an error object. Error posts all use one
 * JsonObject held by this instance. A network failure may also show a toast and open the landing
 * screen.
 */
package com.ixdevik.blockid.api.updateuserdata;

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

public class UpdateUserDataRestService extends AndroidViewModel {

    private static final String STATUS_CODE = "code";
    private static final String STATUS_MESSAGE = "statusMessage";
    private Activity activity;
    private MutableLiveData<JsonObject> updateUserDataResponse;
    /**
     * Every error post from this instance uses this object. addProperty replaces a key that is
     * already present, so "code" is rewritten each time, but a "statusMessage" left by an earlier
     * failure stays until it is replaced.
     */
    private JsonObject updateUserJsonObject;
    private String bidID;
    private String stringToEncrypt;

    /**
     * The Activity gives its Application to the view model and is also the context used later for
     * the factory, the headers, Retrofit and the toasts.
     */
    public UpdateUserDataRestService(@NonNull Activity application, String bidID, String stringtoEncrypt) {
        super(application.getApplication());
        this.activity = application;
        updateUserJsonObject = new JsonObject();
        this.bidID = bidID;
        this.stringToEncrypt = stringtoEncrypt;
    }

    /**
     * The field is reset first, so each call creates a new LiveData and fires a new request.
     * Observers of a LiveData returned earlier get nothing more. Nothing is posted before
     * returning, so the result starts empty.
     */
    public MutableLiveData<JsonObject> getUpdateUserDataResponse() {
        updateUserDataResponse = null;
        if (updateUserDataResponse == null) {
            UpdateUserFactory updateUserFactory = new UpdateUserFactory(activity);
            updateUserDataResponse = new MutableLiveData<JsonObject>();
            updateUserPOSTRequestWithJSON(activity, stringToEncrypt, updateUserFactory.createUpdateUserJson(bidID, stringToEncrypt));
        }
        return updateUserDataResponse;
    }

    private void updateUserPOSTRequestWithJSON(final Activity context, String stringtoEncrypt, final JsonObject updateUserJson) {
        Call<JsonObject> updateUserCall = RestApiBuilder.getInstance(context, BaseUrlUtil.BASE_URL).
                getService(ServiceInteractor.class).
                updateUser(GlobalHeader.getGlobalFullHeader(context), updateUserJson);
        // Logs the resolved request URL before the call is enqueued.
        ServiceURLchecker.GET_SERVICE_URL_WHEN_EACH_API_GET_HIT(updateUserCall.request().url().toString());
        updateUserCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    // Only exactly 200 counts as success; any other status, other 2xx codes
                    // included, is posted as the retry object.
                    if (response.code() == 200) {
                        // One value is posted, the response body, so that its fields and the
                        // status travel together; "code" 200 is added when the body has none.
                        JsonObject body = response.body();
                        // A 200 with no body gives null here, so has() throws and the catch posts
                        // the exception code with that message.
                        if (!body.has(STATUS_CODE)) {
                            body.addProperty(STATUS_CODE, MessageValue.SUCCESS);
                        }
                        updateUserDataResponse.postValue(body);
                    } else {
                        updateUserJsonObject.addProperty(STATUS_CODE, MessageValue.TRYAGAIN);
                        updateUserDataResponse.postValue(updateUserJsonObject);
                    }
                } catch (Exception e) {
                    updateUserJsonObject.addProperty(STATUS_CODE, MessageValue.EXCEPTION);
                    updateUserJsonObject.addProperty(STATUS_MESSAGE, e.getMessage());
                    updateUserDataResponse.postValue(updateUserJsonObject);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // An Exception (timeout, no connection or any other) is posted as "10", as a
                // refused reply is, so the observer stops waiting; the branches below still show a
                // toast and may navigate away.
                if (t instanceof Exception) {
                    updateUserJsonObject.addProperty(STATUS_CODE, MessageValue.TRYAGAIN);
                    updateUserDataResponse.postValue(updateUserJsonObject);
                }
                // The status has already been posted above, so the type chosen here only decides
                // the toast and navigation. A timeout shows a connection hint and stays; a refused
                // connection or any other Exception also returns to the landing activity.
                if (t instanceof SocketTimeoutException) {
                    Toast.makeText(activity, "Please check your internet connection", Toast.LENGTH_LONG).show();
                } else if (t instanceof ConnectException) {
                    Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.slow_Connection_detected, Toast.LENGTH_LONG).show();
                    Utils.callAppLandingActivyt();
                } else if (t instanceof Exception) {
                    Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.something_Went_wrong, Toast.LENGTH_LONG).show();
                    Utils.callAppLandingActivyt();
                } else {
                    // Reached only for a Throwable that is not an Exception, such as an Error. It
                    // gets the error code and its message instead of the retry code.
                    updateUserJsonObject.addProperty(STATUS_CODE, MessageValue.ERROR);
                    updateUserJsonObject.addProperty(STATUS_MESSAGE, t.getMessage());
                    updateUserDataResponse.postValue(updateUserJsonObject);
                }
            }
        });
    }
}
