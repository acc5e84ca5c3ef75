/*
 * Performs the QR-code login POST and reports the result through LiveData as a JsonObject with a
 * "code" key. getVerifyLoginDataResponse has VerifyLoginFactory wrap the QR response, params, bid
 * ID and public key in a QrCodeScopeUtil. That object supplies the target URL, the tenant header
 * and the encrypted body for the call. The Retrofit callback delivers the server body on 200, or
 * else a shared error object. A network failure may also show a toast and send the app to the
 * splash screen.
 */
package com.ixdevik.blockid.api.verifylogin;

import android.app.Activity;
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
import com.ixdevik.blockid.ecdsawapper.EcdsaWrapper;
import com.ixdevik.blockid.statuskeyvalue.MessageValue;
import com.ixdevik.blockid.utils.QrCodeScopeUtil;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VerifyLoginRestService extends AndroidViewModel {

    private static final String STATUS_CODE = "code";
    private static final String STATUS_MESSAGE = "statusMessage";
    private Activity activity;
    private MutableLiveData<JsonObject> verifyLoginResponse;
    /**
     * Every error outcome of this instance is written to this object. addProperty replaces "code"
     * each time, but a "statusMessage" from an earlier failure stays until it is replaced.
     */
    private JsonObject verifyLoginObject = new JsonObject();

    public VerifyLoginRestService(@NonNull Activity application) {
        super(application.getApplication());
        this.activity = application;
    }

    /**
     * The field is reset first, so each call builds a new LiveData and starts a new request; a
     * LiveData returned earlier gets nothing more. It starts empty, because results arrive only
     * from the callback.
     */
    public MutableLiveData<JsonObject> getVerifyLoginDataResponse(JsonObject qrCodeResponseJsonObject, JsonObject paramsJsonObject, String bidID, String publicKey) {
        verifyLoginResponse = null;
        if (verifyLoginResponse == null) {
            VerifyLoginFactory verifyLoginFactory = new VerifyLoginFactory(activity);
            verifyLoginResponse = new MutableLiveData<>();
            callVerifyLoginService(activity, verifyLoginFactory.createVerifyLoginJson(qrCodeResponseJsonObject, paramsJsonObject, bidID, publicKey));
        }
        return verifyLoginResponse;
    }

    private void callVerifyLoginService(Activity activity, QrCodeScopeUtil qrCodeScopeUtil) {
        EcdsaWrapper ecdsaWrapper = new EcdsaWrapper(activity);
        String dynamicBaseUrlFromQrCode = qrCodeScopeUtil.getDynamicBaseUrlFromQrCode();
        String headerFromQrCode = qrCodeScopeUtil.getHeaderFromQrCode();
        JsonObject encryptedScope = qrCodeScopeUtil.getEncryptedScope();
        // getQrCodeLoginResponse has a bare @POST with @Url. An absolute URL from the QR code is
        // used as it stands, and a relative one resolves against BASE_URL. The header value goes
        // in X-TenantID.
        Call<JsonObject> qrCodeCall = RestApiBuilder.getInstance(activity, BaseUrlUtil.BASE_URL).getService(ServiceInteractor.class).getQrCodeLoginResponse(dynamicBaseUrlFromQrCode, headerFromQrCode, encryptedScope);
        ServiceURLchecker.GET_SERVICE_URL_WHEN_EACH_API_GET_HIT(qrCodeCall.request().url().toString());
        qrCodeCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    // Only exactly 200 is treated as success; every other status is posted as the
                    // retry object.
                    if (response.code() == 200) {
                        // One value is posted, the response body, so that its fields and the
                        // status travel together; "code" 200 is added when the body has none.
                        JsonObject body = response.body();
                        // A 200 with no body gives null here, so has() throws. The catch then
                        // posts the exception code with its message and prints the stack trace.
                        if (!body.has(STATUS_CODE)) {
                            body.addProperty(STATUS_CODE, MessageValue.SUCCESS);
                        }
                        verifyLoginResponse.postValue(body);
                    } else {
                        verifyLoginObject.addProperty(STATUS_CODE, MessageValue.TRYAGAIN);
                        verifyLoginResponse.postValue(verifyLoginObject);
                    }
                } catch (Exception e) {
                    verifyLoginObject.addProperty(STATUS_CODE, MessageValue.EXCEPTION);
                    verifyLoginObject.addProperty(STATUS_MESSAGE, e.getMessage());
                    verifyLoginResponse.postValue(verifyLoginObject);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // An Exception (timeout, no connection or any other) is posted as "10", as a
                // refused reply is, so the observer stops waiting; the branches below still show a
                // toast and may navigate away.
                if (t instanceof Exception) {
                    verifyLoginObject.addProperty(STATUS_CODE, MessageValue.TRYAGAIN);
                    verifyLoginResponse.postValue(verifyLoginObject);
                }
                // The status was already posted above, so the type only picks the toast and
                // navigation here. A timeout shows a hint and stays; a refused connection or any
                // other Exception also goes to the splash activity.
                if (t instanceof SocketTimeoutException) {
                    Toast.makeText(activity, "Please check your internet connection", Toast.LENGTH_LONG).show();
                } else if (t instanceof ConnectException) {
                    Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.slow_Connection_detected, Toast.LENGTH_LONG).show();
                    Utils.callAppSplashActivity();
                } else if (t instanceof Exception) {
                    Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.something_Went_wrong, Toast.LENGTH_LONG).show();
                    Utils.callAppSplashActivity();
                } else {
                    // Reached only for a non-Exception Throwable such as an Error. It is set with
                    // setValue rather than posted, so the callback must be running on the main
                    // thread.
                    verifyLoginObject.addProperty(STATUS_CODE, MessageValue.ERROR);
                    verifyLoginObject.addProperty(STATUS_MESSAGE, t.getMessage());
                    verifyLoginResponse.setValue(verifyLoginObject);
                }
            }
        });
    }
}
