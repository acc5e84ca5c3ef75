/*
 * Builds one GET request per call from the caller's field map, sends it asynchronously through
 * OkHttp and posts the outcome to the communicator on the main looper. That outcome is the parsed
 * reply object, or an empty JsonObject when the network call fails or the body is not a JSON
 * object. The licence flag is checked before anything is built. When it is off, only a toast is
 * shown and the communicator is not called.
 */
package com.ixdevik.blockid.mellisa;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixdevik.blockid.AppBlockIdSDK;
import com.ixdevik.blockid.R;
import com.ixdevik.blockid.apicluster.HostSetting;
import com.ixdevik.blockid.licensing.LicenseMangement;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Checks a contact address with the address-verification web service (licence module OK5). The
 * reply JSON ("Records"[0]."Results" holds result codes such as VR01) goes to the communicator on
 * the main thread.
 */
public class VerifyWithMelissa {

    private static final String TAG = VerifyWithMelissa.class.getSimpleName();
    private static final String CONTACT_VERIFY_URL = "https://address.melissadata.net/v3/WEB/ContactVerify/doContactVerify";

    public interface MellissaApiCommunicator {
        void getMallissaApiResponse(JsonObject responseObject);
    }

    private final Activity activity;
    private final String licenseKey;
    private final MellissaApiCommunicator communicator;

    public VerifyWithMelissa(Activity activity, String licenseKey, MellissaApiCommunicator communicator) {
        this.activity = activity;
        this.licenseKey = licenseKey;
        this.communicator = communicator;
    }

    /**
     * GET with the given fields as query parameters; the licence key is sent as "id" unless the
     * fields carry one. A failed call hands back an empty object (no "Records").
     */
    public void verifyContactAddress(HashMap<String, String> options) {
        if (!LicenseMangement.isEnableMellisaVerification()) {
            Toast.makeText(AppBlockIdSDK.getSDKInstance(), R.string.license_not_valid, Toast.LENGTH_LONG).show();
            return;
        }
        HttpUrl.Builder url = HttpUrl.get(CONTACT_VERIFY_URL).newBuilder();
        // Example: the fields {act=Check} give ?id=<licence key>&act=Check; when the fields carry
        // their own "id", that value is sent in place of the key.
        if (!options.containsKey("id")) {
            url.addQueryParameter("id", licenseKey);
        }
        // Values go through the URL builder, which percent-encodes them.
        for (Map.Entry<String, String> option : options.entrySet()) {
            url.addQueryParameter(option.getKey(), option.getValue());
        }
        OkHttpClient client = HostSetting.apply(new OkHttpClient.Builder()).build();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // The callbacks run on an OkHttp worker thread, hence the posts to the main handler.
        client.newCall(new Request.Builder().url(url.build()).get().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "verifyContactAddress: " + e.getMessage());
                mainHandler.post(() -> communicator.getMallissaApiResponse(new JsonObject()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JsonObject reply = new JsonObject();
                try {
                    // A non-2xx reply is parsed the same way; a body that is not a JSON object
                    // throws here and leaves the empty object in place.
                    reply = JsonParser.parseString(response.body().string()).getAsJsonObject();
                } catch (RuntimeException e) {
                    Log.e(TAG, "verifyContactAddress: " + response.code() + " " + e.getMessage());
                }
                // A final copy is needed because the lambda cannot capture the reassigned
                // variable.
                JsonObject result = reply;
                mainHandler.post(() -> communicator.getMallissaApiResponse(result));
            }
        });
    }
}
