/*
 * Checks a license against a remote service and records which modules it unlocks. setLicenseKey
 * parses the license JSON into LicenceUrlData, builds the service URL and, when online, passes on
 * to isLicenseKeyValid. That method sends an encrypted product key through Retrofit from a worker
 * thread. The reply is decrypted with the same EcdsaOperation. On a valid result the module map
 * goes to LicenseMangement.setModuleAvability; an invalid or unreadable result is posted to a
 * Handler that throws InvalidLicenseKeyException.
 */
package com.ixdevik.blockid.licensing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixdevik.blockid.AppBlockIdSDK;
import com.ixdevik.blockid.CommonUtils.Utils;
import com.ixdevik.blockid.R;
import com.ixdevik.blockid.api.phonedetail.EcdsaOperation;
import com.ixdevik.blockid.network.ApiHelper;
import com.ixdevik.blockid.network.BlockIdServiceCommunicator;
import com.ixdevik.blockid.network.NetworkUtils;
import com.ixdevik.blockid.network.NoConnectionException;
import com.ixdevik.blockid.passportscanning.faceocrutils.SharedPrefsUtils;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class BlockIdSafeSDK {

    public static void setLicenseKey(String licenseKey, Context context, String productKey) {

        Gson gson = new Gson();
        LicenceUrlData licenceUrlData = gson.fromJson(licenseKey, LicenceUrlData.class);

        /**
         * Get Full Licence Url String
         */
        String licenceUrl = getFullUrl(licenceUrlData);
        String licenceKey = licenceUrlData.getLicenceKey();
        String licenceHeader = licenceUrlData.getHeader();

        EcdsaOperation ecdsaOperation = new EcdsaOperation(context);

        // Throws only when all three values are null; a descriptor with any one of them set passes
        // on, even with a null URL.
        if (licenceKey == null && licenceUrl == null && licenceHeader == null)
            throw new NullPointerException("License key cannot be null");

        // When offline the check is skipped with only a toast, so no module flags are written on
        // that call.
        if (!NetworkUtils.isInternetOn(context))
            Toast.makeText(context, "No Internet Connection!", Toast.LENGTH_LONG)
                .show();
        else {
            isLicenseKeyValid(licenceUrl, licenceHeader, licenceKey, context,
                ecdsaOperation, productKey);
        }
    }

    /**
     * Check License is valid or not
     */
    @SuppressLint("HandlerLeak")
    private static void isLicenseKeyValid(String licenceUrl, String licenceHeader,
                                          String licensce_key, Context context, EcdsaOperation operation,
                                          String productKey) {
        // new Handler() binds to the looper of the calling thread, so setLicenseKey must run on a
        // thread that has one; message 0 then throws on that thread, while any other value, such
        // as the 1 sent on success, is ignored.
        Handler mHandler = new Handler() {
            public void handleMessage(Message msg) {
                int message = msg.what;
                // 0 means the server reported the license as not valid
                if (message == 0) {
                    throw new InvalidLicenseKeyException("License is not valid ");
                }

            }
        };


        new Thread() {
            public void run() {
                // The network state is checked again on the worker thread; a NoConnectionException
                // here is thrown on that thread, outside any try of the caller.
                if (!NetworkUtils.isInternetOn(context))
                    throw new NoConnectionException("No Internet Connection ");
                else {
                    /* Retrofit Response */
                    Call<JsonObject> call;
                    /* Data Json Value */
                    JSONObject dataJson = new JSONObject();

                    /**
                     * Body Json Object
                     */
                    JsonObject body = new JsonObject();
                    // The request body has three properties: a fixed vertical of "3", the app
                    // public key read from shared preferences, and under data the encrypted JSON
                    // {"productkey": productKey}.
                    body.addProperty("vertical", "3");

                    body.addProperty("publicKey",
                        SharedPrefsUtils.getStringPreference(context, "appPublicKey"));

                    try {
                        dataJson.put("productkey", productKey);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    operation.getEncryptedDataContext(dataJson.toString());
                    body.addProperty("data", operation.getEncryptedDataContext(dataJson.toString()));

                    BlockIdServiceCommunicator licenseManagementApi =
                        ApiHelper.getInstance(context, licenceUrl).getService(BlockIdServiceCommunicator.class);

                    call =
                        licenseManagementApi.licenseCheck(licenceHeader, body);

                    call.enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            // For an HTTP error status Retrofit leaves body() null, so the next
                            // get throws and lands in the outer catch with the generic toast, as
                            // does a missing data field.
                            JsonObject respJson = response.body();
                            try {
                                String data = respJson.get("data").getAsString();

                                String deCriptedData = operation.getDeCryptedDataContext(data);
                                try {
                                    JSONObject jsonAllObj = new JSONObject();
                                    jsonAllObj = new JSONObject(deCriptedData);
                                    // Comparing the string form accepts both a JSON boolean true
                                    // and the string "true"; any other value, such as false or
                                    // "yes", counts as invalid.
                                    boolean isValid =
                                        jsonAllObj.get("validity").toString().equals("true");

                                    // Set once the reply parses and holds a validity field,
                                    // whether that validity is true or false.
                                    SharedPrefsUtils.setBooleanPreference(context,
                                        "prefs_is_license_key_generated", true);
                                    if (isValid) {
                                        // modules maps keys such as "OK1" to status strings; Gson
                                        // fills a raw HashMap, and setModuleAvability enables a
                                        // module only for the value "valid".
                                        HashMap<String, String> modulesHashMapVal =
                                            new Gson().fromJson(jsonAllObj.get("modules").toString(),
                                                HashMap.class);

                                        LicenseMangement.setModuleAvability(modulesHashMapVal,
                                            context);

                                        mHandler.sendEmptyMessage(1);
                                    } else {
                                        mHandler.sendEmptyMessage(0);
                                    }
                                } catch (Throwable t) {
                                    // Any failure in reading the decrypted reply, such as a
                                    // missing validity or modules field, is reported the same way
                                    // as an invalid license.
                                    mHandler.sendEmptyMessage(0);
                                }
                            } catch (Exception e) {
                                Toast.makeText(AppBlockIdSDK.getSDKInstance(),
                                    "Something went wrong!", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            // A timeout only shows a toast; a connection failure or any other
                            // exception also calls Utils.callAppSplashActivity. Throwables that
                            // are not Exceptions match no branch and produce nothing.
                            if (t instanceof SocketTimeoutException) {
                                Toast.makeText(context,
                                    "Please check your internet connection",
                                    Toast.LENGTH_LONG).show();
                            } else if (t instanceof ConnectException) {
                                Toast.makeText(AppBlockIdSDK.getSDKInstance(),
                                    R.string.slow_Connection_detected, Toast.LENGTH_LONG).show();
                                Utils.callAppSplashActivity();
                            } else if (t instanceof Exception) {
                                Toast.makeText(AppBlockIdSDK.getSDKInstance(),
                                    R.string.something_Went_wrong, Toast.LENGTH_LONG).show();
                                Utils.callAppSplashActivity();
                            }
                        }
                    });
                }
            }
        }.start();
    }


    private static String getFullUrl(LicenceUrlData licenceUrlData) {
        String licenceUrl = null;

        if (licenceUrlData.getUrlPort() == null) {

            if (licenceUrlData.getHttpType() != null && licenceUrlData.getUrlBody() != null) {
                String httpType = licenceUrlData.getHttpType() + "://";
                licenceUrl = httpType + licenceUrlData.getUrlBody() + "";
            }

        } else {
            if (licenceUrlData.getUrlPort() != null && licenceUrlData.getHttpType() != null &&
                licenceUrlData.getUrlBody() != null) {
                String httpType = licenceUrlData.getHttpType() + "://";
                licenceUrl =
                    httpType + licenceUrlData.getUrlBody() + licenceUrlData.getUrlPort() + "";
            }
        }
        return licenceUrl;
    }

}
