package com.ixdevik.blockid.apicluster;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds one Retrofit client per base URL for the REST services of the SDK.
 */
public class RestApiBuilder {

    /**
     * Keyed by the exact base URL string; each distinct string gets its own client.
     */
    private static final Map<String, RestApiBuilder> INSTANCES = new HashMap<>();
    private final Retrofit retrofit;

    protected RestApiBuilder(String baseUrl) {
        // The host setting is applied first so every client built here honours it. Connecting and
        // each read may take up to 60 s.
        OkHttpClient client = HostSetting.apply(new OkHttpClient.Builder())
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                // Replies on the main thread, as Retrofit gives them on a phone; off a phone it
                // would run them on OkHttp's threads, before the services' LiveData fields are set.
                .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                .build();
    }

    /**
     * Synchronized so that two threads asking for the same base URL share one instance. The
     * activity is not used.
     */
    public static synchronized RestApiBuilder getInstance(Activity activity, String baseUrl) {
        RestApiBuilder builder = INSTANCES.get(baseUrl);
        if (builder == null) {
            builder = new RestApiBuilder(baseUrl);
            INSTANCES.put(baseUrl, builder);
        }
        return builder;
    }

    public <T> T getService(Class<T> service) {
        // Builds a new service proxy on each call. All proxies share this builder's client.
        return retrofit.create(service);
    }
}
