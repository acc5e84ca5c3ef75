package com.ixdevik.blockid.network;

import android.content.Context;

import com.ixdevik.blockid.apicluster.HostSetting;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit client for the licence server.
 */
public class ApiHelper {

    private final Retrofit retrofit;

    private ApiHelper(String baseUrl) {
        OkHttpClient client = HostSetting.apply(new OkHttpClient.Builder())
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public static ApiHelper getInstance(Context context, String baseUrl) {
        return new ApiHelper(baseUrl);
    }

    public <T> T getService(Class<T> service) {
        return retrofit.create(service);
    }
}
