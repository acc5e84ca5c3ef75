package com.ixdevik.blockid.voice.voiceenrollment.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixdevik.blockid.apicluster.HostSetting;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services of the voice API for one base URL.
 */
public class ApiHelper {

    /**
     * One OkHttp client (and so one disk cache) is shared by every instance of one application.
     */
    private static OkHttpClient okHttpClient;
    private static Context clientContext;

    private final Retrofit retrofit;

    private ApiHelper(Context context, String baseUrl) {
        // The shared client is rebuilt when the application context differs, so its cache follows
        // the current application.
        if (okHttpClient == null || clientContext != context.getApplicationContext()) {
            clientContext = context.getApplicationContext();
            okHttpClient = OkHttpClientHelper.provideOkHttpClient(clientContext);
        }
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(HostSetting.apply(okHttpClient.newBuilder()).build())
                .addConverterFactory(GsonConverterFactory.create())
                // Replies on the main thread, as Retrofit gives them on a phone; off a phone it
                // would run them on OkHttp's threads, where the screens' callbacks touch views.
                .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                .build();
    }

    /**
     * Each call builds a new Retrofit; only the OkHttp client is shared. synchronized guards the
     * static client fields set in the constructor.
     */
    public static synchronized ApiHelper getInstance(Context context, String baseUrl) {
        return new ApiHelper(context, baseUrl);
    }

    public <T> T getService(Class<T> service) {
        return retrofit.create(service);
    }
}
