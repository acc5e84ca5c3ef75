/*
 * Registers a user id with the server and delivers the result through LiveData.
 * getRegisterUserDataResponse builds an encrypted body with RegisterUserFactory, queues
 * registerUser with the static global header, and returns a new MutableLiveData at once. On HTTP
 * 200 the callback decrypts the "data" string and posts it as the text field "registerResponse"
 * with MessageValue.SUCCESS. A JSON null "data" posts an empty string instead. Failures post the
 * shared registerUSerObject with another MessageValue code.
 */
package com.ixdevik.blockid.api.registeruser;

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
import com.ixdevik.blockid.statuskeyvalue.MessageValue;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterUserRestService extends AndroidViewModel {
    private static final String STATUS_CODE = "code";
    private static final String STATUS_MESSAGE = "statusMessage";

    private EcdsaOperation ecdsaOperation;

    private Gson gson = null;

    private Activity activity;

    private MutableLiveData<JsonObject> registerUserDataResponse;

    /**
     * One object serves every outcome for this instance, so keys such as registerResponse or
     * statusMessage from an earlier call stay in it unless they are set again.
     */
    private JsonObject registerUSerObject = new JsonObject();

    /**
     * loginJson is not stored. The activity backs the AndroidViewModel through its Application and
     * is used for requests, decryption and toasts.
     */
    public RegisterUserRestService(@NonNull Activity application, JsonObject loginJson) {
        super(application.getApplication());

        this.activity = application;
        ecdsaOperation = new EcdsaOperation(activity);
        gson = new Gson();

    }

    /**
     * The body is built and encrypted synchronously on the caller's thread before a new request
     * starts. The returned LiveData stays empty until the callback posts, and that callback posts
     * to whichever LiveData the field holds when it runs.
     */
    public MutableLiveData<JsonObject> getRegisterUserDataResponse(String bid) {
        registerUserDataResponse = null;
        if (registerUserDataResponse == null) {
            RegisterUserFactory registerUserFactory = new RegisterUserFactory(activity);
            registerUserDataResponse = new MutableLiveData<JsonObject>();
            callRegisterUser(activity, registerUserFactory.createRegisterUserJson(bid));

        }

        return registerUserDataResponse;

    }

    private void callRegisterUser(Activity activity, JsonObject addUserJson) {
        // The call is queued directly, without the URL reporting step used by the email and QR
        // services.
        RestApiBuilder.getInstance(activity, BaseUrlUtil.BASE_URL).getService(ServiceInteractor.class)
                .registerUser(GlobalHeader.getGlobalStaticHeader((activity)), addUserJson)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        try {
                            // HTTP 200 is read below; any other status posts code "10", as the
                            // other services do.
                            if (response.code() == 200) {
                                JsonObject js = response.body();
                                JsonElement dataNode = js.get("data");
                                // A missing "data" key makes dataNode null, so this test throws
                                // and the catch block posts MessageValue.EXCEPTION. Only an
                                // explicit JSON null takes this branch.
                                if (dataNode.isJsonNull()) {
                                    registerUSerObject.addProperty("registerResponse", "");
                                    registerUSerObject.addProperty(STATUS_CODE, MessageValue.SUCCESS);
                                    registerUserDataResponse.postValue(registerUSerObject);
                                } else {
                                    String stringData = dataNode.getAsString();
                                    // If stringData were null, nothing would be posted and
                                    // observers would keep waiting. A non-primitive "data" node
                                    // can throw in getAsString, which the catch block reports.
                                    if (stringData != null) {
                                        String decryptedData = ecdsaOperation.getDeCryptedData(stringData);
                                        // The decrypted text is stored as a string property
                                        // without parsing, so observers receive JSON as text. The
                                        // email service, by contrast, parses it into the posted
                                        // object.
                                        registerUSerObject.addProperty("registerResponse", decryptedData);
                                        registerUSerObject.addProperty(STATUS_CODE, MessageValue.SUCCESS);
                                        registerUserDataResponse.postValue(registerUSerObject);
                                    }
                                }
                            } else {
                                registerUSerObject.addProperty(STATUS_CODE, MessageValue.TRYAGAIN);
                                registerUserDataResponse.postValue(registerUSerObject);
                            }
                        } catch (Exception e) {
                            registerUSerObject.addProperty(STATUS_CODE, MessageValue.EXCEPTION);
                            registerUSerObject.addProperty(STATUS_MESSAGE, e.getMessage());
                            registerUserDataResponse.postValue(registerUSerObject);
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // An Exception (timeout, no connection or any other) is posted as
                        // "10", as a refused reply is, so the observer stops waiting; the
                        // branches below still show a toast and may navigate away.
                        if (t instanceof Exception) {
                            registerUSerObject.addProperty(STATUS_CODE, MessageValue.TRYAGAIN);
                            registerUserDataResponse.postValue(registerUSerObject);
                        }
                        // Every Exception was posted as MessageValue.TRYAGAIN above. The final
                        // else, reached only for a Throwable that is not an Exception, is the only
                        // path that posts MessageValue.ERROR with the Throwable's message.
                        if (t instanceof SocketTimeoutException) {
                            Toast.makeText(activity, "Please check your internet connection", Toast.LENGTH_LONG).show();
                        } else if (t instanceof ConnectException) {
                            {
                                Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.slow_Connection_detected, Toast.LENGTH_LONG).show();
                                // The ConnectException branch and the generic Exception branch
                                // both open the splash activity through Utils after the toast.
                                Utils.callAppSplashActivity();
                            }
                        } else if (t instanceof Exception) {

                            Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.something_Went_wrong, Toast.LENGTH_LONG).show();
                            Utils.callAppSplashActivity();

                        } else {
                            registerUSerObject.addProperty(STATUS_CODE, MessageValue.ERROR);
                            registerUSerObject.addProperty(STATUS_MESSAGE, t.getMessage());
                            registerUserDataResponse.postValue(registerUSerObject);
                        }

                    }
                });
    }
}
